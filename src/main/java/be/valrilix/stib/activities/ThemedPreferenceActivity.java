package be.valrilix.stib.activities;

import android.content.res.TypedArray;
import android.os.Bundle;

import be.valrilix.stib.R;

/**
 * PreferenceActivity subclass that handles theme changes similarly to {@link ThemedActivity} and additionally
 * supports the use of the AppCompat toolbar.
 */
public abstract class ThemedPreferenceActivity extends AppCompatPreferenceActivity {

	/**
	 * Shares ThemedActivity.themeVersion, so both kinds of activity switch together.
	 */
	private static final int[] darkThemeAttrs = new int[]{R.attr.equivalentDarkTheme};
	private int appliedThemeVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (ThemedActivity.themeVersion != 0) {
			// Apply the "equivalent dark theme" prior to the support delegate's initialization
			TypedArray darkThemeAttr = getTheme().obtainStyledAttributes(darkThemeAttrs);
			// Goes through AppCompatPreferenceActivity.setTheme, which caches the id so it
			// survives the delegate's applyDayNight.
			setTheme(darkThemeAttr.getResourceId(0, 0));
			darkThemeAttr.recycle();
		}
		// Save the theme version for restart detection
		appliedThemeVersion = ThemedActivity.themeVersion;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Recreate only if the global version moved since this instance applied its theme.
		if (ThemedActivity.themeVersion != appliedThemeVersion) {
			recreate();
		}
	}
}
