/*
 * Shows MapNearbyFragment under a toolbar with up navigation and mirrors the fragment's loading
 * state in a refresh progress bar. The fragment's local broadcasts carry an is_loading flag, which
 * the receiver passes to the bar. The receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package be.valrilix.stib.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.RefreshProgressBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import be.valrilix.stib.R;
import be.valrilix.stib.fragments.MapNearbyFragment;

public class MapNearbyActivity extends ThemedActivity {

	RefreshProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_map_nearby);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		progressBar = (RefreshProgressBar) findViewById(R.id.progress);
		progressBar.setColorSchemeResources(android.R.color.white, R.color.color_primary, android.R.color.white, R.color.color_primary);
		// Registered before the fragment is added, so loading broadcasts sent while the fragment
		// starts are not missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(loadingReceiver, new IntentFilter("be.valrilix.stib.fragments.MapNearbyFragment.LOADING"));

		// After recreation the fragment manager restores the fragment itself, so it is added only
		// on a fresh start.
		if (savedInstanceState == null) {
			Fragment mapNearbyFragment = MapNearbyFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.content, mapNearbyFragment).commit();
		}
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(loadingReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return false;
		}
	}

	private final BroadcastReceiver loadingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as not loading and stops the bar.
			progressBar.setRefreshing(intent.getBooleanExtra("is_loading", false));
		}
	};

}
