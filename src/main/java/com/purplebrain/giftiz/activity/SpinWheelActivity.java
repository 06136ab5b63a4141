/*
 * Shows a spinning wheel for one gift, chosen by the id in the launching intent. The gift's
 * localized name, plus its price when required, labels the wheel, and the user toolbar is
 * refreshed on each resume. A one-time help overlay explains the jackpot. Closing it restores the
 * user bar, turns off the wheel's help mode on the next message-loop turn and records that the
 * help was seen. Back presses go to the wheel instead of the default handling.
 */
package com.purplebrain.giftiz.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.activity.abstracts.GiftizAbstractActivity;
import com.purplebrain.giftiz.activity.interfaces.UserToolbarActivity;
import com.purplebrain.giftiz.activity.listener.ReactiveButtonListener;
import com.purplebrain.giftiz.activity.wheel.Wheel;
import com.purplebrain.giftiz.database.model.Gift;
import com.purplebrain.giftiz.proxy.FirstTimeHelperProxy;
import com.purplebrain.giftiz.proxy.ParametersProxy;
import com.purplebrain.giftiz.proxy.UserProxy;
import com.purplebrain.giftiz.util.FontHelper;
import com.purplebrain.giftiz.util.LocaleHelper;
import com.purplebrain.giftiz.util.user.UserInfosBarManager;

public class SpinWheelActivity extends GiftizAbstractActivity implements UserToolbarActivity {

    /**
     * Resolved once in onCreate and read by both the label and the help text.
     */
    private Gift gift;
    private Wheel wheel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.spin_wheel);


        // Reads the long stored under "ID"; a missing key yields 0, and an intent with no extras
        // at all makes getExtras return null.
        long giftId = getIntent().getExtras().getLong("ID");

        this.gift = ParametersProxy.getGiftForId(this, giftId);

        this.wheel = (Wheel) findViewById(R.id.spin_wheel__wheel);
        // The gift is handed to the wheel before the wheel's own onCreate runs.
        this.wheel.setJackpot(this.gift);
        this.wheel.onCreate(this);

        // Display jackpot name
        displaySelectedJackpot();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register for user bar updates and refresh it
        UserInfosBarManager.registerUserToolbarActivity(this);
        UserInfosBarManager.updateUserBar();

        // Get updated user infos from server
        UserProxy.updateUserInfosFromServer(this);
    }

    private void manageFirstTimeWheelJackpotHelp() {
        // Put the wheel in jackpot help mode
        this.wheel.activateJackpotHelpMode();

        // Overlay the description
        findViewById(R.id.first_time_helper__spin_wheel_help_jackpot).setVisibility(View.VISIBLE);
        // Hide user bar while help is on
        findViewById(R.id.user_bar).setVisibility(View.INVISIBLE);

        TextView tv = (TextView) findViewById(R.id.first_time_helper__wheel_jackpot);
        tv.setTypeface(FontHelper.getGiftizFont(this));

        String giftNameLang = LocaleHelper.getGiftNameLang(this, this.gift);
        // The localized gift name fills the placeholder in the help string resource.
        String pretextLong = getString(R.string.first_time_helper__wheel_jackpot, giftNameLang);
        tv.setText(pretextLong);

        new ReactiveButtonListener(findViewById(R.id.first_time_helper__wheel_jackpot_close_button), new Runnable() {
            @Override
            public void run() {
                // Close first time help
                findViewById(R.id.first_time_helper__spin_wheel_help_jackpot).setVisibility(View.GONE);
                findViewById(R.id.user_bar).setVisibility(View.VISIBLE);
                Handler handler = new Handler();
                // The wheel leaves help mode on a later turn of the main looper, after the overlay
                // and user bar visibility changes above.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        SpinWheelActivity.this.wheel.deactivateJackpotHelpMode();
                    }
                });

                // Remember that the help was seen
                FirstTimeHelperProxy.userSawWheelJackpotHelp(SpinWheelActivity.this);
            }
        });

    }

    private void displaySelectedJackpot() {
        TextView giftNameTV = (TextView) findViewById(R.id.spin_wheel__gift_name);
        giftNameTV.setTypeface(FontHelper.getUserBarFont(this));

        // When the gift always needs a price, its localized value is appended after a space, for
        // example a name followed by its country-specific value.
        if(this.gift.alwaysNeedsPrice) {
            String giftNameWithPrice = LocaleHelper.getGiftNameLang(this, gift) + " " + LocaleHelper.getGiftValueCountry(this, gift);
            giftNameTV.setText(giftNameWithPrice);
        } else {
            giftNameTV.setText(LocaleHelper.getGiftNameLang(this, gift));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start until the seen flag is saved, so the help reappears if the screen is
        // left before it is closed.
        if(!FirstTimeHelperProxy.hasAlreadySeenWheelJackpotHelp(this)) {
            manageFirstTimeWheelJackpotHelp();
        }
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so the wheel alone decides what back does.
        this.wheel.backPressed();
    }
}
