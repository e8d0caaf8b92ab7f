/*
 * When the shared static themeVersion is non-zero, switches each activity to the dark theme named
 * by its theme's equivalentDarkTheme attribute, and records the version it applied. On restart,
 * the activity is recreated if themeVersion has changed since then.
 */
package be.valrilix.stib.activities;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import be.valrilix.stib.R;

public abstract class ThemedActivity extends AppCompatActivity {

	public static int themeVersion = 0;
	private static final int[] darkThemeAttrs = new int[]{R.attr.equivalentDarkTheme};
	private int appliedThemeVersion;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (themeVersion != 0) {
			// Apply the "equivalent dark theme"
			TypedArray darkThemeAttr = getTheme().obtainStyledAttributes(darkThemeAttrs);
			setTheme(darkThemeAttr.getResourceId(0, 0));
			darkThemeAttr.recycle();
		}
		appliedThemeVersion = themeVersion;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (themeVersion != appliedThemeVersion) {
			recreate();
		}
	}
}
