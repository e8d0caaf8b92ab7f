package be.valrilix.stib.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Progress bar shown while content loads and removed from the layout once it is loaded.
 */
public class LoadingProgressBar extends ProgressBar {

    public LoadingProgressBar(Context context) {
        this(context, null);
    }

    public LoadingProgressBar(Context context, AttributeSet attrs) {
        // Passes the platform's default progress bar style, so a bar built without a style looks
        // like a plain ProgressBar.
        this(context, attrs, android.R.attr.progressBarStyle);
    }

    public LoadingProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    /**
     * Gone rather than invisible, so the hidden bar takes no room in the layout.
     */
    public void hide() {
        setVisibility(View.GONE);
    }
}
