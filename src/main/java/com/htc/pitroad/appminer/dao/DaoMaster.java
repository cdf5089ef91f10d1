/*
 * Ties together the four tables of schema version 11. The static helpers create or drop every
 * table in one call, and the open helpers decide what runs when the version on disk differs. A
 * DaoMaster built on an open database registers each DAO class and then hands out DaoSession
 * objects through newSession.
 */
package com.htc.pitroad.appminer.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.htc.pitroad.appminer.database.DatabaseUpgradeHelper;
import com.htc.pitroad.util.LogUtil;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {

    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        AppInfoPackageDao.createTable(db, ifNotExists);
        AppInfoProcessDao.createTable(db, ifNotExists);
        AppInfoPkgToProcsDao.createTable(db, ifNotExists);
        PowerWarningDao.createTable(db, ifNotExists);
    }
    
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        AppInfoPackageDao.dropTable(db, ifExists);
        AppInfoProcessDao.dropTable(db, ifExists);
        AppInfoPkgToProcsDao.dropTable(db, ifExists);
        PowerWarningDao.dropTable(db, ifExists);
    }
    
    public static abstract class AbstractOpenHelper extends SQLiteOpenHelper {

        public AbstractOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            // The same 11 appears in the onCreate log and the DaoMaster constructor. Raising it
            // here makes SQLiteOpenHelper call onUpgrade the next time an older database is
            // opened.
            super(context, name, factory, 11);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            LogUtil.logInfo("greenDAO", "Creating tables for schema version 11");
            // Uses false because onCreate runs on an empty database, so plain CREATE TABLE is
            // used. It would throw if a table already existed.
            createAllTables(db, false);
        }
    }
    
    public static class DatabaseOpenHelper extends AbstractOpenHelper {

        private Context context = null;

        public DatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
            this.context = context;
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtil.logInfo("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion);
            // Only a version pair accepted by checkUpgradeVersion goes through doUpgrade. Any
            // other pair falls back to createTables.
            if (DatabaseUpgradeHelper.checkUpgradeVersion(oldVersion, newVersion)) {
                DatabaseUpgradeHelper.doUpgrade(context, db, oldVersion, newVersion);
            } else {
                DatabaseUpgradeHelper.createTables(context, db);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtil.logInfo("greenDAO", "Downgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Downgrades do not check the versions. They always take the createTables path, the
            // same one a rejected upgrade uses.
            DatabaseUpgradeHelper.createTables(context, db);
        }
    }
    
    public DaoMaster(SQLiteDatabase db) {
        super(db, 11);
        registerDaoClass(AppInfoPackageDao.class);
        registerDaoClass(AppInfoProcessDao.class);
        registerDaoClass(AppInfoPkgToProcsDao.class);
        registerDaoClass(PowerWarningDao.class);
    }
    
    public DaoSession newSession() {
        // The default session uses IdentityScopeType.Session. Use the overload below to pick
        // another scope.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    


}
