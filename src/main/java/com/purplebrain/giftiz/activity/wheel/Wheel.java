package com.purplebrain.giftiz.activity.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.purplebrain.giftiz.activity.interfaces.GiftizActivity;
import com.purplebrain.giftiz.database.model.Gift;

/**
 * The wheel's surface. It owns the WheelController, hands it the touches, and runs a
 * WheelAnimThread that draws a frame through onDraw while the surface exists.
 */
public class Wheel extends SurfaceView implements SurfaceHolder.Callback {

	private WheelController wheelController = new WheelController();
	private WheelAnimThread animThread;

	public Wheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	/**
	 * Must come before onCreate and before any spin: the controller sends this gift to the server.
	 */
	public void setJackpot(Gift jackpot) {
		wheelController.setJackpot(jackpot);
	}

	public void onCreate(GiftizActivity giftizActivity) {
		wheelController.onCreate(giftizActivity);
	}

	public void activateJackpotHelpMode() {
		wheelController.activateJackpotHelpMode();
	}

	public void deactivateJackpotHelpMode() {
		wheelController.deactivateJackpotHelpMode();
	}

	public void backPressed() {
		wheelController.backPressed();
	}

	@Override
	public void onDraw(Canvas canvas) {
		wheelController.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return wheelController.touchEvent(event);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		wheelController.surfaceCreated();
		animThread = new WheelAnimThread(holder, this);
		animThread.setRunning(true);
		animThread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * The draw thread is stopped and joined first, so no frame reads the bitmaps once they are
	 * recycled.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (animThread != null) {
			animThread.setRunning(false);
			boolean retry = true;
			while (retry) {
				try {
					animThread.join();
					retry = false;
				} catch (InterruptedException e) {
				}
			}
			animThread = null;
		}
		wheelController.surfaceDestroyed();
	}
}
