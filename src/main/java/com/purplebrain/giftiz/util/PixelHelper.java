package com.purplebrain.giftiz.util;

import android.content.Context;
import android.util.TypedValue;

public class PixelHelper {

	/**
	 * The cast truncates: 1 dip at density 0.75 gives 0 pixels, 10 dip at 1.5 gives 15.
	 */
	public static int getPixelsFromDip(Context context, int dipValue) {
        // Convert the dps to pixels, based on the display metrics
        return (int) TypedValue.applyDimension(
		  TypedValue.COMPLEX_UNIT_DIP, dipValue,
		  context.getResources().getDisplayMetrics()
		);
	}
}
