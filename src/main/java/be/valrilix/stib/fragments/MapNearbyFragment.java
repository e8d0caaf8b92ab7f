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
import android.support.v4.a.as;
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
import be.valrilix.stib.graphics.LineLogoDrawable;
import be.valrilix.stib.model.LineRoute;
import be.valrilix.stib.model.Halt;
import be.valrilix.stib.model.HaltLines;
import be.valrilix.stib.model.LocationResult;
import be.valrilix.stib.model.RouteStop;
import be.valrilix.stib.loader.LocationLoaderFactory;
import be.valrilix.stib.loader.NearbyStopsLoader;
import be.valrilix.stib.util.MenuItemUtils;
import be.valrilix.stib.util.SnackbarBuilder;
import be.valrilix.stib.util.ThemeUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class MapNearbyFragment extends com.google.android.gms.maps.g implements Handler.Callback,
		com.google.android.gms.maps.c.b_2, com.google.android.gms.maps.d, com.google.android.gms.maps.f {

	private static final LatLng defaultCenter = new LatLng(50.85, 4.352); // Brussels

	com.google.android.gms.maps.c map;
	Handler handler;
	HaltInfoWindowAdapter infoWindowAdapter;
	int markerLogoSize;
	int markerLogoPadding;

	private boolean loading;

	Location lastLocation;
	com.google.android.gms.maps.d.a_2 locationListener;

	private final android.support.v4.a.z.a_2<LocationResult> locationLoaderCallbacks = new android.support.v4.a.z.a_2<LocationResult>() {
		@Override
		public android.support.v4.b.c<LocationResult> a(int id, Bundle args) {
			return LocationLoaderFactory.createLocationLoader(k(), 200.0F, 20000L,
					args != null && args.getBoolean("refresh"));
		}

		@Override
		public void a(android.support.v4.b.c<LocationResult> loader, LocationResult data) {
			if (!data.hasLocation()) {
				setLoading(false);
				SnackbarBuilder.forFragment(MapNearbyFragment.this).setText(R.string.location_error).show();
			} else {
				final Location location = data.getLocation();
				lastLocation = location;
				if (locationListener != null) {
					locationListener.a(location);
				}
				if (!hasAnimated) {
					handler.sendMessageDelayed(handler.obtainMessage(MSG_ANIMATE_TO_LOCATION,
									com.google.android.gms.maps.b_2.a(new LatLng(location.getLatitude(), location.getLongitude()), 16.5f)),
							1000L);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						NearbyStopsLoader.restartLoader(u(), LOADER_NEARBY_STOPS, haltsLoaderCallbacks, location);
					}
				});
			}
		}

		@Override
		public void a(android.support.v4.b.c<LocationResult> loader) {
			lastLocation = null;
		}
	};

	private static final int MSG_INIT_MAP = 1;
	private static final int MSG_ANIMATE_TO_LOCATION = 2;

	// Grid layout to fill spaces for a certain amount of visual elements
	static final int[] gridColumns = { 0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4 };
	private static final int LOADER_LOCATION = 1;
	private static final int LOADER_NEARBY_STOPS = 2;

	/**
	 * Halts loader callbacks.
	 */
	final android.support.v4.a.z.a_2<List<HaltLines>> haltsLoaderCallbacks = new android.support.v4.a.z.a_2<List<HaltLines>>() {
		@Override
		public android.support.v4.b.c<List<HaltLines>> a(int id, Bundle args) {
			setLoading(true);
			return NearbyStopsLoader.fromBundle(k(), args);
		}

		@Override
		public void a(android.support.v4.b.c<List<HaltLines>> loader) {
		}

		@Override
		public void a(android.support.v4.b.c<List<HaltLines>> loader, final List<HaltLines> data) {
			setLoading(false);
			if (data == null) {
				// There was an Exception while loading data
				if (s()) {
					SnackbarBuilder.forFragment(MapNearbyFragment.this).setText(R.string.data_loading_error).show();
				}
			} else if (data != halts) {
				// The markers collection is recreated from scratch when new data is loaded
				map.a();

				final LineLogoDrawable lineLogoDrawable = new LineLogoDrawable(m());

				// Markers creation
				int availableSpace = markerLogoSize - markerLogoPadding;

				for (HaltLines haltLines : data) {
					Halt halt = haltLines.getHalt();
					List<LineRoute> lines = haltLines.getLines();
					Bitmap bitmap = null;

					// Markers creation
					int count = Math.min(lines.size(), 16);
					if (count > 0) {
						int columns = gridColumns[count];
						int rows = count / columns;
						if (count % columns != 0) {
							rows += 1;
						}
						int width = rows * markerLogoSize;
						int height = columns * markerLogoSize;
						int x = 0;
						int y = 0;

						bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bitmap);
						for (int i = 0; i < count; i++) {
							if (x == width) {
								y += markerLogoSize;
								x = 0;
							}
							lineLogoDrawable.setLine(lines.get(i).getLine());
							lineLogoDrawable.setBounds(x + markerLogoPadding, y + markerLogoPadding,
									x + availableSpace, y + availableSpace);
							lineLogoDrawable.draw(canvas);
							x += markerLogoSize;
						}
					}

					map.a(new com.google.android.gms.maps.model.h()
							.a(new LatLng(halt.getLatitude(), halt.getLongitude()))
							.a(halt.getName())
							.a(bitmap != null ? com.google.android.gms.maps.model.b_2.a(bitmap)
									: com.google.android.gms.maps.model.b_2.a())
							.a(0.5f, 1f))
							.a(haltLines);
				}

				halts = data;
			}
		}
	};

	List<HaltLines> halts;
	boolean hasAnimated; // Indicates whether the camera position is set (or is moving) to the nearby markers

	public static MapNearbyFragment newInstance() {
		return new MapNearbyFragment();
	}

	private void initMap() {
		map.a(infoWindowAdapter);
		loading = false;
		setLoading(true);
		u().a(LOADER_LOCATION, null, locationLoaderCallbacks);
	}

	@Override
	public void a(Context context) {
		super.a(context);
		as.a(this);
	}

	@Override
	public void a(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_nearby, menu);
	}

	@Override
	public void a(com.google.android.gms.maps.c googleMap) {
		map = googleMap;
		com.google.android.gms.maps.e.a(k());
		googleMap.a((com.google.android.gms.maps.d) this);
		googleMap.a(true);
		googleMap.b().a(true);
		googleMap.a((com.google.android.gms.maps.c.b_2) this);
		if (!hasAnimated) {
			handler.sendEmptyMessage(MSG_INIT_MAP);
		}
		if (v() != null) {
			initMap();
		}
	}

	@Override
	public void a(com.google.android.gms.maps.d.a_2 listener) {
		locationListener = listener;
		if (lastLocation != null) {
			locationListener.a(lastLocation);
		}
	}

	/**
	 * @param marker
	 *            The marker that was clicked.
	 */
	@Override
	public void a(com.google.android.gms.maps.model.g marker) {
		HaltLines haltLines = (HaltLines) marker.c();
		if (haltLines != null) {
			final List<LineRoute> lines = haltLines.getLines();
			switch (lines.size()) {
			case 0:
				// Nothing to see here
				break;
			case 1:
				a(new Intent(k(), WaitingTimesActivity.class)
						.putExtra("destination_halt", new RouteStop(lines.get(0),
								haltLines.getHalt())));
				break;
			default:
				HaltSelectionDialogFragment.newInstance(haltLines).a(n(), "halt_selection");
				break;
			}
		}
	}

	/**
	 * Dialog fragment letting the user pick one of the lines stopping at a halt.
	 */
	public static class HaltSelectionDialogFragment extends android.support.v4.a.i {

		public static HaltSelectionDialogFragment newInstance(HaltLines haltLines) {
			HaltSelectionDialogFragment fragment = new HaltSelectionDialogFragment();

			Bundle args = new Bundle();
			args.putParcelable("halt", haltLines);
			fragment.g(args);

			return fragment;
		}

		@Override
		public Dialog a(Bundle savedInstanceState) {
			final HaltLines haltLines = i().getParcelable("halt");
			final Halt halt = haltLines.getHalt();
			final android.support.v7.app.b_2.a_2 builder = ThemeUtils.createDefaultDialogBuilder(k());
			final HaltAdapter adapter = new HaltAdapter(builder.a(), haltLines.getLines());
			return builder
					.a(halt.getName())
					.a(adapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							RouteStop routeStop = new RouteStop(adapter.getHalt(which), halt);
							Intent intent = new Intent(k(), WaitingTimesActivity.class)
									.putExtra("destination_halt", routeStop);
							a(intent);
						}
					})
					.b();
		}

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
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.halt_select_dialog_item_material, parent, false);
					holder = new ViewHolder();
					holder.logo = new LineLogoDrawable(convertView.getResources());
					holder.logo.setSize(logoSize);
					holder.name = (TextView) convertView.findViewById(android.R.id.text1);
					android.support.v4.widget.p.a(holder.name, holder.logo, null, null, null);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				LineRoute halt = getHalt(position);
				holder.logo.setLine(halt.getLine());
				holder.name.setText(halt.getName());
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
			Intent intent = new Intent("be.valrilix.stib.fragments.MapNearbyFragment.LOADING")
					.putExtra("is_loading", isLoading);
			android.support.v4.b.d.a(k()).a(intent);
			loading = isLoading;
		}
	}

	@Override
	public boolean a(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			MenuItemUtils.startIconAnimation(item);
			setLoading(true);
			Bundle args = new Bundle();
			args.putBoolean("refresh", true);
			u().b(LOADER_LOCATION, args, locationLoaderCallbacks);
			return true;
		}
		return false;
	}

	@Override
	public void b() {
		locationListener = null;
	}

	@Override
	public void b(Bundle savedInstanceState) {
		super.b(savedInstanceState);
		e(true);
		handler = new Handler(this);
		if (savedInstanceState == null) {
			d(true);
		} else {
			hasAnimated = savedInstanceState.getBoolean("map_nearby_has_animated");
		}
		a((com.google.android.gms.maps.f) this);
	}

	@Override
	public void d(Bundle savedInstanceState) {
		super.d(savedInstanceState);
		Resources res = m();
		markerLogoSize = res.getDimensionPixelSize(R.dimen.map_marker_logo_size);
		markerLogoPadding = res.getDimensionPixelSize(R.dimen.map_marker_logo_padding);
		infoWindowAdapter = new HaltInfoWindowAdapter();

		if (map != null) {
			initMap();
		}
	}

	@Override
	public void e(Bundle outState) {
		super.e(outState);
		outState.putBoolean("map_nearby_has_animated", hasAnimated);
	}

	@Override
	public void f() {
		handler.removeCallbacksAndMessages(null);
		super.f();
	}

	@Override
	public void g() {
		super.g();
		if (infoWindowAdapter != null) {
			infoWindowAdapter.detachView();
			infoWindowAdapter = null;
		}
		if (map != null) {
			map.a((com.google.android.gms.maps.c.a_2) null);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_INIT_MAP:
			map.a(com.google.android.gms.maps.b_2.a(defaultCenter, 11.0f));
			return true;

		case MSG_ANIMATE_TO_LOCATION:
			handler.removeMessages(MSG_ANIMATE_TO_LOCATION);
			View view = v();
			if (view == null || view.getWidth() <= 0) {
				// Not ready yet, try later
				handler.sendMessageDelayed(Message.obtain(msg), 1000L);
			} else {
				map.b((com.google.android.gms.maps.a_2) msg.obj);
				hasAnimated = true;
			}
			return true;
		}
		return false;
	}

	/**
	 * Info window adapter reusing a single inflated view to display the lines of a halt.
	 */
	private class HaltInfoWindowAdapter implements com.google.android.gms.maps.c.a_2 {

		private final TextView nameView;
		private final ViewGroup destinationsView;
		private final LayoutInflater inflater;
		private final View view;
		private final int logoSize;

		@SuppressLint("InflateParams")
		public HaltInfoWindowAdapter() {
			final Context context = k();
			inflater = LayoutInflater.from(context);
			logoSize = context.getResources().getDimensionPixelSize(R.dimen.map_marker_logo_size);
			view = inflater.inflate(R.layout.map_halt_info, null);
			nameView = (TextView) view.findViewById(R.id.halt_name);
			destinationsView = (ViewGroup) view.findViewById(R.id.destinations);
		}

		@Override
		public View a(com.google.android.gms.maps.model.g marker) {
			final HaltLines haltLines = (HaltLines) marker.c();

			if (haltLines != null) {
				nameView.setText(haltLines.getHalt().getName());

				// Destinations
				destinationsView.removeAllViews();
				for (LineRoute destination : haltLines.getLines()) {
					View destinationView = inflater.inflate(R.layout.map_destination_item, destinationsView, false);
					TextView destinationName = (TextView) destinationView.findViewById(R.id.destination_name);
					LineLogoDrawable lineLogo = new LineLogoDrawable(destinationView.getResources());
					lineLogo.setSize(logoSize);
					lineLogo.setLine(destination.getLine());
					android.support.v4.widget.p.a(destinationName, lineLogo, null, null, null);
					destinationName.setText(destination.getName());
					destinationsView.addView(destinationView);

				}
				return view;
			}
			return null;
		}

		@Override
		public View b(com.google.android.gms.maps.model.g marker) {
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
