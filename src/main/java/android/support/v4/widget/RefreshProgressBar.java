package android.support.v4.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * App class kept in this package: a progress bar showing the Support Library's refresh spinner,
 * {@link CircularProgressDrawable}, while a refresh runs. It is hidden until
 * {@link #setRefreshing(boolean)} starts a refresh.
 */
public class RefreshProgressBar extends ProgressBar {

	private final CircularProgressDrawable progressDrawable;

	public RefreshProgressBar(Context context) {
		this(context, null);
	}

	public RefreshProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyle);
		progressDrawable = new CircularProgressDrawable(context);
		progressDrawable.setStyle(CircularProgressDrawable.DEFAULT);
		// The progress bar starts the drawable's animation while it is shown, and stops it when hidden.
		setIndeterminateDrawable(progressDrawable);
		setRefreshing(false);
	}

	/**
	 * Sets the colors, as color resource ids, that the spinner goes through in turn.
	 */
	public void setColorSchemeResources(int... colorResIds) {
		int[] colors = new int[colorResIds.length];
		for (int i = 0; i < colorResIds.length; i++) {
			colors[i] = ContextCompat.getColor(getContext(), colorResIds[i]);
		}
		progressDrawable.setColorSchemeColors(colors);
	}

	public void setRefreshing(boolean refreshing) {
		setVisibility(refreshing ? View.VISIBLE : View.GONE);
	}
}
