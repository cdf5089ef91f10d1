package com.htc.pitroad.power.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of the power history database (schema version 2): knows its DAOs and opens sessions.
 * Version 2 added the process name to BACKGROUND_HISTORY.
 */
public class PowerDaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 2;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        BackgroundHistoryDao.createTable(db, ifNotExists);
        ForegroundHistoryDao.createTable(db, ifNotExists);
        UidPowerUsageDao.createTable(db, ifNotExists);
        PowerProfileDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        BackgroundHistoryDao.dropTable(db, ifExists);
        ForegroundHistoryDao.dropTable(db, ifExists);
        UidPowerUsageDao.dropTable(db, ifExists);
        PowerProfileDao.dropTable(db, ifExists);
    }

    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }

    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public PowerDaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(BackgroundHistoryDao.class);
        registerDaoClass(ForegroundHistoryDao.class);
        registerDaoClass(UidPowerUsageDao.class);
        registerDaoClass(PowerProfileDao.class);
    }

    public PowerDaoSession newSession() {
        return new PowerDaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public PowerDaoSession newSession(IdentityScopeType type) {
        return new PowerDaoSession(db, type, daoConfigMap);
    }

}
