package be.valrilix.stib.bookmark;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import be.valrilix.stib.model.Direction;
import be.valrilix.stib.model.Halt;
import be.valrilix.stib.model.Line;
import be.valrilix.stib.model.LineRoute;
import be.valrilix.stib.model.News;
import be.valrilix.stib.model.RouteStop;
import be.valrilix.stib.model.TimedRouteStop;

import java.util.Date;
import java.util.Locale;

/**
 * This class allows access to the local application databases.<br>
 * Callers must call the {@link #initialize(Context)} method to allow initialization.<br>
 * Instances are obtained using {@link #getInstance()}.
 */
public class LocalDatabase {

    /**
     * Column order matters: addToHistory reads index 0 as the entry id, 1 as the line, 2 as the
     * direction and 3 as the halt.
     */
    private static final String[] HISTORY_COLUMNS = {"id", "line_id", "direction", "halt_id"};

    /**
     * Set once by initialize and never replaced, so a later call with another context has no
     * effect.
     */
    private static LocalDatabase instance;

    private final Context context;
    private final StibDatabaseHelper dbHelper;

    private LocalDatabase(Context context) {
        this.context = context;
        dbHelper = new StibDatabaseHelper(context);
    }

    /**
     * Initialize the database system. This method must be called before using any database feature.
     *
     * @param context Context to use as a reference. It can be either an Application or Activity context.
     */
    public static void initialize(Context context) {
        // Only the first context passed is kept. An Activity context held here outlives that
        // Activity.
        if (instance == null) {
            instance = new LocalDatabase(context);
        }
    }

    /**
     * Get the initialized database instance.
     */
    public static LocalDatabase getInstance() {
        // Returns null until initialize has been called.
        return instance;
    }

    /**
     * Add (or update) a destination in the database.
     */
    private static void insertDestination(SQLiteDatabase db, LineRoute route) {
        // Insert the line
        insertLine(db, route.getLine());

        // Insert the destination
        ContentValues values = new ContentValues();
        // Destinations are keyed by line number and direction. replace overwrites the name of an
        // existing row instead of failing.
        values.put("line_id", route.getLine().getNumber());
        values.put("direction", route.getDirection().getValue());
        values.put("name", route.getName());
        db.replace("destinations", null, values);
    }

    /**
     * Add (or update) a halt in the database.
     */
    private static void insertHalt(SQLiteDatabase db, Halt stop) {
        ContentValues values = new ContentValues();
        values.put("id", stop.getId());
        values.put("name", stop.getName());
        values.put("latitude", stop.getLatitude());
        values.put("longitude", stop.getLongitude());
        // replace refreshes the name and coordinates of a halt that is already stored.
        db.replace("halts", null, values);
    }

    /**
     * Add (or update) a line in the database.
     */
    private static void insertLine(SQLiteDatabase db, Line line) {
        ContentValues values = new ContentValues();
        values.put("id", line.getNumber());
        values.put("mode", line.getKind().toString());
        // readBookmark and readHistoryEntry read them back from those columns.
        values.put("foreground_color", line.getForegroundColor());
        values.put("background_color", line.getBackgroundColor());
        db.replace("lines", null, values);
    }

    /**
     * Remove a line from the database if it isn't used anymore.
     */
    private static boolean deleteLineIfUnused(SQLiteDatabase db, int lineNumber) {
        String lineNumberString = String.valueOf(lineNumber);
        String destinationSelection = "line_id = ?";
        String[] destinationSelectionArgs = {lineNumberString};
        // Only destinations reference lines, so a line with no destination left can be dropped.
        if (DatabaseUtils.queryNumEntries(db, "destinations", destinationSelection, destinationSelectionArgs) <= 0) {
            // No destinations for this line: delete it
            String lineSelection = "id = ?";
            String[] lineSelectionArgs = {lineNumberString};
            return db.delete("lines", lineSelection, lineSelectionArgs) > 0;
        }
        return false;
    }

    /**
     * Remove a destination from the database if it isn't used anymore.
     */
    private static boolean deleteDestinationIfUnused(SQLiteDatabase db, int lineNumber, Direction direction) {
        String selection = "line_id = ? AND direction = ?";
        String[] selectionArgs = {String.valueOf(lineNumber), String.valueOf(direction.getValue())};
        // A destination is shared by bookmarks and history, so it stays while either table still
        // points to it.
        if (DatabaseUtils.queryNumEntries(db, "bookmarks", selection, selectionArgs) <= 0 &&
                DatabaseUtils.queryNumEntries(db, "history", selection, selectionArgs) <= 0) {
            // No bookmarks/history links for this destination: delete it
            if (db.delete("destinations", selection, selectionArgs) > 0) {
                // Successful deletion: the line may not be used anymore
                deleteLineIfUnused(db, lineNumber);
                // Returns true even when the line itself is kept.
                return true;
            }
        }
        return false;
    }

    /**
     * Remove a halt from the database if it isn't used anymore.
     */
    private static boolean deleteHaltIfUnused(SQLiteDatabase db, int stopId) {
        String selection = "halt_id = ?";
        String[] selectionArgs = {String.valueOf(stopId)};
        // Halts are shared by bookmarks and history in the same way as destinations.
        if (DatabaseUtils.queryNumEntries(db, "bookmarks", selection, selectionArgs) <= 0 &&
                DatabaseUtils.queryNumEntries(db, "history", selection, selectionArgs) <= 0) {
            // No bookmarks/history for this halt: delete it
            return db.delete("halts", "id = ?", selectionArgs) > 0;
        }
        return false;
    }

    /**
     * Read the current bookmark from the given Cursor.
     *
     * @param cursor Cursor obtained from a bookmark query.
     * @see #getBookmarks()
     * @see #getBookmarksNear(double, double)
     */
    public static RouteStop readBookmark(Cursor cursor) {
        return readBookmark(cursor, null);
    }

    /**
     * Read the current bookmark from the given Cursor into the given object.
     *
     * @param cursor Cursor obtained from a bookmark query.
     * @param bookmark Bookmark instance to be reused, or null if you didn't reuse the previous result.
     * @see #getBookmarks()
     * @see #getBookmarksNear(double, double)
     */
    public static RouteStop readBookmark(Cursor cursor, RouteStop bookmark) {
        // Read Line info
        LineRoute route;
        Line line;
        Halt stop;
        if (bookmark == null) {
            route = new LineRoute();
            line = new Line();
            route.setLine(line);
            stop = new Halt();
            bookmark = new RouteStop(route, stop);
        } else {
            route = bookmark.getRoute();
            line = route.getLine();
            stop = bookmark.getHalt();
        }

        // Indexes follow the select list of getBookmarks and getBookmarksNear. Index 0 is _id and
        // is not read. Adding a column before these shifts every index.
        line.setNumber(cursor.getInt(1));
        // valueOf throws if the stored mode string is not an existing VehicleKind name. insertLine
        // stores the name through toString.
        line.setKind(Line.VehicleKind.valueOf(cursor.getString(2)));
        line.setForegroundColor(cursor.getInt(3));
        line.setBackgroundColor(cursor.getInt(4));

        // Read route info
        route.setDirection(Direction.fromValue(cursor.getInt(5)));
        route.setName(cursor.getString(6));

        // Read halt info
        stop.setId(cursor.getInt(7));
        stop.setName(cursor.getString(8));
        stop.setLatitude(cursor.getDouble(9));
        stop.setLongitude(cursor.getDouble(10));

        return bookmark;
    }

    /**
     * Read the halt info from the given Cursor.
     *
     * @param cursor Cursor obtained from a halts query.
     * @see #getBookmarkedHalts(Halt)
     */
    public static Halt readHalt(Cursor cursor) {
        return readHalt(cursor, null);
    }

    /**
     * Read the halt info from the given Cursor into the given object.
     *
     * @param cursor Cursor obtained from a halt query.
     * @param stop Halt instance to be reused, or null if you didn't reuse the previous result.
     * @see #getBookmarkedHalts(Halt)
     */
    public static Halt readHalt(Cursor cursor, Halt stop) {
        if (stop == null) {
            stop = new Halt();
        }
        // Index 0 is the halt id aliased as _id in getBookmarkedHalts.
        stop.setId(cursor.getInt(0));
        stop.setName(cursor.getString(1));
        stop.setLatitude(cursor.getDouble(2));
        stop.setLongitude(cursor.getDouble(3));
        return stop;
    }

    /**
     * Read the currently fetched history entry from the given Cursor.
     *
     * @param cursor Cursor obtained from a history query.
     * @see #getHistory()
     */
    public static TimedRouteStop readHistoryEntry(Cursor cursor) {
        return readHistoryEntry(cursor, null);
    }

    /**
     * Read the currently fetched history entry from the given Cursor into the given object.
     *
     * @param cursor Cursor obtained from a history query.
     * @param stop History entry instance to be reused, or null if you didn't reuse the previous result.
     * @see #getHistory()
     */
    public static TimedRouteStop readHistoryEntry(Cursor cursor, TimedRouteStop stop) {
        // Read Line info
        LineRoute route;
        Line line;
        Halt halt;
        if (stop == null) {
            route = new LineRoute();
            line = new Line();
            route.setLine(line);
            halt = new Halt();
            stop = new TimedRouteStop(route, halt);
        } else {
            route = stop.getRoute();
            line = route.getLine();
            halt = stop.getHalt();
        }

        // Same layout as readBookmark for indexes 1 to 10, with index 11 added for the timestamp.
        line.setNumber(cursor.getInt(1));
        line.setKind(Line.VehicleKind.valueOf(cursor.getString(2)));
        line.setForegroundColor(cursor.getInt(3));
        line.setBackgroundColor(cursor.getInt(4));

        // Read route info
        route.setDirection(Direction.fromValue(cursor.getInt(5)));
        route.setName(cursor.getString(6));

        // Read halt info
        halt.setId(cursor.getInt(7));
        halt.setName(cursor.getString(8));
        halt.setLatitude(cursor.getDouble(9));
        halt.setLongitude(cursor.getDouble(10));

        // Read time
        stop.setTime(new Date(cursor.getLong(11)));

        return stop;
    }

    /**
     * Get a cursor over all the bookmarked routes ordered by bookmark insertion date in descending order.
     *
     * @return A cursor with all the columns of the projection and the following content query result columns:
     * _id (the bookmark id), line id, line kind, line foreground color, line background color,
     * destination direction, destination name, halt id, halt name, halt latitude, and halt longitude.
     * @see #readBookmark(android.database.Cursor)
     */
    public Cursor getBookmarks() {
        String query = "SELECT b.id AS _id, l.id, l.mode, l.foreground_color, l.background_color, d.direction, d.name," +
                " h.id, h.name, h.latitude, h.longitude" +
                " FROM bookmarks b, destinations d, lines l, halts h" +
                " WHERE b.line_id = d.line_id AND b.direction = d.direction" +
                " AND d.line_id = l.id AND b.halt_id = h.id" +
                " ORDER BY b.id DESC";
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(query, null);
        // The wrapped cursor notifies its observers when a bookmark is added or removed.
        return observeBookmarks(cursor);
    }

    /**
     * Get a cursor over all the bookmarked routes ordered by the approximate square distance
     * between their halt and the given location.
     */
    public Cursor getBookmarksNear(double latitude, double longitude) {
        String latString = String.valueOf(latitude);
        String lngString = String.valueOf(longitude);
        String[] selectionArgs = {latString, latString, lngString, lngString};
        String query = "SELECT b.id AS _id, l.id, l.mode, l.foreground_color, l.background_color, d.direction, d.name," +
                " h.id, h.name, h.latitude, h.longitude," +
                " (h.latitude - ?) * (h.latitude - ?) * 2.4964 + (h.longitude - ?) * (h.longitude - ?) AS square_dist" +
                " FROM bookmarks b, destinations d, lines l, halts h" +
                " WHERE b.line_id = d.line_id AND b.direction = d.direction" +
                " AND d.line_id = l.id AND b.halt_id = h.id" +
                " ORDER BY square_dist ASC";
        // The four arguments fill the placeholders in order: two latitudes, then two longitudes.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(query, selectionArgs);
        return observeBookmarks(cursor);
    }

    /**
     * Check if the specified route is bookmarked.
     *
     * @param lineNumber Number of the line.
     * @param direction Direction of the destination.
     * @param stopId ID of the halt.
     * @return Whether this route is bookmarked or not.
     */
    public boolean isBookmarked(int lineNumber, int direction, int stopId) {
        String selection = "line_id = ? AND direction = ? AND halt_id = ?";
        String[] selectionArgs = {String.valueOf(lineNumber), String.valueOf(direction), String.valueOf(stopId)};
        long count = DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), "bookmarks", selection, selectionArgs);
        return count > 0;
    }

    /**
     * Add a route to the Bookmarks table.
     *
     * @param bookmark The route and halt to bookmark.
     * @return Whether or not the insertion was successful. It may fail if the route is already bookmarked.
     */
    public boolean addBookmark(RouteStop bookmark) {
        LineRoute route = bookmark.getRoute();
        int lineNumber = route.getLine().getNumber();
        int direction = route.getDirection().getValue();
        int stopId = bookmark.getHalt().getId();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The destination, halt and bookmark rows are committed together, or none of them are.
        db.beginTransaction();
        try {
            insertDestination(db, route);
            insertHalt(db, bookmark.getHalt());
            ContentValues values = new ContentValues();
            values.put("line_id", lineNumber);
            values.put("direction", direction);
            values.put("halt_id", stopId);
            // insert returns -1 on failure, for example when the same route is already bookmarked.
            // Returning before setTransactionSuccessful rolls back the destination and halt
            // upserts too.
            long id = db.insert("bookmarks", null, values);
            if (id != -1) {
                db.setTransactionSuccessful();
            } else {
                return false;
            }
        } finally {
            db.endTransaction();
        }

        // Sent only after a commit. The BroadcastCursor instances from observeBookmarks listen for
        // this action.
        Intent intent = new Intent("be.valrilix.stib.action.ADD_BOOKMARK")
                .putExtra("line_id", lineNumber)
                .putExtra("direction", direction)
                .putExtra("halt_id", stopId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        return true;
    }

    /**
     * Remove a route from the Bookmarks table.
     *
     * @param bookmark The bookmarked route and halt to remove.
     * @return Whether or not the removal was successful. It may not if the route isn't bookmarked.
     */
    public boolean removeBookmark(RouteStop bookmark) {
        LineRoute route = bookmark.getRoute();
        int lineNumber = route.getLine().getNumber();
        int direction = route.getDirection().getValue();
        int stopId = bookmark.getHalt().getId();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            String selection = "line_id = ? AND direction = ? AND halt_id = ?";
            String[] selectionArgs = {String.valueOf(lineNumber), String.valueOf(direction), String.valueOf(stopId)};
            // Cleanup runs only when a row was actually deleted, and it runs inside the same
            // transaction.
            if (db.delete("bookmarks", selection, selectionArgs) != 0) {
                // The halt is checked first. Either order gives the same result, because neither
                // check depends on the other table.
                deleteHaltIfUnused(db, bookmark.getHalt().getId());
                deleteDestinationIfUnused(db, route.getLine().getNumber(), route.getDirection());
                db.setTransactionSuccessful();
            } else {
                return false;
            }
        } finally {
            db.endTransaction();
        }

        Intent intent = new Intent("be.valrilix.stib.action.REMOVE_BOOKMARK")
                .putExtra("line_id", lineNumber)
                .putExtra("direction", direction)
                .putExtra("halt_id", stopId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        return true;
    }

    /**
     * Get a cursor over the last visited stops of the last visited lines ordered by date in descending order.
     *
     * @return A cursor with all the columns of the projection and the following content query result columns:
     * _id (the history entry id), line id, line kind, line foreground color, line background color,
     * destination direction, destination name, halt id, halt name, halt latitude, halt longitude,
     * and visit time.
     * @see #readHistoryEntry(android.database.Cursor)
     */
    @SuppressLint("Recycle")
    public Cursor getHistory() {
        String query = "SELECT his.id AS _id, l.id, l.mode, l.foreground_color, l.background_color, d.direction, d.name," +
                " h.id, h.name, h.latitude, h.longitude, his.timestamp" +
                " FROM history his, destinations d, lines l, halts h" +
                " WHERE his.line_id = d.line_id AND his.direction = d.direction" +
                " AND d.line_id = l.id AND his.halt_id = h.id" +
                " ORDER BY his.id DESC";
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(query, null);
        // Passing -1 for every field means any history broadcast notifies observers.
        return new HistoryCursor(cursor, context, -1, -1, -1);
    }

    /**
     * Leaves out one route and stop, and returns at most limit rows. Its cursor ignores history
     * broadcasts about that same entry.
     */
    @SuppressLint("Recycle")
    public Cursor getHistoryExcluding(final int excludedLineId, final int excludedDirection, final int excludedStopId, final int limit) {
        String query = "SELECT his.id AS _id, l.id, l.mode, l.foreground_color, l.background_color, d.direction, d.name," +
                " h.id, h.name, h.latitude, h.longitude, his.timestamp" +
                " FROM history his, destinations d, lines l, halts h" +
                " WHERE his.line_id = d.line_id AND his.direction = d.direction" +
                " AND d.line_id = l.id AND his.halt_id = h.id" +
                " AND (his.line_id != ? OR his.direction != ? OR his.halt_id != ?)" +
                " ORDER BY his.id DESC LIMIT ?";
        String[] selectionArgs = {
                String.valueOf(excludedLineId),
                String.valueOf(excludedDirection),
                String.valueOf(excludedStopId),
                String.valueOf(limit)
        };
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(query, selectionArgs);
        return new HistoryCursor(cursor, context, excludedLineId, excludedDirection, excludedStopId);
    }

    /**
     * Add a new entry to the history. If an entry for the same route and stop already
     * exists, its timestamp will be updated.
     *
     * @param routeStop The route entry to add.
     */
    public void addToHistory(RouteStop routeStop) {
        LineRoute route = routeStop.getRoute();
        int lineNumber = route.getLine().getNumber();
        int direction = route.getDirection().getValue();
        int stopId = routeStop.getHalt().getId();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            insertDestination(db, route);
            insertHalt(db, routeStop.getHalt());
            ContentValues values = new ContentValues();
            values.put("line_id", lineNumber);
            values.put("direction", direction);
            values.put("halt_id", stopId);
            // replace refreshes the timestamp. Depending on the table's unique constraints it may
            // also give the entry a new, higher id, which moves it to the top of the id-ordered
            // queries.
            values.put("timestamp", System.currentTimeMillis());
            long id = db.replace("history", null, values);
            if (id != -1) {
                // Keep only the 200 most recent history entries
                long count = DatabaseUtils.queryNumEntries(db, "history");
                if (count > 200) {
                    Cursor c = db.query("history", HISTORY_COLUMNS, null, null, null, null,
                            String.format(Locale.US, "id ASC LIMIT %1$d", count - 200));
                    try {
                        for (int i = 0, size = c.getCount(); i < size && c.moveToNext(); i++) {
                            // We always begin by the oldest entries
                            db.delete("history", "id = ?", new String[]{String.valueOf(c.getInt(0))});
                            // After each old entry is deleted, the halt and destination it
                            // referenced are removed if nothing else uses them.
                            deleteHaltIfUnused(db, c.getInt(3));
                            deleteDestinationIfUnused(db, c.getInt(1), Direction.fromValue(c.getInt(2)));
                        }
                    } finally {
                        c.close();
                    }
                }
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();

            // The broadcast is sent from the finally block, so it goes out even if the insert
            // failed or the transaction rolled back.
            Intent intent = new Intent("be.valrilix.stib.action.ADD_TO_HISTORY")
                    .putExtra("line_id", lineNumber)
                    .putExtra("direction", direction)
                    .putExtra("halt_id", stopId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Returns null when the history is empty.
     */
    public TimedRouteStop getLastHistoryEntry() {
        String query = "SELECT his.id AS _id, l.id, l.mode, l.foreground_color, l.background_color, d.direction, d.name," +
                " h.id, h.name, h.latitude, h.longitude, his.timestamp" +
                " FROM history his, destinations d, lines l, halts h" +
                " WHERE his.line_id = d.line_id AND his.direction = d.direction" +
                " AND d.line_id = l.id AND his.halt_id = h.id" +
                " ORDER BY his.id DESC LIMIT 1";
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(query, null);
        try {
            if (cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            return readHistoryEntry(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Get the bookmarked halts, one per name, excluding those sharing the name of the specified halt.
     *
     * @param stop The search criteria.
     * @return A cursor with the following result columns:
     * _id (the halt id), halt name, halt latitude, and halt longitude.
     * @see #readHalt(android.database.Cursor)
     */
    public Cursor getBookmarkedHalts(Halt stop) {
        // Do not list the one being compared
        String query = "SELECT h.id AS _id, h.name, h.latitude, h.longitude" +
                " FROM bookmarks b, halts h" +
                " WHERE b.halt_id = h.id AND h.name != ?" +
                " GROUP BY h.name ORDER BY h.name";
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(query, new String[]{stop.getName()});
        return observeBookmarks(cursor);
    }

    /**
     * Get a cursor over all the STIB news ordered according to their position in the datastore.
     *
     * @return A cursor with the following result columns:
     * _id (actually the news item position), title, link, description, id, start, end, and image.
     * @see #readNewsItem(android.database.Cursor)
     */
    public Cursor getNews() {
        String query = "SELECT n.position AS _id, nt.title, n.link"
                + ", n.summary, n.id, n.start_date, n.end_date"
                + ", n.image FROM news n, news_titles nt"
                + " WHERE n.position = nt.rowid"
                + " ORDER BY _id ASC";
        return dbHelper.getReadableDatabase().rawQuery(query, null);
    }

    public void clearNews() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("news", null, null);
            db.delete("news_titles", null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Get a cursor over all the STIB news matching the search query.
     *
     * @param query The search query.
     * @return A cursor with the following result columns:
     * _id (actually the news item position), title, link, description, id, start, end, and image.
     * @see #readNewsItem(android.database.Cursor)
     */
    public Cursor searchNews(String query) {
        String sql = "SELECT n.position AS _id, nt.title, n.link"
                + ", n.summary, n.id, n.start_date, n.end_date"
                + ", n.image FROM news n, news_titles nt"
                + " WHERE n.position = nt.rowid"
                + " AND nt.title MATCH ? ORDER BY _id ASC";
        return dbHelper.getReadableDatabase().rawQuery(sql, new String[]{query});
    }

    /**
     * Read the current news entry from the given Cursor.
     *
     * @param cursor Cursor obtained from a news query.
     * @see #getNews()
     * @see #searchNews(String)
     */
    public static News readNewsItem(Cursor cursor) {
        return readNewsItem(cursor, null);
    }

    /**
     * Read the current news entry from the given Cursor into the given object.
     *
     * @param cursor Cursor obtained from a news query.
     * @param news   News instance to be reused, or null if you didn't reuse the previous result.
     * @see #getNews()
     * @see #searchNews(String)
     */
    public static News readNewsItem(Cursor cursor, News news) {
        if (news == null) {
            news = new News();
        }
        // Column 2 is link but goes to summary, column 3 is summary but goes to details, and
        // column 7 is image but goes to url. This mirrors the writes in replaceNews.
        news.setTitle(cursor.getString(1));
        news.setSummary(cursor.getString(2));
        news.setDetails(cursor.getString(3));
        news.setId(cursor.getString(4));
        news.setStartDate(new Date(cursor.getLong(5)));
        // A NULL end date stays null and is not turned into the epoch.
        news.setEndDate(cursor.isNull(6) ? null : new Date(cursor.getLong(6)));
        news.setUrl(cursor.getString(7));
        return news;
    }

    /**
     * Delete all current news and insert the specified ones.
     *
     * @param news The news to insert.
     */
    public void replaceNews(Iterable<News> news) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("news", null, null);
            db.delete("news_titles", null, null);

            // The counter still increases when an insert fails, so positions can have gaps but
            // always line up with the rowid in news_titles.
            int counter = 0;
            for (News item : news) {
                ContentValues values = new ContentValues();
                values.put("position", counter);
                // These pairings are the reverse of those in readNewsItem and must change together
                // with them.
                values.put("link", item.getSummary());
                values.put("summary", item.getDetails());
                values.put("id", item.getId());
                values.put("start_date", item.getStartDate().getTime());
                Date endDate = item.getEndDate();
                values.put("end_date", endDate == null ? null : endDate.getTime());
                values.put("image", item.getUrl());
                long id = db.insert("news", null, values);
                if (id != -1) {
                    // Update the FTS table
                    values.clear();
                    values.put("rowid", counter);
                    values.put("title", item.getTitle());
                    db.insert("news_titles", null, values);
                }
                counter++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private Cursor observeBookmarks(Cursor cursor) {
        IntentFilter filter = new IntentFilter("be.valrilix.stib.action.ADD_BOOKMARK");
        filter.addAction("be.valrilix.stib.action.REMOVE_BOOKMARK");
        // Each returned cursor registers a receiver. The caller must close it, or the receiver
        // stays registered.
        return new BroadcastCursor(cursor, context, filter);
    }

    private static class HistoryCursor extends BroadcastCursor {

        private final int lineId;
        private final int direction;
        private final int haltId;

        public HistoryCursor(Cursor cursor, Context context, int lineId, int direction, int haltId) {
            super(cursor, context, new IntentFilter("be.valrilix.stib.action.ADD_TO_HISTORY"));
            this.lineId = lineId;
            this.direction = direction;
            this.haltId = haltId;
        }

        @Override
        protected boolean shouldNotify(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // Notifies for every history change except the one about the excluded entry. When all
            // three fields are -1, every broadcast passes.
            return extras.getInt("line_id") != lineId
                    || extras.getInt("direction") != direction
                    || extras.getInt("halt_id") != haltId;
        }
    }
}
