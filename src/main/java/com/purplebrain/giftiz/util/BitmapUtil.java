/*
 * Holds one static helper, which draws the input through a zero-saturation color matrix onto a new
 * ARGB_8888 bitmap.
 */
package com.purplebrain.giftiz.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class BitmapUtil {

	/**
	 * A grey copy of the bitmap, same size, alpha kept. The original is recycled.
	 */
	public static Bitmap toGrayscale(Bitmap original) {
		Bitmap grayscale = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(grayscale);
		ColorMatrix colorMatrix = new ColorMatrix();
		colorMatrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		canvas.drawBitmap(original, 0, 0, paint);
		// Recycled only after drawing, since the draw reads its pixels; callers must not use the
		// passed bitmap afterwards.
		original.recycle();
		return grayscale;
	}
}
