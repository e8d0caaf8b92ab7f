package be.valrilix.stib.activities;

import android.os.Bundle;
import android.view.MenuItem;

import be.valrilix.stib.R;

/**
 * Shows the user settings, with up navigation in the action bar.
 */
public class SettingsActivity extends ThemedPreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBarCompat().setDisplayHomeAsUpEnabled(true);
		addPreferencesFromResource(R.xml.settings);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
