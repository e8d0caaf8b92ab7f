/*
 * Exercises stop search. It covers the menu's SearchView starting SearchResultsActivity, the
 * result rows, and recent-query suggestions served by the app's content provider. It also covers
 * the empty state and the error shown when the server cannot be reached. SystemSearchManager
 * replaces the platform's getSearchableInfo so that the SearchView finds the searchable settings
 * the manifest declares. The class-level @Config installs it for every test here.
 */
package be.valrilix.stib.activities;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import be.valrilix.stib.AppTestCase;
import be.valrilix.stib.R;
import be.valrilix.stib.model.RouteStop;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = SearchTest.SystemSearchManager.class)
public class SearchTest extends AppTestCase {

	/** The system's part: the searchable activity and its searchable xml that the manifest names for a screen. */
	@Implements(SearchManager.class)
	public static class SystemSearchManager {
		@Implementation
		protected SearchableInfo getSearchableInfo(ComponentName component) throws PackageManager.NameNotFoundException {
			// Reads the default_searchable meta-data of the asking activity to get the searchable
			// activity, then reads that activity's own meta-data for its searchable xml.
			Context context = RuntimeEnvironment.getApplication();
			PackageManager manager = context.getPackageManager();
			String name = manager.getActivityInfo(component, PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable");
			// The meta-data value is appended to the package name, so it has to be a relative
			// class name that starts with a dot.
			ActivityInfo searchable = manager.getActivityInfo(new ComponentName(context, context.getPackageName() + name), PackageManager.GET_META_DATA);
			return SearchableInfo.getActivityMetaData(context, searchable, 0);
		}
	}

	@Test
	public void stopsMatchingTheTextAndRecentQueries() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MenuItem item = menu(main).findItem(R.id.search);
		item.expandActionView();
		((SearchView) item.getActionView()).setQuery("petillon", true);

		SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		final RecyclerView list = (RecyclerView) results.findViewById(android.R.id.list);
		// Three rows: the halt header, then one row per destination served there.
		waitFor(() -> list.getChildCount() == 3);
		assertEquals("PÉTILLON", text(list.getChildAt(0), R.id.halt_name));
		assertEquals("DELTA", text(list.getChildAt(1), R.id.destination_name));
		assertEquals("DE BROUCKÈRE", text(list.getChildAt(2), R.id.destination_name));
		list.getChildAt(1).performClick();
		Intent waitingTimes = shadowOf(results).getNextStartedActivity();
		assertEquals(WaitingTimesActivity.class.getName(), waitingTimes.getComponent().getClassName());
		RouteStop stop = waitingTimes.getParcelableExtra("destination_halt");
		assertEquals(1010, stop.getHalt().getId());
		assertEquals(5, stop.getRoute().getLine().getNumber());

		// As the SearchView asks for suggestions on "pet"
		final Uri suggestions = Uri.parse("content://be.valrilix.stib.search/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		// The submitted query is stored as a recent suggestion in the background, so the provider
		// is polled until it answers 'pet' with 'petillon'.
		waitFor(() -> {
			// The selection is a lone placeholder, filled with the typed prefix as its argument.
			try (Cursor cursor = app.getContentResolver().query(suggestions, null, " ?", new String[]{"pet"}, null)) {
				return cursor.moveToFirst() && "petillon".equals(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
			}
		});
	}

	@Test
	public void noMatchShowsNoResult() throws Exception {
		// The search intent is built directly instead of through the menu; 'nowhere' matches no
		// stop.
		Intent search = new Intent(Intent.ACTION_SEARCH).setClass(app, SearchResultsActivity.class).putExtra(SearchManager.QUERY, "nowhere");
		SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, search).setup().get();
		final TextView empty = (TextView) results.findViewById(android.R.id.empty);
		waitFor(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals("No result", empty.getText().toString());
		// The list is GONE, not just empty, while the empty view is shown.
		assertEquals(View.GONE, results.findViewById(android.R.id.list).getVisibility());
	}

	@Test
	public void searchWithoutNetworkTellsTheError() throws Exception {
		// Port 1 keeps the server out of reach, so the search cannot load its data.
		proxyTo(1);
		Intent search = new Intent(Intent.ACTION_SEARCH).setClass(app, SearchResultsActivity.class).putExtra(SearchManager.QUERY, "gare");
		final SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, search).setup().get();
		// The error appears in a snackbar after loading fails, so the test polls for its text
		// view.
		waitFor(() -> results.findViewById(R.id.snackbar_text) != null);
		assertEquals("The data could not be loaded", ((TextView) results.findViewById(R.id.snackbar_text)).getText().toString());
	}
}
