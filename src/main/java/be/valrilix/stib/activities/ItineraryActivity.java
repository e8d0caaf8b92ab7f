package be.valrilix.stib.activities;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.RefreshProgressBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import be.valrilix.stib.R;
import be.valrilix.stib.fragments.ItineraryFragment;
import be.valrilix.stib.fragments.ItineraryMapFragment;
import be.valrilix.stib.fragments.ItineraryStopsListener;
import be.valrilix.stib.loader.ItineraryLoader;
import be.valrilix.stib.model.Itinerary;
import be.valrilix.stib.model.LineRoute;
import be.valrilix.stib.model.RouteStop;
import be.valrilix.stib.model.StopLink;
import be.valrilix.stib.services.ItineraryGeofenceIntentService;
import be.valrilix.stib.util.FormatUtils;
import be.valrilix.stib.util.SnackbarBuilder;
import be.valrilix.stib.widgets.LineAppBarLayout;
import be.valrilix.stib.widgets.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the stops of one line route as a list and on a map. The itinerary is loaded here and handed
 * to every fragment registered through {@link OnStopActionListener}.
 */
public class ItineraryActivity extends ThemedActivity implements OnStopActionListener, OnHaltSelectedListener, LoaderManager.LoaderCallbacks<Itinerary> {

	private static final String EXTRA_DESTINATION = "destination";
	// Optional halt id the list scrolls to
	private static final String EXTRA_FROM_HALT_ID = "from_halt_id";

	// The itinerary is reloaded every 30 seconds to keep the vehicle presence up-to-date
	private static final long REFRESH_INTERVAL = 30000L;

	private static final int REQUEST_CHECK_LOCATION_SETTINGS = 1;

	private LineRoute destination;
	private final List<ItineraryStopsListener> stopsListeners = new ArrayList<ItineraryStopsListener>();
	// The stops of the last successful load, handed to listeners registering later
	private List<StopLink> stops;
	private boolean loaded = false;
	// The unavailability message shown last, so that a refresh does not show it again
	private String message;
	private RefreshProgressBar progressBar;
	// The start of the proximity alert to resend once the user has fixed the location settings
	private Intent retryIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_itinerary);

		destination = getIntent().getParcelableExtra(EXTRA_DESTINATION);

		// Color the app bar with the line
		LineAppBarLayout appBar = (LineAppBarLayout) findViewById(R.id.app_bar);
		appBar.setupWithActivity(this);
		appBar.setColorScheme(destination.getLine(), false);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(FormatUtils.buildStopTitle(destination));

		// Setup ViewPager and its tabs
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ItineraryPagerAdapter());
		final SlidingTabLayout slidingTabs = findViewById(R.id.sliding_tabs);
		slidingTabs.setViewPager(pager);

		progressBar = (RefreshProgressBar) findViewById(R.id.progress);
		progressBar.setColorSchemeResources(android.R.color.white, R.color.color_primary, android.R.color.white, R.color.color_primary);
		LocalBroadcastManager.getInstance(this).registerReceiver(loadingReceiver, new IntentFilter("be.valrilix.stib.loaders.ItineraryLoader.LOADING"));

		// Start loading the itinerary
		getSupportLoaderManager().initLoader(1, null, this);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(loadingReceiver);
		super.onDestroy();
	}

	private final BroadcastReceiver loadingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the loading of this route shows the indicator
			if (intent.getIntExtra("line_id", 0) == destination.getLine().getNumber()
					&& intent.getIntExtra("direction", 0) == destination.getDirection().getValue()) {
				progressBar.setRefreshing(intent.getBooleanExtra("is_loading", false));
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		LocalBroadcastManager.getInstance(this).registerReceiver(alertStartReceiver, new IntentFilter(ItineraryGeofenceIntentService.BROADCAST_ACTION_START_RESULT));
	}

	@Override
	protected void onStop() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(alertStartReceiver);
		super.onStop();
	}

	private final BroadcastReceiver alertStartReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a failed start carries a resolution: the user is asked to fix the location settings
			PendingIntent resolution = intent.getParcelableExtra(ItineraryGeofenceIntentService.EXTRA_RESOLUTION);
			if (resolution != null) {
				retryIntent = intent.getParcelableExtra(ItineraryGeofenceIntentService.EXTRA_RETRY_INTENT);
				try {
					startIntentSenderForResult(resolution.getIntentSender(), REQUEST_CHECK_LOCATION_SETTINGS, null, 0, 0, 0);
				} catch (IntentSender.SendIntentException e) {
					// Ignore
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CHECK_LOCATION_SETTINGS) {
			if (resultCode == RESULT_OK) {
				// Resend the start of the proximity alert
				startService(retryIntent);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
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

	/* Listener callbacks */

	@Override
	public void onStopSelected(ItineraryStopsListener data) {
		stopsListeners.add(data);
		// Hand over the current stops right away (null only ends the loading state after a failed load)
		if (loaded) {
			data.onStopsChanged(stops);
		}
	}

	@Override
	public void onStopRemoved(ItineraryStopsListener data) {
		stopsListeners.remove(data);
	}

	@Override
	public void onHaltSelected(RouteStop haltSelected) {
		startActivity(new Intent(this, WaitingTimesActivity.class)
				.putExtra("destination_halt", haltSelected)
				.putExtra("from_itinerary", true));
	}

	/* Loader callbacks */

	@Override
	public Loader<Itinerary> onCreateLoader(int id, Bundle args) {
		return new ItineraryLoader(this, destination, REFRESH_INTERVAL);
	}

	@Override
	public void onLoadFinished(Loader<Itinerary> loader, Itinerary data) {
		// A failed load keeps the previous stops for later listeners
		if (data != null) {
			stops = data.getItems();
			// A cached copy has no message
			if (!data.isReadOnly() && !TextUtils.equals(message, data.getMessage())) {
				message = data.getMessage();
				if (!TextUtils.isEmpty(message)) {
					SnackbarBuilder.forActivity(this).setErrorText(message).show();
				}
			}
		}
		loaded = true;
		for (ItineraryStopsListener listener : stopsListeners) {
			listener.onStopsChanged(data == null ? null : stops);
		}
	}

	@Override
	public void onLoaderReset(Loader<Itinerary> loader) {
		// Nothing to do
	}

	private class ItineraryPagerAdapter extends FragmentPagerAdapter {

		public ItineraryPagerAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
				case 0:
					Intent intent = getIntent();
					if (intent.hasExtra(EXTRA_FROM_HALT_ID)) {
						fragment = ItineraryFragment.newInstance(destination, intent.getIntExtra(EXTRA_FROM_HALT_ID, -1));
					} else {
						fragment = ItineraryFragment.newInstance(destination);
					}
					break;

				case 1:
					fragment = ItineraryMapFragment.newInstance(destination);
					break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = null;
			switch (position) {
				case 0:
					title = getString(R.string.stops);
					break;

				case 1:
					title = getString(R.string.itinerary_map);
					break;
			}
			return title;
		}
	}
}
