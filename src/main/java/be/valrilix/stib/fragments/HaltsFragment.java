/*
 * Hosts a pager of three stop-list pages (nearby, lines, bookmarks) and serves as the location
 * source for those pages. The page order comes from the "bookmarks_first" preference: a change
 * swaps the adapter's page array, and onStart then refreshes the pager. A single loader with id 1
 * produces LocationState results, which are cached in lastLocation and pushed to every registered
 * listener; refresh() restarts it with a force flag. On a first start, a failed result or one
 * carrying a settings intent leads to a permission request or the settings dialog, and their
 * outcomes restart the loader through onRequestPermissionsResult and onActivityResult. The
 * floating button opens the nearby map and is set up only when play services are available.
 */
package be.valrilix.stib.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import be.valrilix.stib.R;
import be.valrilix.stib.activities.MapNearbyActivity;
import be.valrilix.stib.loader.LocationLoaderFactory;
import be.valrilix.stib.model.LocationState;
import be.valrilix.stib.util.ArrayUtils;
import be.valrilix.stib.util.LocationUtils;
import be.valrilix.stib.util.PlayServicesUtils;
import be.valrilix.stib.util.SnackbarBuilder;
import be.valrilix.stib.widgets.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

public class HaltsFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, LocationProvider {
	/**
	 * Permission request codes share the callback in onRequestPermissionsResult(int, String[], int[]) and are told apart
	 * there.
	 */
	private static final int PERMISSION_LOAD_INITIAL_DATA = 1;
	private static final int PERMISSION_LOAD_LOCATION = 2;
	private static final int PERMISSION_LAUNCH_MAP = 3;
	/**
	 * Used with startIntentSenderForResult and answered in onActivityResult, a separate callback
	 * from the permission codes above.
	 */
	private static final int REQUEST_CHECK_LOCATION_SETTINGS = 4;

	HaltsPagerAdapter pagerAdapter;
	private boolean locationEnabled = false;
	/**
	 * Set when the page order changes; onStart applies it and then clears it.
	 */
	private boolean pagesChanged = false;
	
	/**
	 * Each listener receives every loader result, plus the cached one when it registers.
	 */
	final List<LocationListener> locationListeners = new ArrayList<>();
	/**
	 * Last loader result, replayed to listeners that register later; cleared on loader reset and
	 * on refresh.
	 */
	LocationState lastLocation;
	/**
	 * True from a fresh create until the first onStop, and set again after the initial permission
	 * grant; it gates the automatic prompts and the initial page choice.
	 */
	boolean firstStart;
	
	private final View.OnClickListener fabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (LocationUtils.hasLocationPermission(getContext())) {
				startActivity(new Intent(getContext(), MapNearbyActivity.class));
			} else {
				// On grant, onRequestPermissionsResult opens the map for this code.
				requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_LAUNCH_MAP);
			}
		}
	};
	
	/**
	 * Location loader callbacks.
	 */
	private final LoaderManager.LoaderCallbacks<LocationState> loaderCallbacks = new LoaderManager.LoaderCallbacks<LocationState>() {
		@Override
		public Loader<LocationState> onCreateLoader(int id, Bundle args) {
			// Only refresh() sets the flag; initLoader and the restarts after a permission grant
			// or a settings change pass null args.
			boolean forceRefresh = args != null && args.getBoolean("refresh");
			return LocationLoaderFactory.createLocationLoader(getContext(), 200, 2 * 60 * 1000, forceRefresh);
		}

		@Override
		public void onLoaderReset(Loader<LocationState> loader) {
			lastLocation = null;
		}

		@Override
		public void onLoadFinished(Loader<LocationState> loader, LocationState result) {
			lastLocation = result;
			// Propagate the result to our location listeners
			for (LocationListener listener : locationListeners) {
				listener.onLocationUpdated(result);
			}
			
			// If this is the first startup, we need to invoke some stuff to be able
			// to obtain a location if needed
			if (!result.hasLocation() && firstStart) {
				if (result.isFailed()) {
					// Request the permission
					HaltsFragment.this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_LOAD_INITIAL_DATA);
				} else if (result.hasIntent()) {
					// Check user settings
					try {
						// The settings outcome comes back to onActivityResult, which restarts the
						// loader on RESULT_OK; if sending fails, the listeners keep the result
						// they already received.
						HaltsFragment.this.startIntentSenderForResult(result.getIntent().getIntentSender(), REQUEST_CHECK_LOCATION_SETTINGS, null, 0, 0, 0, null);
					} catch (IntentSender.SendIntentException e) {
						// Ignore
					}
				}
			}
		}
	};
	
	/**
	 * Creates a new HaltsFragment instance.
	 * The fragment will be configured to display the page corresponding to <code>initialPage</code>.
	 * @param initialPage initially selected page
	 */
	public static HaltsFragment newInstance(HaltsPage initialPage) {
		HaltsFragment fragment = new HaltsFragment();
		Bundle args = new Bundle();
		// The ordinal is stored, not a pager index, because the index depends on the page order;
		// onCreateView maps it back.
		args.putInt("initial_page", initialPage.ordinal());
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Preference off: enum order nearby, lines, bookmarks. Preference on: bookmarks, lines,
	 * nearby.
	 */
	private static HaltsPage[] getPages(SharedPreferences sharedPreferences) {
		boolean bookmarksFirst = sharedPreferences.getBoolean("bookmarks_first", false);
		HaltsPage[] pages;
		if (bookmarksFirst) {
			pages = new HaltsPage[] {
					HaltsPage.BOOKMARKS, HaltsPage.LINES, HaltsPage.LOCATION_NEARBY
			};
		} else {
			pages = HaltsPage.values();
		}
		return pages;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_halts_pager, container, false);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Registered for each created view and unregistered in onDestroyView.
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		final ViewPager pager = (ViewPager) result.findViewById(R.id.pager);
		pagerAdapter = new HaltsPagerAdapter(getContext(), getChildFragmentManager());
		HaltsPage[] pages = getPages(sharedPreferences);
		pagerAdapter.setPages(pages);
		pager.setAdapter(pagerAdapter);
		// With three pages, a limit of 2 keeps every page attached whichever one is shown.
		pager.setOffscreenPageLimit(2);
		if (firstStart) {
			Bundle args = getArguments();
			if (args != null) {
				int initialPageOrdinal = args.getInt("initial_page", -1);
				if (initialPageOrdinal != -1) {
					// Example: with bookmarks first, an initial page of LOCATION_NEARBY (ordinal
					// 0) has index 2, so the pager moves to 2. An index of 0 needs no move because
					// the pager already starts there.
					int initialPageIndex = ArrayUtils.indexOf(pages, HaltsPage.values()[initialPageOrdinal]);
					if (initialPageIndex > 0) {
						pager.setCurrentItem(initialPageIndex);
					}
				}
			}
		}
		
		// Link pager to its tab bar
		SlidingTabLayout tabLayout = (SlidingTabLayout) result.findViewById(R.id.sliding_tabs);
		tabLayout.setViewPager(pager);
		
		// If the Google Play Services are not installed, we can't use the location features
		if (PlayServicesUtils.isPlayServicesAvailable(getContext())) {
			locationEnabled = true;
			final FloatingActionButton fab = (FloatingActionButton) result.findViewById(R.id.fab);
			// The FAB starts visible only when the nearby page is the shown page. After that, page
			// changes show or hide it.
			if (pages[pager.getCurrentItem()] == HaltsPage.LOCATION_NEARBY) {
				fab.setVisibility(View.VISIBLE);
			}
			fab.setOnClickListener(fabClickListener);
			pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					// Reads the adapter's current array, so the check stays right after a reorder.
					if (pagerAdapter.getPage(position) == HaltsPage.LOCATION_NEARBY) {
						fab.show();
					} else {
						fab.hide();
					}
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
			});
		}
		
		return result;
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHECK_LOCATION_SETTINGS) {
        	// Any other result code leaves the loader as it is.
        	if (resultCode == Activity.RESULT_OK) {
        		// Retry loading the location data
        		getLoaderManager().restartLoader(1, null, loaderCallbacks);
        	}
        } else {
        	super.onActivityResult(requestCode, resultCode, data);
		}
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result array, as from an interrupted request, counts as a denial.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
				case PERMISSION_LOAD_INITIAL_DATA:
					// Falls through so this grant also restarts the loader; setting firstStart
					// again lets the new result still open the settings check.
					firstStart = true;
					// no break
				case PERMISSION_LOAD_LOCATION:
					// Retry loading the location data
					getLoaderManager().restartLoader(1, null, loaderCallbacks);
					break;
				case PERMISSION_LAUNCH_MAP:
					startActivity(new Intent(getContext(), MapNearbyActivity.class));
					break;
			}
		} else {
			if (requestCode != PERMISSION_LOAD_INITIAL_DATA) { // Don't display anything on initial requests
				SnackbarBuilder.forFragment(this).setErrorText(R.string.location_permission_error).setAction(R.string.settings, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Context context = v.getContext();
						context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + context.getPackageName())));
					}
				}).show();
			}
		}
	}

	@Override
	public void addListener(LocationListener listener) {
		// Duplicates are ignored, so no listener gets each update twice; a new listener
		// immediately receives the cached result, if there is one.
		if (!locationListeners.contains(listener)) {
			locationListeners.add(listener);
			if (lastLocation != null) {
				listener.onLocationUpdated(lastLocation);
			}
		}
	}

	public boolean isLocationEnabled() {
		return locationEnabled;
	}

	@Override
	public void refresh() {
		// Check for permissions
		if (!LocationUtils.hasLocationPermission(getContext())) {
			// Without permission, listeners are told there is no location; a grant for
			// PERMISSION_LOAD_LOCATION then restarts the loader.
			for (LocationListener listener : locationListeners) {
				listener.onLocationUpdated(LocationState.none());
			}
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_LOAD_LOCATION);
			return;
		}
		// Cleared so listeners that register before the new result don't receive the stale one.
		lastLocation = null;
		Bundle args = new Bundle();
		args.putBoolean("refresh", true);
		getLoaderManager().restartLoader(1, args, loaderCallbacks);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// A null saved state means a fresh start rather than a recreation.
		firstStart = savedInstanceState == null;
	}

	@Override
	public void removeListener(LocationListener listener) {
		locationListeners.remove(listener);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The same id 1 is used by every restartLoader call, so each restart replaces this loader.
		getLoaderManager().initLoader(1, null, loaderCallbacks);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Refresh the pager if the page order has changed
		if (pagesChanged) {
			// FragmentPagerAdapter then asks getItemPosition for each existing page fragment and
			// moves or removes it.
			pagerAdapter.notifyDataSetChanged();
			pagesChanged = false;
		}
	}
	
	@Override
	public void onStop() {
		// Cleared before the stop so later results, such as when the user returns, do not prompt
		// again.
		firstStart = false;
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		// Reset so the next onCreateView starts from fresh state.
		pagerAdapter = null;
		pagesChanged = false;
		locationEnabled = false;
		// Unregisters the listener registered in onCreateView(LayoutInflater...). Without this, pagerAdapter
		// (now null) could be used by onSharedPreferenceChanged.
		PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroyView();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("bookmarks_first".equals(key)) {
			// Only the array is replaced here; the pager is refreshed in onStart through
			// pagesChanged.
			pagerAdapter.setPages(getPages(sharedPreferences));
			pagesChanged = true;
		}
	}
	
	/**
	 * Available pages.
	 */
	public static enum HaltsPage {
		/**
		 * Declaration order is the default page order, and the ordinal also serves as the item id
		 * and as the stored initial page.
		 */
		LOCATION_NEARBY(NearbyStopsFragment.class.getName(), R.string.nearby),
		LINES(LinesFragment.class.getName(), R.string.lines),
		BOOKMARKS(BookmarksFragment.class.getName(), R.string.bookmarks);
		
		private final String className;
		private final int titleRes;
		
		private HaltsPage(String className, int titleRes) {
			this.className = className;
			this.titleRes = titleRes;
		}

		String getClassName() {
			return className;
		}

		int getTitleRes() {
			return titleRes;
		}
	}

    private static class HaltsPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Matches PagerAdapter.POSITION_NONE, so a fragment whose class is not among the current
		 * pages is removed.
		 */
		private static final int POSITION_NONE = -2;

		private final Context context;
		private HaltsPage[] pages;
		
		public HaltsPagerAdapter(Context context, FragmentManager fm) {
			super(fm);
			this.context = context;
		}
		
		@Override
		public int getItemPosition(Object object) {
			// Matches existing fragments by class name, so after a reorder each reports its new
			// index and is moved instead of recreated.
			String className = object.getClass().getName();
			for (int i = 0; i < pages.length; i++) {
				if (className.equals(pages[i].getClassName())) {
					return i;
				}
			}
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int i) {
			// Creates the page fragment from its class name through its no-argument constructor.
			return Fragment.instantiate(context, pages[i].getClassName());
		}
		
		public void setPages(HaltsPage[] pages) {
			this.pages = pages;
		}

		@Override
		public int getCount() {
			return pages.length;
		}
		
		@Override
		public long getItemId(int position) {
			// The ordinal ties each fragment's tag to its page kind rather than its position, so
			// FragmentPagerAdapter finds the same fragment after a reorder.
			return pages[position].ordinal();
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return context.getString(pages[position].getTitleRes());
		}
		
		public HaltsPage getPage(int position) {
			return pages[position];
		}
	}
}
