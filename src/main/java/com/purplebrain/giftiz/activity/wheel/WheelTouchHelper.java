/*
 * Turns vertical swipes on the left half of the screen into wheel drags and launches. touchEvent
 * acts only while userInteractionEnabled is true, the touch is on the left half and the last
 * network status is connected. When offline, a press shows an alert. Moves rotate the wheel by an
 * angle proportional to the finger travel. A quick, long downward release launches the wheel and
 * blocks further input until the controller re-enables it through the public state methods. init
 * must run first because it sets the activity and screen size.
 */
package com.purplebrain.giftiz.activity.wheel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.receiver.GiftizConnectivityReceiver;

public class WheelTouchHelper
{

	private WheelController	wheelController;

	private Activity			activity;

	/**
	 * Cleared by launchWheel, freeGiftWon and jackpot help mode; set again by wheelStopped,
	 * resultError and deactivateJackpotHelpMode.
	 */
	private boolean			userInteractionEnabled = true;
	/**
	 * Stamped at the first MOVE, not at DOWN, so the swipe duration excludes the time the finger
	 * rests before moving.
	 */
	private long				startTime = 0;
	private float				startY = 0;
	private float				currentY = 0;
	private int					screenWidth;
	private int					screenHeight;
	private boolean			firstMove = true;

	public WheelTouchHelper(WheelController pWheelController)
	{
		wheelController = pWheelController;
	}

	public void init(Activity pActivity)
	{
		activity = pActivity;

		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		initScreenSize(display);
	}

	/**
	 * Uses the deprecated Display getters for the size in pixels.
	 */
	@SuppressWarnings("deprecation")
	private void initScreenSize(Display display)
	{
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
	}

	public boolean touchEvent(MotionEvent event)
	{
		if (userInteractionEnabled)
		{
			if (eventIsOverWheel(event))
			{
				if (GiftizConnectivityReceiver.isLastNetworkStatusConnected(activity))
				{
					handleEvent(event);
				}
				else
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						showNetworkUnavailableError();
					}
				}
			}
		}
		// Always consumes the event, even when it is ignored.
		return true;
	}

	private void handleEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			 currentY = event.getY();
			startY = currentY;
		}
		else
		{
			float deltaAngle;
			if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				if (firstMove)
				{
					startTime = System.currentTimeMillis();
					firstMove = false;
				}

				// A full screen height of travel maps to 180 degrees: with a 1000 px screen, 50 px
				// down is 9 degrees. Downward motion is positive.
				float fingerYDelta = event.getY() - currentY;
				float screenYPercent = fingerYDelta / screenHeight;
				deltaAngle = screenYPercent * 180;
				 currentY = event.getY();
				wheelController.wheelMovedByUser(deltaAngle);
			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				long duration = System.currentTimeMillis() - startTime;
				float distance = event.getY() - startY;
				// A launch needs a release under 400 ms after the first move and a net downward
				// travel over an eighth of the height (integer division: 1600 px needs more than
				// 200). Upward swipes are negative and never launch.
				if (duration < 400 && distance > screenHeight / 8)
				{
					userInteractionEnabled = false;

					float launchSpeed = selectLaunchSpeed(duration, (distance / screenHeight));
					wheelController.launchWheel(launchSpeed);
				}
				// Reset on every release so the next gesture restarts the timer on its first move.
				firstMove = true;
			}
		}
	}

	private void showNetworkUnavailableError()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.error));
		builder.setMessage(activity.getResources().getString(R.string.spin_wheel__no_network));
		builder.setPositiveButton(R.string.ok, null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Returns 7 for a swipe under 150 ms covering more than 40% of the height, and 5 otherwise.
	 */
	private float selectLaunchSpeed(float duration, float screenPercent)
	{
		return duration < 150 && screenPercent > 0.4f ? 7 : 5;
	}

	/**
	 * Only x is tested; any touch on the left half of the screen counts as on the wheel.
	 */
	private boolean eventIsOverWheel(MotionEvent event)
	{
		return event.getX() < (screenWidth / 2);
	}

	public void launchWheel()
	{
		userInteractionEnabled = false;
	}

	public void resultError()
	{
		userInteractionEnabled = true;
	}

	public void wheelStopped()
	{
		userInteractionEnabled = true;
	}

	public void freeGiftWon()
	{
		userInteractionEnabled = false;
	}

	public void activateJackpotHelpMode()
	{
		userInteractionEnabled = false;
	}
	
	public void deactivateJackpotHelpMode()
	{
		userInteractionEnabled = true;
	}
}
