/*
 * Shows a dialog about a mission still in progress. Cancel only closes it, while the report button
 * opens a mail through MailHelper whose text holds the mission's app name from LocaleHelper.
 */
package com.purplebrain.giftiz.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.database.model.Mission;

public class AlertHelper {

	public static void showReportMissionAlert(final Context c, final Mission mission) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setMessage(c.getString(R.string.mission_in_progress));
		builder.setNegativeButton(R.string.cancel, null);
		// The listener captures c and mission through the final parameters, so the mail is built
		// when the button is tapped, not when the dialog opens.
		builder.setPositiveButton(R.string.mission_in_progress_report, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MailHelper.sendMail(c, c.getString(R.string.mission_in_progress_report_mail_subject), c.getString(R.string.mission_in_progress_report_mail_object, LocaleHelper.getMissionAppNameLang(c, mission)));
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

}
