/*
 * Keeps pending requests in a SQLite file at schema version 1. EventStore inserts rows, and a
 * sender reads them in id order and deletes each one it delivers. getInstance keeps one helper per
 * application context and builds a new one when a different application context arrives.
 */
package velverix.context.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests kept until the server takes them, one table per CacheTable.
 */
public class CacheDatabase extends SQLiteOpenHelper {
	public enum CacheTable {
		ECachedApiCallsTbl
	}

	private static CacheDatabase instance = null;
	private final Context context;

	private CacheDatabase(Context context) {
		super(context, "velverix_cache.db", null, 1);
		this.context = context;
	}

	/**
	 * One instance per application context.
	 */
	public static synchronized CacheDatabase getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// Comparing against the application context lets callers holding different contexts of the
		// same app share one helper.
		if (instance == null || instance.context != appContext) {
			instance = new CacheDatabase(appContext);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table name comes from the enum constant's name, so renaming ECachedApiCallsTbl
		// changes the table that callers insert into, read and delete from.
		db.execSQL("CREATE TABLE " + CacheTable.ECachedApiCallsTbl + " (id INTEGER PRIMARY KEY"
				+ " AUTOINCREMENT, timestamp INTEGER, urlType INTEGER, reportType INTEGER, payload TEXT)");
	}

	/**
	 * With an empty upgrade, raising the version number leaves existing tables as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public long insert(CacheEntry entry) {
		ContentValues values = new ContentValues();
		values.put("timestamp", entry.timestamp);
		values.put("urlType", entry.urlType);
		values.put("reportType", entry.reportType);
		values.put("payload", entry.payload);
		// The row goes to whatever table the entry names, and SQLiteDatabase.insert returns the
		// new row id, or -1 on error.
		return getWritableDatabase().insert(entry.tableName, null, values);
	}

	/**
	 * Every entry of the table, oldest first.
	 */
	public List<CacheEntry> getEntries(CacheTable table) {
		List<CacheEntry> entries = new ArrayList<CacheEntry>();
		Cursor cursor = getReadableDatabase().query(table.toString(), null, null, null, null,
				null, "id ASC");
		try {
			// Only id, reportType and payload are read back, so timestamp, urlType and tableName
			// stay at their defaults in the returned entries.
			while (cursor.moveToNext()) {
				CacheEntry entry = new CacheEntry();
				entry.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
				entry.reportType = cursor.getInt(cursor.getColumnIndexOrThrow("reportType"));
				entry.payload = cursor.getString(cursor.getColumnIndexOrThrow("payload"));
				entries.add(entry);
			}
		} finally {
			cursor.close();
		}
		return entries;
	}

	public void delete(CacheTable table, long id) {
		getWritableDatabase().delete(table.toString(), "id = ?", new String[] { String.valueOf(id) });
	}
}
