/*
 * Central static store for the transit data the app shows: line data, an info notice, news,
 * waiting times, schedules, itineraries, nearby stops and stop searches. The load methods fetch
 * through HttpCache, close the response source after a parser has read it, and put the result in a
 * cache that the getCached methods later read without a network call. Line data is the shared
 * base: waiting times, schedules, itineraries, nearby stops and searches first obtain it through
 * loadLineData to resolve line numbers. Separate locks guard line data, the info notice and the
 * nearby slot, while clearCache and the invalidate methods empty the caches.
 */
package be.valrilix.stib.api;

import okhttp3.Response;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.support.v4.util.SimpleArrayMap;
import android.util.SparseArray;

import be.valrilix.stib.bookmark.LocalDatabase;
import be.valrilix.stib.model.Direction;
import be.valrilix.stib.model.Halt;
import be.valrilix.stib.model.HaltLines;
import be.valrilix.stib.model.Itinerary;
import be.valrilix.stib.model.Line;
import be.valrilix.stib.model.LineDetails;
import be.valrilix.stib.model.LineRoute;
import be.valrilix.stib.model.NearbyResult;
import be.valrilix.stib.model.NetworkData;
import be.valrilix.stib.model.Notice;
import be.valrilix.stib.model.RouteStop;
import be.valrilix.stib.model.Schedule;
import be.valrilix.stib.model.WaitingTime;
import be.valrilix.stib.model.WaitingTimes;
import be.valrilix.stib.parser.HaltsParser;
import be.valrilix.stib.parser.LinesParser;
import be.valrilix.stib.parser.MessageParser;
import be.valrilix.stib.parser.Parser;
import be.valrilix.stib.parser.RssParser;
import be.valrilix.stib.parser.SchedulesParser;
import be.valrilix.stib.parser.StopsParser;
import be.valrilix.stib.parser.WaitingTimesParser;
import be.valrilix.stib.util.ExpiringCache;
import be.valrilix.stib.util.FormatUtils;
import be.valrilix.stib.util.HttpCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class DataRepository {
	
	/**
	 * Volatile so that getters reading without the lock see the latest data; writes happen under
	 * lineLock.
	 */
	private static volatile NetworkData lineData;
	/**
	 * Written only under infoLock, by loadInfoMessage and clearCache; null means nothing is loaded
	 * in this process yet, while an empty Notice is kept when the parser returned null or a stale
	 * read found nothing saved.
	 */
	private static Notice infoMessage;
	
	/**
	 * Wall-clock ms after which line data is refetched when fresh data is asked for; 0 means no
	 * line data is loaded, which loadWaitingTimes tests directly.
	 */
	private static volatile long lineDataExpiration;
	/**
	 * May hold -1 after loadInfoMessage reads preferences that never stored an expiration; any
	 * current time then counts as expired.
	 */
	private static long infoMessageExpiration;
	
	private static final Object lineLock = new Object();
	private static final Object infoLock = new Object();

	/**
	 * Reports 0 whenever no line data is held.
	 */
	public static long getLineDataExpiration() {
		return (lineData == null) ? 0 : lineDataExpiration;
	}
	
	public static long getInfoMessageExpiration() {
		return (infoMessage == null) ? 0 : infoMessageExpiration;
	}
	
	/**
	 * Reads the volatile field once into a local so the null check and the call use the same
	 * instance even if another thread clears it in between; returns null before the first load.
	 */
	public static List<LineDetails> getLines() {
		NetworkData localData = lineData;
		return (localData == null) ? null : localData.getLines();
	}
	
	public static Notice getInfoMessage() {
		return infoMessage;
	}
	
	/**
	 * -1 means not yet read from the stib_cache preferences; 0, the preference default, makes the
	 * news count as expired.
	 */
	private static long newsExpiration = -1;
	
	/**
	 * Reads the saved expiration on the first call only; later calls return the in-memory value,
	 * which getNewsCursor and clearCache update.
	 */
	public static long getNewsExpiration(Context context) {
		if (newsExpiration == -1) {
			newsExpiration = context.getApplicationContext().getSharedPreferences("stib_cache", Context.MODE_PRIVATE).getLong("news-expiration", 0L);
		}
		return newsExpiration;
	}
	
	/**
	 * Keyed by line route; the second argument is 18 hours in ms, 18 * 3600 * 1000 = 64,800,000,
	 * which still fits in an int.
	 */
	private static final ExpiringCache<LineRoute, Itinerary> itineraryCache = new ExpiringCache<LineRoute, Itinerary>(10, 18 * 3600 * 1000);
	
	/**
	 * LruCache with a max size of 3 and the default size of one per entry, so only the three most
	 * recently used line, direction and halt combinations keep their waiting times.
	 */
	private static final LruCache<CacheKey, WaitingTimes> waitingTimesCache = new LruCache<CacheKey, WaitingTimes>(3);

	/**
	 * Keyed like waitingTimesCache by line, direction and halt; the second argument is one hour in
	 * ms.
	 */
	private static final ExpiringCache<CacheKey, Schedule> scheduleCache = new ExpiringCache<CacheKey, Schedule>(10, 3600 * 1000L);
	
	private static final ExpiringCache<Halt, NearbyResult> locationCache = new ExpiringCache<Halt, NearbyResult>(10, 18 * 3600 * 1000);
	
	/**
	 * Single-slot cache for getNearbyStops: the last result, the position it was fetched for and
	 * an elapsedRealtime deadline, read and written under nearbyLock there; clearCache resets the
	 * result and deadline.
	 */
	private static List<HaltLines> nearbyStops = null;
	private static double lastLatitude, lastLongitude;
	private static long nearbyExpiration;
	private static final Object nearbyLock = new Object();
	
	/**
	 * Keyed by the lowercased, accent-free pattern built in searchStops, so differently accented
	 * spellings share one entry.
	 */
	private static final ExpiringCache<String, List<HaltLines>> searchCache = new ExpiringCache<String, List<HaltLines>>(5, 18 * 3600 * 1000);
	
	/**
	 * Orders lines by ascending number; this is the default order handed to LinesParser.
	 */
	private static final Comparator<LineDetails> lineIdComparator = new Comparator<LineDetails>() {
		@Override
		public int compare(LineDetails lhs, LineDetails rhs) {
			return lhs.getLine().getNumber() - rhs.getLine().getNumber();
		}
	};
	
	/**
	 * Orders by the ordinal of the line type first and by number only within a type, so every line
	 * of a lower-ordinal type is listed before any line of the next type, whatever their numbers.
	 */
	private static final Comparator<LineDetails> lineTypeComparator = new Comparator<LineDetails>() {
		@Override
		public int compare(LineDetails lhs, LineDetails rhs) {
			Line lhsLine = lhs.getLine();
			Line rhsLine = rhs.getLine();
			int result = lhsLine.getType().ordinal() - rhsLine.getType().ordinal();
			if (result == 0) {
				// If the line is of the same type, order by number
				result = lhsLine.getNumber() - rhsLine.getNumber();
			}
			return result;
		}
	};
	
	/**
	 * Read by loadLineData under lineLock when building the parser, so a new order applies only to
	 * line data parsed after it is set.
	 */
	private static Comparator<LineDetails> lineComparator = lineIdComparator;
	
	/**
	 * Dropping lineData along with the expiration makes the next loadLineData refetch and re-sort
	 * even when stale data is allowed, since a null result always triggers a load.
	 */
	public static void setLineOrder(boolean linesByType) {
		synchronized (lineLock) {
			lineComparator = linesByType ? lineTypeComparator : lineIdComparator;
			// Force update the line cache
			lineData = null;
			lineDataExpiration = 0L;
		}
	}
	
	/**
	 * Refreshes the news table only when network use is allowed and the saved expiration has
	 * passed; any fetch or parse failure is swallowed and the expiration stays unchanged, so the
	 * next call retries while this one returns whatever the database already holds.
	 */
	public static Cursor getNewsCursor(Context context, String query, boolean cacheOnly) {
		if (!cacheOnly && System.currentTimeMillis() >= getNewsExpiration(context)) {
			try {
				Response response = HttpCache.getInstance(context).get(ApiUrls.getRssUrl());
				okio.BufferedSource is = response.body().source();
				try {
					RssParser parser = new RssParser();
					LocalDatabase.getInstance().replaceNews(parser.parse(is));
				} finally {
					try {
						is.close();
					} catch (Exception e) {
						// Ignore
					}
				}
				// The new expiration counts 18 hours from when the response was received rather
				// than from now, and is saved so it survives a process restart.
				newsExpiration = response.receivedResponseAtMillis() + 18 * 3600 * 1000L;
				context.getApplicationContext().getSharedPreferences("stib_cache", Context.MODE_PRIVATE).edit()
					.putLong("news-expiration", newsExpiration)
					.apply();
			} catch (Exception e) {
				// Ignore this error
			}
		}
		// A non-null query filters the stored news; otherwise the full news list is returned.
		if (query != null) {
			return LocalDatabase.getInstance().searchNews(query);
		} else {
			return LocalDatabase.getInstance().getNews();
		}
	}

	/**
	 * Remaining ms of a 15-second lifetime counted from getDate() on the elapsedRealtime clock;
	 * negative once that window has passed, and -1 when there is no data. Example: getDate()
	 * 100000 and now 110000 give 100000 + 15000 - 110000 = 5000.
	 */
	public static long getWaitingTimesTimeToLive(WaitingTimes waitingTimes) {
		return (waitingTimes == null) ? -1 : waitingTimes.getDate() + 15000 - SystemClock.elapsedRealtime();
	}

	public static WaitingTimes getCachedWaitingTimes(int lineId, int direction, int haltId) {
		return waitingTimesCache.get(new CacheKey(lineId, direction, haltId));
	}

	/**
	 * For a halt without a location nothing can be loaded, so a cache miss yields
	 * NearbyResult.EMPTY, matching what loadStopsAround returns; a located halt with no entry
	 * yields null.
	 */
	public static NearbyResult getCachedStopsAround(Halt halt) {
		NearbyResult result = locationCache.get(halt);
		return (result == null && !halt.hasLocation()) ? NearbyResult.EMPTY : result;
	}

	public static Itinerary getCachedItinerary(LineRoute route) {
		return itineraryCache.get(route);
	}

	public static Schedule getCachedSchedule(int lineId, int direction, int haltId) {
		return scheduleCache.get(new CacheKey(lineId, direction, haltId));
	}

	/**
	 * Removes the entry so the next getCachedWaitingTimes for that key returns null.
	 */
	public static void invalidateWaitingTimes(int lineId, int direction, int haltId) {
		waitingTimesCache.remove(new CacheKey(lineId, direction, haltId));
	}

	public static void invalidateSchedule(int lineId, int direction, int haltId) {
		scheduleCache.remove(new CacheKey(lineId, direction, haltId));
	}

	/**
	 * Clears the whole HttpCache, not only the lines response, then drops the in-memory line data;
	 * a failing clear is ignored so the reset still happens.
	 */
	public static void resetLineData(Context context) {
		synchronized (lineLock) {
			try {
				HttpCache.getInstance(context).clearCache();
			} catch (IOException e) {
				// Ignore this error
			}
			lineData = null;
			lineDataExpiration = 0L;
		}
	}

	/**
	 * Returns the in-memory notice when it is fresh or staleness is allowed; otherwise tries the
	 * copy saved in preferences, and only then fetches from the network. Everything runs under
	 * infoLock so concurrent callers fetch once and clearCache cannot interleave.
	 */
	public static Notice loadInfoMessage(Context context, boolean allowStale) throws IOException, XmlPullParserException {
		synchronized (infoLock) {
			long currentTime = System.currentTimeMillis();
			if (infoMessage != null && (allowStale || currentTime < infoMessageExpiration)) {
				return infoMessage;
			}
			SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("stib_cache", Context.MODE_PRIVATE);
			// Preferences are consulted only when nothing is in memory; a stored expiration of -1
			// means no notice was ever saved.
			if (infoMessage == null) {
				infoMessageExpiration = prefs.getLong("info_message-expiration", -1L);
				if (infoMessageExpiration != -1) {
					if (allowStale || currentTime < infoMessageExpiration) {
						// Load from cache
						infoMessage = new Notice();
						infoMessage.setId(prefs.getLong("info_message-id", 0L));
						infoMessage.setTitle(prefs.getString("info_message-title", null));
						infoMessage.setContent(prefs.getString("info_message-content", null));
						return infoMessage;
					}
				} else if (allowStale) {
					infoMessage = new Notice();
					return infoMessage;
				}
			}
			// Load message from URL
			infoMessage = loadFromUrl(context, ApiUrls.getMessageUrl(), new MessageParser());
			if (infoMessage == null) {
				infoMessage = new Notice();
			}
			// A null parse result was replaced by an empty Notice above; it gets the same 4-hour
			// lifetime and is persisted too, so it is not refetched sooner.
			infoMessageExpiration = System.currentTimeMillis() + 4 * 60 * 60 * 1000L;
			// Also save it as preferences
			prefs.edit()
					.putLong("info_message-id", infoMessage.getId())
					.putString("info_message-title", infoMessage.getTitle())
					.putString("info_message-content", infoMessage.getContent())
					.putLong("info_message-expiration", infoMessageExpiration)
					.apply();
			return infoMessage;
		}
	}
	
	/**
	 * Both wrappers read from the NetworkData returned by loadLineData, with the same staleness
	 * rule.
	 */
	public static List<LineDetails> loadLines(Context context, boolean allowStale) throws IOException {
		return loadLineData(context, allowStale).getLines();
	}
	
	public static SparseArray<LineDetails> loadLinesById(Context context, boolean allowStale) throws IOException{
		return loadLineData(context, allowStale).getLinesById();
	}
	
	/**
	 * Refetches only when no data is held or when fresh data is required and the expiration has
	 * passed; with allowStale and data present, expired data is returned as is. The HttpCache
	 * policy follows allowStale as well.
	 */
	private static NetworkData loadLineData(Context context, boolean allowStale) throws IOException {
		synchronized (lineLock) {
			NetworkData result = lineData;
			if (result == null || (!allowStale && System.currentTimeMillis() >= lineDataExpiration)) {
				// Load lines from URL
				HttpCache.CachePolicy cachePolicy = allowStale ? HttpCache.CachePolicy.ALLOW_STALE : HttpCache.CachePolicy.NORMAL;
				Response response = HttpCache.getInstance(context).fetch(ApiUrls.getLinesUrl(), cachePolicy);
				okio.BufferedSource is = response.body().source();
				try {
					// The current lineComparator decides the order of the parsed lines, which is
					// why setLineOrder discards existing data.
					LinesParser parser = new LinesParser(lineComparator);
					result = parser.parse(is);
					// Fields change only after a successful parse, so a failing fetch or parse
					// leaves the previous data and expiration in place.
					lineData = result;
					// Expiration counts from the response receipt time, using HttpCache.getMaxAge
					// with 2 hours in ms as its second argument.
					lineDataExpiration = response.receivedResponseAtMillis() + HttpCache.getMaxAge(response, 2 * 3600 * 1000L);
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						// Ignore
					}
				}
			}
			return result;
		}
	}
	
	/**
	 * Shared fetch-and-parse helper: fetch and parse errors propagate to the caller, while an
	 * error closing the source is ignored so it cannot replace the parsed result.
	 */
	private static <T> T loadFromUrl(Context context, String url, Parser<T> parser) throws IOException, XmlPullParserException {
		Response response = HttpCache.getInstance(context).get(url);
		okio.BufferedSource is = response.body().source();
		try {
			return parser.parse(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// Ignore
			}
		}
	}
	
	// Implements the nearby strategy:
	// a 20m move or 18 elapsed hours invalidate the cache
	public static List<HaltLines> getNearbyStops(Context context, double latitude, double longitude) throws IOException, XmlPullParserException {
		// Reuses the last result only while its 18-hour deadline has not passed and the new
		// position lies under 20 m from the position of the last fetch; otherwise it fetches and
		// records the new position and deadline.
		synchronized (nearbyLock) {
			boolean outdated = true;
			if (nearbyStops != null && nearbyExpiration > SystemClock.elapsedRealtime()) {
				float[] result = new float[1];
				// Distance is measured to the position of the last fetch, not the last query, so
				// several small moves that add up to 20 m force a reload.
				android.location.Location.distanceBetween(latitude, longitude, lastLatitude, lastLongitude, result);
				if (result[0] < 20) {
					// The location has not been modified enough, we don't reload
					outdated = false;
				}
			}
			if (outdated) {
				nearbyStops = fetchNearbyStops(context, latitude, longitude);
				lastLatitude = latitude;
				lastLongitude = longitude;
				// elapsedRealtime keeps the deadline unaffected by wall-clock changes; 18 * 3600 *
				// 1000 = 64,800,000 ms.
				nearbyExpiration = SystemClock.elapsedRealtime() + 18 * 3600 * 1000;
			}
			return nearbyStops;
		}
	}
	
	/**
	 * Unlike getNearbyStops this always fetches; the result goes into locationCache keyed by halt,
	 * but EMPTY for a halt without location is never stored.
	 */
	public static NearbyResult loadStopsAround(Context context, Halt halt) throws IOException, XmlPullParserException {
		NearbyResult result;
		if (!halt.hasLocation()) {
			result = NearbyResult.EMPTY;
		} else {
			double latitude = halt.getLatitude();
			double longitude = halt.getLongitude();
			List<HaltLines> nearbyStops = fetchNearbyStops(context, latitude, longitude);
			result = buildNearbyResult(nearbyStops, latitude, longitude);
			locationCache.put(halt, result);
		}
		return result;
	}
	
	/**
	 * Requires fresh line data so HaltsParser can resolve line numbers; a failing line load throws
	 * before the stops request is made.
	 */
	private static List<HaltLines> fetchNearbyStops(Context context, double latitude, double longitude) throws IOException, XmlPullParserException {
		List<HaltLines> result = loadFromUrl(context, ApiUrls.getClosestStopsUrl(latitude, longitude), new HaltsParser(loadLinesById(context, false)));
		// Stops with the same name are grouped together, the groups are ordered by distance
		return groupStops(result, latitude, longitude);
	}
	
	/**
	 * Sorts the given list in place, then copies it so same-named stops stay together, each run
	 * ordered by distance, and runs ordered by the distance of their mean position. Example: Gare
	 * at 100 m, Gare at 300 m and Parc at 150 m form runs Gare [0,2) and Parc [2,3); if Gare's
	 * mean position lies 200 m away, Parc comes first, then both Gare stops. An empty list yields
	 * an empty list.
	 */
	private static List<HaltLines> groupStops(List<HaltLines> stops, final double latitude, final double longitude) {
		float[] result = new float[1];
		Collections.sort(stops, new Comparator<HaltLines>() {
			@Override
			public int compare(HaltLines lhs, HaltLines rhs) {
				Halt lHalt = lhs.getHalt();
				Halt rHalt = rhs.getHalt();
				String lName = lHalt.getName();
				String rName = rHalt.getName();
				// We scan the lines in sequence, sorting them by stop name and then by distance from the target location.
				// This allows to group the different stops that have the same name together and find the one that is closest
				// to the anchor location.
				int res = lName.compareTo(rName);
				if (res == 0) {
					// If both stops have the same name, order by distance
					float[] lResult = new float[1];
					float[] rResult = new float[1];
					android.location.Location.distanceBetween(latitude, longitude, lHalt.getLatitude(), lHalt.getLongitude(), lResult);
					android.location.Location.distanceBetween(latitude, longitude, rHalt.getLatitude(), rHalt.getLongitude(), rResult);
					res = Float.compare(lResult[0], rResult[0]);
				}
				return res;
			}
		});
		// Group the stop with the same name together
		StopGroup[] groups = new StopGroup[stops.size()];
		int groupCount = 0;
		String lastName = null;
		StopGroup currentGroup = null;
		double sumLatitude = 0, sumLongitude = 0;
		// We scan the sorted stop list to register the index limits for every stop that has the same name
		int i;
		for (i = 0; i < stops.size(); i++) {
			Halt currentHalt = stops.get(i).getHalt();
			String name = currentHalt.getName();
			// A name change closes the previous group and opens a new one; this relies on the sort
			// above placing equal names next to each other.
			if (lastName == null || !lastName.equals(name)) {
				if (currentGroup != null) {
					// Store the previous group's end index
					currentGroup.end = i;
					// Compute the distance between the group's mean position and the target location
					int count = i - currentGroup.start;
					float[] distanceResult = new float[1];
					// count is at least 1 because each group starts with the stop that opened it,
					// so the mean never divides by zero.
					android.location.Location.distanceBetween(latitude, longitude, sumLatitude / count, sumLongitude / count, distanceResult);
					currentGroup.distance = distanceResult[0];
					sumLatitude = sumLongitude = 0;
				}
				// Start a new group
				currentGroup = new StopGroup();
				currentGroup.start = i;
				groups[groupCount++] = currentGroup;
			}
			sumLatitude += currentHalt.getLatitude();
			sumLongitude += currentHalt.getLongitude();
			lastName = name;
		}
		// The loop closes a group only when the next name starts, so the last group is closed here
		// with end = stops.size().
		if (currentGroup != null) {
			// Store the previous group's end index
			currentGroup.end = i;
			// Compute the distance between the group's mean position and the target location
			int count = i - currentGroup.start;
			float[] distanceResult = new float[1];
			android.location.Location.distanceBetween(latitude, longitude, sumLatitude / count, sumLongitude / count, distanceResult);
			currentGroup.distance = distanceResult[0];
		}
		// Sorting stops at groupCount because the remaining slots are null; groups at equal
		// distance keep their name order since Arrays.sort on objects is stable.
		Arrays.sort(groups, 0, groupCount);
		List<HaltLines> sortedStops = new ArrayList<HaltLines>(stops.size());
		for (int j = 0; j < groupCount; j++) {
			StopGroup group = groups[j];
			// start is inclusive and end exclusive.
			for (int k = group.start; k < group.end; k++) {
				sortedStops.add(stops.get(k));
			}
		}
		return sortedStops;
	}
	
	/**
	 * Finds, for each line route served nearby, its closest stop: distances are computed once per
	 * stop and each route keeps the index of the stop with the smallest distance.
	 */
	private static NearbyResult buildNearbyResult(List<HaltLines> stops, double latitude, double longitude) {
		float[] distance0Result = new float[1];
		int stopCount = stops.size();
		float[] distances = new float[stopCount];
		SimpleArrayMap<LineRoute, Integer> stopIndexes = new SimpleArrayMap<LineRoute, Integer>();
		for (int i = 0; i < stopCount; i++) {
			HaltLines aroundStop = stops.get(i);
			float stopDistance;
			Halt stop = aroundStop.getHalt();
			if (stop.hasLocation()) {
				android.location.Location.distanceBetween(latitude, longitude, stop.getLatitude(), stop.getLongitude(), distance0Result);
				stopDistance = distance0Result[0];
			} else {
				// A stop without location is placed at Float.MAX_VALUE so any located stop serving
				// the same route replaces it.
				stopDistance = Float.MAX_VALUE;
			}
			distances[i] = stopDistance;
			Iterator<LineRoute> routesIterator = aroundStop.getLines().iterator();
			Integer stopIndex = i;
			while (routesIterator.hasNext()) {
				LineRoute route = routesIterator.next();
				// Register stop only if we don't already have a stop for the same line and direction
				// or if the current stop is closer to the target location
				Integer storedStopIndex = stopIndexes.get(route);
				if (storedStopIndex == null) {
					stopIndexes.put(route, stopIndex);
				} else {
					// Strict comparison: on equal distances the earlier stop in the list keeps the
					// route.
					if (stopDistance < distances[storedStopIndex]) {
						stopIndexes.put(route, stopIndex);
					}
				}
			}

		}
		// RouteStops follow the map's own key order, not the stop order.
		int routeStopCount = stopIndexes.size();
		List<RouteStop> routeStops = new ArrayList<RouteStop>(routeStopCount);
		for (int i = 0; i < routeStopCount; i++) {
			routeStops.add(new RouteStop(stopIndexes.keyAt(i), stops.get(stopIndexes.valueAt(i)).getHalt()));
		}
		return new NearbyResult(stops, routeStops);
	}
	
	/**
	 * Stale line data is accepted here because it only picks the vehicle kind for the URL; an
	 * unknown line falls back to VehicleKind.B.
	 */
	public static Schedule loadSchedule(Context context, int lineId, int direction, int haltId) throws IOException, XmlPullParserException {
		SparseArray<LineDetails> lines = loadLinesById(context, true);
		LineDetails line = lines.get(lineId);
		Schedule result = loadFromUrl(context, ApiUrls.getScheduleUrl(lineId, line == null ? Line.VehicleKind.B : line.getLine().getKind(), direction, haltId), new SchedulesParser());
		// Stored under the same key that getCachedSchedule and invalidateSchedule build.
		scheduleCache.put(new CacheKey(lineId, direction, haltId), result);
		return result;
	}
	
	/**
	 * Loads waiting times, sorts them and links repeated entries of the same route so they share
	 * one array of upcoming times, then caches the result.
	 */
	public static WaitingTimes loadWaitingTimes(Context context, final int lineId, final int direction, final int haltId) throws IOException, XmlPullParserException {
		SparseArray<LineDetails> lines;
		if (lineDataExpiration == 0) {
			// No line data loaded yet: require fresh data, unless line data got loaded in the meantime
			try {
				lines = loadLinesById(context, false);
			} catch (Exception e) {
				// Rechecked after the failure: if another thread loaded data meanwhile, that stale
				// data is used; otherwise the original error is rethrown.
				if (lineDataExpiration == 0) {
					throw e;
				} else {
					lines = loadLinesById(context, true);
				}
			}
		} else {
			lines = loadLinesById(context, true);
		}
		LineDetails line = lines.get(lineId);
		WaitingTimes result = loadFromUrl(context,
				ApiUrls.getWaitingTimesUrl(lineId, line == null ? Line.VehicleKind.B : line.getLine().getKind(), direction, haltId),
				new WaitingTimesParser(lines, lineId, Direction.fromValue(direction), haltId));
		
		// Sort the waiting times
		// The waiting times must be put in the right order to ensure the grouping is working as expected
		Collections.sort(result.getWaitingTimes(), new Comparator<WaitingTime>() {
            @Override
            public int compare(WaitingTime lhs, WaitingTime rhs) {
                // Entries of the requested line come first, then each part sorts by minutes; the
                // +1 and -1 cancel when both or neither match. Example with lineId 7: 7 in 5 min,
                // 3 in 2 min, 7 in 1 min sort to 7/1, 7/5, 3/2.
                int result = 0;
                // First, try to keep lines of the lineId at the top
                if (lhs.getLine().getNumber() != lineId) {
                    result++;
                }
                if (rhs.getLine().getNumber() != lineId) {
                    result--;
                }

                if (result == 0) {
                    // If both lines match, put the lowest waiting time at the top
                    result = lhs.getMinutes() - rhs.getMinutes();
                }

                return result;
            }
        });
		
		// Add up the different waiting times of a same line
		// First pass to determine the number of occurrences
		SimpleArrayMap<WaitingTime, WaitingTime> routeMap = new SimpleArrayMap<WaitingTime, WaitingTime>();
		// Numbers equal entries, as judged by WaitingTime equals and hashCode, 0, 1, 2 in list
		// order; after the loop the map holds each route's last occurrence, which carries the
		// highest count.
		for (int i = 0; i < result.getWaitingTimes().size(); i++) {
			WaitingTime route = result.getWaitingTimes().get(i);
			WaitingTime previousRoute = routeMap.put(route, route);
			route.setCount(previousRoute == null ? 0 : previousRoute.getCount() + 1);
		}
		// Second pass to fill in the waiting time array
		for (int i = result.getWaitingTimes().size(); i > 0;) {
			WaitingTime route = result.getWaitingTimes().get(--i);
			WaitingTime mainRoute = routeMap.get(route);
			int[] times = mainRoute.getTimes();
			if (times == null) {
				times = new int[mainRoute.getCount() + 1];
			}
			times[route.getCount()] = route.getMinutes();
			// Every occurrence shares the same times array, filled in waiting time order because of the
			// earlier sort.
			route.setTimes(times);
		}
		// Stored under the same key getCachedWaitingTimes reads; the LRU cache keeps only three
		// such keys.
		waitingTimesCache.put(new CacheKey(lineId, direction, haltId), result);
		return result;
	}
	
	/**
	 * Prefers fresh line data but falls back to stale data if the fresh load throws, then resolves
	 * the line and the stop locations StopsParser needs; an exception from the stale attempt
	 * propagates.
	 */
	public static Itinerary loadItinerary(Context context, LineRoute route) throws IOException, XmlPullParserException {
		NetworkData data;
		try {
			data = loadLineData(context, false);
		} catch (Exception e) {
			data = loadLineData(context, true);
		}
		SparseArray<LineDetails> lines = data.getLinesById();
		LineDetails line = lines.get(route.getLine().getNumber());
		Itinerary result = loadFromUrl(context,
				ApiUrls.getItineraryUrl(route.getLine().getNumber(), route.getLine().getKind(), route.getDirection().getValue()),
				new StopsParser(data.getLocations(), route.getDirection(), line));
		// An existing cache entry is kept as is; when absent, result.copy() goes into the cache
		// while the caller receives the result instance itself.
		if (itineraryCache.get(route) == null) {
			itineraryCache.put(route, result.copy());
		}
		return result;
	}
	
	/**
	 * Builds one normalised key, lowercased and accent-free, used both for the cache lookup and
	 * the search URL; only a miss loads fresh line data for HaltsParser and hits the network.
	 */
	@SuppressLint("DefaultLocale")
	public static List<HaltLines> searchStops(Context context, String pattern) throws IOException, XmlPullParserException {
		StringBuilder request = new StringBuilder();
		// toLowerCase uses the default locale, which is what the DefaultLocale lint suppression
		// covers.
		request.append(FormatUtils.removeAccents(pattern.toLowerCase()));
		String searchKey = request.toString();
		List<HaltLines> result = searchCache.get(searchKey);
		if (result == null) {
			result =  loadFromUrl(context, ApiUrls.getSearchUrl(searchKey), new HaltsParser(loadLinesById(context, false)));
			// Cache the result
			searchCache.put(searchKey, result);
		}
		return result;
	}
	
	/**
	 * Empties the caches in turn: saved preferences and notice, news rows and their expiration,
	 * the per-key caches, the nearby slot, and last the HTTP cache with line data through
	 * resetLineData.
	 */
	public static void clearCache(Context context) {
		Context applicationContext = context.getApplicationContext();
		// Clear info message, under infoLock so that a running load cannot write it back
		synchronized (infoLock) {
			// clear() wipes the whole stib_cache preference file, including the saved news
			// expiration; newsExpiration is reset in memory below.
			applicationContext.getSharedPreferences("stib_cache", Context.MODE_PRIVATE).edit().clear().apply();
			infoMessage = null;
			infoMessageExpiration = 0L;
		}
		// Clear news
		LocalDatabase.getInstance().clearNews();
		newsExpiration = 0L;
		// Clear line data
		itineraryCache.clear();
		waitingTimesCache.evictAll();
		scheduleCache.clear();
		nearbyStops = null; 
		nearbyExpiration = 0L;
		locationCache.clear();
		searchCache.clear();
		resetLineData(applicationContext);
	}
	
	/**
	 * Receivers must match the waiting_times_updated action and the line_id, direction and halt_id
	 * extra keys used here; LocalBroadcastManager keeps the broadcast inside the app.
	 */
	public static void notifyWaitingTimesUpdated(Context context, int lineId, int direction, int haltId) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				new Intent("waiting_times_updated")
					.putExtra("line_id", lineId)
					.putExtra("direction", direction)
					.putExtra("halt_id", haltId));
	}

	/**
	 * Value key for the waiting-time and schedule caches; two keys are equal when line, direction
	 * and halt all match.
	 */
	private static class CacheKey {
		
		private final int lineId;
		private final int direction;
		private final int haltId;
		
		public CacheKey(int lineId, int direction, int haltId) {
			this.lineId = lineId;
			this.direction = direction;
			this.haltId = haltId;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			} else if (o == null) {
				return false;
			} else {
				CacheKey other = (CacheKey) o;
				return this.lineId == other.lineId && this.direction == other.direction && this.haltId == other.haltId;
			}
		}

		@Override
		public int hashCode() {
            // 31-multiplier mix of the three fields. Example: (1, 0, 5) gives 31 + 1 = 32, then 32
            // * 31 + 0 = 992, then 992 * 31 + 5 = 30757.
            int result = 31 + lineId;
            result = 31 * result + direction;
            result = 31 * result + haltId;
            return result;
		}
	}
	
	/**
	 * Range [start, end) of one same-named run in the sorted stop list, plus the distance from the
	 * target to its mean position; compareTo orders groups nearest first.
	 */
	static class StopGroup implements Comparable<StopGroup> {
		int start, end;
		float distance;
		
		@Override
		public int compareTo(StopGroup o) {
			return Float.compare(this.distance, o.distance);
		}
	}
	
}
