package be.valrilix.stib.appwidgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import be.valrilix.stib.AppTestCase;
import be.valrilix.stib.R;
import be.valrilix.stib.activities.WaitingTimesActivity;
import be.valrilix.stib.api.DataRepository;
import be.valrilix.stib.bookmark.LocalDatabase;
import be.valrilix.stib.model.Direction;
import be.valrilix.stib.model.Halt;
import be.valrilix.stib.model.LineRoute;
import be.valrilix.stib.model.RouteStop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

public class BookmarksWidgetTest extends AppTestCase {

	/** The launcher's side of the widget's list: it binds the service and shows the factory's rows. */
	private static BaseAdapter bindList(ListView list, final RemoteViewsService.RemoteViewsFactory factory) {
		BaseAdapter adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return factory.getCount();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return factory.getItemId(position);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				RemoteViews row = factory.getViewAt(position);
				// Flags the row as a collection child, as a launcher does for list items, so that
				// the fill-in click intent set on it is honoured when it is applied and a row
				// click can start an activity.
				row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
				return row.apply(parent.getContext(), parent);
			}
		};
		// onCreate and then onDataSetChanged must run before the adapter is attached, because
		// getCount and getViewAt read whatever the factory loaded in them.
		factory.onCreate();
		factory.onDataSetChanged();
		list.setAdapter(adapter);
		return adapter;
	}

	private static List<String> rows(ListView list) {
		// A ListView only creates its child rows during layout, so it is measured and laid out at
		// a fixed 480x1600 first; before that getChildCount is zero, and rows beyond 1600 pixels
		// would be left out.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(text(list.getChildAt(i), R.id.bookmark_text));
		}
		return rows;
	}

	@Test
	public void widgetListsTheBookmarksNearestFirstOpensTheirWaitingTimesAndRefreshes() throws Exception {
		LineRoute route = DataRepository.loadLinesById(app, false).get(71).getRoute(Direction.Forward);
		List<Halt> stops = new ArrayList<>();
		// Stops are collected in itinerary order, so indexes 0, 3 and later 2 pick the stops shown
		// as DE BROUCKÈRE, FLAGEY and PORTE DE NAMUR.
		DataRepository.loadItinerary(app, route).getItems().forEach(link -> stops.add(link.getStop()));
		LocalDatabase.getInstance().addBookmark(new RouteStop(route, stops.get(0)));
		LocalDatabase.getInstance().addBookmark(new RouteStop(route, stops.get(3)));
		// These are the coordinates the other tests give to DE BROUCKÈRE, so that stop comes first
		// when the rows are sorted nearest first.
		supplyLocation(50.8503, 4.3527);

		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// A new root view on every update is what lets the refresh check below tell a fresh update
		// from the old view.
		shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
		int id = shadowOf(manager).createWidget(BookmarksAppWidgetProvider.class, R.layout.appwidget_bookmarks);
		ListView list = shadowOf(manager).getViewFor(id).findViewById(android.R.id.list);
		Intent serviceIntent = new Intent(app, BookmarksListWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(BookmarksListWidgetService.class).onGetViewFactory(serviceIntent);
		BaseAdapter adapter = bindList(list, factory);
		// Each row reads the direction, a newline, then the stop name.
		assertEquals(Arrays.asList("DELTA\nDE BROUCKÈRE", "DELTA\nFLAGEY"), rows(list));

		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent started = shadowOf(app).getNextStartedActivity();
		// The click must carry the bookmarked RouteStop itself in the "destination_halt" extra.
		assertEquals(new RouteStop(route, stops.get(0)), started.getParcelableExtra("destination_halt"));
		Activity waitingTimes = Robolectric.buildActivity(WaitingTimesActivity.class, started).setup().get();
		assertEquals("Stop DE BROUCKÈRE", ((TextView) waitingTimes.findViewById(R.id.subtitle_extended)).getText().toString());

		LocalDatabase.getInstance().addBookmark(new RouteStop(route, stops.get(2)));
		// Lets the queued work from the bookmark change run before the widget view is read.
		shadowOf(Looper.getMainLooper()).idle();
		View widget = shadowOf(manager).getViewFor(id);
		widget.findViewById(R.id.refresh).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A different view instance shows that the refresh pushed a new update to the widget.
		assertNotSame(widget, shadowOf(manager).getViewFor(id));
		// The list is bound by hand, so the test repeats what a launcher does after a data change:
		// reload the factory, then notify the adapter.
		factory.onDataSetChanged();
		adapter.notifyDataSetChanged();
		// PORTE DE NAMUR falls between the other two because the device stands at DE BROUCKÈRE and
		// the rows go nearest first.
		assertEquals(Arrays.asList("DELTA\nDE BROUCKÈRE", "DELTA\nPORTE DE NAMUR", "DELTA\nFLAGEY"), rows(list));
	}
}
