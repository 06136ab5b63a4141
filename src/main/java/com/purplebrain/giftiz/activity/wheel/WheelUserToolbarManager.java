/*
 * Adjusts the giftiz count shown in the user bar around a wheel spin: launchWheel spends one and
 * plays the use sound, and resultErrorUserAck gives it back with the return sound. init must run
 * first, since both read the cached user through the stored activity.
 */
package com.purplebrain.giftiz.activity.wheel;

import android.app.Activity;

import com.purplebrain.giftiz.proxy.UserProxy;
import com.purplebrain.giftiz.proxy.bean.User;
import com.purplebrain.giftiz.sound.SoundMgr;
import com.purplebrain.giftiz.sound.SoundMgr.GiftizSound;
import com.purplebrain.giftiz.util.user.UserInfosBarManager;

public class WheelUserToolbarManager {

    private Activity activity;

    public void init(Activity pActivity) {
        this.activity = pActivity;
    }

    public void launchWheel() {
        // Update UI
        User updatedUser = UserProxy.getUserFromCache(activity);
        updatedUser.setGiftiz(updatedUser.getGiftiz() - 1);
        UserInfosBarManager.updateUserBar();

        // Play a sound
        SoundMgr.play(GiftizSound.GIFTIZ_USE);
    }

    public void resultErrorUserAck() {
        // Update UI
        User updatedUser = UserProxy.getUserFromCache(activity);
        updatedUser.setGiftiz(updatedUser.getGiftiz() + 1);
        UserInfosBarManager.updateUserBar();

        // Play a sound
        SoundMgr.play(GiftizSound.GIFTIZ_BACK);
    }
}
