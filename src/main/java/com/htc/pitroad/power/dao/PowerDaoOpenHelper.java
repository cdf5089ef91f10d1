package com.htc.pitroad.power.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import com.htc.pitroad.power.dao.migration.V1DaoMigration;
import com.htc.pitroad.util.LogUtil;

/**
 * Opens the power history database and keeps its rows across schema upgrades: a version 1
 * database is migrated step by step instead of being dropped.
 */
public class PowerDaoOpenHelper extends PowerDaoMaster.OpenHelper {

    private static final String TAG = "PowerDaoOpenHelper";

    public PowerDaoOpenHelper(Context context, String name, CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.logDebug(TAG, "[onUpgrade] from " + oldVersion + " to " + newVersion);
        if (oldVersion < 2) {
            new V1DaoMigration().migrate(db);
        }
        // tables that the older schema did not have
        PowerDaoMaster.createAllTables(db, true);
    }
}
