/*
 * Keeps one shared store. init creates the SQLite helper, and any read or write opens the
 * connection lazily, then reuses it until close. Rows are keyed by dataid, so saving an id again
 * replaces its row, and update falls back to an insert.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The analytics events waiting for upload, in the database "galmevel_analytics.db": the encoded
 * data, its id and a status (-2 unsent, 1001 failed and kept for retry).
 */
public final class EventStore {
	private static final EventStore instance = new EventStore();
	private SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	public static EventStore getInstance() {
		return instance;
	}

	/**
	 * Only the first call builds the helper, and later calls with another context keep it. The
	 * helper gets the application context, so no activity is referenced by it.
	 */
	public synchronized void init(Context context) {
		if (helper == null) {
			helper = new SQLiteOpenHelper(context.getApplicationContext(), "galmevel_analytics.db", null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					db.execSQL("CREATE TABLE events (dataid TEXT PRIMARY KEY, datainfo TEXT, status INTEGER)");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
	}

	/** Opens the database. */
	public synchronized void load() {
		open();
	}

	/**
	 * Returns null until init has run. Every public method then does nothing or returns an empty
	 * list.
	 */
	private SQLiteDatabase open() {
		if (db == null && helper != null) {
			db = helper.getWritableDatabase();
		}
		return db;
	}

	public synchronized void close() {
		if (db != null) {
			db.close();
			// Clearing the field lets the next call reopen the database through open.
			db = null;
		}
	}

	public synchronized void save(String data, String id, int status) {
		if (open() == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("dataid", id);
		values.put("datainfo", data);
		values.put("status", status);
		// CONFLICT_REPLACE turns a duplicate dataid into a replacement of the old row instead of a
		// failure.
		db.insertWithOnConflict("events", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Changes the row with this id, or adds it when there is none. */
	public synchronized void update(String data, String id, int status) {
		if (open() == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("datainfo", data);
		values.put("status", status);
		// update returns the number of changed rows. 0 means the id is new, so the row is inserted
		// with the same values.
		if (db.update("events", values, "dataid = ?", new String[] { id }) == 0) {
			save(data, id, status);
		}
	}

	/** Maps with the keys "datainfo" and "dataid". */
	public synchronized ArrayList getEvents(int status) {
		ArrayList events = new ArrayList();
		if (open() == null) {
			return events;
		}
		Cursor c = db.query("events", new String[] { "dataid", "datainfo" }, "status = ?",
				new String[] { String.valueOf(status) }, null, null, null);
		try {
			while (c.moveToNext()) {
				HashMap row = new HashMap();
				row.put("dataid", c.getString(0));
				row.put("datainfo", c.getString(1));
				events.add(row);
			}
		} finally {
			c.close();
		}
		return events;
	}

	public synchronized void delete(String id) {
		if (open() != null) {
			db.delete("events", "dataid = ?", new String[] { id });
		}
	}
}
