/*
 * Loads the FAQ page from the URL that URLUtil gives into a web view. A WebViewClient hides the
 * loading view once the page finishes.
 */
package com.purplebrain.giftiz.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.activity.abstracts.GiftizAbstractActivity;
import com.purplebrain.giftiz.network.URLUtil;

/**
 * Shows the server's FAQ page. The loading text stays until the page has loaded.
 */
public class FAQActivity extends GiftizAbstractActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faq);

		WebView webView = (WebView) findViewById(R.id.faq__webview);
		// Set before loadUrl so the finish callback is in place for this load.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				findViewById(R.id.faq__loading).setVisibility(View.GONE);
			}
		});
		webView.loadUrl(URLUtil.getFAQUrl());
	}
}
