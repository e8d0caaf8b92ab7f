package be.valrilix.stib.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class BitmapUtils {

	/**
	 * Renders the drawable, such as a vector icon, into a new ARGB_8888 bitmap of its intrinsic
	 * size. The drawable's bounds are changed to that size.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		// A drawable with no intrinsic size reports -1, and createBitmap then throws
		// IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Same as {@link #drawableToBitmap(Drawable)}.
	 */
	public static Bitmap toBitmap(Drawable drawable) {
		return drawableToBitmap(drawable);
	}
}
