/*
 * Defines the battery-history.db SQLite database, schema version 1, which holds a single
 * BATTERY_HISTORY table of timed level readings. SQLiteOpenHelper calls onCreate to build that
 * table the first time the file is opened.
 */
package com.htc.pitroad.power.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.htc.pitroad.util.LogUtil;

public class BatteryDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "battery-history.db";
    private static final int DATABASE_VERSION = 1;

    public BatteryDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _ID autoincrements, so each insert gets a larger id that is never reused, which lets
        // BatteryMonitor find the newest row by sorting on _ID; _TIME and _LEVEL reject nulls.
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append("BATTERY_HISTORY").append(" ( ");
        sb.append("_ID").append(" INTEGER PRIMARY KEY AUTOINCREMENT,  ");
        sb.append("_TIME").append(" INTEGER NOT NULL,  ");
        sb.append("_LEVEL").append(" INTEGER NOT NULL )");

        LogUtil.logDebug("BatteryDBHelper", "Create cmd is " + sb.toString());
        db.execSQL(sb.toString());
        LogUtil.logDebug("BatteryDBHelper", "Create cmd end");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.logDebug("BatteryDBHelper", "onUpgrade from " + oldVersion + " to " + newVersion);
        // When this branch is taken, it drops the table with all its rows and recreates it empty.
        if (oldVersion >= newVersion) {
            LogUtil.logDebug("BatteryDBHelper", "version downgrade");
            db.execSQL("DROP TABLE IF EXISTS BATTERY_HISTORY");
            onCreate(db);
        }
    }
}
