/*
 * Draws a spinning arc that keeps growing and shrinking, and keeps itself animating by asking for
 * another redraw at the end of each draw while running. Each draw measures the time since the last
 * frame and passes it to advance, which steps through the pause, grow and shrink phases. Draw then
 * adds a steady rotation. onBoundsChange sets the stroke width and a square arc box, and both it
 * and start reset the frame clock so the first frame does not count stale time.
 */
package be.valrilix.stib.drawables;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import be.valrilix.stib.R;

/**
 * Indeterminate circular progress indicator: a rotating arc whose sweep angle periodically grows and shrinks.<br>
 * <br>
 * The sweep angle follows <code>cos(PI * (1 + t)) / 2 + 1/2</code> during each grow or shrink phase.
 * 
 */
public class CircularProgressDrawable extends Drawable implements Animatable {

	private static final int MIN_SWEEP_ANGLE = 16; // minimal arc sweep angle in degrees
	private static final int MAX_SWEEP_OFFSET = 254; // maximal extra sweep angle in degrees
	private static final int ROTATION_SPEED = 230; // rotation speed in degree per second
	private static final int SWEEP_DURATION = 460; // duration of a grow or shrink phase in milliseconds
	private static final long PAUSE_DURATION = 200; // pause between two phases in milliseconds
	private static final int[] colorAttrs = { R.attr.colorAccent }; // Defaults to white color

	private final Paint strokePaint;
	private final RectF arcBounds = new RectF();
	/**
	 * Milliseconds into the current grow or shrink phase. phaseTime counts the pause that must
	 * pass before this one moves.
	 */
	private double cycleTime = 0;
	private float rotation = 0; // the angle of the rotation
	private float sweepOffset = 0;
	private boolean growing = true;
	private long lastFrameTime = 0;
	private long phaseTime = 0;
	private boolean running = false;

	public CircularProgressDrawable(int strokeColor) {
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(strokeColor);
	}
	
	public CircularProgressDrawable(Context context) {
		this(readAccentColor(context));
	}
	
	private static int readAccentColor(Context context) {
		TypedArray ta = context.getTheme().obtainStyledAttributes(colorAttrs);
		try {
			return ta.getColor(0, -1);
		} finally {
			ta.recycle();
		}
	}

	/**
	 * Time goes to the 200 ms pause first and then to the phase. When the phase passes 460 ms, the
	 * extra time carries into the next phase, the pause restarts and the direction flips. The
	 * eased factor f is 0 at the start of a phase, 0.5 halfway through and 1 at the end.
	 */
	private void advance(long duration) {
		if (phaseTime < PAUSE_DURATION) {
			phaseTime += duration;
		} else {
			cycleTime += duration;
			if (cycleTime > SWEEP_DURATION) {
				cycleTime -= SWEEP_DURATION;
				phaseTime = 0;
				growing = !growing;
			}

			// cosine function value in the [0.0, 1.0] range
			float f = (float) Math.cos(Math.PI * (1.0 + cycleTime / SWEEP_DURATION)) / 2.0f + 0.5f;
			if (growing) {
				sweepOffset = MAX_SWEEP_OFFSET * f;
			} else {
				float newSweepOffset = MAX_SWEEP_OFFSET * (1.0f - f);
				// While shrinking, the arc's start moves forward by exactly what the sweep loses,
				// so the far end stays still and the arc pulls in from behind. For example, an
				// offset falling from 254 to 127 adds 127 degrees of rotation.
				rotation += sweepOffset - newSweepOffset;
				sweepOffset = newSweepOffset;
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		long updateTime = SystemClock.uptimeMillis();
		long duration = updateTime - lastFrameTime;
		if (duration > 1000) {
			// Ignore long pauses between two frames
			duration = 0;
		}
		// At 230 degrees per second, a 16 ms frame turns the arc by 3.68 degrees.
		float r = ROTATION_SPEED * duration / 1000.0f;
		advance(duration);
		rotation += r;
		if (rotation > 360) {
			rotation = rotation - 360;
		}
		lastFrameTime = updateTime;

		// Canvas angles start at three o'clock, so subtracting 90 puts rotation 0 at twelve
		// o'clock.
		float currentStartAngle = rotation - 90f;
		float currentSweepAngle = MIN_SWEEP_ANGLE + sweepOffset;
		canvas.drawArc(arcBounds, currentStartAngle, currentSweepAngle, false, strokePaint);

		// Asking for another frame from inside draw keeps the animation going. After stop, the
		// next draw simply does not ask again.
		if (running) {
			invalidateSelf();
		}
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);

		int width = bounds.width();
		int height = bounds.height();
		int size = Math.min(width, height);
		int strokeWidth = (int) (size * 0.078947365F);

		strokePaint.setStrokeWidth(strokeWidth);

		// For 100 x 120 bounds: size is 100 and the stroke is 7. The horizontal inset is round(3.5
		// + 7) = 11 and the vertical inset is round(13.5 + 7) = 21. The result is a centred 78 x
		// 78 arc box that keeps the stroke inside the bounds.
		int horizontalInset = Math.round((width - size + strokeWidth) / 2f + strokeWidth);
		int verticalInset = Math.round((height - size + strokeWidth) / 2f + strokeWidth);

		arcBounds.set(bounds.left + horizontalInset, bounds.top + verticalInset, bounds.right - horizontalInset, bounds.bottom - verticalInset);

		lastFrameTime = SystemClock.uptimeMillis();
	}

	@Override
	public void setAlpha(int alpha) {
		strokePaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		strokePaint.setColorFilter(colorFilter);
	}

	@Override
	public void start() {
		if (!running) {
			running = true;
			// Resetting the frame clock keeps the time spent stopped out of the first frame's
			// duration.
			lastFrameTime = SystemClock.uptimeMillis();
			invalidateSelf();
		}
	}

	@Override
	public void stop() {
		if (running) {
			running = false;
		}
	}
}
