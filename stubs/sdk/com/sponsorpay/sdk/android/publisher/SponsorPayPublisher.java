// Stand-in for the SponsorPay SDK (an ad service, not served by any registry here): its offer
// wall is OfferWallActivity, which shows no offers.
package com.sponsorpay.sdk.android.publisher;

import android.content.Context;
import android.content.Intent;

public class SponsorPayPublisher {

	public static Intent getIntentForOfferWallActivity(Context context, String userId, Boolean showNotification) {
		Intent intent = new Intent(context, OfferWallActivity.class);
		intent.putExtra("userId", userId);
		return intent;
	}
}
