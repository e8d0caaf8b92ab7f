package be.valrilix.stib.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import be.valrilix.stib.R;
import be.valrilix.stib.activities.WaitingTimesActivity;
import be.valrilix.stib.adapters.ItemClickListener;
import be.valrilix.stib.adapters.RealTimeAdapter;
import be.valrilix.stib.loader.WaitingTimesLoader;
import be.valrilix.stib.model.RouteStop;
import be.valrilix.stib.model.WaitingTime;
import be.valrilix.stib.model.WaitingTimes;

/**
 * Real-time waiting times of one line direction at one stop, kept up to date by
 * {@link WaitingTimesLoader}. The host activity must be a {@link RealtimeListener}.
 */
public class RealtimeFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<WaitingTimes>, ItemClickListener {

	/**
	 * Receives the stop of each new result, with the name and location sent by the server.
	 */
	public interface RealtimeListener {
		/**
		 * @param wasOffline true when the load before this result had failed.
		 */
		void onRealtimeResult(RouteStop newDestination, boolean wasOffline);
	}

	private RealTimeAdapter adapter;
	private RouteStop stop;
	private boolean offline;

	public static RealtimeFragment newInstance(int lineId, int direction, int haltId) {
		RealtimeFragment fragment = new RealtimeFragment();
		Bundle args = new Bundle();
		args.putInt("line_id", lineId);
		args.putInt("direction", direction);
		args.putInt("halt_id", haltId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// The adapter listens to the loading broadcasts until onDestroy.
		adapter = new RealTimeAdapter(getContext(), this, args.getInt("line_id"), args.getInt("direction"), args.getInt("halt_id"));
	}

	@Override
	protected void onListViewCreated(RecyclerView listView, Bundle savedInstanceState) {
		listView.setLayoutManager(new LinearLayoutManager(listView.getContext()));
		listView.setAdapter(adapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setLoading(true);
		getLoaderManager().initLoader(1, getArguments(), this);
	}

	@Override
	public Loader<WaitingTimes> onCreateLoader(int id, Bundle args) {
		return new WaitingTimesLoader(getContext(), args.getInt("line_id"), args.getInt("direction"), args.getInt("halt_id"));
	}

	@Override
	public void onLoadFinished(Loader<WaitingTimes> loader, WaitingTimes data) {
		// null is a failed load, which the loader retries; the rows already shown stay.
		setEmptyText(getString(data == null ? R.string.data_loading_error : R.string.no_realtime));
		if (data != null) {
			adapter.setItems(data.getWaitingTimes());
			adapter.setFooterText(data.getMessage());
			stop = data.getStop();
			// The kind is only known when the line is in the line data.
			if (stop != null) {
				((RealtimeListener) getActivity()).onRealtimeResult(stop, offline);
			}
		}
		offline = data == null;
		setLoading(false);
	}

	@Override
	public void onLoaderReset(Loader<WaitingTimes> loader) {
	}

	/**
	 * Opens the waiting times of the clicked row's line at this stop. Only rows whose destination
	 * matched a route of their line are clickable.
	 */
	@Override
	public void onItemClick(int position, long itemId) {
		if (stop != null) {
			RouteStop destination = new RouteStop(((WaitingTime) adapter.getItem(position)).getTrip(), stop.getHalt());
			startActivity(new Intent(getContext(), WaitingTimesActivity.class).putExtra("destination_halt", destination));
		}
	}

	@Override
	public void onDestroy() {
		adapter.unregisterReceiver();
		super.onDestroy();
	}
}
