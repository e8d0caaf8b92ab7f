package be.valrilix.stib.widgets;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Outline;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Outline of a square line logo of the given size, centered in its view, with the 4dp rounded
 * corners of {@link be.valrilix.stib.drawables.LineLogoDrawable}. It gives the logo its shadow and
 * clips its ripple.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LogoOutlineProvider extends ViewOutlineProvider {
    private final int size;
    private final float cornerRadius;

    public LogoOutlineProvider(Resources resources, int size) {
        this.size = size;
        // Must match the corner radius of LineLogoDrawable, or the shadow and ripple stop
        // following the logo's corners.
        cornerRadius = 4 * resources.getDisplayMetrics().density;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        // A 56px view with a 40px logo gives left = 8, so the outline spans 8 to 48. A view
        // smaller than the logo gives a negative offset.
        int left = (view.getWidth() - size) / 2;
        int top = (view.getHeight() - size) / 2;
        outline.setRoundRect(left, top, left + size, top + size, cornerRadius);
    }
}
