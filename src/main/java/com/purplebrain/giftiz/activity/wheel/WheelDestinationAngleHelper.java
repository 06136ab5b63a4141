/*
 * Turns a spin result into the angle the wheel should stop at. GIFTIZ and JACKPOT each have one
 * fixed angle. The other results pick uniformly among their listed angles, and any result not
 * listed falls back to a losing angle. Across all the constants, the twelve values 3, 33, 63 and
 * so on up to 333 each appear exactly once.
 */
package com.purplebrain.giftiz.activity.wheel;

import com.purplebrain.giftiz.network.requests.WheelSpinRequest;

import java.util.Arrays;
import java.util.List;

/**
 * Utility class that manages, for every possible result of the wheel, an angle to go to
 *
 */
public class WheelDestinationAngleHelper {

    public static Integer JACKPOT_ANGLE = 63;

    public static Integer GIFTIZ_ANGLE = 243;

    public static List<Integer> LOSE_ANGLES =   Arrays.asList(153, 333);
    public static List<Integer> XP10_ANGLES =   Arrays.asList(33, 123, 213, 303);
    public static List<Integer> XP20_ANGLES =   Arrays.asList(3, 183);
    public static List<Integer> XP100_ANGLES =  Arrays.asList(93, 273);


    public static int findDestinationAngle(WheelSpinRequest.WheelSpinResult result) {
        final int angle;
        switch (result) {
            case LOSE :
                angle = pickOneRandom(LOSE_ANGLES);
                break;
            case XP10 :
                angle = pickOneRandom(XP10_ANGLES);
                break;
            case XP20 :
                angle = pickOneRandom(XP20_ANGLES);
                break;
            case XP100 :
                angle = pickOneRandom(XP100_ANGLES);
                break;
            case GIFTIZ :
                angle = GIFTIZ_ANGLE;
                break;
            case JACKPOT :
                angle = JACKPOT_ANGLE;
                break;
            default :
                angle = pickOneRandom(LOSE_ANGLES);
                break;
        }
        return angle;
    }

    private static int pickOneRandom(List<Integer> angles) {
        double random = Math.random();
        // Math.random stays below 1, so the index stays in range: with the four XP10 angles and
        // 0.6, floor(2.4) gives index 2, which is angle 213.
        int index = (int) Math.floor(angles.size() * random);
        return angles.get(index);
    }

}
