/*
 * Lists the stops near the device's location, each group label showing the distance from the
 * searched point. The parent fragment acts as the LocationProvider; this fragment listens to it
 * only between onStart and onStop. Each location update restarts a NearbyStopsLoader with that
 * location, and a failed update shows an error message instead. Both the menu refresh and the
 * swipe refresh ask the provider for a new location, whose result comes back through
 * onLocationUpdated.
 */
package be.valrilix.stib.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.List;
import java.util.Locale;

import be.valrilix.stib.R;
import be.valrilix.stib.Styleables;
import be.valrilix.stib.adapters.DirectionsAdapter;
import be.valrilix.stib.loader.NearbyStopsLoader;
import be.valrilix.stib.model.Halt;
import be.valrilix.stib.model.HaltLines;
import be.valrilix.stib.model.LocationState;
import be.valrilix.stib.util.FormatUtils;
import be.valrilix.stib.util.MenuItemUtils;

public class NearbyStopsFragment extends RefreshableListFragment implements LoaderManager.LoaderCallbacks<List<HaltLines>>, LocationListener {

	private NearbyStopsAdapter adapter;
	private LocationProvider locationProvider;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		adapter = new NearbyStopsAdapter(getContext());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Set the refresh indicator colors
		Context context = getContext();
		int refreshColor1 = ContextCompat.getColor(context, R.color.color_accent);
		int refreshColor2 = ContextCompat.getColor(context, R.color.color_accent_secondary);
		// Four entries alternate the two accent colors for the refresh indicator.
		setRefreshColors(new int[] {
				refreshColor1,
				refreshColor2,
				refreshColor1,
				refreshColor2
		});
		// Loading is shown until the first location update leads to a load or an error.
		setLoading(true);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The object returned by getParentFragment() must implement LocationProvider, otherwise this cast throws.
		locationProvider = (LocationProvider) getParentFragment();
	}

	@Override
	public void onDetach() {
		// Dropped here so the fragment holds no reference to the provider after onDetach().
		locationProvider = null;
		super.onDetach();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Listening happens only between onStart() and onStop(). Registration follows super and removal
		// precedes it.
		locationProvider.addListener(this);
	}

	@Override
	public void onStop() {
		locationProvider.removeListener(this);
		super.onStop();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_nearby, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				// The menu action animates its icon, shows loading, and then follows the same path
				// as a swipe refresh.
				MenuItemUtils.startIconAnimation(item);
				setLoading(true);
				onRefresh();
				return true;
		}
		return false;
	}

	@Override
	protected void setupRecyclerView(RecyclerView recyclerView, Bundle binding) {
		Resources res = recyclerView.getResources();
		// Add bottom padding to the list when location is enabled
		if (((HaltsFragment) locationProvider).isLocationEnabled()) {
			recyclerView.setPadding(0, 0, 0, res.getDimensionPixelSize(R.dimen.nearby_stops_list_bottom_padding));
			recyclerView.setClipToPadding(false);
			recyclerView.setScrollBarStyle(RecyclerView.SCROLLBARS_OUTSIDE_OVERLAY);
		}

		recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
		recyclerView.setAdapter(adapter);
	}

	@Override
	public Loader<List<HaltLines>> onCreateLoader(int id, Bundle args) {
		// Each new loader shows the loading indicator, including restarts triggered by location
		// updates.
		setLoading(true);
		return NearbyStopsLoader.fromBundle(getContext(), args);
	}

	@Override
	public void onLoaderReset(Loader<List<HaltLines>> loader) {
		// Do nothing
	}

	@Override
	public void onLoadFinished(Loader<List<HaltLines>> loader, List<HaltLines> data) {
		NearbyStopsLoader nearbyLoader = (NearbyStopsLoader) loader;
		// The origin is read from the loader, so distances are measured from the location used for
		// these results rather than from any newer fix.
		adapter.setOrigin(nearbyLoader.getLatitude(), nearbyLoader.getLongitude());
		adapter.setGroups(data);
		// The empty text changes only when there are no results; otherwise the previous text stays
		// in place.
		if (data == null || data.isEmpty()) {
			setEmptyText(getString(R.string.no_result));
		}
		setLoading(false);
	}

	@Override
	public void onLocationUpdated(LocationState result) {
		if (result.hasLocation()) {
			// Restart the loader with the new location
			NearbyStopsLoader.restartLoader(getLoaderManager(), 1, this, result.getLocation());
		} else {
			// isFailed selects the permission message; any other missing location gets the general
			// location error.
			setEmptyText(getString(result.isFailed() ? R.string.location_permission_error : R.string.location_error));
			setLoading(false);
		}
	}

	@Override
	public void onRefresh() {
		// The refreshed location arrives later through onLocationUpdated, which restarts the
		// loader.
		locationProvider.refresh();
	}

	private static class NearbyStopsAdapter extends DirectionsAdapter {

		private final int textColor;
		/**
		 * Reused output buffer for Location.distanceBetween, which writes the distance in meters
		 * to index 0.
		 */
		private final float[] distances = new float[1];
		/**
		 * Sentinel start values, so the first real origin differs and refreshes the group rows.
		 */
		private double latitude = Double.MIN_VALUE;
		private double longitude = Double.MIN_VALUE;

		public NearbyStopsAdapter(Context context) {
			super(context);
			TypedArray ta = context.getTheme().obtainStyledAttributes(Styleables.TextColorAttrs.TextColors);
			try {
				// Reads the second attribute of the theme text-color array, falling back to 0 if
				// it is unset.
				textColor = ta.getColor(1, 0);
			} finally {
				ta.recycle();
			}
		}

		public void setOrigin(double latitude, double longitude) {
			if (this.latitude != latitude || this.longitude != longitude) {
				this.latitude = latitude;
				this.longitude = longitude;
				// Refresh the group items since their labels show the distance to the origin
				for (int i : getGroupPositions()) {
					notifyItemChanged(i);
				}
			}
		}

		@Override
		protected CharSequence formatHalt(HaltLines haltLines) {
			CharSequence result;
			Halt halt = haltLines.getHalt();
			// Halts without coordinates fall back to the base adapter's label, with no distance.
			if (!halt.hasLocation()) {
				// Use default text
				result = super.formatHalt(haltLines);
			} else {
				// Compute the distance to the origin
				Location.distanceBetween(latitude, longitude, halt.getLatitude(), halt.getLongitude(), distances);
				String distance = FormatUtils.formatDistance(distances[0]);
				// Show the halt name in bold, followed by the distance in the theme text color
				result = new SpannableString(String.format(Locale.getDefault(), "%1$s  (%2$s)", halt.getName(), distance));
				((Spannable) result).setSpan(new StyleSpan(Typeface.BOLD), 0, halt.getName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				((Spannable) result).setSpan(new ForegroundColorSpan(textColor), halt.getName().length(), result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			return result;
		}

	}

}
