/*
 * Makes a view react to presses. It binds itself as the view's click and touch listener, shrinks
 * the view while held and restores it on release, and on click plays a sound and briefly enlarges
 * the view before acting. The constructor used picks the action: either a runnable, or starting an
 * activity class from a given activity.
 */
package com.purplebrain.giftiz.activity.listener;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.purplebrain.giftiz.sound.SoundMgr;

public class ReactiveButtonListener implements View.OnClickListener, View.OnTouchListener {

    private Activity activity;
    private Class<? extends Activity> action;
    private Runnable runnable;

    /**
     * Runnable mode. Activity and action stay null and are never read, because onAnimationEnd
     * checks the runnable first.
     */
    public ReactiveButtonListener(View pView, Runnable pRunnable) {
        runnable = pRunnable;
        pView.setOnClickListener(this);
        pView.setOnTouchListener(this);
    }

    public ReactiveButtonListener(Activity pActivity, View pView, Class<? extends Activity> pAction) {
        activity = pActivity;
        action = pAction;
        pView.setOnClickListener(this);
        pView.setOnTouchListener(this);
    }

    @Override
    public void onClick(View v) {
        SoundMgr.play(SoundMgr.GiftizSound.BOUTON_BASIC);
        // Grows to 110% over 150 ms with no fill, so the view snaps back to normal size. The
        // action waits for the end, about 150 ms after the click.
        Animation scale = new ScaleAnimation(1f, 1.1f, 1f, 1.1f, v.getWidth() / 2, v.getHeight() / 2);
        scale.setDuration(150);
        scale.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }
            public void onAnimationRepeat(Animation animation) {

            }
            public void onAnimationEnd(Animation animation) {
                if (runnable != null) {
                    runnable.run();
                } else {
                    Intent intent = new Intent(activity, action);
                    activity.startActivity(intent);
                }
            }
        });
        v.startAnimation(scale);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Shrinks to 90% in 30 ms and holds it until the release animation replaces it.
            Animation scale = new ScaleAnimation(1f, 0.9f, 1f, 0.9f, v.getWidth() / 2, v.getHeight() / 2);
            scale.setDuration(30);
            scale.setFillAfter(true);
            scale.setFillEnabled(true);
            v.startAnimation(scale);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // An identity scale replaces the held shrink, putting the view back to full size,
            // also when the press is cancelled.
            Animation scale = new ScaleAnimation(1f, 1f, 1f, 1f, v.getWidth() / 2, v.getHeight() / 2);
            scale.setDuration(30);
            v.startAnimation(scale);
        }
        // Returning false leaves the event unconsumed, so the view's own handling still runs and
        // fires onClick.
        return false;
    }

}
