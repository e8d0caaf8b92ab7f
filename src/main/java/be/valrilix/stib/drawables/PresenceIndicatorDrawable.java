/*
 * An oval whose stroke gets thicker when nearby and whose fill is red when present and white
 * otherwise. The colour can change at once or through a one-second animated fade. The animator
 * writes the colour through COLOR_PROPERTY, which calls setColor, so the color field follows the
 * fill the animator applies.
 */
package be.valrilix.stib.drawables;

import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.util.Property;

import be.valrilix.stib.R;
import be.valrilix.stib.util.TransitionUtils;

/**
 * Circle filled in white or red, with a thicker stroke when nearby. It is used in order to indicate if an element is present or not.
 * 
 */
public class PresenceIndicatorDrawable extends GradientDrawable {

	private static final Property<PresenceIndicatorDrawable, Integer> COLOR_PROPERTY = new Property<PresenceIndicatorDrawable, Integer>(Integer.class, "color") {
		@Override
		public Integer get(PresenceIndicatorDrawable drawable) {
			return drawable.color;
		}

		@Override
		public void set(PresenceIndicatorDrawable drawable, Integer color) {
			drawable.setColor(color);
		}
	};

	// Current fill color, read by the color animator property
	int color;

	private final ObjectAnimator colorAnimator;
	private final int strokeColor;
	private final int strokeWidth;
	private final int closeStrokeWidth;

	private boolean nearby;
	private boolean present;

	public PresenceIndicatorDrawable(Resources resources, boolean darkTheme) {
		strokeWidth = resources.getDimensionPixelSize(R.dimen.presence_indicator_stroke_width);
		closeStrokeWidth = resources.getDimensionPixelSize(R.dimen.presence_indicator_close_stroke_width);
		strokeColor = darkTheme ? 0xff1f3f8d : 0xff000000;

		setShape(OVAL);
		setStroke(strokeWidth, strokeColor);
		int size = resources.getDimensionPixelSize(R.dimen.presence_indicator_size);
		setSize(size, size);
		// ofInt on its own would blend the two ARGB ints as plain numbers, so the evaluator set
		// below decides how the colours mix.
		colorAnimator = ObjectAnimator.ofInt(this, COLOR_PROPERTY, 0xffffffff, 0xffff0000).setDuration(1000);
		colorAnimator.setEvaluator(TransitionUtils.argbEvaluator);
	}

	public void setNearby(boolean nearby) {
		if (this.nearby != nearby) {
			setStroke(nearby ? closeStrokeWidth : strokeWidth, strokeColor);
			this.nearby = nearby;
		}
	}

	public void setPresent(boolean present, boolean animate) {
		// With animation, only a real change is acted on. Without animation, the colour is applied
		// every time, even if present has not changed. Cancelling first stops a running fade from
		// overwriting the new colour.
		if ((animate && this.present != present) || !animate) {
			colorAnimator.cancel();
			if (animate) {
				if (present) {
					colorAnimator.start();
				} else {
					// Runs the animation backwards, towards white.
					colorAnimator.reverse();
				}
			} else {
				setColor(present ? 0xffff0000 : 0xffffffff);
			}
			this.present = present;
		}
	}

	public boolean isPresent() {
		return present;
	}

	@Override
	public void setColor(int argb) {
		super.setColor(argb);
		color = argb;
	}
}
