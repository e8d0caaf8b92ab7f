/*
 * Shows one stop's timetable by loading a Schedule through a loader and handing it to a list
 * adapter. newInstance stores the line, direction and stop in the arguments, and onActivityCreated
 * shows the loading state and starts loader 1 with those arguments, which onCreateLoader reads
 * back. onLoadFinished chooses the empty text, gives the adapter the schedule or null, and ends
 * the loading state. The adapter is built in onCreate, so the same instance is attached again
 * whenever onListViewCreated runs for a new view.
 */
package be.valrilix.stib.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.valrilix.stib.R;
import be.valrilix.stib.api.DataRepository;
import be.valrilix.stib.loader.BaseLoader;
import be.valrilix.stib.model.Schedule;
import be.valrilix.stib.model.ScheduleHour;

import java.util.Locale;

/**
 * Timetable of one line direction at one stop: one row per hour with the minutes of that hour,
 * then the notes that the minute suffixes refer to.
 */
public class ScheduleFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Schedule> {

	private ScheduleAdapter adapter;

	/**
	 * The keys stored here must match the ones onCreateLoader reads; fragment arguments are kept
	 * when the fragment is recreated.
	 */
	public static ScheduleFragment newInstance(int lineId, int direction, int haltId) {
		ScheduleFragment fragment = new ScheduleFragment();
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

		// Kept across view recreation, so a schedule already set stays shown without reloading.
		adapter = new ScheduleAdapter();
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
		// initLoader reuses an existing loader with id 1, for example after a rotation, and
		// delivers its last result again instead of starting a new load.
		getLoaderManager().initLoader(1, getArguments(), this);
	}

	@Override
	public Loader<Schedule> onCreateLoader(int id, Bundle args) {
		// args is the Bundle passed to initLoader, that is the fragment's own arguments.
		return new ScheduleLoader(getContext(), args.getInt("line_id"), args.getInt("direction"), args.getInt("halt_id"));
	}

	@Override
	public void onLoadFinished(Loader<Schedule> loader, Schedule data) {
		// null is a failed load; a timetable without hours shows no notes either.
		setEmptyText(getString(data == null ? R.string.data_loading_error : R.string.no_schedule));
		// Passing null instead of an empty schedule makes getItemCount return 0, so the list shows
		// the empty text.
		adapter.setSchedule(data == null || data.isEmpty() ? null : data);
		setLoading(false);
	}

	@Override
	public void onLoaderReset(Loader<Schedule> loader) {
	}

	/**
	 * Shows the cached timetable at once, else downloads it.
	 */
	private static class ScheduleLoader extends BaseLoader<Schedule> {

		private final int lineId;
		private final int direction;
		private final int haltId;

		public ScheduleLoader(Context context, int lineId, int direction, int haltId) {
			super(context);
			this.lineId = lineId;
			this.direction = direction;
			this.haltId = haltId;
		}

		@Override
		protected Schedule loadValue() {
			return DataRepository.getCachedSchedule(lineId, direction, haltId);
		}

		/**
		 * Any load failure is logged and yields null.
		 */
		@Override
		public Schedule loadInBackground() {
			try {
				return DataRepository.loadSchedule(getContext(), lineId, direction, haltId);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Hour rows (the hour, then its minutes) followed by one row per note ("indicator - destination").
	 */
	private static class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ViewHolder> {

		private Schedule schedule;

		public void setSchedule(Schedule schedule) {
			this.schedule = schedule;
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			// Hours come first, then notes: 18 hours and 2 notes give 20 rows, with the notes at
			// positions 18 and 19.
			return schedule == null ? 0 : schedule.getHours().size() + schedule.getNotes().size();
		}

		@Override
		public int getItemViewType(int position) {
			// 0 is an hour, 1 a note.
			return position < schedule.getHours().size() ? 0 : 1;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// The two-line layout gives hour rows text1 for the hour and text2 for the minutes;
			// notes only need text1.
			int layout = viewType == 0 ? android.R.layout.simple_list_item_2 : android.R.layout.simple_list_item_1;
			return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			// Only called while the item count is above 0, so schedule is not null here.
			int hourCount = schedule.getHours().size();
			if (position < hourCount) {
				// Minutes may carry a note's indicator, e.g. "35a".
				ScheduleHour hour = schedule.getHours().get(position);
				// Zero-padded to two digits, so hour 7 is shown as "07 h".
				holder.text1.setText(String.format(Locale.getDefault(), "%1$02d h", hour.getHour()));
				// Minutes are separated by two spaces, for example "05  35a  50".
				holder.text2.setText(TextUtils.join("  ", hour.getMinutes()));
			} else {
				// With 18 hours, position 19 maps to note index 1.
				holder.text1.setText(schedule.getNotes().get(position - hourCount).toString());
			}
		}

		static class ViewHolder extends RecyclerView.ViewHolder {
			final TextView text1;
			final TextView text2;

			ViewHolder(View itemView) {
				super(itemView);
				text1 = (TextView) itemView.findViewById(android.R.id.text1);
				// Only in the hour rows.
				text2 = (TextView) itemView.findViewById(android.R.id.text2);
			}
		}
	}
}
