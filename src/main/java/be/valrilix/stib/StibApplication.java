/*
 * Sets up app-wide state once at process start: it initializes the local database, restores the
 * last recorded language code and pushes the theme and line display mode preferences into static
 * fields. It then stays registered as the listener on the default preferences, so later edits to
 * those two keys are applied right away. The language is checked again on every configuration
 * change. When it differs from the recorded code, the DataRepository cache is cleared (but not on
 * the first recording) and the new code is saved to "globalPreferences".
 */
package be.valrilix.stib;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import be.valrilix.stib.activities.ThemedActivity;
import be.valrilix.stib.api.ApiUrls;
import be.valrilix.stib.api.DataRepository;
import be.valrilix.stib.bookmark.LocalDatabase;

public class StibApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Null until a code has been recorded, so the first applyLanguage call stores the code without
	 * clearing the cache.
	 */
	private String languageCode = null;

	private void applyLanguage() {
		String newLanguageCode = ApiUrls.getLanguage();
		if (!newLanguageCode.equals(languageCode)) {
			if (languageCode != null) {
				// The language changed after it had already been set: clear the cached data.
				DataRepository.clearCache(this);
			}
			// Persisted so a change made while the app was not running is still caught: if "fr"
			// was stored and the language now reads "nl", the next onCreate clears the cache.
			getSharedPreferences("globalPreferences", MODE_PRIVATE).edit().putString("languageCode", newLanguageCode).apply();
			languageCode = newLanguageCode;
		}
	}

	private static void applyTheme(SharedPreferences preferences) {
		String theme = preferences.getString("theme", null);
		if (theme != null) {
			// Any other value, such as an unknown theme name, leaves themeVersion unchanged.
			switch (theme) {
				case "light":
					ThemedActivity.themeVersion = 0;
					break;
				case "dark":
					ThemedActivity.themeVersion = 1;
					break;
				// Default to keeping current theme
			}
		}
	}

	private static void applyLinesDisplayMode(SharedPreferences preferences) {
		// Only the exact value "grid" passes true; a missing key or any other value passes false.
		DataRepository.setLineOrder("grid".equals(preferences.getString("lines_display_mode", null)));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		applyLanguage();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Initialize local database
		LocalDatabase.initialize(this);
		// Initialize language
		languageCode = getSharedPreferences("globalPreferences", MODE_PRIVATE).getString("languageCode", null);
		applyLanguage();
		// Initialize preferences
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);
		// Apply current theme and lines display mode, and register for future changes
		final SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		applyTheme(defaultPreferences);
		applyLinesDisplayMode(defaultPreferences);
		defaultPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		switch (key) {
			case "theme":
				applyTheme(sharedPreferences);
				break;
			case "lines_display_mode":
				applyLinesDisplayMode(sharedPreferences);
				break;
		}
	}
}
