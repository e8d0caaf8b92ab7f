/*
 * Creates and upgrades the app's SQLite database at schema version 4. onCreate builds tables for
 * lines, per-direction destinations, halts, bookmarks, history and news, plus a full-text table of
 * news titles. onUpgrade changes no tables. It only deletes a line-data file left by an older
 * version and asks DataRepository to reset the line data.
 */
package be.valrilix.stib.bookmark;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import be.valrilix.stib.api.DataRepository;

public class StibDatabaseHelper extends SQLiteOpenHelper {

    private final Context context;

    public StibDatabaseHelper(Context context) {
        // Raising this version number makes SQLiteOpenHelper call onUpgrade the next time an
        // existing database is opened.
        super(context, "nanoSTIB.sqlite", null, 4);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE lines (id INTEGER PRIMARY KEY, mode TEXT NOT NULL, foreground_color INTEGER NOT NULL, background_color INTEGER NOT NULL);");
        db.execSQL("CREATE TABLE destinations (line_id INTEGER NOT NULL, direction INTEGER NOT NULL, name TEXT, PRIMARY KEY(line_id, direction));");
        db.execSQL("CREATE TABLE halts (id INTEGER PRIMARY KEY, name TEXT, latitude REAL NOT NULL, longitude REAL NOT NULL);");
        db.execSQL("CREATE TABLE bookmarks (id INTEGER PRIMARY KEY AUTOINCREMENT, line_id INTEGER NOT NULL, direction INTEGER NOT NULL, halt_id INTEGER NOT NULL);");
        // A given line, direction and halt can be bookmarked only once; inserting the same triple
        // again violates this unique index.
        db.execSQL("CREATE UNIQUE INDEX bookmark_main_idx ON bookmarks (line_id, direction, halt_id)");
        db.execSQL("CREATE INDEX bookmark_halt_id_idx ON bookmarks (halt_id)");
        db.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, line_id INTEGER NOT NULL, direction INTEGER NOT NULL, halt_id INTEGER NOT NULL, timestamp INTEGER NOT NULL);");
        db.execSQL("CREATE UNIQUE INDEX history_main_idx ON history (line_id, direction, halt_id)");
        db.execSQL("CREATE INDEX history_halt_id_idx ON history (halt_id)");
        db.execSQL("CREATE TABLE news (position INTEGER PRIMARY KEY, link TEXT, summary TEXT, id TEXT, start_date INTEGER NOT NULL, end_date INTEGER, image TEXT);");
        // An fts3 virtual table lets SQLite run full-text MATCH queries on the news titles.
        db.execSQL("CREATE VIRTUAL TABLE news_titles USING fts3(title TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 stored lines.xml and versions 2 and 3 stored lines.json; for any other old
        // version no file is deleted.
        if (oldVersion == 1) {
            // Remove the old XML lines file
            context.getFileStreamPath("lines.xml").delete();
        } else if (oldVersion >= 2 && oldVersion <= 3) {
            // Remove the old JSON lines file
            context.getFileStreamPath("lines.json").delete();
        }
        // Every upgrade path reaches this reset, whatever the old version was.
        DataRepository.resetLineData(context);
    }

}
