/*
 * Runs the wheel's draw loop off the UI thread. While running and while the surface is valid, it
 * locks a canvas, lets the wheel draw under the holder's lock, posts the frame, then sleeps out
 * the rest of a 16 ms frame. Because the flag is volatile, setRunning(false) from another thread
 * ends the loop after the current pass.
 */
package com.purplebrain.giftiz.activity.wheel;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

class WheelAnimThread extends Thread {

    private SurfaceHolder surfaceHolder;
    private volatile boolean run = false;
    private Wheel wheel;

    public WheelAnimThread(SurfaceHolder pSurfaceHolder, Wheel pWheel) {
        surfaceHolder = pSurfaceHolder;
        wheel = pWheel;
    }

    public void setRunning(boolean pRun) {
        run = pRun;
    }

    @Override
    public void run() {
        Canvas canvas;
        while (run) {
            canvas = null;
            long start = System.currentTimeMillis();
            if (surfaceHolder.getSurface().isValid()) {
                try {
                    canvas = surfaceHolder.lockCanvas();
                    synchronized (surfaceHolder) {
                        wheel.onDraw(canvas);
                    }
                } finally {
                    if (canvas != null) {
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }
                long frameTime = System.currentTimeMillis() - start;
                // aim for a frame every 16 ms
                long waitTime = 16L - frameTime;
                try {
                    // A 5 ms frame sleeps 11 ms; a 20 ms frame gives -4, which is clamped to 0. An
                    // interrupt only cuts the sleep short, and only the flag stops the loop.
                    Thread.sleep(Math.max(0, waitTime));
                } catch (InterruptedException e) {}
            }
        }
    }

}
