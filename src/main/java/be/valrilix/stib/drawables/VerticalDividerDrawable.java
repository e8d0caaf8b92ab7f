package be.valrilix.stib.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Simple vertical line divider
 * 
 */
public class VerticalDividerDrawable extends Drawable {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int startY;
	private final int endInset;

	/**
	 * @param startY The y location to start drawing the line at
	 * @param endInset How much difference to leave between the end of the drawable and the end of the line
	 */
	public VerticalDividerDrawable(int color, float strokeWidth, int startY, int endInset) {
		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		this.startY = startY;
		this.endInset = endInset;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		int endY = bounds.height() - endInset;
		// Nothing is drawn when the bounds are too short for the start offset and end inset.
		if (startY < endY) {
			canvas.save();
			// startY and endInset are relative to the bounds. save/restore undoes the translation.
			canvas.translate(bounds.left, bounds.top);
			// Integer division: a width of 3 puts the line at x = 1.
			float centerX = bounds.width() / 2;
			canvas.drawLine(centerX, startY, centerX, endY, paint);
			canvas.restore();
		}
	}

	@Override
	public int getIntrinsicWidth() {
		// Truncated stroke width: 1.5 px reports 1.
		return (int) paint.getStrokeWidth();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	/**
	 * Alpha and color filters are ignored; the paint keeps the color given at construction.
	 */
	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
	}
}
