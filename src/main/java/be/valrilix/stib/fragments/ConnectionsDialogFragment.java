/*
 * Shows a bottom sheet listing the routes that stop around a destination halt, except those on the
 * destination's own line, and lets the user pick one. newInstance() stores the destination in the
 * arguments and onCreate() reads it back. onCreateView() builds the views into a ConnectionsViews
 * holder, and onActivityCreated() records the parent container and starts a StopsAroundLoader for
 * the halt. When loading finishes, the result is filtered and the progress bar gives way to either
 * the list or a message; if the fragment is resumed, the container slides from its old position to
 * its new one. Tapping a row dismisses the sheet and passes the chosen RouteStop to an activity
 * that implements OnHaltSelectedListener.
 */
package be.valrilix.stib.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.TextViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.valrilix.stib.R;
import be.valrilix.stib.activities.OnHaltSelectedListener;
import be.valrilix.stib.drawables.CircularProgressDrawable;
import be.valrilix.stib.drawables.LineLogoDrawable;
import be.valrilix.stib.loader.StopsAroundLoader;
import be.valrilix.stib.model.Line;
import be.valrilix.stib.model.LineRoute;
import be.valrilix.stib.model.NearbyResult;
import be.valrilix.stib.model.RouteStop;
import be.valrilix.stib.widgets.AdapterLinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog showing the connections available around the specified destination.<br>
 * The related activity may be a {@link OnHaltSelectedListener} to be notified of the selected connection.
 * Creation: use {@link #newInstance(RouteStop)}
 */
public class ConnectionsDialogFragment extends BottomSheetDialogFragment implements LoaderManager.LoaderCallbacks<NearbyResult> {

    /**
     * Read from the arguments in onCreate(); onCreateView() and onCreateLoader() dereference it,
     * so it must be set before them.
     */
    private RouteStop destination;
    /**
     * Exists from onCreateView() until onDestroyView(); its container field is filled only in
     * onActivityCreated().
     */
    ConnectionsViews views;
    /**
     * The host activity when it implements OnHaltSelectedListener, null otherwise; cleared in
     * onDetach().
     */
    OnHaltSelectedListener listener;

    /**
     * @param destination The target {@link RouteStop} displayed by this Fragment.
     */
    public static ConnectionsDialogFragment newInstance(RouteStop destination) {
        ConnectionsDialogFragment fragment = new ConnectionsDialogFragment();
        Bundle args = new Bundle();
        // Kept in the fragment arguments under the key that onCreate() reads, so it is available
        // again when the fragment is recreated.
        args.putParcelable("destination_halt", destination);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Filters the list of RouteStop by removing those on the same line as the specified destination.
     *
     * @param data The data returned by the loader.
     * @return The filtered list, or null if there was an error.
     */
    private List<RouteStop> filterConnections(NearbyResult data) {
        List<RouteStop> connections;
        // A null result is passed on as null so onLoadFinished() can show the loading error
        // instead of the empty message.
        if (data == null) {
            connections = null;
        } else {
            connections = data.connections;
            int connectionsNumber = connections.size();
            // Lines are compared with equals(); for example, 5 nearby connections with 2 on the
            // destination's line give a list of 3.
            Line currentLine = destination.getRoute().getLine();
            // A new list is built, so data.connections itself is not modified.
            List<RouteStop> ret = new ArrayList<>(connectionsNumber);
            for (int i = 0; i < connectionsNumber; i++) {
                RouteStop connection = connections.get(i);
                if (!currentLine.equals(connection.getRoute().getLine())) {
                    ret.add(connection);
                }
            }
            connections = ret;
        }
        return connections;
    }

    @Override
    public Loader<NearbyResult> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored; the loader always targets the destination's halt.
        return new StopsAroundLoader(getContext(), destination.getHalt());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_connections, container);
        ((TextView) v.findViewById(R.id.title)).setText(v.getContext().getString(R.string.connections_title, destination.getHalt().getName()));

        views = new ConnectionsViews();
        views.progress = (ProgressBar) v.findViewById(R.id.progress);
        // Before Lollipop the progress bar gets a CircularProgressDrawable as its indeterminate
        // drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            views.progress.setIndeterminateDrawable(new CircularProgressDrawable(views.progress.getContext()));
        }
        views.emptyText = (TextView) v.findViewById(R.id.empty_text);
        views.content = v.findViewById(R.id.content);
        // Initialize the list
        views.list = new ConnectionsAdapter(inflater);
        AdapterLinearLayout list = (AdapterLinearLayout) v.findViewById(R.id.connections);
        list.setAdapter(views.list);

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnHaltSelectedListener) {
            listener = (OnHaltSelectedListener) context;
        }
    }

    /**
     * Shows this dialog.
     */
    public void show(FragmentManager fragmentManager) {
        // Always uses the tag "connections".
        show(fragmentManager, "connections");
    }

    @Override
    public void onLoaderReset(Loader<NearbyResult> loader) {
    }

    @Override
    public void onLoadFinished(Loader<NearbyResult> loader, NearbyResult data) {
        final List<RouteStop> connections = filterConnections(data);
        // Captured before the visibility changes below alter the layout; it is the starting point
        // of the slide.
        final float containerY = views.container.getY();

        // Switch to the displayed views
        views.progress.setVisibility(View.GONE);
        if (connections == null || connections.isEmpty()) {
            // Null means the load failed and an empty list means there was nothing to show, so
            // each gets its own message.
            views.emptyText.setText(connections == null ? R.string.data_loading_error : R.string.no_connections);
            views.emptyText.setVisibility(View.VISIBLE);
            views.content.setVisibility(View.GONE);
        } else {
            // Fill in the list
            views.list.setConnections(connections);
            // Change the visible views
            views.emptyText.setVisibility(View.GONE);
            views.content.setVisibility(View.VISIBLE);
        }

        // Slide animation, if applicable
        if (isResumed()) {
            views.container.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    final View view = views.container;
                    final ViewTreeObserver observer = view.getViewTreeObserver();
                    // The listener removes itself so the slide runs once, on the first frame after
                    // the new layout.
                    observer.removeOnPreDrawListener(this);

                    // Example: if the container was at y=800 and now sits at y=500, deltaY is 300,
                    // so it is drawn back at its old spot and animates up to its new one.
                    float deltaY = containerY - view.getY();
                    if (deltaY != 0f) {
                        view.setTranslationY(deltaY);
                        view.animate().translationY(0f);
                    }
                    // Give focus to the container view
                    view.requestFocus();
                    // Returning true lets this frame be drawn.
                    return true;
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destination = getArguments().getParcelable("destination_halt");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Parent view of the dialog content, used for the slide animation
        views.container = (View) getView().getParent();
        // If the loader already holds a result, the LoaderManager delivers it to onLoadFinished()
        // again.
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onDestroyView() {
        // The views holder is released before the superclass tears down the view.
        views = null;
        super.onDestroyView();
    }

    /**
     * Helper class for saving the views of this Fragment.
     */
    static class ConnectionsViews {
        /**
         * Parent of the fragment's root view; its position is compared before and after loading
         * for the slide.
         */
        View container;
        ProgressBar progress;
        TextView emptyText;
        View content;
        ConnectionsAdapter list;
    }

    /**
     * Helper class for showing the connections in a {@link AdapterLinearLayout}.
     */
    static class ConnectionViewHolder {

        /**
         * Connection currently bound to the row; read by the adapter's onClick().
         */
        RouteStop destination;
        LineLogoDrawable logo;
        TextView text;

    }

    /**
     * Adapter for showing the connections in a {@link AdapterLinearLayout}.
     */
    private class ConnectionsAdapter extends AdapterLinearLayout.ViewAdapter implements View.OnClickListener {

        private final int logoSize;
        private final LayoutInflater inflater;
        /**
         * Null until setConnections() is called, which getCount() treats as an empty list.
         */
        private List<RouteStop> connections;

        public ConnectionsAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            logoSize = inflater.getContext().getResources().getDimensionPixelSize(R.dimen.bottom_sheet_list_line_logo_size);
        }

        @Override
        public int getCount() {
            return connections == null ? 0 : connections.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ConnectionViewHolder h;

            // New rows get a holder in their tag and this adapter as click listener; recycled rows
            // reuse the holder from their tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_connection, parent, false);
                h = new ConnectionViewHolder();
                h.logo = new LineLogoDrawable(convertView.getResources());
                h.logo.setIconSize(logoSize);
                h.text = (TextView) convertView.findViewById(android.R.id.text1);
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(h.text, h.logo, null, null, null);
                convertView.setTag(h);
                convertView.setOnClickListener(this);
            } else {
                h = (ConnectionViewHolder) convertView.getTag();
            }

            RouteStop connection = connections.get(position);
            h.destination = connection;
            LineRoute route = connection.getRoute();
            h.logo.setLine(route.getLine());
            String routeName = route.getName();
            h.text.setText(routeName);
            // The spoken description uses the route's toString() rather than the shorter name
            // shown.
            h.text.setContentDescription(route.toString());

            return convertView;
        }

        @Override
        public void onClick(View v) {
            // The sheet is dismissed even if the state has already been saved, and before the
            // listener is told.
            ConnectionsDialogFragment.this.dismissAllowingStateLoss();
            if (listener != null) {
                // The holder in the row's tag gives the connection from that row's latest bind.
                RouteStop h = ((ConnectionViewHolder) v.getTag()).destination;
                listener.onHaltSelected(h);
            }
        }

        /**
         * Sets the list's content.
         */
        public void setConnections(List<RouteStop> newConnections) {
            connections = newConnections;
            // Notifying makes the AdapterLinearLayout rebuild its rows from the new list.
            notifyDataSetChanged();
        }

    }

}
