package be.valrilix.stib.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import be.valrilix.stib.R;
import be.valrilix.stib.util.TransitionUtils;

/**
 * Base class for map display. It contains a Google Map and a {@link Toolbar}.
 */
public abstract class BaseMapFragment extends SupportMapFragment {

    GoogleMap map;
    View view;
    Toolbar toolbar;
    int toolbarHeight;

    /**
     * Returns the Menu object of the {@link Toolbar}.
     */
    public Menu getMenu() {
        return toolbar.getMenu();
    }

    @SuppressLint("InlinedApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_context_menu_map, container, false);

        // Setup toolbar
        toolbar = (Toolbar) layout.findViewById(R.id.map_toolbar);
        toolbar.setOnMenuItemClickListener(menuItemListener);
        // Taken from the layout params, so it is the declared height, not a measured one.
        toolbarHeight = toolbar.getLayoutParams().height;

        // Insert the map view behind the toolbar
        view = super.onCreateView(inflater, layout, savedInstanceState);
        // Index 0 puts the map first, under the toolbar in drawing order.
        layout.addView(view, 0);

        TransitionUtils.animateLayoutTransition(layout, toolbarHeight, null, null, new TransitionUtils.OnUpdateListener() {
            @Override
            public void onUpdate() {
                if (map != null && toolbar != null) {
                    // Visible height is the full height minus the downward translation, so the
                    // map's bottom padding follows the toolbar while it slides.
                    int toolbarVisibleHeight = toolbarHeight - (int) toolbar.getTranslationY();
                    map.setPadding(0, 0, 0, toolbarVisibleHeight);
                }
            }
        });

        // Hide the toolbar when pressing the back button
        layout.setFocusableInTouchMode(true);
        layout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back hides a visible toolbar first and is passed on only once the toolbar is
                // hidden.
                if (keyCode == KeyEvent.KEYCODE_BACK && isToolbarVisible()) {
                    setToolbarVisible(false);
                    return true;
                }
                return false;
            }
        });

        if (map != null) {
            // The map is only non-null here when the view is recreated, so leftover padding is
            // reset.
            map.setPadding(0, 0, 0, 0);
        }

        return layout;
    }

    /**
     * Sets the title of this Fragment.
     */
    public void setTitle(CharSequence title) {
        toolbar.setTitle(title);
    }

    /**
     * Displays or hides the toolbar.
     */
    public void setToolbarVisible(boolean visible) {
        int v = visible ? View.VISIBLE : View.GONE;
        if (toolbar.getVisibility() != v) {
            toolbar.setVisibility(v);
            // When isResumed() is true the layout transition listener sets the padding instead.
            if (!isResumed()) {
                if (map != null) {
                    int bottomPadding = visible ? toolbarHeight : 0;
                    map.setPadding(0, 0, 0, bottomPadding);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Until this callback runs, map is null and every padding update is skipped.
                map = googleMap;
            }
        });
    }

    /**
     * Returns true if the toolbar is visible.
     */
    public boolean isToolbarVisible() {
        return toolbar.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Focus is needed so the layout's key listener receives the back key.
        getView().requestFocus();
    }

    /**
     * Inflates the given menu into the {@link #toolbar}.
     */
    public void inflateMenu(int baseMenuId) {
        toolbar.inflateMenu(baseMenuId);
    }

    /**
     * Handles the clicks on the {@link #toolbar}.
     * @return True if the event has been handled.
     */
    public abstract boolean onMenuItemClick(MenuItem item);

    /*
     * Listener of clicks on the toolbar.
     */
    private final Toolbar.OnMenuItemClickListener menuItemListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return BaseMapFragment.this.onMenuItemClick(item);
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Empties the map's view container when the view is destroyed; the fields are cleared
        // afterwards.
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).removeAllViews();
        }
        view = null;
        toolbar = null;
    }

}
