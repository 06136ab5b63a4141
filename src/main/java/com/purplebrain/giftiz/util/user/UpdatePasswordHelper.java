/*
 * Prompts the user for a new password in a dialog and sends it to the server once PasswordChecker
 * accepts it. showPasswordInputAlert moves to the UI thread and builds the dialog. The Enter key
 * and the save button both hand the field to saveNewPassword, which hides the keyboard and checks
 * the text. It then either shows an error dialog whose OK reopens the prompt, or builds and
 * schedules an UpdatePasswordRequest. The passwordInputDialog field holds the open prompt until a
 * button or Enter press sets it back to null.
 */
package com.purplebrain.giftiz.util.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.network.requests.UpdatePasswordRequest;
import com.purplebrain.giftiz.proxy.UserProxy;
import com.purplebrain.giftiz.util.DeviceUuidHelper;
import com.purplebrain.giftiz.util.PasswordChecker;

public class UpdatePasswordHelper {

    private Activity activity;

    /**
     * Set when the prompt is shown and cleared by every exit path; the Enter handler needs it
     * non-null to dismiss the dialog.
     */
    private AlertDialog passwordInputDialog;

    public UpdatePasswordHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Can be called from a background thread because Activity.runOnUiThread runs the dialog code
     * on the UI thread; it is also the path that reopens the prompt after a rejected password.
     */
    public void showPasswordInputAlert() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPasswordInputAlertInUiThread();
            }
        });
    }

    private void showPasswordInputAlertInUiThread() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.password__title));
        builder.setMessage(activity.getString(R.string.password__message));

        final EditText editText = new EditText(activity);
        // The password input type plus the transformation method masks the typed characters.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        editText.setTypeface(Typeface.MONOSPACE);
        editText.setOnKeyListener(
                new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {

                        // Only the key-down event is handled, so one Enter press saves once rather
                        // than on both down and up; returning true consumes it.
                        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                                (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                            saveNewPassword(editText);
                            // Enter bypasses the dialog buttons, so the dialog is dismissed here
                            // by hand.
                            passwordInputDialog.dismiss();
                            passwordInputDialog = null;
                            return true;
                        }
                        return false;
                    }
                });
        builder.setView(editText);

        builder.setPositiveButton(activity.getString(R.string.password__save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                saveNewPassword(editText);
                passwordInputDialog = null;
            }
        });

        builder.setNegativeButton(activity.getString(R.string.password__later), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                passwordInputDialog = null;
            }
        });

        passwordInputDialog = builder.create();
        passwordInputDialog.show();
    }

    private void saveNewPassword(EditText editText) {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        String password = editText.getText().toString();
        if (!PasswordChecker.isValidPassword(password)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.error));
            builder.setMessage(activity.getString(R.string.login__too_short_password));
            builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    showPasswordInputAlert();
                }
            });
            builder.show();
        } else {
            UpdatePasswordRequest req = new UpdatePasswordRequest();
            // The email comes from the cached user, and nothing here waits for or reports the
            // result of the scheduled request.
            req.setEmail(UserProxy.getUserFromCache(activity).getEmail());
            req.setPassword(password);
            req.setDeviceUuid(DeviceUuidHelper.getDeviceUUID(activity));
            req.schedule();
        }
    }
}
