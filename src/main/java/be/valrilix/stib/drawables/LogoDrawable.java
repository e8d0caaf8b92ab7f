/*
 * Lays out three transport icons in a row and, once started, fades them in over 1800 ms so they
 * turn opaque one after another. draw works out one overall alpha from the elapsed time and keeps
 * invalidating until the fade ends. setAlpha spreads that value across the three icons. When the
 * bounds change, each icon gets a third of the width left after the two gaps.
 */
package be.valrilix.stib.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;

import be.valrilix.stib.R;

/**
 * Drawable showing bus, train and subway icons side by side, which fade in one after the other when animated.
 * 
 */
public class LogoDrawable extends Drawable implements Animatable {

	private final Drawable busIcon;
	private final Drawable trainIcon;
	private final Drawable subwayIcon;
	private final int iconSpacing;

	private long startTime;
	private int alpha = 255; // Default alpha

	public LogoDrawable(Context context) {
		// mutate gives each icon its own state, so the alpha and colour filter set here do not
		// carry over to other users of the same drawable resource.
		busIcon = ContextCompat.getDrawable(context, R.drawable.ic_directions_bus_white_48dp).mutate();
		trainIcon = ContextCompat.getDrawable(context, R.drawable.ic_directions_train_white_48dp).mutate();
		subwayIcon = ContextCompat.getDrawable(context, R.drawable.ic_directions_subway_white_48dp).mutate();

		// 16dp between two icons
		iconSpacing = (int) (16 * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	public void draw(Canvas canvas) {
		if (startTime != 0) {
			long elapsed = SystemClock.uptimeMillis() - startTime;
			if (elapsed >= 1800L) {
				// Animation is done
				setAlpha(255);
				startTime = 0;
			} else {
				// The fade is linear: 900 ms elapsed gives alpha 127.
				setAlpha((int) (elapsed * 255L / 1800L));
			}
			invalidateSelf();
		}

		busIcon.draw(canvas);
		trainIcon.draw(canvas);
		subwayIcon.draw(canvas);
	}

	@Override
	public int getIntrinsicHeight() {
		return Math.max(Math.max(busIcon.getIntrinsicHeight(), trainIcon.getIntrinsicHeight()), subwayIcon.getIntrinsicHeight());
	}

	@Override
	public int getIntrinsicWidth() {
		return busIcon.getIntrinsicWidth() + iconSpacing + trainIcon.getIntrinsicWidth() + iconSpacing + subwayIcon.getIntrinsicWidth();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public boolean isRunning() {
		return startTime != 0;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);

		int width = bounds.width();

		// Each icon spans the full height. For example, width 200 with 16 px gaps gives 56 px
		// icons starting at 0, 72 and 144.
		int pictureSize = Math.max(0, (width - iconSpacing - iconSpacing) / 3);

		// Left
		busIcon.setBounds(bounds.left, bounds.top, bounds.left + pictureSize, bounds.bottom);

		// Center
		int center = bounds.left + (width - pictureSize) / 2;
		trainIcon.setBounds(center, bounds.top, center + pictureSize, bounds.bottom);

		// Right
		subwayIcon.setBounds(bounds.right - pictureSize, bounds.top, bounds.right, bounds.bottom);
	}

	@Override
	public void setAlpha(int alpha) {
		if (this.alpha != alpha) {
			this.alpha = alpha;
			// The doubled alpha value is spread over the icons so that they become opaque one after the other:
			// bus first, then train, then subway.
			int optimalAlpha = alpha * 2;

			// Bus
			if (optimalAlpha < 255) {
				busIcon.setAlpha(optimalAlpha);
			} else {
				busIcon.setAlpha(255);
			}

			// Train
			if (optimalAlpha < 127) {
				trainIcon.setAlpha(0);
			} else if (optimalAlpha < 383) {
				// The train rises only once the doubled value passes 128. Alpha 100 gives bus 200,
				// train 72 and subway 0; alpha 200 gives bus 255, train 255 and subway 145.
				trainIcon.setAlpha(optimalAlpha - 128);
			} else {
				trainIcon.setAlpha(255);
			}

			// Subway
			if (optimalAlpha < 255) {
				subwayIcon.setAlpha(0);
			} else {
				subwayIcon.setAlpha(optimalAlpha - 255);
			}
			
			invalidateSelf();
		}
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		busIcon.setColorFilter(colorFilter);
		trainIcon.setColorFilter(colorFilter);
		subwayIcon.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public void start() {
		startTime = SystemClock.uptimeMillis();
		invalidateSelf();
	}

	@Override
	public void stop() {
		startTime = 0;
		// Jumps straight to the fully shown state. With startTime cleared, draw stops asking for
		// frames.
		setAlpha(255);
	}
}
