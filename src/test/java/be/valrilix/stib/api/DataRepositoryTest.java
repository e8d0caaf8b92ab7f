/*
 * Tests the data layer: line lists and their order, stop search by place and by text, itineraries,
 * waiting times and schedules with their caches, and the info message kept in preferences. It also
 * covers the news feed, bookmarks and capped history in LocalDatabase, and how empty or failed
 * answers come back. Most calls go through static DataRepository methods with the test
 * application, so results depend on the data the test server serves. Some tests clear private
 * static fields by reflection to act like a fresh process. The last one starts its own HTTP server
 * to see a 503 turned into an IOException.
 */
package be.valrilix.stib.api;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import be.valrilix.stib.AppTestCase;
import be.valrilix.stib.bookmark.LocalDatabase;
import be.valrilix.stib.model.CoordinatesIndex;
import be.valrilix.stib.model.Direction;
import be.valrilix.stib.model.Halt;
import be.valrilix.stib.model.HaltLines;
import be.valrilix.stib.model.Itinerary;
import be.valrilix.stib.model.LineDetails;
import be.valrilix.stib.model.LineRoute;
import be.valrilix.stib.model.Notice;
import be.valrilix.stib.model.RouteStop;
import be.valrilix.stib.model.Schedule;
import be.valrilix.stib.model.WaitingTime;
import be.valrilix.stib.model.WaitingTimes;
import be.valrilix.stib.parser.HaltsParser;
import be.valrilix.stib.parser.StopsParser;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import okio.Buffer;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DataRepositoryTest extends AppTestCase {

	/**
	 * Collects the line numbers in list order, so the order itself can be compared with
	 * assertArrayEquals.
	 */
	private static int[] numbers(List<LineDetails> lines) {
		int[] result = new int[lines.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = lines.get(i).getLine().getNumber();
		}
		return result;
	}

	private LineRoute route(int line, Direction direction) throws Exception {
		// An unknown number gives null from the map and a NullPointerException on getRoute.
		return DataRepository.loadLinesById(app, false).get(line).getRoute(direction);
	}

	@Test
	public void linesByNumberOrByTypeInGridMode() throws Exception {
		assertArrayEquals(new int[]{1, 5, 7, 71, 81, 95, 205}, numbers(DataRepository.loadLines(app, false)));
		LineDetails line71 = DataRepository.loadLinesById(app, true).get(71);
		assertEquals("DELTA", line71.getRoute(Direction.Forward).getName());
		assertEquals(0xFF1D71B8, line71.getLine().getBackgroundColor());
		DataRepository.setLineOrder(true);
		// Bus, tram, metro, then Noctis
		assertArrayEquals(new int[]{71, 95, 7, 81, 1, 5, 205}, numbers(DataRepository.loadLines(app, false)));
	}

	@Test
	public void nearbyStopsGroupedByNameAndOrderedByDistance() throws Exception {
		List<HaltLines> stops = DataRepository.getNearbyStops(app, 50.8456, 4.3568);
		// The two GARE CENTRALE halts come first, side by side, then the others by distance
		assertEquals("GARE CENTRALE", stops.get(0).getHalt().getName());
		assertEquals("GARE CENTRALE", stops.get(1).getHalt().getName());
		// distanceBetween writes its result into element 0 of this array.
		float[] distance = new float[1];
		float last = 0;
		// From index 2 on, each stop must be no closer than the one before; the first two are
		// skipped because grouping by name puts them ahead.
		for (int i = 2; i < stops.size(); i++) {
			Halt halt = stops.get(i).getHalt();
			android.location.Location.distanceBetween(50.8456, 4.3568, halt.getLatitude(), halt.getLongitude(), distance);
			assertTrue(distance[0] >= last);
			last = distance[0];
		}
		assertEquals("PARC", stops.get(2).getHalt().getName());
	}

	@Test
	public void stopSearchIgnoresAccents() throws Exception {
		// Accented 'Pétillon' and unaccented 'brouckere' both match, so matching ignores accents
		// in the query and in the stored names.
		List<HaltLines> result = DataRepository.searchStops(app, "Pétillon");
		assertEquals(1, result.size());
		assertEquals(1010, result.get(0).getHalt().getId());
		assertEquals(2, result.get(0).getLines().size());
		assertEquals(5, result.get(0).getLines().get(0).getLine().getNumber());
		assertEquals("DE BROUCKÈRE", DataRepository.searchStops(app, "brouckere").get(0).getHalt().getName());
		// A destination whose line has no route in that direction is left out
		LineDetails forwardOnly = new LineDetails();
		forwardOnly.setRoute(Direction.Forward, route(71, Direction.Forward));
		SparseArray<LineDetails> lines = new SparseArray<>();
		lines.put(71, forwardOnly);
		List<HaltLines> halts = new HaltsParser(lines).parse(new Buffer().writeUtf8("<halts><halt><id>1003</id><name>GARE CENTRALE</name><destinations>"
				+ "<destination><line>71</line><destcode>1</destcode></destination><destination><line>71</line><destcode>2</destcode></destination>"
				+ "</destinations></halt></halts>"));
		assertEquals(1, halts.get(0).getLines().size());
		assertEquals("DELTA", halts.get(0).getLines().get(0).getName());
	}

	@Test
	public void itineraryWithTerminusAndIndexedCoordinates() throws Exception {
		Itinerary itinerary = DataRepository.loadItinerary(app, route(71, Direction.Forward));
		int[] ids = new int[itinerary.getItems().size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = itinerary.getItems().get(i).getStop().getId();
		}
		// The server leaves out the terminus (DELTA, 1004) and the coordinates
		assertArrayEquals(new int[]{1001, 1003, 1011, 1012, 1004}, ids);
		Halt first = itinerary.getItems().get(0).getStop();
		// Coordinates are filled in from the index, compared within 1e-4 degrees.
		assertEquals(50.8503, first.getLatitude(), 1e-4);
		assertEquals(4.3527, first.getLongitude(), 1e-4);
		assertEquals("DELTA", itinerary.getItems().get(4).getStop().getName());
		assertTrue(itinerary.getItems().get(4).getStop().hasLocation());
		// An empty presence marker marks its stop all the same
		Itinerary marked = new StopsParser(new CoordinatesIndex(), Direction.Forward, null).parse(new Buffer().writeUtf8(
				"<stops><stop><id>1001</id><name>DE BROUCKÈRE</name><present/></stop><stop><id>1003</id><name>GARE CENTRALE</name></stop></stops>"));
		assertTrue(marked.getItems().get(0).isPresent());
		assertFalse(marked.getItems().get(1).isPresent());
	}

	@Test
	public void waitingTimesGroupedWithTheCurrentLineFirst() throws Exception {
		// A Tuesday at 10:05, when every line of GARE CENTRALE runs
		pinClock(10, 5);
		WaitingTimes result = DataRepository.loadWaitingTimes(app, 95, 1, 1003);
		assertEquals("GARE CENTRALE", result.getStop().getHalt().getName());
		List<WaitingTime> routes = result.getWaitingTimes();
		// The asked-for line, 95, heads the list.
		assertEquals(95, routes.get(0).getLine().getNumber());
		boolean otherLine = false;
		for (WaitingTime route : routes) {
			// Once a non-95 row is seen otherLine stays true, so a later 95 row would fail: all 95
			// rows come before the others.
			otherLine |= route.getLine().getNumber() != 95;
			assertTrue(!otherLine || route.getLine().getNumber() != 95);
		}
		assertTrue(otherLine);
		WaitingTime first = routes.get(0);
		int[] times = first.getTimes();
		assertEquals(2, times.length);
		assertTrue(times[0] < times[1]);
		// getMinutes is the first and soonest of the times.
		assertEquals(first.getMinutes(), times[0]);
		// Every row of that destination shares the same array
		for (WaitingTime route : routes) {
			if (route.equals(first)) {
				// An identity check with ==: rows equal to the first hold that same array, not a
				// copy.
				assertTrue(route.getTimes() == times);
			}
		}
		// The cache returns the very object just loaded for this line, direction and stop.
		assertTrue(DataRepository.getCachedWaitingTimes(95, 1, 1003) == result);
	}

	@Test
	public void timetableByHour() throws Exception {
		Schedule result = DataRepository.loadSchedule(app, 71, 1, 1003);
		assertFalse(result.isEmpty());
		// The first hour listed in the timetable is 5.
		assertEquals(5, result.getHours().get(0).getHour());
		assertTrue(result.getHours().get(0).getMinutes().size() > 0);
		assertTrue(DataRepository.getCachedSchedule(71, 1, 1003) == result);
	}

	@Test
	public void infoMessageKeptFourHoursAndReadBackFromPreferences() throws Exception {
		long before = System.currentTimeMillis();
		Notice notice = DataRepository.loadInfoMessage(app, false);
		assertEquals(42, notice.getId());
		assertFalse(notice.isEmpty());
		long expiration = app.getSharedPreferences("stib_cache", Context.MODE_PRIVATE).getLong("info_message-expiration", 0);
		// Four hours is 4 * 3600 * 1000 = 14,400,000 ms, counted from just before the load.
		assertTrue(expiration >= before + 4 * 3600 * 1000L);
		// A new process with the server out of reach reads it back from the preferences
		Field field = DataRepository.class.getDeclaredField("infoMessage");
		field.setAccessible(true);
		// Clearing the static infoMessage makes the next load find nothing in memory, as a fresh
		// process would.
		field.set(null, null);
		proxyTo(1);
		Notice restored = DataRepository.loadInfoMessage(app, false);
		assertEquals(notice.getTitle(), restored.getTitle());
		assertEquals(notice.getContent(), restored.getContent());
	}

	@Test
	public void newsFromTheFeedFoundByTitle() throws Exception {
		Cursor all = DataRepository.getNewsCursor(app, null, false);
		assertEquals(4, all.getCount());
		all.close();
		// Filtering by '71' leaves the one item whose title starts with 'Ligne 71'.
		Cursor line = DataRepository.getNewsCursor(app, "71", true);
		assertEquals(1, line.getCount());
		line.moveToFirst();
		assertTrue(LocalDatabase.readNewsItem(line).getTitle().startsWith("Ligne 71"));
		line.close();
	}

	@Test
	public void bookmarksAndCappedHistory() throws Exception {
		LocalDatabase db = LocalDatabase.getInstance();
		Halt halt = DataRepository.searchStops(app, "flagey").get(0).getHalt();
		RouteStop stop = new RouteStop(route(71, Direction.Forward), halt);
		assertTrue(db.addBookmark(stop));
		// A second add of the same stop returns false: bookmarks hold no duplicates.
		assertFalse(db.addBookmark(stop));
		assertTrue(db.isBookmarked(71, 1, halt.getId()));
		Cursor bookmarks = db.getBookmarks();
		assertTrue(bookmarks.moveToFirst());
		assertEquals(stop, LocalDatabase.readBookmark(bookmarks));
		bookmarks.close();
		assertTrue(db.removeBookmark(stop));
		// The second remove finds nothing and returns false.
		assertFalse(db.removeBookmark(stop));
		assertFalse(db.getBookmarks().moveToFirst());

		List<RouteStop> visits = new ArrayList<RouteStop>();
		// 201 visits to distinct halts 2000 to 2200, one more than the history keeps.
		for (int i = 0; i < 201; i++) {
			Halt h = new Halt();
			h.setId(2000 + i);
			h.setName("HALT " + i);
			visits.add(new RouteStop(route(71, Direction.Forward), h));
			db.addToHistory(visits.get(i));
		}
		Cursor history = db.getHistory();
		// Capped at 200: adding the 201st visit dropped one entry.
		assertEquals(200, history.getCount());
		history.moveToLast();
		// The oldest entry went
		assertEquals(2001, LocalDatabase.readHistoryEntry(history).getHalt().getId());
		history.close();
		// The last entry is the latest visit, halt 2000 + 200.
		assertEquals(2200, db.getLastHistoryEntry().getHalt().getId());
	}

	@Test
	public void errorAnswersAndEmptyResults() throws Exception {
		// An unknown line gives no stops and no waiting times
		LineRoute unknown = route(71, Direction.Forward);
		unknown.getLine().setNumber(999);
		assertTrue(DataRepository.loadItinerary(app, unknown).getItems().isEmpty());
		WaitingTimes none = DataRepository.loadWaitingTimes(app, 999, 1, 1003);
		// An unknown line gives an empty result with no stop, not null.
		assertNull(none.getStop());
		assertTrue(none.getWaitingTimes().isEmpty());
		assertTrue(DataRepository.searchStops(app, "nowhere").isEmpty());
		// A non-2xx answer is an error
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", exchange -> {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		failing.start();
		try {
			// All requests now go to the failing server.
			proxyTo(failing.getAddress().getPort());
			DataRepository.searchStops(app, "schuman");
			// Reaching this call means no exception was thrown, which fails the test.
			fail();
		} catch (IOException e) {
			// The status code is part of the exception's message.
			assertTrue(e.getMessage().contains("503"));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			failing.stop(0);
		}
	}
}
