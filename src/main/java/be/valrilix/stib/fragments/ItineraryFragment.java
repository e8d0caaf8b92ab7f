/*
 * Shows the ordered stops of one line route in a RecyclerView, marking stops where a vehicle is
 * present, the stop with an active proximity alert, and stops within 300 m of the device. Stop
 * lists arrive through onStopsChanged and are diffed into the nested adapter; on the first list
 * the view scrolls near a requested stop or else near the first nearby stop. A location loader
 * feeds positions to the adapter, and a local broadcast from the geofence monitor service
 * recomputes the alert stop. The fragment calls onStopSelected on the host activity either 500 ms
 * after onStart or as soon as the first location arrives, whichever comes first, and calls
 * onStopRemoved in onStop.
 */
package be.valrilix.stib.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.valrilix.stib.R;
import be.valrilix.stib.Styleables;
import be.valrilix.stib.activities.OnHaltSelectedListener;
import be.valrilix.stib.activities.OnStopActionListener;
import be.valrilix.stib.adapters.PopupMenuViewHolder;
import be.valrilix.stib.drawables.PresenceIndicatorDrawable;
import be.valrilix.stib.loader.LocationLoaderFactory;
import be.valrilix.stib.model.Halt;
import be.valrilix.stib.model.Line;
import be.valrilix.stib.model.LineRoute;
import be.valrilix.stib.model.LocationState;
import be.valrilix.stib.model.RouteStop;
import be.valrilix.stib.model.StopLink;
import be.valrilix.stib.services.ItineraryGeofenceIntentService;
import be.valrilix.stib.services.ItineraryGeofenceMonitorService;
import be.valrilix.stib.util.ItineraryPrefs;
import be.valrilix.stib.util.LocationUtils;
import be.valrilix.stib.util.ThemeUtils;
import be.valrilix.stib.widgets.ItineraryDecoration;

import java.util.List;

public class ItineraryFragment extends BaseListFragment implements Handler.Callback, ItineraryStopsListener {
	
	/**
	 * With no "from_halt_id" argument, the initial scroll in onStopsChanged falls back to the
	 * first nearby stop.
	 */
	public static ItineraryFragment newInstance(LineRoute destination) {
		ItineraryFragment f = new ItineraryFragment();
	    Bundle args = new Bundle();
	    args.putParcelable("destination", destination);
	    f.setArguments(args);
	    return f;
	}
		
	/**
	 * selectedStopId is used only once, on the first non-null stop list, to scroll that stop into
	 * view a few rows below the top.
	 */
	public static ItineraryFragment newInstance(LineRoute destination, int selectedStopId) {
		ItineraryFragment f = new ItineraryFragment();
	    Bundle args = new Bundle();
	    args.putParcelable("destination", destination);
	    args.putInt("from_halt_id", selectedStopId);
	    f.setArguments(args);
	    return f;
	}

	private LineRoute destination;
	ItineraryAdapter adapter;
	/**
	 * Set after the first scroll so later stop updates keep the user's scroll position; saved in
	 * onSaveInstanceState and restored in onCreate.
	 */
	private boolean listAlreadyShown;
	private ItineraryDecoration decoration;
	
	OnStopActionListener activity;
	
	/**
	 * True between onStopSelected and onStopRemoved on the activity, so the two calls stay paired
	 * and neither is made twice.
	 */
	boolean registered;
	/**
	 * Delivers message 1, the delayed onStopSelected call, to handleMessage.
	 */
	Handler handler;
	
	/**
	 * Fired by the geofence monitor's refresh broadcast to recompute which stop shows the alert
	 * icon.
	 */
	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			updateSelectedStop();
		}
	};
	
	private final LoaderManager.LoaderCallbacks<LocationState> loaderCallbacks = new LoaderManager.LoaderCallbacks<LocationState>() {
		
		@Override
		public Loader<LocationState> onCreateLoader(int id, Bundle args) {
			return LocationLoaderFactory.createLocationLoader(getContext(), 200.0F, 60000L);
		}

		@Override
		public void onLoadFinished(Loader<LocationState> loader, LocationState result) {
			// The adapter ignores a new location within 20 m of the previous one, so small moves
			// do not rebind every row.
			adapter.setLocation(result.getLocation());
			// Register with the activity right away instead of waiting for the delayed message
			if (!registered) {
				// Drops the pending delayed message so onStopSelected is not called a second time
				// by handleMessage.
				handler.removeMessages(1);
				activity.onStopSelected(ItineraryFragment.this);
				registered = true;
			}
		}

		@Override
		public void onLoaderReset(Loader<LocationState> loader) {
			// A null location makes the adapter drop its nearby-stop map, so every row loses the
			// nearby styling.
			adapter.setLocation(null);
		}
	};
	
	/**
	 * A stop is selected only when the monitor service is running and its saved itinerary is on
	 * this same route; every other case passes -1, which clears the alert icon.
	 */
	void updateSelectedStop() {
		Halt selectedHalt = null;
		if (ItineraryGeofenceMonitorService.isRunning()) {
			RouteStop itinerary = ItineraryPrefs.getItinerary(getContext());
			if (itinerary != null) {
				if (destination.equals(itinerary.getRoute())) {
					selectedHalt = itinerary.getHalt();
				}
			}
		}
		adapter.setSelectedStop(selectedHalt != null ? selectedHalt.getId() : -1);
	}
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// The host must implement OnStopActionListener; any other host fails here with a
		// ClassCastException.
		this.activity = (OnStopActionListener) activity;
	}
	
	@Override
	protected void onListViewCreated(RecyclerView listView, Bundle savedInstanceState) {
		listView.setLayoutManager(new LinearLayoutManager(listView.getContext()));
		decoration = new ItineraryDecoration(listView);
		decoration.setLineColor(destination.getLine().getBackgroundColor());
		listView.addItemDecoration(decoration);
		listView.setAdapter(adapter);
	}
	
	@Override
	public void onStopsChanged(List<StopLink> data) {
		// A null list keeps the current stops shown but still ends the loading state.
		if (data != null) {
			adapter.setStops(data);
			decoration.update(isResumed());
		}
		setLoading(false);
		// The initial scroll runs only once, on the first non-null list.
		if (listAlreadyShown || data == null) return;
		
		Bundle args = getArguments();
		int fromHaltId = args.getInt("from_halt_id", -1);
		int fromStop = -1;
		if (fromHaltId != -1) {
			// positionOfStop returns -1 when the requested stop is not on this route, which
			// triggers the nearby-stop fallback below.
			fromStop = adapter.positionOfStop(fromHaltId);
		}
		if (fromStop == -1) {
			fromStop = adapter.findFirstProximityPosition();
		}
		if (fromStop != -1) {
			// Leaves up to four earlier stops visible above the target: position 10 scrolls to 6,
			// while position 2 clamps to 0.
			getRecyclerView().scrollToPosition(Math.max(0, fromStop - 4));
		}
		listAlreadyShown = true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// onCreate runs on the main thread, so the handler and its delayed message run there too.
		handler = new Handler(this);
		
		Bundle args = getArguments();
		destination = args.getParcelable("destination");
		adapter = new ItineraryAdapter(destination);
		
		// Retaining keeps destination, adapter, handler and registered across configuration
		// changes, so this method does not run again for them.
		setRetainInstance(true);
		if (savedInstanceState != null) {
			listAlreadyShown = savedInstanceState.getBoolean("isListAlreadyShown");
		}
		
		// Safe before any stops exist: setSelectedStop only stores the id when positionOfStop
		// finds no row.
		updateSelectedStop();
		
		// Registered here and unregistered in onDestroy(), so the receiver spans the whole fragment
		// lifetime, not just the view.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver,
				new IntentFilter("be.valrilix.stib.services.ItineraryGeofenceMonitorService.REFRESH"));
	}
	
	@Override
	public void onDetach() {
		// Set back to null so the retained fragment does not keep a destroyed activity; onAttach
		// sets the new one.
		activity = null;
		super.onDetach();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Needs the context for theme colors, the inflater and the click listener; onDestroyView() passes
		// nulls to drop these references when the view is destroyed.
		adapter.setup(getContext(), getFragmentManager());
		
		setEmptyText(getString(R.string.no_itinerary));
		// Loading stays on until the first onStopsChanged call, whether or not it carries a list.
		setLoading(true);
		// Loader id 1; results and resets go to loaderCallbacks.
		getLoaderManager().initLoader(1, null, loaderCallbacks);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Register with the activity after a short delay, unless already registered
		if (!registered) {
			// If a location arrives within the 500 ms, onLoadFinished calls onStopSelected at once
			// and removes this message.
			handler.sendEmptyMessageDelayed(1, 500L);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isListAlreadyShown", listAlreadyShown);
	}
	
	@Override
	public void onStop() {
		// Unregister from the activity, or cancel the pending registration
		if (registered) {
			// Pairs with the earlier onStopSelected; clearing the flag lets the next onStart
			// schedule the call again.
			activity.onStopRemoved(this);
			registered = false;
		} else {
			// Not yet registered: drop the pending message so the activity is not called after the
			// fragment stopped.
			handler.removeMessages(1);
		}
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		// The decoration belongs to the destroyed RecyclerView; onListViewCreated makes a new one
		// for the next view.
		decoration.detach();
		decoration = null;
		super.onDestroyView();
		adapter.setup(null, null);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		boolean result = true;
		// Only message 1 is handled; returning false for others lets the Handler fall back to its
		// own handleMessage.
		switch (msg.what) {
		case 1:
			// Delayed registration with the activity
			activity.onStopSelected(this);
			registered = true;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate.
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}
	
	/**
	 * Holds the stop list, a map of nearby stop ids built from the last location, and the selected
	 * stop id, and uses payloads so presence, selection and proximity changes rebind only the
	 * affected part of a row.
	 */
	private static class ItineraryAdapter extends RecyclerView.Adapter<ItineraryAdapter.StopViewHolder> {
		
		/**
		 * Plain Objects, so payloads.contains matches them by identity.
		 */
		static final Object PAYLOAD_CHANGE_HIGHLIGHT = new Object();
		static final Object PAYLOAD_SELECTION = new Object();
		static final Object PAYLOAD_PROXIMITY = new Object();
		
		private LayoutInflater inflater;
		FragmentManager fragmentManager;
		
		final LineRoute destination;
		private List<StopLink> stops;
		private SparseBooleanArray nearbyStops;
		private Location location;
		
		/**
		 * -1 means no stop carries a proximity alert.
		 */
		int selectedStopId = -1;
		
		int unselectedColor;
		int selectedColor;
		boolean showSelection;
		OnHaltSelectedListener stopSelectionListener;
		String presenceIndicatorText;
		
		public ItineraryAdapter(LineRoute destination) {
			this.destination = destination;
			
			// Ids are stop ids via getItemId, so rows keep their identity when stops shift.
			setHasStableIds(true);
		}
		
		/**
		 * With a context it loads the click listener, inflater and theme values (index 0 selected
		 * colour, 1 unselected colour, 2 selection flag defaulting to true); with null it clears
		 * all of them. It must run with a context before any view holder is created, since
		 * onCreateViewHolder uses the inflater.
		 */
		public void setup(Context context, FragmentManager fragmentManager) {
			if (context != null) {
				if (context instanceof OnHaltSelectedListener) {
					stopSelectionListener = (OnHaltSelectedListener) context;
				}
				this.fragmentManager = fragmentManager;
				inflater = LayoutInflater.from(context);
				TypedArray themeAttributes = context.getTheme().obtainStyledAttributes(Styleables.TextColorAttrs.ItineraryAdapter);
				try {
					showSelection = themeAttributes.getBoolean(2, true);
					unselectedColor = themeAttributes.getColor(1, 0);
					selectedColor = themeAttributes.getColor(0, 0);
				} finally {
					themeAttributes.recycle();
				}
				presenceIndicatorText = context.getString(R.string.presence_indicator);
			} else {
				stopSelectionListener = null;
				inflater = null;
				fragmentManager = null;
				unselectedColor = selectedColor = 0;
				showSelection = false;
				presenceIndicatorText = null;
			}
		}

		/**
		 * One-element output buffer reused by every distanceBetween call in this adapter, so these
		 * methods must not run concurrently.
		 */
		private final float[] distanceResults = new float[1];
		
		/**
		 * Identical coordinates count as nearby without computing; otherwise the distance must be
		 * under 20 m.
		 */
		private boolean isNearby(double latitude1, double longitude1, double latitude2, double longitude2) {
			if (latitude1 == latitude2 && longitude1 == longitude2) return true;
			Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, distanceResults);
			return distanceResults[0] < 20;
		}
		
		public void setLocation(Location location) {
			// A change from or to null always counts; two non-null locations must be at least 20 m
			// apart, so a 15 m move keeps the old location and its nearby map.
			if (this.location != location &&
					(this.location == null || location == null || !isNearby(this.location.getLatitude(), this.location.getLongitude(), location.getLatitude(), location.getLongitude()))) { 
				this.location = location;
				updateNearbyStops(true);
				// Every row gets the proximity payload, so only its nearby styling is rebound.
				notifyItemRangeChanged(0, getItemCount(), PAYLOAD_PROXIMITY);
			}
		}
		
		/**
		 * With clear true every stop is measured again from the new location; with false only
		 * stops missing from the map are measured, keeping earlier results. Stops without
		 * coordinates never get an entry and read as not nearby, and without stops or location the
		 * map becomes null.
		 */
		private void updateNearbyStops(boolean clear) {
			if (stops != null && location != null) {
				if (nearbyStops == null) {
					nearbyStops = new SparseBooleanArray(stops.size());
				} else if (clear) {
					nearbyStops.clear();
				}
				double latitude = location.getLatitude();
				double longitude = location.getLongitude();
				int count = stops.size();
				for (int i = 0; i < count; i++) {
					Halt stop = stops.get(i).getStop();
					int stopId = stop.getId();
					if ((clear || nearbyStops.indexOfKey(stopId) < 0) && stop.hasLocation()) {
						Location.distanceBetween(latitude, longitude, stop.getLatitude(), stop.getLongitude(), distanceResults);
						// Within 300 m counts as nearby: 250 m gives true, 301 m gives false.
						nearbyStops.put(stopId, distanceResults[0] <= 300);
					}
				}
			} else {
				nearbyStops = null;
			}
		}
		
		/**
		 * Only the rows of the old and new stop get the selection payload; an id not in the
		 * current list is stored but notifies nothing.
		 */
		public void setSelectedStop(int selectedStopId) {
			if (this.selectedStopId != selectedStopId) {
				int oldId = this.selectedStopId;
				this.selectedStopId = selectedStopId;
				if (oldId != -1) {
					int oldPosition = positionOfStop(oldId);
					if (oldPosition != -1) {
						notifyItemChanged(oldPosition, PAYLOAD_SELECTION);
					}
				}
				if (selectedStopId != -1) {
					int newPosition = positionOfStop(selectedStopId);
					if (newPosition != -1) {
						notifyItemChanged(newPosition, PAYLOAD_SELECTION);
					}
				}
			}
		}
		
		/**
		 * The same list instance is ignored; stops is replaced before dispatch so rebinding reads
		 * the new list, and DiffUtil runs without move detection.
		 */
		public void setStops(List<StopLink> stops) {
			if (this.stops != stops) {
				DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new StopsDiffCallback(this.stops, stops), false);
				this.stops = stops;
				updateNearbyStops(false);
				diffResult.dispatchUpdatesTo(this);
			}
		}
		
		/**
		 * Linear scan returning the first row with this stop id, or -1 when there is none or no
		 * list yet.
		 */
		public int positionOfStop(int stopId) {
			if (stops != null) {
				int count = stops.size();
				for (int i = 0; i < count; i++) {
					if (stops.get(i).getStop().getId() == stopId) {
						return i;
					}
				}
			}
			return -1;
		}
		
		/**
		 * First stop in route order within 300 m, or -1 when there is no location, no list or no
		 * nearby stop.
		 */
		public int findFirstProximityPosition() {
			if (stops != null && nearbyStops != null) {
				int count = stops.size();
				for (int i = 0; i < count; i++) {
					if (nearbyStops.get(stops.get(i).getStop().getId())) {
						return i;
					}
				}
			}
			return -1;
		}
		
		@Override
		public long getItemId(int position) {
			// Only called with a valid position, so stops is non-null here as getItemCount is then
			// above zero.
			return stops.get(position).getStop().getId();
		}

		@Override
		public void onBindViewHolder(StopViewHolder holder, int position) {
			StopLink stopLink = getStop(position);
			Halt stop = stopLink.getStop();
			holder.bindStop(stop);
			// A full bind draws presence with highlight false; only the diff payload passes true.
			holder.setPresent(stopLink.isPresent(), false);
			holder.setSelected(stop.getId() == selectedStopId);
			holder.updateContentDescription();
			holder.setNearby(nearbyStops != null && nearbyStops.get(stop.getId()));
		}

		@Override
		public void onBindViewHolder(StopViewHolder holder, int position, List<Object> payloads) {
			// Empty payloads mean a full bind; otherwise each payload updates its own part, and
			// the content description is rebuilt only for presence or selection, since it does not
			// include nearby state.
			if (payloads.isEmpty()) {
				onBindViewHolder(holder, position);
			} else {
				StopLink stopLink = getStop(position);
				boolean contentDescriptionChanged = false;
				if (payloads.contains(PAYLOAD_CHANGE_HIGHLIGHT)) {
					holder.setPresent(stopLink.isPresent(), true);
					contentDescriptionChanged = true;
				}
				if (payloads.contains(PAYLOAD_SELECTION)) {
					holder.setSelected(stopLink.getStop().getId() == selectedStopId);
					contentDescriptionChanged = true;
				}
				if (payloads.contains(PAYLOAD_PROXIMITY)) {
					holder.setNearby(nearbyStops != null && nearbyStops.get(stopLink.getStop().getId()));
				}
				if (contentDescriptionChanged) {
					holder.updateContentDescription();
				}
			}
		}

		@Override
		public int getItemCount() {
			return stops == null ? 0 : stops.size();
		}
		
		@Override
		public StopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Relies on setup having been called with a context; after setup(null, null) the
			// inflater is null.
			return new StopViewHolder(inflater.inflate(R.layout.item_stop, parent, false));
		}
		
		public StopLink getStop(int position) {
			return stops.get(position);
		}
		
		/**
		 * Rows match when their StopLinks are equal, and their contents match when presence and
		 * location availability are both unchanged.
		 */
		static class StopsDiffCallback extends DiffUtil.Callback {

			private final List<StopLink> oldStops;
			private final List<StopLink> newStops;
			
			public StopsDiffCallback(List<StopLink> oldStops, List<StopLink> newStops) {
				this.oldStops = oldStops;
				this.newStops = newStops;
			}

			@Override
			public int getOldListSize() {
				// A null old list, as on the first load, counts as empty, so every new stop is an
				// insert.
				return oldStops == null ? 0 : oldStops.size();
			}

			@Override
			public int getNewListSize() {
				return newStops == null ? 0 : newStops.size();
			}

			@Override
			public boolean areItemsTheSame(int oldPosition, int newPosition) {
				return oldStops.get(oldPosition).equals(newStops.get(newPosition));
			}

			@Override
			public boolean areContentsTheSame(int oldPosition, int newPosition) {
				StopLink oldStop = oldStops.get(oldPosition);
				StopLink newStop = newStops.get(newPosition);
				return oldStop.isPresent() == newStop.isPresent() && oldStop.getStop().hasLocation() == newStop.getStop().hasLocation();
			}

			@Override
			public Object getChangePayload(int oldPosition, int newPosition) {
				if (oldStops.get(oldPosition).getStop().hasLocation() != newStops.get(newPosition).getStop().hasLocation()) {
					// Location availability changed: rebind the whole item
					return null;
				}
				// Only presence changed, so the row gets a partial rebind that redraws presence
				// with highlight.
				return PAYLOAD_CHANGE_HIGHLIGHT;
			}
		}
		
		/**
		 * Row showing the stop name with the presence drawable at its start, an alert icon at its
		 * end while selected, and a handle opening the popup menu.
		 */
		class StopViewHolder extends PopupMenuViewHolder {

			TextView nameView;
			View popupHandle;
			PresenceIndicatorDrawable textDrawable;
			boolean selected;
			
			public StopViewHolder(View itemView) {
				super(itemView);

				// showSelection comes from the theme values read by setup.
				textDrawable = new PresenceIndicatorDrawable(itemView.getResources(), showSelection);
				nameView = (TextView) itemView.findViewById(R.id.stop_name);
				TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(nameView, textDrawable, null, null, null);
				popupHandle = itemView.findViewById(R.id.popupmenu_handle);
				
				itemView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Rows still being removed or not laid out give -1, so such clicks are
						// skipped.
						int position = StopViewHolder.this.getAdapterPosition();
						// getAdapterPosition() returns -1 while the item is being removed or not yet laid out; such
						// clicks are ignored.
						if (stopSelectionListener != null && position != -1) {
							Halt stop = getStop(position).getStop();
							stopSelectionListener.onHaltSelected(new RouteStop(destination, stop));
						}
					}
				});
				itemView.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						showPopupMenu(v);
						return true;
					}
				});
				popupHandle.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showPopupMenu(v);
					}
				});
			}

			@Override
			public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
				int position = getAdapterPosition();
				// No menu for a row being removed, nor for a stop without location, whose handle
				// bindStop already hides.
				if (position == -1) return;
				StopLink stopLink = getStop(position);
				Halt stop = stopLink.getStop();
				if (!stop.hasLocation()) return;
				
				menuInflater.inflate(R.menu.contextmenu_itinerary, menu);
				
				final Context context = itemView.getContext();
				MenuItem proximityAlertMenu = menu.findItem(R.id.proximity_alert);
				// A proximity alert needs Google Play services reporting success, location
				// permission, and a vehicle type other than metro.
				boolean canUseProximityAlert = com.google.android.gms.common.GoogleApiAvailability.getInstance()
						.isGooglePlayServicesAvailable(context) == 0
						&& LocationUtils.hasLocationPermission(context)
						&& destination.getLine().getType() != Line.VehicleType.Metro;
				if (canUseProximityAlert) {
					// The same menu item toggles: on the stop that already has the alert it stops
					// the service, on any other stop it starts an alert that also carries the
					// previous stop.
					if (stop.getId() == selectedStopId) {
						// Stop the proximity alert on this stop
						proximityAlertMenu.setIcon(R.drawable.ic_notifications_off_white_24dp)
								.setTitle(R.string.proximity_alert_delete)
								.setIntent(ItineraryGeofenceIntentService.createStopIntent(context));
					} else {
						// Start a proximity alert on this stop
						RouteStop itinerary = new RouteStop(destination, stop);
						Intent proximityIntent = ItineraryGeofenceIntentService.createStartIntent(context, itinerary, stopLink.getPrevious());
						// The intent stays on the menu item and onMenuItemClick starts the service
						// with it.
						proximityAlertMenu.setIntent(proximityIntent);
					}
				} else {
					// Hidden and disabled so it can neither show nor be triggered.
					proximityAlertMenu.setEnabled(false).setVisible(false);
				}
				if (ThemeUtils.isLightTheme(context)) {
					// Menu icons are tinted only on light themes.
					ThemeUtils.tintMenuIcons(menu, 0xFF757575);
				}
			}
			
			public void bindStop(Halt stop) {
				nameView.setText(stop.getName());
				// Stops without location get no popup handle, matching onCreateMenu, which builds
				// no menu for them.
				popupHandle.setVisibility(stop.hasLocation() ? View.VISIBLE : View.GONE);
			}
			
			public void setPresent(boolean present, boolean highlight) {
				textDrawable.setPresent(present, highlight);
			}
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.connections:
					int position = getAdapterPosition();
					// fragmentManager is null after setup(null, null), and -1 means the row is
					// being removed; in both cases the click is consumed but no dialog opens.
					if (fragmentManager != null && position != -1) {
						Halt stop = getStop(position).getStop();
						RouteStop itinerary = new RouteStop(destination, stop);
						ConnectionsDialogFragment.newInstance(itinerary).show(fragmentManager);
					}
					return true;
				case R.id.directions:
					position = getAdapterPosition();
					if (fragmentManager != null && position != -1) {
						Halt stop = getStop(position).getStop();
						// Show directions to the stop
						DirectionsDialogFragment.newInstance(stop).show(fragmentManager);
					}
					return true;
				case R.id.proximity_alert:
					// Starts whichever intent onCreateMenu attached, so the same item starts or
					// stops the alert.
					itemView.getContext().startService(item.getIntent());
					return true;
				}
				// Unknown ids are left to any other handler.
				return false;
			}

			public void setSelected(boolean newSelectedState) {
				// Touches the drawables only on a change; the selected field is also read by
				// updateContentDescription, so it must be set before that call.
				if (selected != newSelectedState) {
					Drawable drawable = null;
					if (newSelectedState) {
						drawable = AppCompatResources.getDrawable(itemView.getContext(), R.drawable.ic_notifications_active_themed_24dp);
					}
					// Passes textDrawable again so the presence indicator stays at the start while
					// the end icon changes.
					TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(nameView, textDrawable, null, drawable, null);
					selected = newSelectedState;
				}
			}
			
			/**
			 * Nearby stops use the selected colour in bold; others revert to the unselected colour
			 * and normal weight.
			 */
			public void setNearby(boolean nearbyStop) {
				if (nearbyStop) {
					nameView.setTextColor(selectedColor);
					nameView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				} else {
					nameView.setTextColor(unselectedColor);
					nameView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				}
				textDrawable.setNearby(nearbyStop);
			}
			
			/**
			 * Builds "name (presence text)" when a vehicle is present, then appends ", " and the
			 * alert label when selected, so it must run after setPresent and setSelected.
			 */
			public void updateContentDescription() {
				Context context = nameView.getContext();
				CharSequence contentDescription = nameView.getText();
				boolean present = textDrawable.isPresent();
				if (present) {
					contentDescription = String.format("%1$s (%2$s)", contentDescription, presenceIndicatorText);
				}
				if (selected) {
					contentDescription = String.format("%1$s, %2$s", contentDescription, context.getString(R.string.proximity_alert));
				}
				nameView.setContentDescription(contentDescription);
			}
		}
	}
}
