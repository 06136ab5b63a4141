/*
 * Computes the next frame's wheel speed so the wheel comes to rest on a destination angle. Above
 * 3.5 the speed decays exponentially, scaled by framerateCoeff. At or below 3.5 it coasts until
 * the angle lies just past the destination. From there it follows a stepped speed table over the
 * final turn, and within 1 degree it notifies the controller and returns 0.
 * canStartFinalSlowDownTurn carries across calls and resets on stop.
 */
package com.purplebrain.giftiz.activity.wheel;

public class WheelSlowDownHelper
{

	private WheelController	wheelController;

	private boolean				canStartFinalSlowDownTurn = false;

	public WheelSlowDownHelper(WheelController pWheelController)
	{
		wheelController = pWheelController;
	}

	public float slowDown(float speed, float currentAngle, int destinationAngle, float framerateCoeff)
	{
		if (speed > 3.5f)
		{
			// The factor is 0.993 per reference frame; with framerateCoeff 2 it is 0.993² ≈ 0.986.
			speed = (float) (speed * Math.pow(0.993f, framerateCoeff)); // exponential slow down
		}
		else
		{
			// Between 3.5 and this window the speed is returned unchanged, so the wheel keeps
			// turning at that speed until it is past the destination.
			if (!canStartFinalSlowDownTurn && isAt360OfDestination(currentAngle, destinationAngle))
			{
				canStartFinalSlowDownTurn = true;
			}

			if (canStartFinalSlowDownTurn)
			{
				float angleDistanceToDestination = computeDistanceAngleToDestination(currentAngle, destinationAngle);
				// For example, 0.5 degrees left stops the wheel and clears the flag for the next
				// spin.
				if (angleDistanceToDestination < 1)
				{
					wheelController.wheelStopped();
					canStartFinalSlowDownTurn = false;
					speed = 0;
				}
				else
				{
					speed = finalTurnSlowDownSpeed(angleDistanceToDestination);
				}
			}
		}
		return speed;
	}

	/**
	 * Forward distance with one wrap: destination 10 and current 350 give -340 + 360 = 20. Only
	 * one 360 is added, so the result is below 360 only when the two angles differ by less than a
	 * full turn.
	 */
	private float computeDistanceAngleToDestination(float currentAngle, int destinationAngle)
	{
		float angleDistanceToTarget = destinationAngle - currentAngle;
		if (angleDistanceToTarget < 0)
		{
			angleDistanceToTarget += 360;
		}
		return angleDistanceToTarget;
	}

	/**
	 * True for angles strictly between destination and destination + 29. For destination 90 that
	 * is (90, 119), which leaves almost a full turn for the final slow-down.
	 */
	private boolean isAt360OfDestination(float currentAngle, int destinationAngle)
	{
		float startAngle = destinationAngle;
		float endAngle = destinationAngle + 29;

		return currentAngle > startAngle && currentAngle < endAngle;
	}

	/**
	 * Speed falls as the remaining angle shrinks, for example 200 gives 2.6. The top step is 3.5,
	 * the threshold at which this phase starts, so entry causes no speed jump.
	 */
	private float finalTurnSlowDownSpeed(float angleDistanceToTarget)
	{
		return angleDistanceToTarget > 330 ? 3.5f :
				angleDistanceToTarget > 300 ? 3.4f :
				angleDistanceToTarget > 270 ? 3.2f :
				angleDistanceToTarget > 240 ? 3.0f :
				angleDistanceToTarget > 210 ? 2.8f :
				angleDistanceToTarget > 180 ? 2.6f :
				angleDistanceToTarget > 165 ? 2.4f :
				angleDistanceToTarget > 150 ? 2.2f :
				angleDistanceToTarget > 135 ? 2.0f :
				angleDistanceToTarget > 120 ? 1.8f :
				angleDistanceToTarget > 105 ? 1.6f :
				angleDistanceToTarget > 90 ? 1.4f :
				angleDistanceToTarget > 75 ? 1.2f :
				angleDistanceToTarget > 60 ? 1.0f :
				angleDistanceToTarget > 45 ? 0.8f :
				angleDistanceToTarget > 30 ? 0.6f :
				angleDistanceToTarget > 15 ? 0.4f : 0.2f;
	}
}
