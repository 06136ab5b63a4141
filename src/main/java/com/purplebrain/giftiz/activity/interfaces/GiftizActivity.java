/*
 * Gives helpers the host Activity and whether it reports itself active.
 */
package com.purplebrain.giftiz.activity.interfaces;

import android.app.Activity;

public interface GiftizActivity {

    Activity getActivity();

    boolean isActive();

}
