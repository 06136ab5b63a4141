/*
 * Shakes a view in bursts and repeats the bursts until the view leaves its window. The constructor
 * resets the view's count in the shared map and adds the first tilt. From then on, each step
 * starts the next one on the view when it ends: a tilt to 10 degrees, a swing to -10, then a
 * return to 0. After the return, the count decides whether to shake again at once or to wait seven
 * seconds before the next burst.
 */
package com.purplebrain.giftiz.activity.animation;

import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;

import java.util.Map;
import java.util.WeakHashMap;

public class GCodeShareButtonReplayAnimation extends AnimationSet {

    /**
     * Rotate1 and Rotate3 each turn 10 degrees in this time, and Rotate2 turns 20 degrees in twice
     * this time, so the swing speed stays even: 20 ms, 40 ms and 20 ms, or 80 ms per shake.
     */
    public static final int VIBRATION_STEP_DURATION = 20;
    public static final int PAUSE_DURATION = 7000;


    /**
     * Shake count per view, shared by every instance. Rotate3 reads and updates it, so each
     * animated view needs an entry before its first Rotate3 ends. A view's entry goes with the
     * view, so a closed screen is not kept.
     */
    public static Map<View, Integer> vibrationMap = new WeakHashMap<View, Integer>();


    public GCodeShareButtonReplayAnimation(final View v) {
        super(true);
        vibrationMap.put(v, 0);
        // Only the first tilt belongs to the set; each later step replaces the view's running
        // animation through startAnimation.
        addAnimation(new Rotate1(v));
    }

    public class Rotate1 extends RotateAnimation {

        public Rotate1(final View v) {
            // The pivot is the view's centre as sized when the step is built. Fill-after keeps the
            // end angle shown until the next step starts from it.
            super(0, 10, v.getWidth() / 2, v.getHeight() / 2);
            setDuration(VIBRATION_STEP_DURATION);
            setFillAfter(true);
            setFillEnabled(true);
            setInterpolator(new AccelerateInterpolator());
            setAnimationListener(new AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    v.startAnimation(new Rotate2(v));
                }
            });
        }
    }

    public class Rotate2 extends RotateAnimation {

        public Rotate2(final View v) {
            super(10, -10, v.getWidth() / 2, v.getHeight() / 2);
            setDuration(VIBRATION_STEP_DURATION * 2);
            setFillAfter(true);
            setFillEnabled(true);
            setInterpolator(new AccelerateInterpolator());
            setAnimationListener(new AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    v.startAnimation(new Rotate3(v));
                }
            });
        }
    }

    public class Rotate3 extends RotateAnimation {

        public Rotate3(final View v) {
            super(-10, 0, v.getWidth() / 2, v.getHeight() / 2);
            setDuration(VIBRATION_STEP_DURATION);
            setFillAfter(true);
            setFillEnabled(true);
            setInterpolator(new AccelerateInterpolator());
            setAnimationListener(new AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    // vibrate a few times, then replay after a long pause
                    if (vibrationMap.get(v) < 3) {
                        v.startAnimation(new Rotate1(v));
                        vibrationMap.put(v, vibrationMap.get(v) + 1);
                    } else {
                        // Resetting before the pause lets the next burst again give four shakes.
                        vibrationMap.put(v, 0);
                        // A Handler built without a looper posts to the current thread's looper,
                        // which is the thread delivering this callback.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A view no longer in a window (its screen is closed) stops.
                                if (v.getWindowToken() != null) {
                                    v.startAnimation(new Rotate1(v));
                                }
                            }
                        }, PAUSE_DURATION);
                    }
                }
            });
        }
    }


}
