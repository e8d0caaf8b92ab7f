package be.valrilix.stib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Activity without UI that starts the share chooser given in the "SHARE_INTENT" extra, then finishes.
 * It is the target of the Custom Tabs share action button.
 */
public class ShareActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra already is a chooser intent (see NewsDetailFragment.createShareIntent)
		Intent shareIntent = getIntent().getParcelableExtra("SHARE_INTENT");
		startActivity(shareIntent);
		finish();
	}
}
