/*
 * Opens and versions the SQLite file named "applock", which holds the lock password, the protected
 * apps and the suggested apps. Every DAO gets its connection from getDatabase. It keeps one shared
 * writable handle in a static field and creates it on first use or after that handle has been
 * closed. SQLiteOpenHelper then calls onCreate for a new file, or onUpgrade when the stored
 * version is below DATABASE_VERSION.
 */
package com.htc.pitroad.applock.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.htc.pitroad.applock.util.AppLockLog;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this value makes existing installs run onUpgrade, with their stored version passed
	 * as oldVersion.
	 */
	private static final int DATABASE_VERSION = 4;
	
	private static SQLiteDatabase database;

	private DatabaseHelper(Context context, String dbName) {
		super(context, dbName, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		AppLockLog.logInfo("sqlite helper, on create");

		db.execSQL("CREATE TABLE IF NOT EXISTS password("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "type INTEGER  NOT NULL,"
				+ "pw TEXT  NOT NULL)");

		db.execSQL("CREATE TABLE protected_apps("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "package_name TEXT NOT NULL,"
				+ "has_been_unlocked INTEGER NOT NULL DEFAULT 0"
				+ ");");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS suggestion_apps("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "package_name TEXT NOT NULL"
				+ ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		AppLockLog.logInfo("sqlite helper, on upgrade");

		if (newVersion > oldVersion) {
			AppLockLog.logInfo("sqlite helper, on upgrade, old version:"
					+ oldVersion + ", new version:" + newVersion);

			// The cases fall through so that each old version gets every later step. From version
			// 2, suggestion_apps is created and then the unlocked column is added. From version 3,
			// only the column is added.
			switch (oldVersion) {
			case 1:
			case 2:
				db.execSQL("CREATE TABLE IF NOT EXISTS suggestion_apps("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
						+ "package_name TEXT NOT NULL"
						+ ");");
				// falls through: older versions also lack the unlocked column
			case 3:
				db.execSQL("ALTER TABLE protected_apps ADD COLUMN " + 
						"has_been_unlocked INTEGER NOT NULL DEFAULT 0");
				break;
			case 4:
				break;
			default:
				break;
			}
		}
	}
	

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		AppLockLog.logInfo("sqlite helper, on downgrade, old version:"
				+ oldVersion + "new version:" + newVersion);
	}

	/**
	 * Synchronized so that concurrent first calls cannot each open their own handle. The
	 * application context keeps the helper from holding a shorter-lived context.
	 */
	public static synchronized SQLiteDatabase getDatabase(Context context) {
		if (database == null || !database.isOpen()) {
			DatabaseHelper helper = new DatabaseHelper(
					context.getApplicationContext(), "applock");
			database = helper.getWritableDatabase();
		}
		return database;
	}
}
