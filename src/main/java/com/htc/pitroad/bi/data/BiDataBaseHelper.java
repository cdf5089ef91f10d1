/*
 * Creates and manages the SQLite file BiDataBase.db at schema version 1, with two tables,
 * prd_accum and prd_app_usage, which BiProvider reads and merges into. Any version change, up or
 * down, drops both tables and recreates them empty.
 */
package com.htc.pitroad.bi.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.htc.pitroad.bi.BiUtils;

public class BiDataBaseHelper extends SQLiteOpenHelper {

    public BiDataBaseHelper(Context context) {
        super(context, "BiDataBase.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        log.debug("BiDataBaseHelper", "[onCreate]");
        // The composite primary key makes a second insert with the same category, action and label
        // fail, and BiProvider catches that failure to merge the value instead.
        final String QUERY_CreateAccumEventTable = "CREATE TABLE IF NOT EXISTS prd_accum (category TEXT NOT NULL,action TEXT NOT NULL,label TEXT NOT NULL,value INTEGER NOT NULL, PRIMARY KEY (category,action,label) ) ";
        sqLiteDatabase.execSQL(QUERY_CreateAccumEventTable);

        // Keyed by pkg_name alone, so each package has one row whatever its date.
        final String QUERY_CreateAppUsageTable = "CREATE TABLE IF NOT EXISTS prd_app_usage (date TEXT NOT NULL,pkg_name TEXT NOT NULL,count INTEGER NOT NULL,elapse_time INTEGER NOT NULL, PRIMARY KEY (pkg_name) ) ";
        sqLiteDatabase.execSQL(QUERY_CreateAppUsageTable);
    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        log.debug("BiDataBaseHelper", "[onDowngrade]");
        // Downgrade reuses the upgrade path, so it also discards all stored rows.
        onUpgrade(sqLiteDatabase, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        log.debug("BiDataBaseHelper", "[onUpgrade] delete old one");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS prd_accum");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS prd_app_usage");
        onCreate(sqLiteDatabase);
    }

    @Override
    public void onOpen(SQLiteDatabase sqLiteDatabase) {
        log.debug("BiDataBaseHelper", "[onOpen]");
        super.onOpen(sqLiteDatabase);
    }


    private final String tag = "BiDataBaseHelper";
    private static BiUtils.BiLog log;
}
