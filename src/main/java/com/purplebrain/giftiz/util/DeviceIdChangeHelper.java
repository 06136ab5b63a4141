/*
 * Compares the saved device ids with the ones read now and schedules a NewAndroidIdRequest when
 * they differ.
 */
package com.purplebrain.giftiz.util;

import android.content.Context;

import com.purplebrain.giftiz.network.requests.NewAndroidIdRequest;
import com.purplebrain.giftiz.proxy.TechnicalParametersProxy;

public class DeviceIdChangeHelper {

	public static void checkChange(Context context) {
		String oldAndroidId = TechnicalParametersProxy.getAndroidId(context);
		String actualAndroidId = DeviceUuidHelper.getAndroidId(context);

		String oldGoogleAid = TechnicalParametersProxy.getGoogleAdvertisingIdentifier(context);
		String actualGoogleAid = DeviceUuidHelper.getGoogleAdvertisingId(context);

		// On the first run the Android id is only saved, and a null saved id never counts as a
		// change. A null saved advertising id does count once a current one is set.
		if (oldAndroidId == null) {
			TechnicalParametersProxy.saveAndroidId(context, actualAndroidId);
		}
		if ((oldGoogleAid == null && actualGoogleAid != null) ||
				(oldAndroidId != null && actualAndroidId != null && !actualAndroidId.equals(oldAndroidId)) ||
				(oldGoogleAid != null && actualGoogleAid != null && !actualGoogleAid.equals(oldGoogleAid))
				) {
			NewAndroidIdRequest newAndroidIdRequest = new NewAndroidIdRequest();
			newAndroidIdRequest.setContext(context);
			newAndroidIdRequest.schedule();
		}
	}

}
