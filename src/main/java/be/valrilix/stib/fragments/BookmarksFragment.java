/*
 * Lists the bookmarks stored in LocalDatabase in a RecyclerView. Each row shows a line logo, the
 * route name and the halt name, plus the distance to the halt once a position is known. A loader
 * with id 1 first queries every bookmark without coordinates. When a parent fragment acting as
 * LocationProvider reports a new position between onStart() and onStop(), that loader is restarted
 * with the latitude and longitude. Finished cursors go to the adapter with the loader's
 * coordinates, which decide whether distances are drawn. Tapping a row opens WaitingTimesActivity;
 * a long press or the handle opens a menu to remove the bookmark or get directions.
 */
package be.valrilix.stib.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.valrilix.stib.R;
import be.valrilix.stib.Styleables;
import be.valrilix.stib.adapters.PopupMenuViewHolder;
import be.valrilix.stib.adapters.CursorAdapter;
import be.valrilix.stib.activities.WaitingTimesActivity;
import be.valrilix.stib.bookmark.LocalDatabase;
import be.valrilix.stib.drawables.LineLogoDrawable;
import be.valrilix.stib.loader.AbstractCursorLoader;
import be.valrilix.stib.model.Halt;
import be.valrilix.stib.model.LineRoute;
import be.valrilix.stib.model.LocationState;
import be.valrilix.stib.model.RouteStop;
import be.valrilix.stib.util.FormatUtils;
import be.valrilix.stib.util.ThemeUtils;

/**
 * Displays the list of bookmarks saved on this device.
 */
public class BookmarksFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>, LocationListener {

    /**
     * Created in onCreate(), before the list view exists, so onListViewCreated() and the loader
     * callbacks can use it.
     */
    private BookmarksAdapter adapter;
    /**
     * Set only when the parent fragment implements LocationProvider; when null, onStart() and
     * onStop() skip listening and the list keeps the coordinate-free query.
     */
    private LocationProvider locationProvider;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Null args come from initLoader() in onActivityCreated(); non-null args come from
        // restartLoader() in onLocationUpdated(), which always puts both coordinates.
        if (args == null) {
            return new BookmarksLoader(getContext());
        } else {
            return new BookmarksLoader(getContext(), args.getDouble("latitude"), args.getDouble("longitude"));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment parent = getParentFragment();
        if (parent instanceof LocationProvider) {
            locationProvider = (LocationProvider) parent;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's hold on the cursor of the loader being reset.
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor leaves the current rows untouched, but the loading state is still cleared
        // below.
        if (data != null) {
            BookmarksLoader bookmarksLoader = (BookmarksLoader) loader;
            // The coordinates are taken from the loader that produced this cursor, so the
            // distances drawn match the query; the no-location sentinel makes the adapter omit
            // them.
            adapter.setCursorWithLocation(data, bookmarksLoader.getLatitude(), bookmarksLoader.getLongitude());
        }
        setLoading(false);
    }

    @Override
    protected void onListViewCreated(RecyclerView v, Bundle savedInstanceState) {
        // Setup RecyclerView
        v.setLayoutManager(new LinearLayoutManager(v.getContext()));
        v.setAdapter(adapter);
    }

    @Override
    public void onLocationUpdated(LocationState result) {
        // Results without a location are ignored, keeping the list that is already shown.
        if (result.hasLocation()) {
            Location location = result.getLocation();
            // Loader 1 is the one started in onActivityCreated(Bundle); comparing its coordinates avoids a
            // database query when the position has not changed.
            BookmarksLoader currentLoader = (BookmarksLoader) getLoaderManager().<Cursor>getLoader(1);
            // The comparison is exact, so any change in either coordinate restarts the loader with
            // the new position.
            if (currentLoader == null || currentLoader.getLatitude() != location.getLatitude() || currentLoader.getLongitude() != location.getLongitude()) {
                Bundle args = new Bundle();
                args.putDouble("latitude", location.getLatitude());
                args.putDouble("longitude", location.getLongitude());
                // Reusing id 1 replaces the earlier loader, and its cursor reaches
                // onLoadFinished() like the first one.
                getLoaderManager().restartLoader(1, args, this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment manager is kept by the adapter so row menus can show
        // DirectionsDialogFragment.
        adapter = new BookmarksAdapter(getContext(), getFragmentManager());
    }

    @Override
    public void onDetach() {
        // Cleared before the superclass call so no reference to the parent fragment outlives the
        // attachment.
        locationProvider = null;
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getString(R.string.no_bookmarks));
        // The loading state stays on until onLoadFinished() turns it off.
        setLoading(true);
        // With null args the loader queries all bookmarks without coordinates; if loader 1 already
        // exists, the LoaderManager keeps it instead of creating a new one.
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (locationProvider != null) {
            // Listening is added in onStart() and removed in onStop(), so updates arrive only between those
            // two calls and each add has one matching removal.
            locationProvider.addListener(this);
        }
    }

    @Override
    public void onStop() {
        if (locationProvider != null) {
            // Removed before the superclass call, the reverse of the order in onStart().
            locationProvider.removeListener(this);
        }
        super.onStop();
    }

    /**
     * Loader fetching the list of user's bookmarks.
     */
    private static class BookmarksLoader extends AbstractCursorLoader {

        /**
         * Both fields hold Double.MIN_VALUE, the smallest positive double, when no position was
         * given; queryCursor() and the adapter test for that sentinel.
         */
        private final double latitude;
        private final double longitude;

        public BookmarksLoader(Context context) {
            super(context);
            this.latitude = Double.MIN_VALUE;
            this.longitude = Double.MIN_VALUE;
        }

        public BookmarksLoader(Context context, double latitude, double longitude) {
            super(context);
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        @Override
        protected Cursor queryCursor() {
            // Only latitude is tested because the two constructors always set both fields
            // together.
            if (latitude == Double.MIN_VALUE) {
                return LocalDatabase.getInstance().getBookmarks();
            } else {
                return LocalDatabase.getInstance().getBookmarksNear(latitude, longitude);
            }
        }
    }

    /**
     * Adapter of bookmarks displayed in this Fragment.
     */
    private static class BookmarksAdapter extends CursorAdapter {

        private final LayoutInflater inflater;
        final FragmentManager fragmentManager;

        /**
         * Same sentinel as in BookmarksLoader: while it is set, rows show no distance.
         */
        private double userLatitude = Double.MIN_VALUE;
        private double userLongitude = Double.MIN_VALUE;
        /**
         * One-element output buffer for Location.distanceBetween(), reused on every bind instead
         * of allocating per row.
         */
        private final float[] distanceResults = new float[1];

        final int logoSize;
        final int secondaryTextSize;
        final int textColor;

        public BookmarksAdapter(Context context, FragmentManager fragmentManager) {
            inflater = LayoutInflater.from(context);
            Resources res = context.getResources();
            logoSize = res.getDimensionPixelSize(R.dimen.list_line_logo_size);
            secondaryTextSize = res.getDimensionPixelSize(R.dimen.list_halt_secondary_text_size);
            // The colour is read once here and shared by the colour span of every view holder.
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(Styleables.TextColorAttrs.TextColors);
            try {
                // Index 0 is the first attribute of Styleables.TextColorAttrs.TextColors; transparent is
                // used when the theme does not define it.
                textColor = typedArray.getColor(0, Color.TRANSPARENT);
            } finally {
                // Recycled in finally so the TypedArray is released even if reading the colour
                // throws.
                typedArray.recycle();
            }
            this.fragmentManager = fragmentManager;
        }

        public void setCursorWithLocation(Cursor newCursor, double latitude, double longitude) {
            // Coordinates are stored before the cursor is swapped, so any binding the swap leads
            // to uses the matching position.
            userLatitude = latitude;
            userLongitude = longitude;
            super.swapCursor(newCursor);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
            bindItem((BookmarkViewHolder) holder, cursor);
        }

        public void bindItem(BookmarkViewHolder holder, Cursor cursor) {
            // The holder's previous RouteStop is passed in and the returned one is kept for the
            // click and menu handlers.
            holder.bookmark = LocalDatabase.readBookmark(cursor, holder.bookmark);

            LineRoute route = holder.bookmark.getRoute();
            Halt halt = holder.bookmark.getHalt();

            holder.logoDrawable.setLine(route.getLine());
            String routeName = route.getName();

            SpannableString text;
            // Without a position the second line is just the halt name; otherwise
            // distanceBetween() writes the distance in metres to distanceResults[0], which
            // FormatUtils formats inside the parentheses.
            if (userLatitude == Double.MIN_VALUE) {
                text = new SpannableString(String.format("%1$s\n%2$s", routeName, halt.getName()));
            } else {
                Location.distanceBetween(userLatitude, userLongitude, halt.getLatitude(), halt.getLongitude(), distanceResults);
                text = new SpannableString(String.format("%1$s\n%2$s (%3$s)", routeName, halt.getName(),
                        FormatUtils.formatDistance(distanceResults[0])));
            }
            // Example: a 3-character route name and a 5-character halt name give a size span over
            // [0,3) and a colour span over [4,9), leaving the newline and the distance in
            // parentheses unstyled.
            text.setSpan(holder.primarySizeSpan, 0, routeName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The +1 offsets skip the newline between the route name and the halt name.
            text.setSpan(holder.secondaryColorSpan, routeName.length() + 1, routeName.length() + halt.getName().length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.textView.setText(text);
            // The content description comes from the bookmark itself rather than from the spanned
            // text.
            holder.textView.setContentDescription(holder.bookmark.getContentDescription(holder.textView.getContext()));
        }

        public BookmarkViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_bookmark, parent, false);
            return new BookmarkViewHolder(view);
        }

        /**
         * The {@link RecyclerView.ViewHolder} of this Adapter, caching references to its views and providing listeners.
         */
        class BookmarkViewHolder extends PopupMenuViewHolder {

            RouteStop bookmark;
            LineLogoDrawable logoDrawable;
            TextView textView;
            AbsoluteSizeSpan primarySizeSpan;
            ForegroundColorSpan secondaryColorSpan;

            public BookmarkViewHolder(View itemView) {
                super(itemView);
                // Each holder owns its logo drawable; bindItem() only changes its line.
                logoDrawable = new LineLogoDrawable(itemView.getResources());
                logoDrawable.setIconSize(logoSize);
                textView = (TextView) itemView.findViewById(R.id.bookmark_text);
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(textView, logoDrawable, null, null, null);
                // Span objects are created once per holder and reapplied on every bind; the size
                // span uses secondaryTextSize.
                primarySizeSpan = new AbsoluteSizeSpan(secondaryTextSize);
                secondaryColorSpan = new ForegroundColorSpan(textColor);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context context = v.getContext();
                        // The bookmark field is read at click time, so it is the one from the
                        // row's latest bind.
                        context.startActivity(new Intent(context, WaitingTimesActivity.class).putExtra("destination_halt", bookmark));
                    }
                });
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showPopupMenu(v);
                        // Returning true consumes the long press so the row's click listener does
                        // not also fire.
                        return true;
                    }
                });
                itemView.findViewById(R.id.popupmenu_handle).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPopupMenu(v);
                    }
                });
            }

            @Override
            public void onCreateMenu(Menu menu, MenuInflater inflater) {
                inflater.inflate(R.menu.contextmenu_bookmark, menu);
                // Menu icons are tinted only under a light theme.
                if (ThemeUtils.isLightTheme(itemView.getContext())) {
                    ThemeUtils.tintMenuIcons(menu, 0xff757575);
                }
            }

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                case R.id.remove_bookmark:
                    // Removes the bookmark from the database; returning true marks the click as
                    // handled.
                    LocalDatabase.getInstance().removeBookmark(bookmark);
                    return true;
                case R.id.directions:
                    // Directions are requested for the bookmark's halt through the fragment
                    // manager given to the adapter.
                    DirectionsDialogFragment.newInstance(bookmark.getHalt()).show(fragmentManager);
                    return true;
                }
                // Any other item id is left unhandled.
                return false;
            }

        }

    }

}
