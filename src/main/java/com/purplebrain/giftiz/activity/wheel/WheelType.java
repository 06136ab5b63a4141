/*
 * Maps the numeric gift ids a user owns to the spin wheels they unlock. Each wheel carries a large
 * and a small drawable, a congratulation string id and the ticker sound played while it spins.
 * getWheelForGiftId turns one id into a wheel or null, and getAvailableWheels runs it over a list
 * of ids to build the wheel choice, with wood always present.
 */
package com.purplebrain.giftiz.activity.wheel;

import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.sound.SoundMgr.GiftizSound;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum WheelType {
    /**
     * The first argument of each constant is its gift id and must equal the matching *_GIFT_ID
     * constant used in the switch below; WOOD passes -1 where the others pass a string resource
     * id.
     */
    WOOD(0, R.drawable.wheel__wood, R.drawable.wheel__wood_small, -1, GiftizSound.WHEEL_TICKER_WOOD),
    STONE(1, R.drawable.wheel__stone, R.drawable.wheel__stone_small, R.string.spin_wheel__stone_wheel, GiftizSound.WHEEL_TICKER_STONE),
    STEEL(3, R.drawable.wheel__steel, R.drawable.wheel__steel_small, R.string.spin_wheel__steel_wheel, GiftizSound.WHEEL_TICKER_STEEL),
    GOLD(5, R.drawable.wheel__gold, R.drawable.wheel__gold_small, R.string.spin_wheel__gold_wheel, GiftizSound.WHEEL_TICKER_GOLD),
    DIAMOND(6, R.drawable.wheel__diamond, R.drawable.wheel__diamond_small, R.string.spin_wheel__diamond_wheel, GiftizSound.WHEEL_TICKER_DIAMOND);

    /**
     * These plain int constants repeat the enum's gift ids because a switch case label needs a
     * compile-time constant, which getGiftId() is not.
     */
    private static final int WOOD_GIFT_ID = 0;
    private static final int STONE_GIFT_ID = 1;
    private static final int STEEL_GIFT_ID = 3;
    private static final int GOLD_GIFT_ID = 5;
    private static final int DIAMOND_GIFT_ID = 6;

    private int giftId;
    private int drawableId;
    private int smallDrawableId;
    private int congratsStringId;
    private GiftizSound tickerSound;

    WheelType(int giftId, int drawableId, int smallDrawableId, int congratsStringId, GiftizSound tickerSound) {
        this.giftId = giftId;
        this.drawableId = drawableId;
        this.smallDrawableId = smallDrawableId;
        this.congratsStringId = congratsStringId;
        this.tickerSound = tickerSound;
    }

    public int getGiftId() {
        return giftId;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public int getSmallDrawableId() {
        return smallDrawableId;
    }

    public int getCongratsStringId() {
        return congratsStringId;
    }

    /**
     * Any id other than 0, 1, 3, 5 or 6 falls to the default branch and returns null, so 2 or 4
     * yield no wheel.
     */
    public static WheelType getWheelForGiftId(long pGiftId) {
        WheelType type;
        switch ((int) pGiftId) {
            case WOOD_GIFT_ID:
                type = WOOD;
                break;
            case STONE_GIFT_ID:
                type = STONE;
                break;
            case STEEL_GIFT_ID:
                type = STEEL;
                break;
            case GOLD_GIFT_ID:
                type = GOLD;
                break;
            case DIAMOND_GIFT_ID:
                type = DIAMOND;
                break;
            default:
                type = null;
        }
        return type;
    }

    /**
     *
     * @param pGiftIds the gifts obtained by the user, sorted in place
     * @return the list of available wheels, always starting with the wood wheel
     */
    public static List<WheelType> getAvailableWheels(List<Long> pGiftIds) {
        // Sorts the caller's own list, so wheels come out in ascending gift id order; for [5, 1,
        // 0, 9] the list becomes [0, 1, 5, 9] and the result is WOOD, STONE, GOLD.
        Collections.sort(pGiftIds);
        List<WheelType> wheels = new ArrayList<WheelType>();
        wheels.add(WOOD);
        for (Long id : pGiftIds) {
            WheelType wheel = getWheelForGiftId(id);
            // Skips unknown ids and wood ids so wood appears once; any other id listed twice adds
            // its wheel twice, and an empty list returns just WOOD.
            if (wheel != null && !WOOD.equals(wheel)) {
                wheels.add(wheel);
            }
        }
        return wheels;
    }

    public GiftizSound getTickerSound() {
        return tickerSound;
    }
}
