/*
 * Collects a text, an optional action and a duration, then builds and shows a Snackbar on a
 * fragment's root view or an activity's content view. Setters return the builder so calls can be
 * chained, and text must be set before show. Error text is coloured with the warning colour over
 * its whole length.
 */
package be.valrilix.stib.util;

import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import be.valrilix.stib.R;

/** Convenient class to build a Snackbar */
public class SnackbarBuilder {
	
	private final View view;
	private CharSequence text;
	private int duration = 0; // Snackbar.LENGTH_LONG
	private CharSequence actionText;
	private View.OnClickListener actionListener;
	
	private SnackbarBuilder(View view) {
		this.view = view;
	}
	
	public static SnackbarBuilder forFragment(Fragment fragment) {
		// getView returns null before the fragment's view exists or after it is destroyed, so call
		// this only while the fragment has a view.
		return new SnackbarBuilder(fragment.getView());
	}
	
	public static SnackbarBuilder forActivity(FragmentActivity activity) {
		// The app's own content id is tried first, then the platform content view.
		View view = activity.findViewById(R.id.content);
        if (view == null) {
            view = activity.findViewById(android.R.id.content);
        }
		return new SnackbarBuilder(view);
	}
	
	public SnackbarBuilder setErrorText(int textId) {
        // The string resource is resolved through the view's context, so the view must be
        // non-null.
        return setErrorText(view.getContext().getText(textId));
	}
	
	public SnackbarBuilder setAction(int actionTextId, View.OnClickListener listener) {
		return setAction(view.getContext().getText(actionTextId), listener);
	}
	
	public SnackbarBuilder setErrorText(CharSequence text) {
		Spannable spannable = new SpannableString(text);
        // Color text red
        int errorColor = ContextCompat.getColor(view.getContext(), R.color.warning_red);
        // The span runs from 0 to the full length, so every character is coloured.
        spannable.setSpan(new ForegroundColorSpan(errorColor), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.text = spannable;
		return this;
	}
	
	public SnackbarBuilder setAction(CharSequence actionText, View.OnClickListener listener) {
		this.actionText = actionText;
		this.actionListener = listener;
		return this;
	}
	
	public void show() {
		Snackbar snackbar = Snackbar.make(view, text, duration);
		// The action is added only when both its text and its listener are set.
		if (actionText != null && actionListener != null) {
			snackbar.setAction(actionText, actionListener);
		}
		snackbar.show();
	}
	
	public SnackbarBuilder setDuration(int duration) {
		this.duration = duration;
		return this;
	}

}
