/*
 * Paints a line badge: a rounded rectangle filled with the line's background colour, with the
 * line's text in bold, centred in its foreground colour. Until setLine has been called, text is
 * null and only the shape is painted.
 */
package be.valrilix.stib.drawables;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;

import be.valrilix.stib.model.Line;

/**
 * Simple ShapeDrawable of a line's (rounded) color and text
 * 
 */
public class LineLogoDrawable extends ShapeDrawable {

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String text;
	private Line.VehicleType lineType;

	public LineLogoDrawable(Resources resources) {
		super(new RoundRectShape(createCornerRadii(resources), null, null));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
	}

	public LineLogoDrawable(Resources resources, Line line) {
		this(resources);
		setLine(line);
	}

	/**
	 * Eight radii, one x and y pair for each corner, each 4 dp scaled by screen density.
	 */
	private static float[] createCornerRadii(Resources resources) {
		float density = resources.getDisplayMetrics().density;
		float corner = 4 * density;
		return new float[] { corner, corner, corner, corner, corner, corner, corner, corner };
	}

	public void setIconSize(int size) {
		setIntrinsicWidth(size);
		setIntrinsicHeight(size);
	}

	public void setLine(Line line) {
		textPaint.setColor(line.getForegroundColor());
		lineType = line.getType();
		text = line.toString();
		getPaint().setColor(line.getBackgroundColor());
		invalidateSelf();
	}

	@Override
	protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
		super.onDraw(shape, canvas, paint);

		Rect bounds = getBounds();
		float width = bounds.width();
		if (text != null && width > 0) {
			if (lineType != Line.VehicleType.Noctis) {
				textPaint.setTextSize(width * 0.66f);
			} else {
				// Smaller text for Noctis lines
				textPaint.setTextSize(width * 0.46f);
			}
			// CENTER alignment makes x the middle. Ascent is negative, so the baseline (height -
			// descent - ascent) / 2 centres the glyphs vertically; for example, height 40, ascent
			// -20 and descent 5 give 27.5.
			canvas.drawText(text, width / 2, (bounds.height() - textPaint.descent() - textPaint.ascent()) / 2, textPaint);
		}
	}
}
