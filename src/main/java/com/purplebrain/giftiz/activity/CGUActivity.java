/*
 * Shows the terms and conditions in a web view by loading a bundled asset file, whose name
 * LocaleHelper picks from this context, through a file URL into the android_asset folder.
 */
package com.purplebrain.giftiz.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.activity.abstracts.GiftizAbstractActivity;
import com.purplebrain.giftiz.util.LocaleHelper;

/**
 * Terms and conditions, from the asset of the user's language.
 */
public class CGUActivity extends GiftizAbstractActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cgu);

		WebView webView = (WebView) findViewById(R.id.cgu__webview);
		webView.loadUrl("file:///android_asset/" + LocaleHelper.getCGUFileName(this));
	}
}
