// Stand-in for the Aarki SDK (an ad service, not served by any registry here): an offer wall with
// no offers, which finishes at once.
package com.aarki;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class AarkiOfferActivity extends Activity {

	public static Intent intentForPlacement(Context context, String placementId, String rewardCurrency) {
		Intent intent = new Intent(context, AarkiOfferActivity.class);
		intent.putExtra("placementId", placementId);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
