/*
 * Just shows a static layout; it reads no data and wires no handlers, so only that layout decides
 * what appears.
 */
package com.purplebrain.giftiz.activity;

import android.os.Bundle;

import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.activity.abstracts.GiftizAbstractActivity;

/**
 * Legal infos, reached from the settings.
 */
public class InfosActivity extends GiftizAbstractActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infos);
	}
}
