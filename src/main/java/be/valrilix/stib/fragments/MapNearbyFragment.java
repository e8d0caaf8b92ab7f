/*
 * Shows the halts near the user on a map and lets the user open waiting times from a halt's info
 * window. When the map is ready, the fragment registers itself as the map's location source and
 * moves the camera to a default centre. It then starts a location loader. Each location fix is
 * passed to the map's my-location layer, triggers a single delayed camera animation and restarts
 * the nearby-stops loader. Every stops result replaces all markers with new ones, each tagged with
 * its HaltLines. initMap needs both the map and the info window adapter, so it runs from whichever
 * of onMapReady and onActivityCreated comes second.
 */
package be.valrilix.stib.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.TextView;

import be.valrilix.stib.R;
import be.valrilix.stib.activities.WaitingTimesActivity;
import be.valrilix.stib.drawables.LineLogoDrawable;
import be.valrilix.stib.model.LineRoute;
import be.valrilix.stib.model.Halt;
import be.valrilix.stib.model.HaltLines;
import be.valrilix.stib.model.LocationState;
import be.valrilix.stib.model.RouteStop;
import be.valrilix.stib.loader.LocationLoaderFactory;
import be.valrilix.stib.loader.NearbyStopsLoader;
import be.valrilix.stib.util.MenuItemUtils;
import be.valrilix.stib.util.SnackbarBuilder;
import be.valrilix.stib.util.ThemeUtils;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

public class MapNearbyFragment extends SupportMapFragment implements Handler.Callback,
		GoogleMap.OnInfoWindowClickListener, LocationSource, OnMapReadyCallback {

	/**
	 * Camera target used by MSG_INIT_MAP before any location fix is known.
	 */
	private static final LatLng defaultCenter = new LatLng(50.85, 4.352); // Brussels

	/**
	 * Assigned in onMapReady and null before that; handleMessage and the stops callbacks use it
	 * without a null check.
	 */
	GoogleMap map;
	Handler handler;
	HaltInfoWindowAdapter infoWindowAdapter;
	int markerLogoSize;
	int markerLogoPadding;

	/**
	 * Last loading state that was broadcast; setLoading compares against it so it only broadcasts
	 * changes.
	 */
	private boolean loading;

	/**
	 * Kept so that a listener registered later through activate receives the latest fix at once;
	 * cleared when the location loader is reset.
	 */
	Location lastLocation;
	LocationSource.OnLocationChangedListener locationListener;

	private final LoaderManager.LoaderCallbacks<LocationState> locationLoaderCallbacks = new LoaderManager.LoaderCallbacks<LocationState>() {
		@Override
		public Loader<LocationState> onCreateLoader(int id, Bundle args) {
			// The refresh flag is true only when the refresh menu item restarted the loader with
			// its bundle; initMap passes null arguments, so the first load uses false.
			return LocationLoaderFactory.createLocationLoader(getContext(), 200.0F, 20000L,
					args != null && args.getBoolean("refresh"));
		}

		@Override
		public void onLoadFinished(Loader<LocationState> loader, LocationState data) {
			// Without a fix the loading state is turned off and an error is shown, while the
			// existing markers stay on the map.
			if (!data.hasLocation()) {
				setLoading(false);
				SnackbarBuilder.forFragment(MapNearbyFragment.this).setErrorText(R.string.location_error).show();
			} else {
				final Location location = data.getLocation();
				lastLocation = location;
				if (locationListener != null) {
					locationListener.onLocationChanged(location);
				}
				// The camera animates to the fix at zoom 16.5 only until one animation has run;
				// the 1000 ms delay gives the view time to be laid out, and handleMessage retries
				// if it still has no width.
				if (!hasAnimated) {
					handler.sendMessageDelayed(handler.obtainMessage(MSG_ANIMATE_TO_LOCATION,
									CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 16.5f)),
							1000L);
				}
				// The stops loader is restarted from a later handler turn rather than inside this
				// callback; onStop removes the posted runnable if it has not run yet.
				handler.post(new Runnable() {
					@Override
					public void run() {
						NearbyStopsLoader.restartLoader(getLoaderManager(), LOADER_NEARBY_STOPS, haltsLoaderCallbacks, location);
					}
				});
			}
		}

		@Override
		public void onLoaderReset(Loader<LocationState> loader) {
			lastLocation = null;
		}
	};

	private static final int MSG_INIT_MAP = 1;
	private static final int MSG_ANIMATE_TO_LOCATION = 2;

	// Grid layout to fill spaces for a certain amount of visual elements
	static final int[] gridColumns = { 0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4 };
	/**
	 * Loader ids within this fragment's LoaderManager; the location loader and the stops loader
	 * must keep distinct ids.
	 */
	private static final int LOADER_LOCATION = 1;
	private static final int LOADER_NEARBY_STOPS = 2;

	/**
	 * Halts loader callbacks.
	 */
	final LoaderManager.LoaderCallbacks<List<HaltLines>> haltsLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<HaltLines>>() {
		@Override
		public Loader<List<HaltLines>> onCreateLoader(int id, Bundle args) {
			// Every creation of a stops loader turns the loading state on; onLoadFinished turns it
			// off again.
			setLoading(true);
			return NearbyStopsLoader.fromBundle(getContext(), args);
		}

		@Override
		public void onLoaderReset(Loader<List<HaltLines>> loader) {
		}

		@Override
		public void onLoadFinished(Loader<List<HaltLines>> loader, final List<HaltLines> data) {
			setLoading(false);
			// A null result means loading failed; the snackbar is shown only while resumed, and
			// the old markers are kept.
			if (data == null) {
				// There was an Exception while loading data
				if (isResumed()) {
					SnackbarBuilder.forFragment(MapNearbyFragment.this).setErrorText(R.string.data_loading_error).show();
				}
			} else if (data != halts) {
				// The markers collection is recreated from scratch when new data is loaded
				map.clear();

				// One drawable is reused for every logo on every marker by resetting its line and
				// bounds before each draw.
				final LineLogoDrawable lineLogoDrawable = new LineLogoDrawable(getResources());

				// Markers creation
				int availableSpace = markerLogoSize - markerLogoPadding;

				for (HaltLines haltLines : data) {
					Halt halt = haltLines.getHalt();
					List<LineRoute> lines = haltLines.getLines();
					Bitmap bitmap = null;

					// Markers creation
					int count = Math.min(lines.size(), 16);
					// At most 16 logos are drawn, matching the last index of gridColumns; a halt
					// with no lines keeps a null bitmap and gets the default marker.
					if (count > 0) {
						// gridColumns is indexed by the logo count, and rows are rounded up. For
						// example, 5 logos give 3 columns, 5/3 = 1 row plus 1 for the remainder,
						// so a 3x2 grid. 16 logos give 4 columns and 4 rows.
						int columns = gridColumns[count];
						int rows = count / columns;
						if (count % columns != 0) {
							rows += 1;
						}
						// The bitmap size in pixels is the number of cells times markerLogoSize.
						int width = columns * markerLogoSize;
						int height = rows * markerLogoSize;
						int x = 0;
						int y = 0;

						bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bitmap);
						for (int i = 0; i < count; i++) {
							// Cells are filled left to right, and a new row starts once x reaches
							// the bitmap width.
							if (x == width) {
								y += markerLogoSize;
								x = 0;
							}
							lineLogoDrawable.setLine(lines.get(i).getLine());
							// Each logo is inset by the padding at its top-left corner and stops
							// at size minus padding, so the padding appears on every side. With
							// size 40 and padding 4, the first cell draws from 4 to 36.
							lineLogoDrawable.setBounds(x + markerLogoPadding, y + markerLogoPadding,
									x + availableSpace, y + availableSpace);
							lineLogoDrawable.draw(canvas);
							x += markerLogoSize;
						}
					}

					// The marker is anchored at its bottom centre. The HaltLines tag is what the
					// info window adapter and onInfoWindowClick read back.
					map.addMarker(new MarkerOptions()
							.position(new LatLng(halt.getLatitude(), halt.getLongitude()))
							.title(halt.getName())
							.icon(bitmap != null ? BitmapDescriptorFactory.fromBitmap(bitmap)
									: BitmapDescriptorFactory.defaultMarker())
							.anchor(0.5f, 1f))
							.setTag(haltLines);
				}

				// The list is remembered so that a later delivery of the same list instance skips
				// rebuilding the markers.
				halts = data;
			}
		}
	};

	List<HaltLines> halts;
	boolean hasAnimated; // Indicates whether the camera position is set (or is moving) to the nearby markers

	public static MapNearbyFragment newInstance() {
		return new MapNearbyFragment();
	}

	/**
	 * Resetting loading to false first ensures that setLoading(true) always broadcasts. initLoader
	 * reuses an existing location loader, and the LoaderManager delivers its last result again if
	 * it has one.
	 */
	private void initMap() {
		map.setInfoWindowAdapter(infoWindowAdapter);
		loading = false;
		setLoading(true);
		getLoaderManager().initLoader(LOADER_LOCATION, null, locationLoaderCallbacks);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_nearby, menu);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		MapsInitializer.initialize(getContext());
		// With this fragment as the location source, the my-location dot follows the loader's
		// fixes through activate and locationListener.
		googleMap.setLocationSource((LocationSource) this);
		googleMap.setMyLocationEnabled(true);
		googleMap.getUiSettings().setZoomControlsEnabled(true);
		googleMap.setOnInfoWindowClickListener((GoogleMap.OnInfoWindowClickListener) this);
		// The default-centre move is skipped once a location animation has already happened.
		if (!hasAnimated) {
			handler.sendEmptyMessage(MSG_INIT_MAP);
		}
		// If onActivityCreated has not run yet, the adapter and dimensions are missing, so
		// initialisation is left to that callback.
		if (getView() != null) {
			initMap();
		}
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		// Called by the map when its my-location layer starts; the cached fix is replayed so the
		// dot appears without waiting for the next load.
		locationListener = listener;
		if (lastLocation != null) {
			locationListener.onLocationChanged(lastLocation);
		}
	}

	/**
	 * @param marker
	 *            The marker that was clicked.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		// Markers carry a HaltLines tag from onLoadFinished; a marker without a tag does nothing.
		HaltLines haltLines = (HaltLines) marker.getTag();
		if (haltLines != null) {
			final List<LineRoute> lines = haltLines.getLines();
			// With one line, waiting times open directly for that line at this halt; with more
			// lines, the user chooses one in a dialog.
			switch (lines.size()) {
			case 0:
				// Nothing to see here
				break;
			case 1:
				startActivity(new Intent(getContext(), WaitingTimesActivity.class)
						.putExtra("destination_halt", new RouteStop(lines.get(0),
								haltLines.getHalt())));
				break;
			default:
				HaltSelectionDialogFragment.newInstance(haltLines).show(getFragmentManager(), "halt_selection");
				break;
			}
		}
	}

	/**
	 * Dialog fragment letting the user pick one of the lines stopping at a halt.
	 */
	public static class HaltSelectionDialogFragment extends DialogFragment {

		/**
		 * The HaltLines is stored as a Parcelable argument so the dialog can be rebuilt from its
		 * arguments when it is recreated.
		 */
		public static HaltSelectionDialogFragment newInstance(HaltLines haltLines) {
			HaltSelectionDialogFragment fragment = new HaltSelectionDialogFragment();

			Bundle args = new Bundle();
			args.putParcelable("halt", haltLines);
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Reads back the HaltLines stored by newInstance; the dialog requires that argument to
			// be present.
			final HaltLines haltLines = getArguments().getParcelable("halt");
			final Halt halt = haltLines.getHalt();
			final AlertDialog.Builder builder = ThemeUtils.createDefaultDialogBuilder(getContext());
			final HaltAdapter adapter = new HaltAdapter(builder.getContext(), haltLines.getLines());
			return builder
					.setTitle(halt.getName())
					.setAdapter(adapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is the adapter position, so the chosen LineRoute is paired
							// with the dialog's halt.
							RouteStop routeStop = new RouteStop(adapter.getHalt(which), halt);
							Intent intent = new Intent(getContext(), WaitingTimesActivity.class)
									.putExtra("destination_halt", routeStop);
							startActivity(intent);
						}
					})
					.create();
		}

		/**
		 * Despite the field name halts, this adapter holds the LineRoute entries of one halt, one
		 * row each.
		 */
		private static class HaltAdapter extends BaseAdapter {

			private final List<LineRoute> halts;
			private final LayoutInflater inflater;
			private final int logoSize;

			public HaltAdapter(Context context, List<LineRoute> routes) {
				this.halts = routes;
				inflater = LayoutInflater.from(context);
				logoSize = context.getResources().getDimensionPixelSize(R.dimen.dialog_list_line_logo_size);
			}

			public LineRoute getHalt(int position) {
				return halts.get(position);
			}

			@Override
			public int getCount() {
				return halts.size();
			}

			@Override
			public Object getItem(int position) {
				return getHalt(position);
			}

			@Override
			public long getItemId(int position) {
				// Items have no own ids, so the position serves as the id.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				// Row views are recycled through the ViewHolder. The logo drawable is created once
				// per row view and afterwards only has its line replaced.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.halt_select_dialog_item_material, parent, false);
					holder = new ViewHolder();
					holder.logo = new LineLogoDrawable(convertView.getResources());
					holder.logo.setIconSize(logoSize);
					holder.name = (TextView) convertView.findViewById(android.R.id.text1);
					TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(holder.name, holder.logo, null, null, null);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				LineRoute halt = getHalt(position);
				holder.logo.setLine(halt.getLine());
				holder.name.setText(halt.getName());
				// The content description uses the route's toString.
				holder.name.setContentDescription(halt.toString());
				return convertView;
			}

			static class ViewHolder {
				LineLogoDrawable logo;
				TextView name;
			}
		}
	}

	void setLoading(boolean isLoading) {
		if (isLoading != loading) {
			// Sent as a local broadcast so that in-process receivers can show or hide progress
			// from the is_loading extra.
			Intent intent = new Intent("be.valrilix.stib.fragments.MapNearbyFragment.LOADING")
					.putExtra("is_loading", isLoading);
			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
			loading = isLoading;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			// Refresh restarts the location loader with refresh set to true; its result then
			// restarts the stops loader in turn.
			MenuItemUtils.startIconAnimation(item);
			setLoading(true);
			Bundle args = new Bundle();
			args.putBoolean("refresh", true);
			getLoaderManager().restartLoader(LOADER_LOCATION, args, locationLoaderCallbacks);
			return true;
		}
		return false;
	}

	@Override
	public void deactivate() {
		locationListener = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The handler runs on the main thread and dispatches to handleMessage.
		handler = new Handler(this);
		// The retain flag is set only on a fresh creation; when state is restored, the animation
		// flag is read back instead.
		if (savedInstanceState == null) {
			setRetainInstance(true);
		} else {
			hasAnimated = savedInstanceState.getBoolean("map_nearby_has_animated");
		}
		// onMapReady is called back once the map is available.
		getMapAsync((OnMapReadyCallback) this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Resources res = getResources();
		// These sizes in pixels set the marker grid cells and the logo inset used when markers are
		// built.
		markerLogoSize = res.getDimensionPixelSize(R.dimen.map_marker_logo_size);
		markerLogoPadding = res.getDimensionPixelSize(R.dimen.map_marker_logo_padding);
		infoWindowAdapter = new HaltInfoWindowAdapter();

		// If the map became ready first, initialisation happens here.
		if (map != null) {
			initMap();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("map_nearby_has_animated", hasAnimated);
	}

	@Override
	public void onStop() {
		// Pending init and animate messages and the posted loader restart are dropped, so none of
		// them runs while the fragment is stopped.
		handler.removeCallbacksAndMessages(null);
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (infoWindowAdapter != null) {
			// The shared info view may still be attached to a parent from the map, so it is
			// detached before the adapter is released.
			infoWindowAdapter.detachView();
			infoWindowAdapter = null;
		}
		if (map != null) {
			map.setInfoWindowAdapter((GoogleMap.InfoWindowAdapter) null);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_INIT_MAP:
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultCenter, 11.0f));
			return true;

		case MSG_ANIMATE_TO_LOCATION:
			// Queued duplicates are removed first, so at most one animation is pending.
			handler.removeMessages(MSG_ANIMATE_TO_LOCATION);
			View view = getView();
			// The message is copied with Message.obtain because the handler recycles the original
			// after dispatch; the retry repeats every 1000 ms until the view has a width.
			if (view == null || view.getWidth() <= 0) {
				// Not ready yet, try later
				handler.sendMessageDelayed(Message.obtain(msg), 1000L);
			} else {
				map.animateCamera((CameraUpdate) msg.obj);
				hasAnimated = true;
			}
			return true;
		}
		return false;
	}

	/**
	 * Info window adapter reusing a single inflated view to display the lines of a halt.
	 */
	private class HaltInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		/**
		 * A single view is inflated in the constructor and filled again for every marker, and
		 * getInfoWindow returns that whole window.
		 */
		private final TextView nameView;
		private final ViewGroup destinationsView;
		private final LayoutInflater inflater;
		private final View view;
		private final int logoSize;

		@SuppressLint("InflateParams")
		public HaltInfoWindowAdapter() {
			final Context context = getContext();
			inflater = LayoutInflater.from(context);
			logoSize = context.getResources().getDimensionPixelSize(R.dimen.map_marker_logo_size);
			// Inflated with no parent, which is why the lint warning is suppressed.
			view = inflater.inflate(R.layout.map_halt_info, null);
			nameView = (TextView) view.findViewById(R.id.halt_name);
			destinationsView = (ViewGroup) view.findViewById(R.id.destinations);
		}

		@Override
		public View getInfoWindow(Marker marker) {
			final HaltLines haltLines = (HaltLines) marker.getTag();

			if (haltLines != null) {
				nameView.setText(haltLines.getHalt().getName());

				// Destinations
				destinationsView.removeAllViews();
				// Because the view is shared, the line rows are rebuilt from scratch on each call;
				// each row gets its own logo drawable sized for the marker logo.
				for (LineRoute destination : haltLines.getLines()) {
					View destinationView = inflater.inflate(R.layout.map_destination_item, destinationsView, false);
					TextView destinationName = (TextView) destinationView.findViewById(R.id.destination_name);
					LineLogoDrawable lineLogo = new LineLogoDrawable(destinationView.getResources());
					lineLogo.setIconSize(logoSize);
					lineLogo.setLine(destination.getLine());
					TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(destinationName, lineLogo, null, null, null);
					destinationName.setText(destination.getName());
					destinationsView.addView(destinationView);

				}
				return view;
			}
			// Returning null for a marker without a tag leaves the map to fall back to
			// getInfoContents.
			return null;
		}

		@Override
		public View getInfoContents(Marker marker) {
			// A null result here lets the map use its default info window contents.
			return null;
		}

		public void detachView() {
			ViewParent parent = view.getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(view);
			}
		}
	}
}
