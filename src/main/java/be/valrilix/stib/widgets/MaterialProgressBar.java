/*
 * A progress bar that, below API 21, replaces its indeterminate drawable with a
 * CircularProgressDrawable; from API 21 on it keeps the drawable that LoadingProgressBar and the
 * theme provide.
 */
package be.valrilix.stib.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import be.valrilix.stib.drawables.CircularProgressDrawable;

/**
 * Progress bar which uses its own indeterminate drawable before API 21.
 */
public class MaterialProgressBar extends LoadingProgressBar {

    public MaterialProgressBar(Context context) {
        this(context, null);
    }

    public MaterialProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setIndeterminateDrawable(new CircularProgressDrawable(context));
        }
    }
}
