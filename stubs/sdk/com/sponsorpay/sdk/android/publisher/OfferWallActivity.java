// Stand-in for the SponsorPay SDK (an ad service, not served by any registry here): an offer wall
// with no offers, which finishes at once.
package com.sponsorpay.sdk.android.publisher;

import android.app.Activity;
import android.os.Bundle;

public class OfferWallActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
