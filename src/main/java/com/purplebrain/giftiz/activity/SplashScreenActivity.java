/*
 * Shows the splash screen with styled text and, on each resume, starts the automatic account
 * creator, acting as its delegate. The creator calls back to show or hide a spinner and to ask for
 * navigation, either to login with an optional prefilled email or to home. Each delegate callback
 * wraps its view work in runOnUiThread, so the callbacks can arrive from any thread. Navigation is
 * delayed by SPLASHSCREEN_DURATION, but hide lets a tap skip the wait once a destination is known.
 * The static alreadyEnded flag stops a delayed navigation after the screen has paused or already
 * navigated.
 */
package com.purplebrain.giftiz.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.activity.abstracts.GiftizAbstractActivity;
import com.purplebrain.giftiz.sound.SoundMgr;
import com.purplebrain.giftiz.util.AutomaticAccountCreatorSingleton;
import com.purplebrain.giftiz.util.FontHelper;

public class SplashScreenActivity extends GiftizAbstractActivity
        implements AutomaticAccountCreatorSingleton.AutomaticAccountCreatorDelegate {
    /**
     * Delay in milliseconds before postDelayed navigates away.
     */
    private static final int SPLASHSCREEN_DURATION = 2000;
    /**
     * Static, so it is shared by every instance; onResume resets it to false.
     */
    private static boolean alreadyEnded = false;
    AutomaticAccountCreatorSingleton singleton;

    private boolean waitingToGoToLogin = false;
    private boolean waitingToGoToHome = false;
    private String emailPrefilled = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);
        Typeface tf = FontHelper.getGiftizFont(this);
        ((TextView) findViewById(R.id.gdk_giftiz_discover)).setTypeface(tf);
        ((TextView) findViewById(R.id.gdk_giftiz_do_missions)).setTypeface(tf);
        ((TextView) findViewById(R.id.gdk_giftiz_gifts)).setTypeface(tf);
    }

    @Override
    protected void onPause() {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Set before super.onPause so any pending delayed navigation does nothing once the screen
        // is left.
        alreadyEnded = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared so a splash screen that is shown again can still navigate.
        alreadyEnded = false;

        singleton = AutomaticAccountCreatorSingleton.getInstance(this);
        singleton.start();
    }

    /**
     * Acts only once the account creator has requested a destination; earlier taps do nothing.
     * Setting alreadyEnded afterwards stops the delayed runnable from navigating a second time.
     * The home branch also clears the view's click listener.
     */
    public void hide(View v) {
        if(waitingToGoToLogin) {
            closeSplashScreenAndGoToLogin();
            alreadyEnded = true;
        } else if(waitingToGoToHome) {
            v.setOnClickListener(null);
            closeSplashScreenAndGoToHome();
            alreadyEnded = true;
        }
    }

    @Override
    public void showSpinner() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.splashscreen__spinner).setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void hideSpinner() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.splashscreen__spinner).setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void delayCloseSplashScreenAndGoToLogin(String userEmail) {
        // The flag and email are stored first so that a tap through hide can navigate before the
        // timer fires.
        this.waitingToGoToLogin = true;
        this.emailPrefilled = userEmail;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Created inside runOnUiThread, so the handler is bound to the main looper.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked when the timer fires, because closeSplashScreenAndGoToLogin
                        // itself has no guard.
                        if(!alreadyEnded)
                        closeSplashScreenAndGoToLogin();
                    }
                }, SPLASHSCREEN_DURATION);
            }
        });
    }

    private void closeSplashScreenAndGoToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // Brings an existing LoginActivity to the front instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The email extra is added only when the creator supplied one.
        if(emailPrefilled != null) {
            intent.putExtra(LoginActivity.EMAIL_PARAM, emailPrefilled);
        }
        this.startActivity(intent);
        finish();
    }

    @Override
    public void delayCloseSplashScreenAndGoToHome() {
        // Recorded so that hide can send the user home right away instead of waiting.
        this.waitingToGoToHome = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeSplashScreenAndGoToHome();
                    }
                }, SPLASHSCREEN_DURATION);
            }
        });
    }

    private void closeSplashScreenAndGoToHome() {
        // The guard here covers both the timer and the tap path, so home is opened and the
        // level-up sound played at most once per resume.
        if(!alreadyEnded) {
            SoundMgr.play(SoundMgr.GiftizSound.LEVEL_UP);
            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            this.startActivity(intent);
            finish();
        }
    }
}
