/*
 * Shows the settings screen and wires each row to an action. A seek bar sets the background music
 * volume and swaps a speaker icon. Two check boxes control ticket and free-mission notifications.
 * Three rows open a prefilled mail, and a fourth logs out after a confirmation dialog. The ticket
 * choice is sent to the server as a scheduled request, while the free-mission choice is saved
 * locally through SettingsProxy. Clicking anywhere on a notification row toggles its check box,
 * which then runs the same change listener as a direct tap.
 */
package com.purplebrain.giftiz.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.activity.abstracts.GiftizAbstractActivity;
import com.purplebrain.giftiz.activity.listener.ReactiveButtonListener;
import com.purplebrain.giftiz.network.requests.WantsNotifForTicketRequest;
import com.purplebrain.giftiz.proxy.SettingsProxy;
import com.purplebrain.giftiz.sound.BackgroundMusicMgr;
import com.purplebrain.giftiz.util.MailHelper;
import com.purplebrain.giftiz.util.user.LogOutUserHelper;

public class SettingsActivity extends GiftizAbstractActivity implements SeekBar.OnSeekBarChangeListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the platform input-method animation style for this window's transitions.
        getWindow().setWindowAnimations(android.R.style.Animation_InputMethod);

        setContentView(R.layout.settings);

        // Must run after setContentView, because every control it wires is looked up by id in the
        // inflated layout.
        configureView();
    }


    private void configureView() {

        new ReactiveButtonListener(this, findViewById(R.id.settings__info), InfosActivity.class);

        // Volume
        SeekBar seekBar = (SeekBar) findViewById(R.id.settings__volume_seek);
        seekBar.setOnSeekBarChangeListener(this);
        // The stored volume is a float scaled to the seek bar's 0–100 range, so 0.5 becomes 50;
        // the int cast truncates, so 0.999 becomes 99.
        int volume = (int) (SettingsProxy.getVolume(this) * 100);
        // The listener is attached first, so this initial setProgress can also reach
        // onProgressChanged and re-apply the stored volume.
        seekBar.setProgress(volume);
        // Sets the icon explicitly, because setProgress does not notify the listener when the
        // value is unchanged (for example a stored volume of 0).
        selectSoundImageForVolume(volume);

        // Notifications
        handleTicketNotifCheckbox(); // Tickets
        handleMissionNotifCheckbox(); // Free Missions

        // Contact support
        LinearLayout contactSupportView = (LinearLayout) findViewById(R.id.settings__contact_support);
        contactSupportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactSupport();
            }
        });

        // Suggest feature
        LinearLayout suggestFeatureView = (LinearLayout) findViewById(R.id.settings__suggest_feature);
        suggestFeatureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                suggestFeature();
            }
        });

        // Report Bug
        LinearLayout reportBugView = (LinearLayout) findViewById(R.id.settings__report_bug);
        reportBugView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportBug();
            }
        });

        // Log out
        LinearLayout logOutView = (LinearLayout) findViewById(R.id.settings__log_out);
        logOutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logOut();
            }
        });
    }

    private void handleTicketNotifCheckbox() {
        // Set state for the view
        CheckBox checkBox = (CheckBox) findViewById(R.id.settings__ticket_notif_checkbox);
        // The initial state is set before the listener is attached, so opening the screen does not
        // send a request to the server.
        checkBox.setChecked(SettingsProxy.getWantsNotifForTicket(this));

        // Send value to server on change
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle schedules its own request, so toggling quickly several times sends
                // one request per change.
                WantsNotifForTicketRequest req = new WantsNotifForTicketRequest();
                req.setContext(SettingsActivity.this);
                req.setWants(isChecked);
                req.schedule();
            }
        });

        // Handle LayoutItem Clicks
        LinearLayout ticketNotificationView = (LinearLayout) findViewById(R.id.settings__ticket_notification);
        ticketNotificationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) findViewById(R.id.settings__ticket_notif_checkbox);
                // Toggling programmatically fires onCheckedChanged, so a row click follows the
                // same save path as tapping the box itself.
                checkBox.setChecked(!checkBox.isChecked());
            }
        });
    }

    private void handleMissionNotifCheckbox() {
        // Set state for the view
        CheckBox checkBox = (CheckBox) findViewById(R.id.settings__mission_notif_checkbox);
        // As with tickets, the state is restored before the listener exists, so it is not saved
        // back on screen open.
        checkBox.setChecked(SettingsProxy.getWantsNotifForFreeMission(this));

        // Save value on change
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored locally only; unlike the ticket setting, no server request is made.
                SettingsProxy.saveWantsNotifForFreeMission(SettingsActivity.this, isChecked);
            }
        });

        // Handle LayoutItem Clicks
        LinearLayout missionNotificationView = (LinearLayout) findViewById(R.id.settings__mission_notification);
        missionNotificationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) findViewById(R.id.settings__mission_notif_checkbox);
                checkBox.setChecked(!checkBox.isChecked());
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Maps progress back to a 0–1 float, for example 75 becomes 0.75; fromUser is ignored, so
        // programmatic changes also apply.
        final float volumeFloat = progress / 100f;
        // Posts to the current thread's looper, so the music volume changes after this callback
        // returns, while the icon below updates immediately.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                BackgroundMusicMgr.setVolume(SettingsActivity.this, volumeFloat);
            }
        });
        selectSoundImageForVolume(progress);
    }

    /**
     * Picks one of four icons: 67–100 shows sound_3, 34–66 shows sound_2, 1–33 shows sound_1, and
     * 0 shows no_sound; for example 33 gets sound_1 and 34 gets sound_2.
     */
    private void selectSoundImageForVolume(int progress) {
        ImageView soundIcon = (ImageView) findViewById(R.id.settings__volume_icon);
        if (progress > 66) {
            soundIcon.setImageDrawable(getResources().getDrawable(R.drawable.settings__sound_3));
        } else if (progress > 33) {
            soundIcon.setImageDrawable(getResources().getDrawable(R.drawable.settings__sound_2));
        } else if (progress > 0) {
            soundIcon.setImageDrawable(getResources().getDrawable(R.drawable.settings__sound_1));
        } else {
            soundIcon.setImageDrawable(getResources().getDrawable(R.drawable.settings__no_sound));
        }
    }

    /**
     * Required by OnSeekBarChangeListener; volume is applied on every progress change, so the
     * touch start and stop events need no handling.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * The three mail actions differ only in the subject and body string resources passed to
     * MailHelper.
     */
    private void contactSupport() {
        String object = getString(R.string.settings__mail_client_support_object);
        String content = getString(R.string.settings__mail_client_support_content);
        MailHelper.sendMail(this, object, content);
    }

    private void reportBug() {
        String object = getString(R.string.settings__report_bug_object);
        String content = getString(R.string.settings__report_bug_content);
        MailHelper.sendMail(this, object, content);
    }

    private void suggestFeature() {
        String object = getString(R.string.settings__suggest_feature_object);
        String content = getString(R.string.settings__suggest_feature_content);
        MailHelper.sendMail(this, object, content);
    }

    /**
     * Opens a confirmation dialog; only the positive button logs out, and the negative button has
     * no listener, so it just dismisses the dialog.
     */
    private void logOut() {
        // Ask for confirmation
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.settings__log_out));
        builder.setMessage(getString(R.string.settings__log_out_confirm));

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogOutUserHelper.logout(SettingsActivity.this);
                // Closes the settings screen once the logout helper has returned.
                finish();
            }
        });

        builder.setNegativeButton(R.string.no, null);

        AlertDialog alert = builder.create();
        alert.show();
    }

}
