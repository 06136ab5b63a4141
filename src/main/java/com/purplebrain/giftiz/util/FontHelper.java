/*
 * Loads the app font from assets once and caches it in a static field, so each later call returns
 * the same Typeface. getUserBarFont returns this same font.
 */
package com.purplebrain.giftiz.util;

import android.content.Context;
import android.graphics.Typeface;

public class FontHelper {

	private static Typeface giftiz = null;

	public static Typeface getUserBarFont(Context mContext) {
		return getGiftizFont(mContext);
	}

	public static Typeface getGiftizFont(Context mContext) {
		if (giftiz == null) giftiz = Typeface.createFromAsset(mContext.getAssets(), "fonts/giftiz.ttf");
		return giftiz;
	}
}
