/*
 * Hosts the main screen: a navigation drawer lists every Section, a content frame shows one
 * section's fragment at a time, and the toolbar offers search and an info-message action. Taps in
 * the drawer only record a pending section position or menu item id and then close the drawer. The
 * drawer's close callback performs the section switch or app launch, and starting a drag clears
 * both pending values. switchSection swaps fragments: it detaches reusable ones so they can be
 * reattached by tag later, and removes the others. A loader fetches the info message in the
 * background and stores it in the shared infoMessage field; changes also refresh the menu item and
 * may show a snackbar that opens a dialog.
 */
package be.valrilix.stib.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import be.valrilix.stib.R;
import be.valrilix.stib.api.DataRepository;
import be.valrilix.stib.drawables.LogoDrawable;
import be.valrilix.stib.fragments.HaltsFragment;
import be.valrilix.stib.fragments.HistoryFragment;
import be.valrilix.stib.fragments.MetroMapFragment;
import be.valrilix.stib.fragments.NewsListFragment;
import be.valrilix.stib.loader.RefreshingLoader;
import be.valrilix.stib.model.Notice;
import be.valrilix.stib.util.IntentUtils;
import be.valrilix.stib.util.ThemeUtils;
import be.valrilix.stib.widgets.AdapterLinearLayout;

public class MainActivity extends ThemedActivity {

	/**
	 * Web page opened by the ticket inspection item when no installed app answers the
	 * launch-intent lookup.
	 */
	private static final Uri CONTROLEBXL_URI = Uri.parse("http://controlebxl.be/");

	private MenuItem searchMenuItem;

	DrawerLayout drawerLayout;
	View mainMenu;
	ScrollView mainMenuScroll;
	LogoDrawable appLogoDrawable;
	/**
	 * Saved in onSaveInstanceState, so the logo animation plays on the first drawer opening only,
	 * even across activity recreation.
	 */
	boolean appLogoHasAnimated;
	View appsMenuContainer;
	/**
	 * -1 means no section switch is waiting for the drawer to close; otherwise an index into
	 * Section.values() set by sectionClickListener.
	 */
	int pendingSectionPosition = -1;
	/**
	 * -1 means no menu action is waiting; otherwise the clicked view id, which openExternalApp
	 * runs once the drawer has closed.
	 */
	int pendingMenuItemId = -1;

	Section currentSection;
	private Toolbar toolbar;
	private SectionsAdapter sectionsAdapter;
	Notice infoMessage;
	private MenuItem infoMessageMenuItem;

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first and only leaves the activity when the drawer is already
		// closed.
		if (drawerLayout.isDrawerOpen(mainMenu)) {
			drawerLayout.closeDrawer(mainMenu);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// Setup the toolbar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeActionContentDescription(R.string.main_menu);

		// Setup the drawer layout
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerShadow(ContextCompat.getDrawable(this, R.drawable.drawer_shadow), GravityCompat.START);
		drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				// Moves focus into the drawer so keyboard navigation starts inside the menu.
				mainMenu.requestFocus();
				if (!appLogoHasAnimated) {
					// Run the logo animation only once
					appLogoDrawable.start();
					appLogoHasAnimated = true;
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				// Ensure the secondary menu is hidden
				appsMenuContainer.setVisibility(View.GONE);
				appLogoDrawable.stop();
				// Pending actions run only here, after the drawer is fully closed, and each
				// sentinel is reset so the action runs once.
				if (pendingSectionPosition != -1) {
					switchSection(pendingSectionPosition);
					pendingSectionPosition = -1;
				}
				if (pendingMenuItemId != -1) {
					openExternalApp(pendingMenuItemId);
					pendingMenuItemId = -1;
				}
			}

			@Override
			public void onDrawerStateChanged(int newState) {
				// If the user starts dragging the drawer after a tap, the tapped section or item
				// is dropped and nothing runs on the next close.
				if (newState == DrawerLayout.STATE_DRAGGING) {
					pendingSectionPosition = -1;
					pendingMenuItemId = -1;
				}
			}
		});
		drawerLayout.setFocusable(false);

		// Setup the menu
		mainMenu = findViewById(R.id.main_menu);
		mainMenuScroll = (ScrollView) findViewById(R.id.main_menu_scroll);
		ImageView appIcon = (ImageView) mainMenu.findViewById(R.id.app_logo);
		appLogoDrawable = new LogoDrawable(this);
		appIcon.setImageDrawable(appLogoDrawable);
		final AdapterLinearLayout sectionsLayout = (AdapterLinearLayout) findViewById(R.id.sections);
		sectionsAdapter = new SectionsAdapter(getLayoutInflater());
		sectionsLayout.setAdapter(sectionsAdapter);
		mainMenu.findViewById(R.id.settings).setOnClickListener(menuItemClickListener);
		mainMenu.findViewById(R.id.external_apps).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (appsMenuContainer.getVisibility() == View.VISIBLE) {
					appsMenuContainer.setVisibility(View.GONE);
				} else {
					appsMenuContainer.setVisibility(View.VISIBLE);
					// Ensure the newly displayed menu items are visible
					appsMenuContainer.getHandler().post(new Runnable() {
						@Override
						public void run() {
							int bottom = appsMenuContainer.getBottom();
							if (bottom > 0) {
								mainMenuScroll.smoothScrollTo(0, bottom);
							}
						}
					});
				}
			}
		});
		appsMenuContainer = mainMenu.findViewById(R.id.apps_menu_container);
		mainMenu.findViewById(R.id.ticket_inspection).setOnClickListener(menuItemClickListener);
		mainMenu.findViewById(R.id.collecto).setOnClickListener(menuItemClickListener);
		mainMenu.findViewById(R.id.villo).setOnClickListener(menuItemClickListener);

		// On a fresh start the launch action picks the first section; with no action or an unknown
		// one the stops section is used.
		if (savedInstanceState == null) {
			Fragment startFragment = null;
			String action = getIntent().getAction();
			if (action != null) {
				switch (action) {
					case "be.valrilix.stib.intent.action.SHORTCUT_LOCATION_NEARBY":
						startFragment = HaltsFragment.newInstance(HaltsFragment.HaltsPage.LOCATION_NEARBY);
						currentSection = Section.HALTS;
						break;
					case "be.valrilix.stib.intent.action.SHORTCUT_BOOKMARKS":
						startFragment = HaltsFragment.newInstance(HaltsFragment.HaltsPage.BOOKMARKS);
						currentSection = Section.HALTS;
						break;
					// No fragment is built for the history and metro map shortcuts; it is created
					// from the section's class name below.
					case "be.valrilix.stib.intent.action.SHORTCUT_HISTORY":
						currentSection = Section.HISTORY;
						break;
					case "be.valrilix.stib.intent.action.SHORTCUT_METRO_MAP":
						currentSection = Section.METRO_MAP;
						break;
					default:
						currentSection = Section.HALTS;
						break;
				}
			} else {
				currentSection = Section.HALTS;
			}
			// The fragment class name doubles as its tag, which switchSection relies on to find a
			// detached reusable fragment again.
			String tag = currentSection.getClassName();
			if (startFragment == null) {
				startFragment = Fragment.instantiate(this, tag);
			}
			// Add the selected fragment to the content view frame
			getSupportFragmentManager().beginTransaction().add(R.id.content, startFragment, tag).commit();
		} else {
			// The ordinal comes from onSaveInstanceState; the fragment itself is restored by the
			// fragment manager, so nothing is added here.
			currentSection = Section.values()[savedInstanceState.getInt("current_section")];
			if (savedInstanceState.getBoolean("apps_menu_container_visible")) {
				appsMenuContainer.setVisibility(View.VISIBLE);
			}
			appLogoHasAnimated = savedInstanceState.getBoolean("app_logo_has_animated");
		}

		// Ensure the current section is visible in the menu
		sectionsLayout.post(new Runnable() {
			@Override
			public void run() {
				// Posted so the section rows exist. It scrolls until the bottom of the current row
				// touches the bottom of the scroll view, e.g. top 200 + row bottom 300 − height
				// 400 = 100, and values below 0 are clamped to 0.
				if (sectionsLayout.getChildCount() > currentSection.ordinal()) {
					int scrollY = sectionsLayout.getTop() + sectionsLayout.getChildAt(currentSection.ordinal()).getBottom() - mainMenuScroll.getHeight();
					mainMenuScroll.scrollTo(0, Math.max(0, scrollY));
				}
			}
		});

		refreshTitle();

		// Reset the logo to an empty logo, unless it has already been animated
		if (!appLogoHasAnimated) {
			// Logo starts fully transparent so the first drawer opening can animate it in.
			appLogoDrawable.setAlpha(0);
		}

		// Load the latest info message
		getSupportLoaderManager().initLoader(1, null, infoMessageLoaderCallbacks);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		infoMessageMenuItem = menu.findItem(R.id.info_message);
		// The loader can finish before the menu exists, when infoMessageMenuItem is still null, so
		// the state is applied again here.
		updateInfoMessageMenuItem();
		searchMenuItem = menu.findItem(R.id.search);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) searchMenuItem.getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				// The toolbar's home button carries the menu icon and opens the drawer.
				drawerLayout.openDrawer(mainMenu);
				result = true;
				break;
			case R.id.info_message:
				showInfoMessageDialog();
				result = true;
				break;
			default:
				result = false;
		}
		return result;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The section is stored by ordinal, so reordering the enum constants changes what a saved
		// state restores to.
		outState.putInt("current_section", currentSection.ordinal());
		outState.putBoolean("apps_menu_container_visible", appsMenuContainer.getVisibility() == View.VISIBLE);
		outState.putBoolean("app_logo_has_animated", appLogoHasAnimated);
	}

	@Override
	protected void onStop() {
		// Collapse the SearchView if it is still open
		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
			searchMenuItem.collapseActionView();
		}
		super.onStop();
	}

	@SuppressLint("PrivateResource")
	private void refreshTitle() {
		setTitle(currentSection.getTitleResId());
		// Only root sections (just HALTS here) get zero toolbar elevation; the others get the
		// standard action bar elevation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// No toolbar elevation for root sections
			toolbar.setElevation(currentSection.isRootSection() ? 0f : getResources().getDimension(R.dimen.abc_action_bar_elevation_material));
		}
	}

	/**
	 * Shows a {@link Snackbar} with the specified info message.
	 */
	void showInfoMessage(Notice infoMessage) {
		View targetView = null;
		// The snackbar anchors to the current fragment's view, falling back to the content frame
		// when there is no fragment or it has no view yet.
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content);
		if (currentFragment != null) {
			targetView = currentFragment.getView();
		}
		if (targetView == null) {
			targetView = findViewById(R.id.content);
		}
		String title = infoMessage.getTitle();
		if (TextUtils.isEmpty(title)) {
			title = getString(R.string.info);
		}
		// Shown for 6000 ms; its action opens the same dialog as the toolbar item.
		Snackbar.make(targetView, title, 6_000).setAction(R.string.read, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInfoMessageDialog();
			}
		}).show();
	}

	void switchSection(int index) {
		// index is a Section ordinal; choosing the current section does nothing, and the
		// transaction is skipped when the fragment manager is already destroyed.
		Section section = Section.values()[index];
		if (section != currentSection) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			if (!fragmentManager.isDestroyed()) {
				// Switch to the selected fragment
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				Fragment currentFragment = fragmentManager.findFragmentById(R.id.content);
				if (currentFragment != null) {
					// Detach/remove the current fragment
					if (currentSection.isReusable()) {
						transaction.detach(currentFragment);
					} else {
						transaction.remove(currentFragment);
					}
				}
				String tag = section.getClassName();
				Fragment newFragment;
				// Only reusable sections look for an earlier instance. E.g. HALTS to METRO_MAP
				// detaches the stops fragment, and going back reattaches it, while METRO_MAP is
				// removed and re-instantiated.
				if (section.isReusable() && (newFragment = fragmentManager.findFragmentByTag(tag)) != null) {
					// Reuse the previously saved fragment
					transaction.attach(newFragment);
				} else {
					// Create a new fragment instance
					transaction.add(R.id.content, Fragment.instantiate(this, tag), tag);
				}
				transaction.commit();
				currentSection = section;
				refreshTitle();
				// Rebinds the drawer rows so the highlight moves to the new section.
				sectionsAdapter.notifyDataSetChanged();
			}
		}
	}

	void openExternalApp(int id) {
		// Ids not handled here are ignored. The two other app items try the installed app by
		// package and otherwise a market intent, and they ignore a missing handler.
		switch (id) {
			case R.id.ticket_inspection: {
				Intent intent = getPackageManager().getLaunchIntentForPackage("com.controleSTIB");
				if (intent == null) {
					intent = new Intent(Intent.ACTION_VIEW, CONTROLEBXL_URI);
				}
				startActivity(intent);
				break;
			}
			case R.id.collecto: {
				Intent intent = getPackageManager().getLaunchIntentForPackage("be.valrilix.collecto");
				if (intent == null) {
					intent = IntentUtils.createMarketIntent("be.valrilix.collecto");
				}
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// No app can handle the intent: ignore
				}
				break;
			}
			case R.id.villo: {
				Intent intent = getPackageManager().getLaunchIntentForPackage("be.ibad.villobrussels");
				if (intent == null) {
					intent = IntentUtils.createMarketIntent("be.ibad.villobrussels");
				}
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// No app can handle the intent: ignore
				}
				break;
			}
			case R.id.settings:
				startActivity(new Intent(this, SettingsActivity.class));
				break;
		}
	}

	/**
	 * Enables or disables the info message menu item.
	 * It should only be enabled if the current info message is not null and is not empty.
	 */
	void updateInfoMessageMenuItem() {
		if (infoMessageMenuItem != null) {
			// The item is hidden and disabled when there is no message or it is empty.
			boolean showMenuItem = infoMessage != null && !infoMessage.isEmpty();
			infoMessageMenuItem.setVisible(showMenuItem).setEnabled(showMenuItem);
		}
	}

	void showInfoMessageDialog() {
		if (infoMessage != null && !infoMessage.isEmpty()) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			if (!fragmentManager.isDestroyed()) {
				InfoMessageDialogFragment.newInstance(infoMessage).show(fragmentManager, "info_message");
			}
		}
	}

	final View.OnClickListener sectionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A row's child index equals its Section ordinal, because SectionsAdapter builds one
			// row per Section in declaration order.
			pendingSectionPosition = ((ViewGroup) v.getParent()).indexOfChild(v);
			drawerLayout.closeDrawer(mainMenu);
		}
	};

	private final View.OnClickListener menuItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The clicked view id is matched against the cases in openExternalApp.
			pendingMenuItemId = v.getId();
			drawerLayout.closeDrawer(mainMenu);
		}
	};

	private final LoaderManager.LoaderCallbacks<Notice> infoMessageLoaderCallbacks = new LoaderManager.LoaderCallbacks<Notice>() {
		@Override
		public Loader<Notice> onCreateLoader(int id, Bundle args) {
			return new InfoMessageLoader(MainActivity.this);
		}

		@Override
		public void onLoadFinished(Loader<Notice> loader, Notice data) {
			Notice previousInfoMessage = infoMessage;
			// A null result, for example after a failed load, keeps the previous message.
			if (data != null) {
				infoMessage = data;
				// Show the info message popup if this is not the same one as before
				if (previousInfoMessage != null && !previousInfoMessage.equals(data) && !data.isEmpty()) {
					showInfoMessage(data);
				}
				// Check if the menu item changed (it is enabled/visible OR disabled/invisible)
				if ((previousInfoMessage == null || previousInfoMessage.isEmpty()) != data.isEmpty()) {
					updateInfoMessageMenuItem();
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<Notice> loader) {
		}
	};

	private class SectionsAdapter extends AdapterLinearLayout.ViewAdapter {

		/**
		 * Array position equals ordinal, which keeps adapter positions, click indexes and
		 * switchSection in step.
		 */
		private final Section[] sections = Section.values();
		private final LayoutInflater layoutInflater;
		private final int accentColor;

		public SectionsAdapter(LayoutInflater layoutInflater) {
			this.layoutInflater = layoutInflater;
			// Accent color read from the theme once; 0 is used if the attribute is missing.
			TypedArray styledAttributes = getTheme().obtainStyledAttributes(new int[]{R.attr.colorAccent});
			try {
				accentColor = styledAttributes.getColor(0, 0);
			} finally {
				styledAttributes.recycle();
			}
		}

		@Override
		public int getCount() {
			return sections.length;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Get the section corresponding to the given position
			Section section = sections[position];
			if (convertView == null) {
				// The click listener is attached only at inflation; reused views keep it.
				convertView = layoutInflater.inflate(R.layout.item_main_menu, parent, false);
				// Set click listener
				convertView.setOnClickListener(sectionClickListener);
			}
			// Check whether the section is currently selected or not
			convertView.setSelected(section == currentSection);
			TextView textView = (TextView) convertView.findViewById(R.id.section_text);
			SpannableString label = new SpannableString(getString(section.getTitleResId()));
			Drawable iconDrawable = AppCompatResources.getDrawable(MainActivity.this, section.getIconResId());
			if (section == currentSection) {
				// If the item is selected (highlighted), color it
				label.setSpan(new ForegroundColorSpan(accentColor), 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// mutate() lets the tint apply to this row's icon alone and not to other copies of
				// the same drawable.
				iconDrawable.mutate().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
			textView.setText(label);
			TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(textView, iconDrawable, null, null, null);
			return convertView;
		}

	}

	/**
	 * Declaration order matters: ordinals are saved in state, used as drawer row positions and
	 * passed to switchSection.
	 */
	private enum Section {

		HALTS(HaltsFragment.class, R.string.stops, R.drawable.ic_flag_grey600_24dp, true, true),
		METRO_MAP(MetroMapFragment.class, R.string.metro_map, R.drawable.ic_logo_metro_grey600_24dp, false, false),
		NETWORK_NEWS(NewsListFragment.class, R.string.network_info, R.drawable.ic_info_grey600_24dp, false, false),
		HISTORY(HistoryFragment.class, R.string.history, R.drawable.ic_history_grey600_24dp, false, false);

		private final String classNameValue;
		private final int titleResId;
		private final int iconResId;
		private final boolean isRootSection;
		private final boolean isReusable;

		Section(Class<? extends Fragment> className, int titleResId, int iconResId, boolean isRootSection, boolean isReusable) {
			// Only the class name is kept; it serves as the fragment tag and as the argument to
			// Fragment.instantiate.
			this.classNameValue = className.getName();
			this.titleResId = titleResId;
			this.iconResId = iconResId;
			this.isRootSection = isRootSection;
			this.isReusable = isReusable;
		}

		public String getClassName() {
			return classNameValue;
		}

		public int getTitleResId() {
			return titleResId;
		}

		public int getIconResId() {
			return iconResId;
		}

		public boolean isRootSection() {
			return isRootSection;
		}

		public boolean isReusable() {
			return isReusable;
		}

	}

	public static class InfoMessageDialogFragment extends DialogFragment {

		public static InfoMessageDialogFragment newInstance(Notice infoMessage) {
			InfoMessageDialogFragment dialogFragment = new InfoMessageDialogFragment();
			final Bundle arguments = new Bundle();
			// The message travels as a Parcelable argument, so the dialog can rebuild itself from
			// its arguments when it is recreated.
			arguments.putParcelable("infoMessage", infoMessage);
			dialogFragment.setArguments(arguments);
			return dialogFragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Notice infoMessage = getArguments().getParcelable("infoMessage");
			return ThemeUtils.createDialogBuilder(getActivity(), R.drawable.ic_announcement_white_24dp)
					.setTitle(infoMessage.getTitle())
					.setMessage(infoMessage.getContent())
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}

	}

	/**
	 * cached result comes from the repository's in-memory value; the background load asks the
	 * repository for a fresh message, passing whether no cached one exists yet. Any load exception
	 * gives null, which onLoadFinished ignores.
	 */
	private static class InfoMessageLoader extends RefreshingLoader<Notice> {

		public InfoMessageLoader(Context context) {
			super(context);
		}

		@Override
		protected Notice loadCachedResult() {
			return DataRepository.getInfoMessage();
		}

		@Override
		public Notice loadInBackground() {
			Notice infoMessage = null;
			try {
				infoMessage = DataRepository.loadInfoMessage(getContext(), DataRepository.getInfoMessage() == null);
			} catch (Exception e) {
				// Loading errors are ignored
			}
			return infoMessage;
		}

		@Override
		protected long getRefreshDelay() {
			// Milliseconds until the stored message expires, measured from now; the value is
			// negative once expiry has passed.
			return DataRepository.getInfoMessageExpiration() - System.currentTimeMillis();
		}

	}

}
