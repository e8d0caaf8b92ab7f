/*
 * A text view with an animated drawable at its end edge, which setProgressBarVisible starts and
 * stops.
 */
package be.valrilix.stib.widgets;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import be.valrilix.stib.R;

/**
 * A text view showing an animated clock icon at its end, which runs while progress is shown.
 */
public class RealTimeHeader extends AppCompatTextView {
    private final Animatable animation;

    public RealTimeHeader(Context context) {
        this(context, null, 0);
    }

    public RealTimeHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RealTimeHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Drawable icon = AppCompatResources.getDrawable(context, R.drawable.avd_schedule_themed_18dp);
        // The cast throws ClassCastException if the resource does not load as an Animatable.
        animation = (Animatable) icon;
        // Stopped at once, so the icon stays idle until progress is shown.
        animation.stop();
        // The relative end slot is on the right in left-to-right layouts and on the left in
        // right-to-left ones, and intrinsic bounds size the icon from the drawable itself.
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(this, null, null, icon, null);
    }

    public void setProgressBarVisible(boolean visible) {
        if (visible) {
            animation.start();
        } else {
            animation.stop();
        }
    }
}
