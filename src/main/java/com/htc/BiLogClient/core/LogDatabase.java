/*
 * Stores logs in a local SQLite database with two tables, bi_logs (rows tagged by an environment
 * string) and twitter_event, behind one process-wide instance from getInstance. When the helper
 * opens, onCreate, onUpgrade or onDowngrade creates any missing tables. onOpen then probes each
 * table, drops and recreates any that fails a one-row query, and reinstalls the triggers that cap
 * row counts. Callers insert rows built by buildRecordValues, read batches ordered by timestamp as
 * LogRecord lists, and delete those records by _ID once handled. Most operations first call
 * ensureDatabase and log and swallow SQLiteException, returning false, zero or an empty list
 * instead.
 */
package com.htc.BiLogClient.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.htc.BiLogClient.logging.DeviceUtils;
import com.htc.BiLogClient.logging.Logger;

import java.util.ArrayList;
import java.util.List;

class LogDatabase extends SQLiteOpenHelper {
	/**
	 * Row handle returned by getLogs and getTwitterEvents: id is the _ID that deleteLog,
	 * deleteLogs and deleteTwitterEvents later match on, and content is the stored text.
	 */
	public static class LogRecord {
		long id;
		String content;
	}

	// This is used for ensure only ONE private database is created
	private static LogDatabase instance = null;

	/**
	 * Synchronized so concurrent first calls create only one helper; later calls ignore ctx and
	 * return the first instance.
	 */
	static synchronized LogDatabase getInstance(Context ctx) {
		if (null == instance) {
			instance = new LogDatabase(ctx);
		}

		return instance;
	}

	/**
	 * Set once from DeviceUtils.isHugeLogApp; createTriggers uses it to pick the bi_logs row cap,
	 * 1000 when true and 5000 otherwise.
	 */
	private final boolean compactMode;
	/**
	 * Opened in the constructor; ensureDatabase retries the open only while this is still null.
	 */
	private SQLiteDatabase database = null;

	private LogDatabase(Context context) {
		// The stored version is compared with 3, the same value as DATABASE_VERSION; a mismatch
		// routes through onUpgrade or onDowngrade, which only create missing tables.
		super(context, "BiLogClient", null, 3);

		compactMode = DeviceUtils.isHugeLogApp(context);
		// Opening here runs onCreate or onUpgrade and then onOpen, so tables and triggers exist
		// before getInstance returns; compactMode must already be set because onOpen reaches it
		// through createTriggers.
		database = getWritableDatabase();
	}

	private static final String logTag = "[BLCDB]";
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.info(logTag, "onCreate v" + DATABASE_VERSION);
		createTables(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		Logger.info(logTag, "onOpen v" + DATABASE_VERSION);
		// The DDL below needs a writable handle; repair runs before the triggers because dropping
		// a broken table also removes its trigger.
		if (!db.isReadOnly()) {
			repairTables(db);
			createTriggers(db);
		}
	}

	/**
	 * IF NOT EXISTS makes this a no-op on a database that already has the tables, so onCreate,
	 * onUpgrade and onDowngrade can all call it; columns of an existing table are not altered.
	 */
	private void createTables(SQLiteDatabase db) {
		String sql;

		sql = "CREATE TABLE IF NOT EXISTS bi_logs(_ID INTEGER PRIMARY KEY,"
			  + "timestamp INT,"
			  + "environment TEXT,"
			  + "content TEXT)";
		db.execSQL(sql);

		sql = "CREATE TABLE IF NOT EXISTS twitter_event(_ID INTEGER PRIMARY KEY,"
			  + "timestamp INT,"
			  + "content TEXT)";
		db.execSQL(sql);
	}

	private void createTriggers(SQLiteDatabase db) {
		String sql;

		// Dropping first lets the cap follow compactMode on every open, since CREATE IF NOT EXISTS
		// alone would keep whatever limit was installed before.
		sql = "DROP TRIGGER IF EXISTS DeleteOneRecordOnOverflow";
		db.execSQL(sql);

		int limit = compactMode ? 1000 : 5000;
		// After an insert that leaves more than limit rows, deletes every row sharing the smallest
		// timestamp; with limit 1000, the 1001st insert removes the oldest row or rows, leaving
		// 1000 or fewer.
		sql = String.format("CREATE TRIGGER IF NOT EXISTS DeleteOneRecordOnOverflow "
							+ "AFTER INSERT ON bi_logs "
							+ "FOR EACH ROW "
							+ "WHEN (SELECT COUNT(*) FROM bi_logs ) > %d "
							+ " BEGIN "
							+ "DELETE FROM bi_logs WHERE timestamp = (SELECT MIN(timestamp) FROM bi_logs); "
							+ "END;", limit);
		db.execSQL(sql);

		sql = "DROP TRIGGER IF EXISTS DeleteOneRecordOnOverflow_twitter";
		db.execSQL(sql);

		// set fixed limit for all applications
		sql = "CREATE TRIGGER IF NOT EXISTS DeleteOneRecordOnOverflow_twitter "
			  + "AFTER INSERT ON twitter_event "
			  + "FOR EACH ROW "
			  + "WHEN (SELECT COUNT(*) FROM twitter_event ) > 1000 "
			  + "BEGIN "
			  + "DELETE FROM twitter_event WHERE timestamp = (SELECT MIN(timestamp) FROM twitter_event); "
			  + "END;";
		db.execSQL(sql);
	}

	/**
	 * Each probe names every expected column with LIMIT 1, so a missing table or column throws
	 * SQLiteException; the failing table is then recreated empty and its rows are lost.
	 */
	private void repairTables(SQLiteDatabase db) {
		boolean corrupted;
		Cursor cursor = null;

		// a table that cannot be queried is treated as corrupted
		try {
			cursor = db.query("bi_logs",
				new String[] { "_ID", "timestamp", "environment", "content" },
				null,
				null,
				null,
				null,
				null,
				String.valueOf(1));
			corrupted = false;
		} catch (SQLiteException e) {
			Logger.severe(logTag, "Detected corrupted table bi_logs");
			corrupted = true;
		} finally {
			closeCursor(cursor);
		}
		if (corrupted) {
			String sql;

			// The trigger is removed along with the table; onOpen reinstalls it through
			// createTriggers right after this method returns.
			sql = "DROP TRIGGER IF EXISTS DeleteOneRecordOnOverflow";
			db.execSQL(sql);

			sql = "DROP TABLE IF EXISTS bi_logs";
			db.execSQL(sql);

			sql = "CREATE TABLE IF NOT EXISTS bi_logs(_ID INTEGER PRIMARY KEY,"
				  + "timestamp INT,"
				  + "environment TEXT,"
				  + "content TEXT)";
			db.execSQL(sql);
		}

		// Reset so the second probe's finally block works only on the cursor that probe opened.
		cursor = null;
		try {
			cursor = db.query("twitter_event",
				new String[] { "_ID", "timestamp", "content" },
				null,
				null,
				null,
				null,
				null,
				String.valueOf(1));
			corrupted = false;
		} catch (SQLiteException e) {
			Logger.severe(logTag, "Detected corrupted table twitter_event");
			corrupted = true;
		} finally {
			closeCursor(cursor);
		}
		if (corrupted) {
			String sql;

			sql = "DROP TRIGGER IF EXISTS DeleteOneRecordOnOverflow_twitter";
			db.execSQL(sql);

			sql = "DROP TABLE IF EXISTS twitter_event";
			db.execSQL(sql);

			sql = "CREATE TABLE IF NOT EXISTS twitter_event(_ID INTEGER PRIMARY KEY,"
				  + "timestamp INT,"
				  + "content TEXT)";
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		Logger.info(logTag, "onUpgrade v" + oldVer + "->v" + newVer);
		createTables(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVer, int newVer) {
		Logger.info(logTag, "onDowngrade v" + oldVer + "->v" + newVer);
		createTables(db);
	}

	/**
	 * Synchronized so concurrent callers open the handle once; returns false when the open throws,
	 * and callers then skip their work and return their default result.
	 */
	private synchronized boolean ensureDatabase() {
		boolean ok = true;
		if (null == database) {
			try {
				database = getWritableDatabase();
			} catch (Exception e) {
				Logger.warn(logTag, "Unable to open writable database", e);
				ok = false;
			}
		}

		return ok;
	}

	void insertLog(ContentValues vals) {
		if (ensureDatabase()) {
			try {
				// SQLiteDatabase.insert reports failure by returning -1 rather than throwing; that
				// id is only logged here.
				long id = database.insert("bi_logs", null, vals);
				Logger.trace(logTag, "Added BiLog " + id);
			} catch (SQLiteException e) {
				Logger.error(logTag, "Unable to create new record", e);
			}
		}
	}

	void insertTwitterEvent(ContentValues vals) {
		if (ensureDatabase()) {
			try {
				long id = database.insert("twitter_event", null, vals);
				Logger.trace(logTag, "Added TwitterEvent " + id);
			} catch (SQLiteException e) {
				Logger.error(logTag, "Unable to create new record", e);
			}
		}
	}

	/**
	 * LIMIT 1 with moveToNext tests for any row without scanning or counting the table.
	 */
	boolean hasLogs() {
		boolean found = false;

		if (ensureDatabase()) {
			Cursor cursor = null;

			try {
				cursor = database.query("bi_logs",
					new String[] { "_ID" },
					null,
					null,
					null,
					null,
					null,
					String.valueOf(1));
				if (null != cursor) {
					found = cursor.moveToNext();
				}
			} catch (SQLiteException e) {
				Logger.error(logTag, "Unable to query records", e);
			} finally {
				closeCursor(cursor);
			}
		}

		return found;
	}

	boolean hasLogsForEnvironment(String environment) {
		boolean found = false;

		if (ensureDatabase()) {
			Cursor cursor = null;

			try {
				cursor = database.query("bi_logs",
					new String[] { "_ID" },
					"environment=?",
					new String[] { environment },
					null,
					null,
					null,
					String.valueOf(1));
				if (null != cursor) {
					found = cursor.moveToNext();
				}
			} catch (SQLiteException e) {
				Logger.error(logTag, "Unable to query records", e);
			} finally {
				closeCursor(cursor);
			}
		}

		return found;
	}

	List<String> getEnvironments() {
		ArrayList<String> envList = new ArrayList<String>();

		if (ensureDatabase()) {
			Cursor cursor = null;

			try {
				// The leading true makes the query DISTINCT, so each environment is listed once;
				// null or empty values are skipped below.
				cursor = database.query(true,
					"bi_logs",
					new String[] { "environment" },
					null,
					null,
					null,
					null,
					null,
					null);
				if (null != cursor) {
					while (cursor.moveToNext()) {
						String env = cursor.getString(0);
						if (!TextUtils.isEmpty(env)) {
							envList.add(env);
						}
					}
				}
			} catch (SQLiteException e) {
				Logger.error(logTag, "Unable to query env list", e);
			} finally {
				closeCursor(cursor);
			}
		}

		return envList;
	}

	/**
	 * Orders by timestamp, newest first when latestFirst, capped at limit rows; a query failure
	 * yields an empty list.
	 */
	List<LogRecord> getLogs(String environment, int limit, boolean latestFirst) {
		Cursor cursor = null;
		String orderBy = "timestamp" + (latestFirst ? " DESC" : " ASC");
		ArrayList<LogRecord> records = new ArrayList<LogRecord>();

		try {
			cursor = database.query("bi_logs",
				new String[] { "_ID", "content" },
				"environment=?",
				new String[] { environment },
				null,
				null,
				orderBy,
				Integer.toString(limit));
			if (null != cursor) {
				while (cursor.moveToNext()) {
					LogRecord record = new LogRecord();
					record.id = cursor.getLong(0);
					record.content = cursor.getString(1);
					records.add(record);
				}
			}
		} catch (SQLiteException e) {
			Logger.error(logTag, "Unable to query records", e);
		} finally {
			closeCursor(cursor);
		}

		return records;
	}

	/**
	 * Builds a bi_logs row for insertLog; _ID is left out so SQLite assigns it as the INTEGER
	 * PRIMARY KEY.
	 */
	static ContentValues buildRecordValues(long timestamp, String environment, String content) {
		ContentValues values = new ContentValues();

		values.put("timestamp", timestamp);
		values.put("environment", environment);
		values.put("content", content);

		return values;
	}

	int countLogs(String environment) {
		int count = 0;

		if (ensureDatabase()) {
			Cursor cursor = null;

			try {
				// COUNT(*) always returns exactly one row, so moveToFirst and getInt(0) read the
				// total; count stays 0 if the query fails.
				cursor = database.rawQuery("SELECT COUNT(*) FROM bi_logs WHERE environment=?",
					new String[] { environment });

				if (null != cursor) {
					cursor.moveToFirst();
					count = cursor.getInt(0);
					Logger.trace(logTag, "BiLog Count = " + count);
				}
			} catch (SQLiteException e) {
				Logger.error(logTag, "Unable to query record count", e);
			} finally {
				closeCursor(cursor);
			}
		}

		return count;
	}

	void deleteLog(LogRecord record) {
		try {
			database.delete("bi_logs", "_ID=" + record.id, null);
		} catch (SQLiteException e) {
			Logger.error(logTag, "Unable to delete record", e);
		}
	}

	/**
	 * Joins the ids into one IN list, e.g. ids 4, 7, 9 give "_ID IN (4,7,9)"; a null or empty list
	 * does nothing.
	 */
	void deleteLogs(List<LogRecord> records) {
		if ((null != records) && (records.size() != 0)) {
			StringBuilder sb = new StringBuilder();

			for (LogRecord record : records) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(record.id);
			}

			try {
				database.delete("bi_logs", "_ID IN (" + sb + ")", null);
			} catch (SQLiteException e) {
				Logger.error(logTag, "Unable to delete records", e);
			}
		}
	}

	void clearLogs() {
		if (ensureDatabase()) {
			try {
				database.delete("bi_logs", null, null);
			} catch (SQLiteException e) {
				Logger.error(logTag, "Unable to delete records", e);
			}
		}
	}

	boolean hasTwitterEvents() {
		boolean found = false;

		if (ensureDatabase()) {
			Cursor cursor = null;

			try {
				cursor = database.query("twitter_event",
					new String[] { "_ID" },
					null,
					null,
					null,
					null,
					null,
					String.valueOf(1));
				if (null != cursor) {
					found = cursor.moveToNext();
				}
			} catch (SQLiteException e) {
				Logger.error(logTag, "Unable to query records", e);
			} finally {
				closeCursor(cursor);
			}
		}

		return found;
	}

	/**
	 * Oldest first by timestamp, at most limit rows; empty list when the database cannot be opened
	 * or the query fails.
	 */
	List<LogRecord> getTwitterEvents(int limit) {
		Cursor cursor = null;
		ArrayList<LogRecord> records = new ArrayList<LogRecord>();

		if (ensureDatabase()) {
			try {
				cursor = database.query("twitter_event",
					new String[] { "_ID", "content" },
					null,
					null,
					null,
					null,
					"timestamp ASC",
					Integer.toString(limit));
				if (null != cursor) {
					while (cursor.moveToNext()) {
						LogRecord record = new LogRecord();
						record.id = cursor.getLong(0);
						record.content = cursor.getString(1);
						records.add(record);
					}
				}
			} catch (SQLiteException e) {
				Logger.error(logTag, "Unable to query records", e);
			} finally {
				closeCursor(cursor);
			}
		}

		return records;
	}

	void deleteTwitterEvents(List<LogRecord> records) {
		if ((null != records) && (records.size() != 0)) {
			StringBuilder sb = new StringBuilder();

			for (LogRecord record : records) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(record.id);
			}

			try {
				database.delete("twitter_event", "_ID IN (" + sb + ")", null);
			} catch (SQLiteException e) {
				Logger.error(logTag, "Unable to delete records", e);
			}
		}
	}

	void clearTwitterEvents() {
		if (ensureDatabase()) {
			try {
				database.delete("twitter_event", null, null);
			} catch (SQLiteException e) {
				Logger.error(logTag, "Unable to delete records", e);
			}
		}
	}

	/**
	 * Skips null or already closed cursors and logs a close failure instead of throwing, so it can
	 * run in any finally block.
	 */
	private static void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			try {
				cursor.close();
			} catch (Exception e) {
				Logger.warn(logTag, "Unable to close cursor", e);
			}
		}
	}

	/**
	 * Shown in the lifecycle log lines; holds the same value as the version passed to the helper
	 * constructor.
	 */
	private static final int DATABASE_VERSION = 3;
}
