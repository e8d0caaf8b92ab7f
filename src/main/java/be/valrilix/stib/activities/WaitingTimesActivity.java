package be.valrilix.stib.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.SharedElementCallback;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import be.valrilix.stib.R;
import be.valrilix.stib.bookmark.LocalDatabase;
import be.valrilix.stib.drawables.LineLogoDrawable;
import be.valrilix.stib.drawables.VerticalDividerDrawable;
import be.valrilix.stib.fragments.BaseListFragment;
import be.valrilix.stib.fragments.ConnectionsDialogFragment;
import be.valrilix.stib.fragments.DirectionsDialogFragment;
import be.valrilix.stib.fragments.RealtimeFragment;
import be.valrilix.stib.fragments.RecentHaltsFragment;
import be.valrilix.stib.fragments.ScheduleFragment;
import be.valrilix.stib.loader.BookmarkStatusLoader;
import be.valrilix.stib.model.Halt;
import be.valrilix.stib.model.RouteStop;
import be.valrilix.stib.util.AsyncTaskUtils;
import be.valrilix.stib.util.FormatUtils;
import be.valrilix.stib.util.IntentUtils;
import be.valrilix.stib.util.ItineraryPrefs;
import be.valrilix.stib.util.NfcUtils;
import be.valrilix.stib.util.SnackbarBuilder;
import be.valrilix.stib.widgets.LineAppBarLayout;
import be.valrilix.stib.widgets.SlidingTabLayout;

import java.util.List;
import java.util.Locale;

/**
 * Shows realtime and schedule pages for one line, direction and halt, taken from a RouteStop
 * (saved state or extra) or else from a deep-link URI.
 */
public class WaitingTimesActivity extends ThemedActivity implements OnHaltSelectedListener, RealtimeFragment.RealtimeListener, NfcUtils.UriProvider {

	private static final String EXTRA_DESTINATION = "destination_halt";

	// Specific intent extra used by the shortcuts feature
	private static final String EXTRA_SHORTCUT = "shortcut";
	// Specific intent extra used to know if the user came from the ItineraryActivity
	private static final String EXTRA_FROM_ITINERARY = "from_itinerary";

	/**
	 * Stay 0 unless set from the RouteStop or the URI; they key the bookmark loader, history
	 * fragment and pages.
	 */
	int lineId, direction, haltId;
	private RouteStop destination;
	/**
	 * Null while the bookmark status is unknown; the bookmark item stays disabled then.
	 */
	Boolean isBookmarked;
	private MenuItem bookmarkItem;

	LineAppBarLayout appBar;
	ViewPager pager;
	/**
	 * Set when no stop could be identified; the pager then has no pages and the loader and NFC are
	 * skipped.
	 */
	boolean deepLinkError = false;
	boolean tabletLandscape;
	private Intent stopOnMapIntent;

	private DrawerLayout drawerLayout;
	private DrawerLayout.DrawerListener drawerListener;
	private View historyContent;
	DrawerHintHandler hintHandler;

	private final LoaderManager.LoaderCallbacks<Boolean> loaderCallbacks = new LoaderManager.LoaderCallbacks<Boolean>() {
		@Override
		public Loader<Boolean> onCreateLoader(int id, Bundle args) {
			return new BookmarkStatusLoader(WaitingTimesActivity.this, lineId, direction, haltId);
		}

		@Override
		public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
			// Update UI
			isBookmarked = data;
			updateBookmarkIcon(true);
		}

		@Override
		public void onLoaderReset(Loader<Boolean> loader) {
			// Nothing to do
		}
	};

	/**
	 * Shortcut intent: ids travel only in the URI, so onCreate takes the parseUri path.
	 * EXTRA_SHORTCUT makes Up rebuild a back stack.
	 */
	public static Intent createIntent(Context context, int lineId, int direction, int haltId) {
		final Uri data = buildUri(lineId, direction, haltId);
		return new Intent(Intent.ACTION_VIEW, data, context.getApplicationContext(), WaitingTimesActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra(EXTRA_SHORTCUT, true);
	}

	private static Uri buildUri(int lineId, int direction, int haltId) {
		// Positions are line, halt, direction: (1, 2, 3) becomes line=1&stop=3&iti=2. Keys must
		// match parseUri.
		return Uri.parse(String.format(Locale.US, "http://m.stib.be/stop.php?line=%1$d&stop=%2$d&iti=%3$d", lineId, haltId, direction));
	}

	/**
	 * @param data the URI to parse
	 * @return <code>true</code> if the parsing is successful
	 */
	private boolean parseUri(Uri data) {
		// A missing or non-numeric parameter makes parseInt throw, giving false; fields assigned
		// before the failing one keep their new values.
		boolean result = false;

		if (data != null) {
			try {
				lineId = Integer.parseInt(data.getQueryParameter("line"));
				direction = Integer.parseInt(data.getQueryParameter("iti"));
				haltId = Integer.parseInt(data.getQueryParameter("stop"));
				result = true;
			} catch (Exception e) {
				// Ignore silently
			}
		}

		return result;
	}

	/**
	 * Also called after realtime data supplies the destination; animateColor animates the color
	 * scheme change.
	 */
	private void updateUi(boolean animateColor) {
		// Set color scheme
		if (destination == null) {
			appBar.setPrimaryColorRes(R.color.color_primary, animateColor);
		} else {
			appBar.setColorScheme(destination.getRoute().getLine(), animateColor);
		}

		// Setup a custom toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);

		// Pager title
		if (!tabletLandscape) {
			final SlidingTabLayout slidingTabs = findViewById(R.id.sliding_tabs);
			slidingTabs.setViewPager(pager);
		}

		final TextView extendedTitle = findViewById(R.id.title_extended);
		final TextView extendedSubtitle = findViewById(R.id.subtitle_extended);

		// Toolbar title
		if (destination == null) {
			setTitle(R.string.waiting_times);
			extendedTitle.setText(R.string.waiting_times);
			extendedSubtitle.setVisibility(View.GONE);
		} else {
			setTitle(destination.getContentDescription(this));
			extendedTitle.setText(FormatUtils.buildStopTitle(destination.getRoute()));
			extendedSubtitle.setText(getString(R.string.halt_subtitle, destination.getHalt().getName()));
			extendedSubtitle.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Creates the intent for location on map
	 *
	 * @param logRecentHalt if set to true, also stores the current halt in the recent halts list
	 */
	private void updateMapIntent(boolean logRecentHalt) {
		// Requires a non-null destination. Without a location the map intent is left unchanged and
		// nothing is logged.
		final Halt haltInfo = destination.getHalt();
		if (haltInfo.hasLocation()) {
			String uri = String.format(Locale.US, "geo:%1$f,%2$f?q=%3$s", haltInfo.getLatitude(), haltInfo.getLongitude(), FormatUtils.formatLocation(haltInfo));
			stopOnMapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			// Drop the intent when no app handles geo URIs; the options menu then hides the map
			// item.
			if (!IntentUtils.isIntentAvailable(this, stopOnMapIntent)) {
				stopOnMapIntent = null;
			}

			if (logRecentHalt) {
				// Store the halt after a delay
				AsyncTaskUtils.executeDelayed(1000, new RecentHaltSaveTask(), destination);
			}
		}
	}

	/**
	 * Pins a shortcut for this destination to the launcher
	 */
	private void createShortcut() {
		// Only reachable from the menu, which exists only with a destination. Example: size 48 and
		// padding 4 give logo bounds 4..44.
		Resources res = getResources();
		// Generate icon bitmap
		int iconSize = res.getDimensionPixelSize(R.dimen.launcher_icon_size);
		int padding = res.getDimensionPixelSize(R.dimen.launcher_icon_padding);
		Bitmap iconBmp = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(iconBmp);
		LineLogoDrawable lineLogo = new LineLogoDrawable(res, destination.getRoute().getLine());
		lineLogo.setBounds(padding, padding, iconSize - padding, iconSize - padding);
		lineLogo.draw(canvas);

		// Same line, direction and halt give the same id, so pinning a stop again reuses its
		// shortcut id.
		String uniqueId = String.format(Locale.getDefault(), "destination_halt:%1$d_%2$d_%3$d", lineId, direction, haltId);

		ShortcutInfoCompat info = new ShortcutInfoCompat.Builder(this, uniqueId)
				.setIntent(createIntent(this, lineId, direction, haltId))
				.setShortLabel(String.format("%1$s @ %2$s", destination.getRoute().getName(), destination.getHalt().getName()))
				.setIcon(IconCompat.createWithBitmap(iconBmp))
				.build();
		boolean shortcutCreated = ShortcutManagerCompat.requestPinShortcut(this, info, null);

		// From O on, true means only that the launcher received the request and will ask the user
		// itself, so the toast is limited to older versions.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O) && shortcutCreated) {
			Toast.makeText(this, getString(R.string.create_shortcut_done), Toast.LENGTH_SHORT).show();
		}
	}

	/* Listener callbacks */

	@Override
	public void onHaltSelected(RouteStop destination) {
		// Drop a listener left by an earlier selection so only the latest intent is started.
		if (drawerListener != null) {
			drawerLayout.removeDrawerListener(drawerListener);
		}
		final Intent intent = new Intent(this, WaitingTimesActivity.class)
				.putExtra(EXTRA_DESTINATION, destination);
		drawerListener = new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerClosed(View drawerView) {
				// Start new activity
				startActivity(intent);
				// Replace this activity instead of stacking another one on top.
				finish();
				overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
			}
		};
		// When the drawer is open, switch only after it finishes closing; otherwise switch right
		// away.
		if (drawerLayout.isDrawerOpen(historyContent)) {
			drawerLayout.addDrawerListener(drawerListener);
			drawerLayout.closeDrawer(historyContent);
		} else {
			// Call listener directly
			drawerListener.onDrawerClosed(historyContent);
		}
	}

	@Override
	public void onRealtimeResult(RouteStop newDestination, boolean wasOffline) {
		// Only the first result, or one arriving while the current halt lacks a location, replaces
		// the destination; later results are ignored.
		if (destination == null) {
			// No stop information yet => use the one received with the realtime data
			destination = newDestination;
			updateMapIntent(true);
			updateUi(wasOffline);
		} else if (!destination.getHalt().hasLocation()) {
			// The current stop contains no location
			// => use the location found in the received stop
			destination = newDestination;
			updateMapIntent(true);
			// The options menu depends on the halt having a location, so rebuild it.
			supportInvalidateOptionsMenu();
		}
	}

	/* Utility methods */

	/**
	 * Updates the visibility and appearance of the "bookmark" icon.
	 * This should be called each time the "isBookmarked" boolean changes.
	 */
	void updateBookmarkIcon(boolean animate) {
		if (bookmarkItem != null) {
			if (isBookmarked == null) {
				// Disable the menu item
				bookmarkItem.setEnabled(false);
			} else {
				// Animate only if the item was already enabled, i.e. a real toggle rather than the
				// first status load.
				animate = animate && bookmarkItem.isEnabled();
				// Enable the menu item
				bookmarkItem.setEnabled(true);
				if (isBookmarked) {
					// Already bookmarked => set the "remove bookmark" item
					bookmarkItem.setTitle(R.string.remove_bookmark);
					bookmarkItem.setIcon(appBar.getTintedDrawable(animate ? R.drawable.avd_favorite_add_24dp : R.drawable.ic_favorite_white_24dp));
				} else {
					// Not bookmarked => set the "add bookmark" item
					bookmarkItem.setTitle(R.string.add_bookmark);
					bookmarkItem.setIcon(appBar.getTintedDrawable(animate ? R.drawable.avd_favorite_remove_24dp : R.drawable.ic_favorite_border_white_24dp));
				}
				// The avd_ resources are picked only when animate is true, so the cast applies
				// only to them.
				if (animate) {
					((Animatable) bookmarkItem.getIcon()).start();
				}
			}
		}
	}

	@Override
	public Uri getUri() {
		return buildUri(lineId, direction, haltId);
	}

	@Override
	public void onBackPressed() {
		// Back closes the history drawer before leaving the activity.
		if (drawerLayout.isDrawerOpen(historyContent)) {
			drawerLayout.closeDrawer(historyContent);
		} else {
			super.onBackPressed();
			if (getIntent().getBooleanExtra(EXTRA_FROM_ITINERARY, false)) {
				// Make the animation slide differently because it normally simulates a forward navigation
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_waiting_times);

		// Setup sliding menu
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerShadow(ContextCompat.getDrawable(this, R.drawable.drawer_shadow), Gravity.START);
		drawerLayout.setDrawerTitle(Gravity.START, getString(R.string.recent_halts));
		drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerClosed(View drawerView) {
				// Disable the drawer hint
				if (hintHandler != null) {
					// Once the drawer closes, the recent-halts menu item opens it again.
					hintHandler = null;
				}
			}
		});

		// Use color_primary_dark as status bar background
		drawerLayout.setStatusBarBackground(R.color.color_primary_dark);
		drawerLayout.setFocusable(false);
		historyContent = findViewById(R.id.history_content);

		// Setup the AppBarLayout.
		// During the shared element transition, the AppBarLayout is moved off-screen, then back to its default position.
		appBar = (LineAppBarLayout) findViewById(R.id.app_bar);
		appBar.setupWithActivityAndDrawer(this, drawerLayout);
		setEnterSharedElementCallback(new SharedElementCallback() {
			@Override
			public void onSharedElementStart(List<String> names, List<View> sharedElements, List<View> sharedElementSnapshots) {
				// Slide the app bar off-screen (above the top of the window)
				ViewCompat.setTranslationY(appBar, -ViewCompat.getMeasuredHeightAndState(appBar));
			}

			@Override
			public void onSharedElementEnd(List<String> names, List<View> sharedElements, List<View> sharedElementSnapshots) {
				// Slide the app bar back to its default position
				ViewCompat.setTranslationY(appBar, 0f);
			}
		});

		// Setup ViewPager
		tabletLandscape = getResources().getBoolean(R.bool.tablet_landscape);
		pager = (ViewPager) findViewById(R.id.pager);
		if (tabletLandscape) {
			Resources res = getResources();
			int verticalDividerPadding = res.getDimensionPixelSize(R.dimen.vertical_divider_padding);
			// Margin is twice the padding: padding 8 px gives a 16 px gap between the pages.
			int verticalDividerWidth = verticalDividerPadding + verticalDividerPadding;
			pager.setPageMargin(verticalDividerWidth);
			// Get the vertical divider color from the current theme
			TypedValue typedValue = new TypedValue();
			getTheme().resolveAttribute(R.attr.verticalDividerColor, typedValue, true);
			pager.setPageMarginDrawable(new VerticalDividerDrawable(typedValue.data, res.getDimension(R.dimen.vertical_divider_stroke_width), verticalDividerPadding, verticalDividerPadding));
		}

		// Restore previous state
		if (savedInstanceState != null) {
			destination = savedInstanceState.getParcelable(EXTRA_DESTINATION);
		}

		// Extract the route information from intent or URI data
		if (destination == null) {
			// Intent extra
			destination = getIntent().getParcelableExtra(EXTRA_DESTINATION);
		}
		if (destination != null) {
			// Found route information
			lineId = destination.getRoute().getLine().getNumber();
			direction = destination.getRoute().getDirection().getValue();
			haltId = destination.getHalt().getId();
			// Update the map intent and add the current stop to the recent stops database
			updateMapIntent(savedInstanceState == null);
		} else {
			// We have to get the lineId, direction and haltId from URI data
			if (!parseUri(getIntent().getData())) {
				// Unable to extract needed information => display error
				deepLinkError = true;
				SnackbarBuilder.forActivity(this).setErrorText(R.string.deep_linking_error).show();
			}
		}

		// Fill the ViewPager with its adapter
		pager.setAdapter(new WaitingTimesPagerAdapter());

		updateUi(false);

		// On re-creation the fragment manager restores the history fragment, so it is added only
		// once.
		if (savedInstanceState == null) {
			// Add the sliding list fragment
			RecentHaltsFragment historyFragment = RecentHaltsFragment.newInstance(lineId, direction, haltId);
			getSupportFragmentManager().beginTransaction().add(R.id.history_content, historyFragment).commit();
			// Display the menu drawer hint if needed
			if (!ItineraryPrefs.isSlidingMenuShown(this)) {
				hintHandler = new DrawerHintHandler(drawerLayout, historyContent);
				hintHandler.show();
			}
		}

		if (!deepLinkError) {
			// Start loading the status of the bookmark
			getSupportLoaderManager().initLoader(1, null, loaderCallbacks);

			// Register this activity with the NFC adapter so that this stop is broadcast to other phones.
			NfcUtils.enableBeam(this, this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu needs a destination with a location. Otherwise bookmarkItem is cleared so
		// updateBookmarkIcon ignores it.
		if ((destination != null) && destination.getHalt().hasLocation()) {
			getMenuInflater().inflate(R.menu.activity_waiting_times, menu);
			bookmarkItem = menu.findItem(R.id.bookmark);
			updateBookmarkIcon(false);

			if (stopOnMapIntent == null) {
				// There is no supported application to handle the intent
				menu.findItem(R.id.stop_on_map).setEnabled(false).setVisible(false);
			}

			if (!ShortcutManagerCompat.isRequestPinShortcutSupported(this)) {
				// The user's default launcher does not support shortcuts
				menu.findItem(R.id.create_shortcut).setEnabled(false).setVisible(false);
			}

			return true;
		} else {
			// Nothing to show (no stop information or the selected halt has no location data).
			bookmarkItem = null;
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up has three cases: back to the known itinerary, rebuild the itinerary for the
				// route, or fall back to the main screen.
				if (getIntent().getBooleanExtra(EXTRA_FROM_ITINERARY, false)) {
					// The previous activity is known: simply go back to it
					ActivityCompat.finishAfterTransition(this);
					// Make the animation slide differently because it normally simulates a forward navigation
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				} else if (destination != null) {
					// Create the ItineraryActivity
					Intent upIntent = new Intent(this, ItineraryActivity.class)
							.putExtra("destination", destination.getRoute())
							.putExtra("from_halt_id", haltId)
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					finish();
					// A shortcut starts this activity alone in a new task, so there is no parent
					// to return to.
					if (NavUtils.shouldUpRecreateTask(this, upIntent) || getIntent().getBooleanExtra(EXTRA_SHORTCUT, false)) {
						// Create a new task and build the usual back stack
						// (either if the parent activity is in another task or if this activity was the only one of its task => from shortcuts)
						TaskStackBuilder.create(this)
								.addNextIntent(new Intent(this, MainActivity.class))
								.addNextIntent(upIntent)
								.startActivities();
					} else {
						// The parent activity is part of the same task
						startActivity(upIntent);
					}
					// Make the animation slide differently because it normally simulates a forward navigation
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				} else {
					// Last resort: the activity was entered from a deeplink.
					// Create the MainActivity.
					Intent upIntent = new Intent(this, MainActivity.class);
					if (NavUtils.shouldUpRecreateTask(this, upIntent) || getIntent().getBooleanExtra(EXTRA_SHORTCUT, false)) {
						// Create a new task and build the usual back stack
						// (either if the parent activity is in another task or if this activity was the only one of its task => from shortcuts)
						TaskStackBuilder.create(this)
								.addNextIntent(upIntent)
								.startActivities();
					}
					// Finish this activity in any case for deep linking.
					finish();
				}
				return true;

			case R.id.bookmark:
				// Ignore taps while the status is unknown; the task receives the current status.
				if (isBookmarked != null) {
					// Start a background task to toggle the bookmark status
					new BookmarkToggleTask(destination).execute(isBookmarked);
				}
				return true;

			case R.id.stop_on_map:
				startActivity(stopOnMapIntent);
				return true;

			case R.id.directions:
				// destination is non-null here because the menu is only inflated with one.
				DirectionsDialogFragment.newInstance(destination.getHalt()).show(getSupportFragmentManager());
				return true;

			case R.id.recent_halts:
				// During the hint the drawer is locked closed and driven by the handler.
				if (hintHandler == null) {
					drawerLayout.openDrawer(historyContent);
				}
				return true;

			case R.id.connections:
				// Show a dialog with the connections at this stop
				ConnectionsDialogFragment.newInstance(destination).show(getSupportFragmentManager());
				return true;

			case R.id.line_info:
				startActivity(new Intent(this, NewsListActivity.class).putExtra("news_list_line", destination.getRoute().getLine()));
				return true;

			case R.id.create_shortcut:
				createShortcut();
				return true;

			default:
				return false;
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (tabletLandscape) {
			// Set the ViewPager to be showing realtime information on the left and schedule on the right
			pager.setCurrentItem(0, false);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Tint light menu icons
		appBar.tintMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(EXTRA_DESTINATION, destination);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stop the hint feature if there is one
		if (hintHandler != null) {
			hintHandler.hide();
			hintHandler = null;
		}
	}

	/**
	 * This notifies the user about the sliding menu, only if it has never been shown before
	 */
	private static class DrawerHintHandler extends Handler {

		private final DrawerLayout drawerLayout;
		private final View historyContent;

		public DrawerHintHandler(DrawerLayout drawerLayout, View historyContent) {
			this.drawerLayout = drawerLayout;
			this.historyContent = historyContent;
		}

		public void show() {
			// Lock the menu closed during the hint
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, historyContent);
			// Initiate a delayed hint
			sendEmptyMessageDelayed(1, 1500L);
		}

		public void hide() {
			// Remove pending callbacks and immediately unlock the menu
			removeCallbacksAndMessages(null);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, historyContent);
		}

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case 1:
					// Mark the sliding menu as shown, so that we won't initiate again another hint
					ItineraryPrefs.setSlidingMenuShown(drawerLayout.getContext(), true);
					// Show the menu
					drawerLayout.openDrawer(historyContent);
					// Initiate a new callback to hide the menu
					sendEmptyMessageDelayed(2, 1250L);
					break;

				case 2:
					// Unlock and automatically close the menu
					drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, historyContent);
					drawerLayout.closeDrawer(historyContent);
					break;
			}
		}
	}

	/**
	 * Position 0 is realtime and 1 is schedule; there are no pages after a deep-link error.
	 */
	private class WaitingTimesPagerAdapter extends FragmentPagerAdapter {

		public WaitingTimesPagerAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			BaseListFragment fragment = null;
			switch (position) {
				case 0:
					fragment = RealtimeFragment.newInstance(lineId, direction, haltId);
					break;

				case 1:
					fragment = ScheduleFragment.newInstance(lineId, direction, haltId);
					break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return deepLinkError ? 0 : 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = null;
			switch (position) {
				case 0:
					title = getString(R.string.realtime);
					break;

				case 1:
					title = getString(R.string.schedule);
					break;
			}
			return title;
		}

		@Override
		public float getPageWidth(int position) {
			// Show both pages side by side (tablets landscape only)
			if (tabletLandscape) {
				// Two pages plus one margin fill the width: 1000 px with a 16 px margin gives
				// (1000-16)*0.5/1000 = 0.492 each.
				float containerSize = pager.getMeasuredWidth();
				return (containerSize - pager.getPageMargin()) * 0.5f / containerSize;
			}
			return 1f;
		}
	}

	/**
	 * params[0] is the stop to add to the history, written off the UI thread.
	 */
	static class RecentHaltSaveTask extends AsyncTask<RouteStop, Void, Void> {
		@Override
		protected Void doInBackground(RouteStop... params) {
			LocalDatabase.getInstance().addToHistory(params[0]);
			return null;
		}
	}

	private static class BookmarkToggleTask extends AsyncTask<Boolean, Void, Void> {

		private final RouteStop stop;

		public BookmarkToggleTask(RouteStop stop) {
			this.stop = stop;
		}

		@Override
		protected Void doInBackground(Boolean... params) {
			// params[0] is the status before the toggle: true removes the bookmark, false adds it.
			if (params[0]) {
				// Remove it
				LocalDatabase.getInstance().removeBookmark(stop);
			} else {
				// Add the stop to the bookmarks
				LocalDatabase.getInstance().addBookmark(stop);
			}
			return null;
		}
	}
}
