/*
 * Decides whether to prompt for an app update and shows the matching dialog. checkVersion reads
 * the version state from ParametersProxy and routes to one of two dialogs. mustUpdate builds a
 * non-cancelable dialog that only offers opening the store listing. needUpdate also offers a later
 * button, whose click time ParametersProxy stores and checkVersion reads back to hold off the
 * optional prompt for ten minutes.
 */
package com.purplebrain.giftiz.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.proxy.ParametersProxy;

public class VersionHelper {

    public final static String GIFTIZ_PKG = "com.purplebrain.giftiz";

    /**
     * Looks up this app's own package with no extra flags and returns its integer versionCode; the
     * checked exception comes from PackageManager.
     */
    public static int getCurrentVersion(Context c) throws PackageManager.NameNotFoundException {
        PackageInfo pinfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        return pinfo.versionCode;
    }

    /**
     * Needs a live Activity because the dialogs are built on it; any version state other than the
     * two update states shows nothing.
     */
    public static void checkVersion(final Activity activity) {
        final ParametersProxy.Version version = ParametersProxy.getVersion(activity);

        if (ParametersProxy.Version.MUST_UPDATE.equals(version)) {
            mustUpdate(activity);
        } else if (ParametersProxy.Version.NEED_UPDATE.equals(version)) {
            final long lastTimeSaidLater = ParametersProxy.getVersionUpdateLastSaidLater(activity);
            long currentTimeMillis = System.currentTimeMillis();
            // 10 * 60 * 1000 = 600000 ms, ten minutes: a later press at t followed by a check at
            // t+5 min shows nothing, while a check at t+11 min shows the dialog again.
            if (currentTimeMillis - lastTimeSaidLater > 10L * 60L * 1000L) {
                needUpdate(activity);
            }
        }
    }

    private static void mustUpdate(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(activity.getString(R.string.new_version_title));
        builder.setMessage(activity.getString(R.string.new_version_must));

        builder.setPositiveButton(R.string.new_version_update, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Uri uri = Uri.parse("market://details?id=" + GIFTIZ_PKG);
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });

        AlertDialog alert = builder.create();
        // Back or an outside tap cannot close the mandatory prompt, and no later button is
        // offered.
        alert.setCancelable(false);
        alert.show();
    }

    private static void needUpdate(final Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(activity.getString(R.string.new_version_title));
        builder.setMessage(activity.getString(R.string.new_version_need));

        builder.setPositiveButton(R.string.new_version_update, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Uri uri = Uri.parse("market://details?id=" + GIFTIZ_PKG);
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                dialog.dismiss();
            }
        });

        // Records the refusal time that checkVersion compares against to hold back the next
        // prompt.
        builder.setNegativeButton(R.string.new_version_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                ParametersProxy.versionUpdateSaidLater(activity);
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
