/*
 * Brings a view in with one full turn while it grows from nothing to full size over a second.
 * Seven seconds after that ends, it hands the view to GCodeShareButtonReplayAnimation for its
 * repeating shakes. The one-argument constructor passes a runnable that does nothing, so init
 * always has a runnable to call when the animation starts.
 */
package com.purplebrain.giftiz.activity.animation;

import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

public class GCodeShareButtonStartAnimation extends AnimationSet {

    public static final int EMPHASE_DURATION = 1000;
    public static final int FIRST_PAUSE_DURATION = 7000;


    public GCodeShareButtonStartAnimation(final View v) {
        super(true);
        init(v, new Runnable() {
            public void run(){}
        });
    }

    public GCodeShareButtonStartAnimation(final View v, final Runnable runnable) {
        super(true);
        init(v, runnable);
    }

    private void init(final View v, final Runnable runnable) {
        // Both parts pivot on the view's centre as sized now. Fill before and after keep the view
        // at scale zero before the start and at full size after the end.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, v.getWidth() / 2, v.getHeight() / 2);
        rotateAnimation.setFillBefore(true);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setFillEnabled(true);
        addAnimation(rotateAnimation);
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, v.getWidth() / 2, v.getHeight() / 2);
        scaleAnimation.setFillBefore(true);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setFillEnabled(true);
        addAnimation(scaleAnimation);
        // Set on the set itself, the duration and the shared interpolator drive both parts
        // together.
        setDuration(EMPHASE_DURATION);
        setInterpolator(new AccelerateInterpolator());
        setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {
                runnable.run();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.startAnimation(new GCodeShareButtonReplayAnimation(v));
                    }
                }, FIRST_PAUSE_DURATION);
            }
        });
    }

}
