package com.purplebrain.giftiz.activity.interfaces;

/**
 * Marks activities that have the user toolbar
 */
public interface UserToolbarActivity extends GiftizActivity {

}
