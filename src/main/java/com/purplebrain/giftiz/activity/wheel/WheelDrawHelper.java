/*
 * Draws the spinning wheel, its ticker and the background onto a Canvas each frame, and moves the
 * wheel's angle by a speed scaled to the time elapsed. init must come before surfaceCreated, which
 * decodes the bitmaps and measures them; surfaceDestroyed recycles them. Each draw paints the
 * background, then the wheel, then the ticker, and then advances currentAngle. After
 * wheelShouldSlowDownForResult sets destinationAngle and serverResponseReceived,
 * WheelSlowDownHelper lowers the speed on every frame. launchWheel, wheelStopped and resultError
 * reset the shared state and swap currentPaint between the dithered paint used during motion and
 * the bitmap-filtering paint used at rest.
 */
package com.purplebrain.giftiz.activity.wheel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.network.requests.WheelSpinRequest;
import com.purplebrain.giftiz.proxy.UserProxy;
import com.purplebrain.giftiz.receiver.GiftizConnectivityReceiver;
import com.purplebrain.giftiz.sound.SoundMgr;
import com.purplebrain.giftiz.util.BitmapUtil;
import com.purplebrain.giftiz.util.PixelHelper;

public class WheelDrawHelper {
	
	// constants
	private static final float DEFAULT_ANGLE = 2;
	/**
	 * Reference frame length used to turn a measured frame time into a speed multiplier in draw.
	 */
	private static final long STANDARD_FRAME_DURATION = 16; // in ms
	
	// collaborators
	private WheelController wheelController;
	private WheelSlowDownHelper slowDownHelper;
	private Activity activity;
	
	// config
	private Bitmap wheel;
	private Bitmap ticker;
	private SoundMgr.GiftizSound tickerSound;
	private Bitmap background;
	private int wheelX;
	private int halfWheelWidth;
	private int halfWheelHeight;
	private int halfTickerHeight;
	private int tickerXPivot;
	private int tickerX;
	/**
	 * Whole-number scale read from a resource and applied to both the wheel and the ticker around
	 * their pivots.
	 */
	private int scaleCoeff;
	private Paint speedPaint;
	private Paint beautifulPaint;
	private Paint currentPaint;
	
	// state
	private boolean jackpotHelpMode = false;
	/**
	 * Set by loadWheel from the current connectivity; drawWheel compares it with the last known
	 * network status to decide whether the wheel bitmap must be reloaded.
	 */
	private boolean wheelIsOfflineWheel = false;
	private float currentAngle = DEFAULT_ANGLE;
	private int destinationAngle = 0;
	/**
	 * Whole-degree position inside the current 30-degree sector on the previous frame; drawTicker
	 * uses a drop in this value to detect that a new sector has begun.
	 */
	private int lastLocalAngle;
	private float currentSpeed = 0f;
	private boolean serverResponseReceived = false;
	private boolean hasPlayedTickerSound = false;
	/**
	 * Zero at start, so the first delta in draw is huge and falls into the over-300 ms branch.
	 */
	private long lastTimeStamp = 0L;
	
	public WheelDrawHelper(WheelController pWheelController) {
		wheelController = pWheelController;
		slowDownHelper = new WheelSlowDownHelper(wheelController);
	}

	public void init(Activity pActivity) {
		activity = pActivity;
	}
	
	public void surfaceCreated() {
		// init config
		speedPaint = new Paint(Paint.DITHER_FLAG);
		beautifulPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		currentPaint = beautifulPaint;
		
		// The wheel bitmap must be assigned before its half-sizes are read on the next lines.
		loadWheel(UserProxy.getCurrentWheelType(activity));
		halfWheelWidth = wheel.getWidth() / 2;
		halfWheelHeight = wheel.getHeight() / 2;
		wheelX = PixelHelper.getPixelsFromDip(activity,30);
		
		ticker = BitmapFactory.decodeResource(activity.getResources(), R.drawable.wheel__ticker);
		halfTickerHeight = ticker.getHeight() / 2;
		tickerX = PixelHelper.getPixelsFromDip(activity,40);
		tickerXPivot = PixelHelper.getPixelsFromDip(activity,48);
		
		loadBackground();
		
		scaleCoeff = activity.getResources().getInteger(R.integer.spin_wheel__wheel_scale);
	}
	
	public void surfaceDestroyed() {
		if (wheel != null) {
			wheel.recycle();
			wheel = null;
		}
		if (ticker != null) {
			ticker.recycle();
			ticker = null;
		}
		if (background != null) {
			background.recycle();
			background = null;
		}
	}
	
	private void loadBackground() {
		if (jackpotHelpMode) {
			background = BitmapFactory.decodeResource(activity.getResources(), R.drawable.home__background_help);
		} else {
			background = BitmapFactory.decodeResource(activity.getResources(), R.drawable.home__background);
		}
	}
	
	public void loadWheel(WheelType wheelType){
		wheelIsOfflineWheel = !GiftizConnectivityReceiver.isConnected(activity);
		
		if (jackpotHelpMode) {
			wheel = BitmapFactory.decodeResource(activity.getResources(), R.drawable.wheel__wood_help);
		}else {
			wheel = BitmapFactory.decodeResource(activity.getResources(), wheelType.getDrawableId());
			if (wheelIsOfflineWheel) {
				// When offline, the wheel bitmap is replaced by its grayscale copy; the help-mode
				// wheel is never grayed.
				wheel = BitmapUtil.toGrayscale(wheel);
			}
		}
		
		tickerSound = wheelType.getTickerSound();
	}
	
	public void draw(Canvas canvas) {
		if (canvas != null) {
			canvas.drawColor(Color.BLACK);
			drawBackground(canvas);
			drawWheel(canvas);
			drawTicker(canvas);
			long actualTimestamp = System.currentTimeMillis();
			long delta = actualTimestamp - lastTimeStamp;
			// A gap over 300 ms (first frame, or a paused surface) counts as one standard frame,
			// so the wheel does not jump.
			if (delta > 300) {
				// probably first call
				delta = STANDARD_FRAME_DURATION;
			}
			// Example: a 40 ms gap gives 40/16 = 2.5 standard frames; an 8 ms gap gives 0.5, which
			// the next step raises to 1.
			float framerateCoeff = delta / (float)STANDARD_FRAME_DURATION;
			if (framerateCoeff < 1f) {
				// never advance less than one standard frame
				framerateCoeff = 1f;
			}
			if (serverResponseReceived) {
				// Only after a result has arrived does the speed change; before that the wheel
				// keeps its launch speed.
				currentSpeed = slowDownHelper.slowDown(currentSpeed,currentAngle, destinationAngle,framerateCoeff);
			}
			// Example: angle 350, speed 8, coefficient 2.5 gives 370, which the modulo brings back
			// to 10.
			currentAngle += currentSpeed * framerateCoeff;
			currentAngle %= 360;
			lastTimeStamp = System.currentTimeMillis();
		}
	}
	
	private void drawBackground(Canvas canvas) {
		canvas.save();
		// Both axes are scaled on their own, so the background fills the canvas without keeping
		// its aspect ratio.
		float xScale = (float)canvas.getWidth() / (float)background.getWidth();
		float yScale = (float)canvas.getHeight() / (float)background.getHeight();
		canvas.scale(xScale, yScale);
		canvas.drawBitmap(background, 0, 0, currentPaint);
		canvas.restore();
	}
	
	private void drawWheel(Canvas canvas) {
		int yCenter = canvas.getHeight() / 2;
		canvas.save();
		// Rotation pivots on (wheelX, vertical center), and the bitmap below is centered on that
		// same point, so the wheel turns about its own center.
		canvas.rotate(currentAngle,wheelX,yCenter);
		// True when the connectivity state differs from the one the current bitmap was loaded for;
		// help mode is left out because its wheel does not depend on connectivity.
		if (!GiftizConnectivityReceiver.isLastNetworkStatusConnected(activity) != wheelIsOfflineWheel
				&& !jackpotHelpMode) {
			loadWheel(UserProxy.getCurrentWheelType(activity));
		}
		canvas.scale(scaleCoeff, scaleCoeff,wheelX,yCenter);
		canvas.drawBitmap(wheel, wheelX - halfWheelWidth, yCenter - halfWheelHeight, currentPaint);
		canvas.restore();
	}
	
	private void drawTicker(Canvas canvas) {
		int yCenter = canvas.getHeight() / 2;
		canvas.save();
		// Example: angle 47.6 gives sector position 17. Positions 11 to 21 bend the ticker by 4
		// degrees per step, 22 and above hold it at -53, 0 and 1 swing it back through -30 and
		// -20, and 2 to 10 leave it at rest.
		int localAngle = (int)(currentAngle % 30);
		// Example: the previous frame was at 29 and this one is at 1, so a new sector has begun
		// and the tick sound is re-armed.
		if (lastLocalAngle > localAngle) {
			hasPlayedTickerSound = false;
		}
		lastLocalAngle = localAngle;
		canvas.scale(scaleCoeff,scaleCoeff,tickerX,yCenter);
		if (localAngle > 10 && localAngle < 22) {
			int tickerAngle = localAngle - 10;
			canvas.rotate(-tickerAngle * 4,wheelX + halfWheelWidth + tickerXPivot,yCenter);
			// The sound plays at most once per sector, on the first frame inside the 11 to 21
			// range.
			if (!hasPlayedTickerSound) {
				SoundMgr.play(tickerSound);
				hasPlayedTickerSound = true;
			}
		} else if (localAngle >= 22 && localAngle <= 30) {
			canvas.rotate(-53,wheelX + halfWheelWidth + tickerXPivot,yCenter);
		} else if (localAngle < 2){
			canvas.rotate(localAngle * 10 - 30,wheelX + halfWheelWidth + tickerXPivot,yCenter);
		}
		canvas.drawBitmap(ticker, wheelX + halfWheelWidth - tickerX, yCenter - halfTickerHeight,currentPaint);
		canvas.restore();
	}
	
	/**
	 * Only forward drags move the wheel; any drag switches to the faster dithered paint.
	 */
	public void wheelMovedByUser(float deltaAngle) {
		currentPaint = speedPaint;
		if (deltaAngle > 0) {
			currentAngle += deltaAngle;
		}
	}

	/**
	 * Clearing the flag lets the wheel spin freely at launchSpeed until a new result arrives.
	 */
	public void launchWheel(float launchSpeed) {
		serverResponseReceived = false;
		currentSpeed = launchSpeed;
		playGiftizDisparitionAnimation();
	}
	
	/**
	 * Zero or negative speed both count as not spinning.
	 */
	public boolean isSpinning() {
		return currentSpeed > 0;
	}
	
	public void wheelShouldSlowDownForResult(WheelSpinRequest.WheelSpinResult result) {
		serverResponseReceived = true;
		// From the next draw on, the slowdown steers the wheel toward this angle.
		destinationAngle = WheelDestinationAngleHelper.findDestinationAngle(result);
	}
	
	/**
	 * Puts the wheel back at its starting angle.
	 */
	public void resultError() {
		// Also stops the wheel and brings back the filtering paint.
		currentSpeed = 0;
		currentAngle = DEFAULT_ANGLE;
		currentPaint = beautifulPaint;
	}
	
	public void wheelStopped() {
		currentSpeed = 0;
		currentPaint = beautifulPaint;
		// Cleared so that the next launch spins freely until its own result arrives.
		serverResponseReceived = false;
	}
	
	private void playGiftizDisparitionAnimation() {
		final View giftiz = activity.findViewById(R.id.spin_wheel__giftiz_waste);
		giftiz.setVisibility(View.VISIBLE);
		// The view spins twice about its center while sliding 550 px to the right over 800 ms,
		// speeding up, and is set to GONE when the animation ends.
		RotateAnimation rotateAnimation = new RotateAnimation(0, 720,giftiz.getWidth() / 2,giftiz.getHeight() / 2);
		rotateAnimation.setDuration(800);
	    rotateAnimation.setFillAfter(true);
	    rotateAnimation.setFillEnabled(true);
	    
	    TranslateAnimation translateAnimation = new TranslateAnimation(0, 550, 0, 0);
		translateAnimation.setDuration(800);
		
	    AnimationSet set = new AnimationSet(true);
	    set.addAnimation(rotateAnimation);
	    set.addAnimation(translateAnimation); 
	    set.setInterpolator(new AccelerateInterpolator());
	    set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				giftiz.setVisibility(View.GONE);
			}
	    });
	    giftiz.startAnimation(set);
	}
	
	// API
	
	public void updateWheel() {
		// Reloads the wheel for the stored wheel type, using the current help mode and
		// connectivity; the background is not reloaded here.
		loadWheel(UserProxy.getCurrentWheelType(activity));
	}
	
	public void activateJackpotHelpMode() {
		// The flag must be set first, because both loaders read it.
		jackpotHelpMode = true;
		loadBackground();
		updateWheel();
	}
	
	public void deactivateJackpotHelpMode() {
		jackpotHelpMode = false;
		loadBackground();
		updateWheel();
	}
}
