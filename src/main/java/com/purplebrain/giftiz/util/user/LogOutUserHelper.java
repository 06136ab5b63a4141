/*
 * Resets locally stored user data on logout by calling clear with the given Context on nine
 * proxies in a fixed sequence, with no return value.
 */
package com.purplebrain.giftiz.util.user;

import android.content.Context;

import com.purplebrain.giftiz.proxy.EvaluationMotivatorProxy;
import com.purplebrain.giftiz.proxy.FirstTimeHelperProxy;
import com.purplebrain.giftiz.proxy.IncompatiblesMissionsProxy;
import com.purplebrain.giftiz.proxy.MissionsCompleteSimulatedProxy;
import com.purplebrain.giftiz.proxy.MissionsProxy;
import com.purplebrain.giftiz.proxy.MissionsStartProxy;
import com.purplebrain.giftiz.proxy.SettingsProxy;
import com.purplebrain.giftiz.proxy.UserProxy;
import com.purplebrain.giftiz.proxy.UserStatsProxy;

public class LogOutUserHelper {

    /**
     * If one clear call throws, the remaining ones are skipped because nothing here catches the
     * exception.
     */
    public static void logout(Context context) {

        EvaluationMotivatorProxy.clear(context);
        FirstTimeHelperProxy.clear(context);
        IncompatiblesMissionsProxy.clear(context);
        MissionsProxy.clear(context);
        MissionsStartProxy.clear(context);
        MissionsCompleteSimulatedProxy.clear(context);
        SettingsProxy.clear(context);
        UserProxy.clear(context);
        UserStatsProxy.clear(context);
    }
}
