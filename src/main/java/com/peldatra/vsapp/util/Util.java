package com.peldatra.vsapp.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public class Util {

	/**
	 * Crops the centred square of src and masks it with a circle. Returns null for a null src.
	 */
	public static Bitmap toRoundBitmap(Bitmap src) {
		if (src == null)
			return null;
		int size = Math.min(src.getWidth(), src.getHeight());
		int left = (src.getWidth() - size) / 2;
		int top = (src.getHeight() - size) / 2;
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// Only the pixels inside the circle just drawn keep the source image.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}
}
