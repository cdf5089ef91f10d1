/*
 * Maps AppInfoPackage objects to rows of the APP_INFO_PACKAGE SQLite table for the greenDAO base
 * class, keyed by package name. createTable and dropTable issue the DDL. bindValues copies an
 * entity's fields into a prepared statement, and the two readEntity methods build a new entity
 * from a cursor row or refill an existing one. These methods share one column order, which they
 * must keep in step: property ordinal n is cursor column offset+n and statement slot n+1. Booleans
 * are stored as 1 or 0. The five nullable fields are left unbound when null and come back as null.
 */
package com.htc.pitroad.appminer.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "APP_INFO_PACKAGE".
*/
public class AppInfoPackageDao extends AbstractDao<AppInfoPackage, String> {

    /**
     * The same table name is written literally into the SQL of createTable and dropTable, so a
     * rename has to change all three places together.
     */
    public static final String TABLENAME = "APP_INFO_PACKAGE";

    /**
     * Properties of entity AppInfoPackage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the ordinal, which is also the column's cursor index relative to
         * offset and one less than its bind slot. The fourth argument is true only here, which
         * marks PACKAGE_NAME as the primary key.
         */
        public final static Property PackageName = new Property(0, String.class, "PackageName", true, "PACKAGE_NAME");
        public final static Property AppName = new Property(1, String.class, "AppName", false, "APP_NAME");
        public final static Property VersionName = new Property(2, String.class, "VersionName", false, "VERSION_NAME");
        public final static Property VersionCode = new Property(3, int.class, "VersionCode", false, "VERSION_CODE");
        public final static Property AppCategory = new Property(4, String.class, "AppCategory", false, "APP_CATEGORY");
        public final static Property TargetSDK = new Property(5, int.class, "TargetSDK", false, "TARGET_SDK");
        public final static Property Permission = new Property(6, String.class, "Permission", false, "PERMISSION");
        /**
         * Boolean properties such as this one live in INTEGER columns as 1 or 0, written by
         * bindValues and read back with getShort(...) != 0.
         */
        public final static Property Builtin = new Property(7, boolean.class, "Builtin", false, "BUILTIN");
        /**
         * This uses Long.class rather than long.class because LAST_LAUNCH_DATE may hold NULL;
         * InstalledDate at ordinal 24 is the other nullable integer property.
         */
        public final static Property LastLaunchDate = new Property(8, Long.class, "LastLaunchDate", false, "LAST_LAUNCH_DATE");
        public final static Property GameTuning = new Property(9, int.class, "GameTuning", false, "GAME_TUNING");
        public final static Property SyncGameTuningStatus = new Property(10, boolean.class, "SyncGameTuningStatus", false, "SYNC_GAME_TUNING_STATUS");
        public final static Property AppLock = new Property(11, int.class, "AppLock", false, "APP_LOCK");
        public final static Property SyncAppLockStatus = new Property(12, boolean.class, "SyncAppLockStatus", false, "SYNC_APP_LOCK_STATUS");
        public final static Property SyncMemoryStatus = new Property(13, boolean.class, "SyncMemoryStatus", false, "SYNC_MEMORY_STATUS");
        public final static Property ServerMemoryPeak = new Property(14, long.class, "ServerMemoryPeak", false, "SERVER_MEMORY_PEAK");
        public final static Property ServerMemoryAverage = new Property(15, long.class, "ServerMemoryAverage", false, "SERVER_MEMORY_AVERAGE");
        public final static Property ServerGameTuningRate = new Property(16, double.class, "ServerGameTuningRate", false, "SERVER_GAME_TUNING_RATE");
        public final static Property ServerGameTuningCount = new Property(17, long.class, "ServerGameTuningCount", false, "SERVER_GAME_TUNING_COUNT");
        public final static Property ServerGameTuningDevices = new Property(18, long.class, "ServerGameTuningDevices", false, "SERVER_GAME_TUNING_DEVICES");
        public final static Property ServerAppLockRate = new Property(19, double.class, "ServerAppLockRate", false, "SERVER_APP_LOCK_RATE");
        public final static Property ServerAppLockCount = new Property(20, long.class, "ServerAppLockCount", false, "SERVER_APP_LOCK_COUNT");
        public final static Property ServerAppLockDevices = new Property(21, long.class, "ServerAppLockDevices", false, "SERVER_APP_LOCK_DEVICES");
        public final static Property QueryServerStatus = new Property(22, int.class, "QueryServerStatus", false, "QUERY_SERVER_STATUS");
        public final static Property AutoStartGuard = new Property(23, int.class, "AutoStartGuard", false, "AUTO_START_GUARD");
        public final static Property InstalledDate = new Property(24, Long.class, "InstalledDate", false, "INSTALLED_DATE");
        public final static Property AutoStopNotification = new Property(25, boolean.class, "AutoStopNotification", false, "AUTO_STOP_NOTIFICATION");
        public final static Property PowerPolicy = new Property(26, int.class, "PowerPolicy", false, "POWER_POLICY");
        public final static Property UID = new Property(27, int.class, "UID", false, "UID");
        public final static Property ForegroundPower = new Property(28, double.class, "ForegroundPower", false, "FOREGROUND_POWER");
        public final static Property ServerForegroundPower = new Property(29, double.class, "ServerForegroundPower", false, "SERVER_FOREGROUND_POWER");
        public final static Property SyncForegroundPowerStatus = new Property(30, boolean.class, "SyncForegroundPowerStatus", false, "SYNC_FOREGROUND_POWER_STATUS");
        public final static Property BackgroundPower = new Property(31, double.class, "BackgroundPower", false, "BACKGROUND_POWER");
        public final static Property ServerBackgroundPower = new Property(32, double.class, "ServerBackgroundPower", false, "SERVER_BACKGROUND_POWER");
        public final static Property SyncBackgroundPowerStatus = new Property(33, boolean.class, "SyncBackgroundPowerStatus", false, "SYNC_BACKGROUND_POWER_STATUS");
    };


    /**
     * The config and session go straight to the greenDAO base class, which runs the statements
     * that the overrides below fill and read.
     */
    public AppInfoPackageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the SQL starts CREATE TABLE IF NOT EXISTS "APP_INFO_PACKAGE", so
        // running it against a database that already has the table does nothing instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns are declared in ordinal order 0 to 33. Only VERSION_NAME, APP_CATEGORY,
        // PERMISSION, LAST_LAUNCH_DATE and INSTALLED_DATE allow NULL, and these match the fields
        // that bindValues may leave unbound. A new column has to go at the same position here, in
        // Properties, in bindValues and in both readEntity methods.
        db.execSQL("CREATE TABLE " + constraint + "\"APP_INFO_PACKAGE\" (" + //
                "\"PACKAGE_NAME\" TEXT PRIMARY KEY NOT NULL ," + // 0: PackageName
                "\"APP_NAME\" TEXT NOT NULL ," + // 1: AppName
                "\"VERSION_NAME\" TEXT," + // 2: VersionName
                "\"VERSION_CODE\" INTEGER NOT NULL ," + // 3: VersionCode
                "\"APP_CATEGORY\" TEXT," + // 4: AppCategory
                "\"TARGET_SDK\" INTEGER NOT NULL ," + // 5: TargetSDK
                "\"PERMISSION\" TEXT," + // 6: Permission
                "\"BUILTIN\" INTEGER NOT NULL ," + // 7: Builtin
                "\"LAST_LAUNCH_DATE\" INTEGER," + // 8: LastLaunchDate
                "\"GAME_TUNING\" INTEGER NOT NULL DEFAULT(0)," + // 9: GameTuning
                "\"SYNC_GAME_TUNING_STATUS\" INTEGER NOT NULL DEFAULT(0)," + // 10: SyncGameTuningStatus
                "\"APP_LOCK\" INTEGER NOT NULL DEFAULT(0)," + // 11: AppLock
                "\"SYNC_APP_LOCK_STATUS\" INTEGER NOT NULL DEFAULT(0)," + // 12: SyncAppLockStatus
                "\"SYNC_MEMORY_STATUS\" INTEGER NOT NULL DEFAULT(0)," + // 13: SyncMemoryStatus
                "\"SERVER_MEMORY_PEAK\" INTEGER NOT NULL DEFAULT(0)," + // 14: ServerMemoryPeak
                "\"SERVER_MEMORY_AVERAGE\" INTEGER NOT NULL DEFAULT(0)," + // 15: ServerMemoryAverage
                "\"SERVER_GAME_TUNING_RATE\" REAL NOT NULL DEFAULT(0)," + // 16: ServerGameTuningRate
                "\"SERVER_GAME_TUNING_COUNT\" INTEGER NOT NULL DEFAULT(0)," + // 17: ServerGameTuningCount
                "\"SERVER_GAME_TUNING_DEVICES\" INTEGER NOT NULL DEFAULT(0)," + // 18: ServerGameTuningDevices
                "\"SERVER_APP_LOCK_RATE\" REAL NOT NULL DEFAULT(0)," + // 19: ServerAppLockRate
                "\"SERVER_APP_LOCK_COUNT\" INTEGER NOT NULL DEFAULT(0)," + // 20: ServerAppLockCount
                "\"SERVER_APP_LOCK_DEVICES\" INTEGER NOT NULL DEFAULT(0)," + // 21: ServerAppLockDevices
                "\"QUERY_SERVER_STATUS\" INTEGER NOT NULL DEFAULT(0)," + // 22: QueryServerStatus
                "\"AUTO_START_GUARD\" INTEGER NOT NULL DEFAULT(0)," + // 23: AutoStartGuard
                "\"INSTALLED_DATE\" INTEGER DEFAULT(0)," + // 24: InstalledDate
                "\"AUTO_STOP_NOTIFICATION\" INTEGER NOT NULL DEFAULT(0)," + // 25: AutoStopNotification
                "\"POWER_POLICY\" INTEGER NOT NULL DEFAULT(0)," + // 26: PowerPolicy
                "\"UID\" INTEGER NOT NULL DEFAULT(0)," + // 27: UID
                "\"FOREGROUND_POWER\" REAL NOT NULL DEFAULT(0)," + // 28: ForegroundPower
                "\"SERVER_FOREGROUND_POWER\" REAL NOT NULL DEFAULT(0)," + // 29: ServerForegroundPower
                "\"SYNC_FOREGROUND_POWER_STATUS\" INTEGER NOT NULL DEFAULT(0)," + // 30: SyncForegroundPowerStatus
                "\"BACKGROUND_POWER\" REAL NOT NULL DEFAULT(0)," + // 31: BackgroundPower
                "\"SERVER_BACKGROUND_POWER\" REAL NOT NULL DEFAULT(0)," + // 32: ServerBackgroundPower
                "\"SYNC_BACKGROUND_POWER_STATUS\" INTEGER NOT NULL DEFAULT(0));"); // 33: SyncBackgroundPowerStatus
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, the DROP fails with an SQL error when the table is absent; with
        // true it does nothing in that case.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"APP_INFO_PACKAGE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, AppInfoPackage entity) {
        // A statement may be used for more than one entity, so its bindings are cleared first.
        // Otherwise a nullable slot skipped below would keep the previous entity's value instead
        // of becoming NULL.
        stmt.clearBindings();
 
        // The package name fills slot 1 (PACKAGE_NAME) and the label fills slot 2 (APP_NAME). Both
        // columns are NOT NULL and bindString rejects null, so an entity missing either value
        // cannot be written.
        stmt.bindString(1, entity.getPackageName());
        stmt.bindString(2, entity.getLabel());
 
        // A null version leaves slot 3 unbound, which stores NULL in VERSION_NAME; the readEntity
        // methods turn that back into null.
        String Version = entity.getVersion();
        if (Version != null) {
            stmt.bindString(3, Version);
        }
        stmt.bindLong(4, entity.getVersionCode());
 
        // The local ProcessName holds the app category, which goes to slot 5 (APP_CATEGORY); null
        // leaves that column NULL.
        String ProcessName = entity.getAppCategory();
        if (ProcessName != null) {
            stmt.bindString(5, ProcessName);
        }
        stmt.bindLong(6, entity.getTargetSdk());
 
        // The local installer holds the permission string, which goes to slot 7 (PERMISSION); null
        // leaves that column NULL.
        String installer = entity.getPermission();
        if (installer != null) {
            stmt.bindString(7, installer);
        }
        // isSystem fills BUILTIN with 1 or 0. On the way back, any nonzero value reads as true.
        stmt.bindLong(8, entity.isSystem() ? 1L: 0L);
 
        // getLastUsed fills LAST_LAUNCH_DATE at slot 9. A null Long leaves the column NULL rather
        // than writing 0.
        Long lastUsed = entity.getLastUsed();
        if (lastUsed != null) {
            stmt.bindLong(9, lastUsed);
        }
        // From here on, each slot is the matching ordinal plus one. For example, GameTuning
        // (ordinal 9) binds to slot 10 and is read back at offset+9.
        stmt.bindLong(10, entity.getGameTuning());
        stmt.bindLong(11, entity.isSyncGameTuningStatus() ? 1L: 0L);
        stmt.bindLong(12, entity.getAppLock());
        stmt.bindLong(13, entity.isSyncAppLockStatus() ? 1L: 0L);
        stmt.bindLong(14, entity.isSyncMemoryStatus() ? 1L: 0L);
        stmt.bindLong(15, entity.getServerMemoryPeak());
        stmt.bindLong(16, entity.getServerMemoryAverage());
        // Rates are bound with bindDouble, so the fraction is kept in the REAL column; for
        // example, 0.25 is stored as 0.25, not truncated to 0.
        stmt.bindDouble(17, entity.getServerGameTuningRate());
        stmt.bindLong(18, entity.getServerGameTuningCount());
        stmt.bindLong(19, entity.getServerGameTuningDevices());
        stmt.bindDouble(20, entity.getServerAppLockRate());
        stmt.bindLong(21, entity.getServerAppLockCount());
        stmt.bindLong(22, entity.getServerAppLockDevices());
        stmt.bindLong(23, entity.getQueryServerStatus());
        stmt.bindLong(24, entity.getAutoStartGuard());
 
        // The local lastWarning holds the installed date for slot 25 (INSTALLED_DATE); null leaves
        // the slot unbound and the column NULL.
        Long lastWarning = entity.getInstalledDate();
        if (lastWarning != null) {
            stmt.bindLong(25, lastWarning);
        }
        stmt.bindLong(26, entity.isAutoStopNotification() ? 1L: 0L);
        stmt.bindLong(27, entity.getPowerPolicy());
        // getUid fills slot 28, which is the UID column at ordinal 27.
        stmt.bindLong(28, entity.getUid());
        stmt.bindDouble(29, entity.getForegroundPower());
        stmt.bindDouble(30, entity.getServerForegroundPower());
        stmt.bindLong(31, entity.isSyncForegroundPowerStatus() ? 1L: 0L);
        stmt.bindDouble(32, entity.getBackgroundPower());
        stmt.bindDouble(33, entity.getServerBackgroundPower());
        // Slot 34 is the last of 34 slots, one for each column that createTable declares.
        stmt.bindLong(34, entity.isSyncBackgroundPowerStatus() ? 1l: 0l);
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the package name in the entity's first column. The offset lets the entity's
        // columns start anywhere in a wider cursor row.
        return cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public AppInfoPackage readEntity(Cursor cursor, int offset) {
        // Column offset+n feeds constructor argument n, so the argument order must follow the
        // ordinals. isNull checks guard only the five nullable columns, so a NULL there becomes a
        // null field. For the booleans, getShort(...) != 0 turns a stored 1 or 0 back into true or
        // false.
        AppInfoPackage entity = new AppInfoPackage( //
            cursor.getString(offset + 0), // PackageName
            cursor.getString(offset + 1), // AppName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // VersionName
            cursor.getInt(offset + 3), // VersionCode
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // AppCategory
            cursor.getInt(offset + 5), // TargetSDK
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // Permission
            cursor.getShort(offset + 7) != 0, // Builtin
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // LastLaunchDate
            cursor.getInt(offset + 9), // GameTuning
            cursor.getShort(offset + 10) != 0, // SyncGameTuningStatus
            cursor.getInt(offset + 11), // AppLock
            cursor.getShort(offset + 12) != 0, // SyncAppLockStatus
            cursor.getShort(offset + 13) != 0, // SyncMemoryStatus
            cursor.getLong(offset + 14), // ServerMemoryPeak
            cursor.getLong(offset + 15), // ServerMemoryAverage
            cursor.getDouble(offset + 16), // ServerGameTuningRate
            cursor.getLong(offset + 17), // ServerGameTuningCount
            cursor.getLong(offset + 18), // ServerGameTuningDevices
            cursor.getDouble(offset + 19), // ServerAppLockRate
            cursor.getLong(offset + 20), // ServerAppLockCount
            cursor.getLong(offset + 21), // ServerAppLockDevices
            cursor.getInt(offset + 22), // QueryServerStatus
            cursor.getInt(offset + 23), // AutoStartGuard
            cursor.isNull(offset + 24) ? null : cursor.getLong(offset + 24), // InstalledDate
            cursor.getShort(offset + 25) != 0, // AutoStopNotification
            cursor.getInt(offset + 26), // PowerPolicy
            cursor.getInt(offset + 27), // UID
            cursor.getDouble(offset + 28), // ForegroundPower
            cursor.getDouble(offset + 29), // ServerForegroundPower
            cursor.getShort(offset + 30) != 0, // SyncForegroundPowerStatus
            cursor.getDouble(offset + 31), // BackgroundPower
            cursor.getDouble(offset + 32), // ServerBackgroundPower
            cursor.getShort(offset + 33) != 0 // SyncBackgroundPowerStatus
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AppInfoPackage entity, int offset) {
        // This refills an existing instance in place, using the same column-to-field mapping as
        // the constructor call above. The first setter also overwrites the package name, which is
        // the entity's key.
        entity.setPackageName(cursor.getString(offset + 0));
        entity.setLabel(cursor.getString(offset + 1));
        entity.setVersion(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setVersionCode(cursor.getInt(offset + 3));
        entity.setAppCategory(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTargetSdk(cursor.getInt(offset + 5));
        entity.setPermission(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        // setSystem receives BUILTIN. The setters follow the entity's own field names rather than
        // the column names, as the getters in bindValues do.
        entity.setSystem(cursor.getShort(offset + 7) != 0);
        entity.setLastUsed(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setGameTuning(cursor.getInt(offset + 9));
        entity.setSyncGameTuningStatus(cursor.getShort(offset + 10) != 0);
        entity.setAppLock(cursor.getInt(offset + 11));
        entity.setSyncAppLockStatus(cursor.getShort(offset + 12) != 0);
        entity.setSyncMemoryStatus(cursor.getShort(offset + 13) != 0);
        entity.setServerMemoryPeak(cursor.getLong(offset + 14));
        entity.setServerMemoryAverage(cursor.getLong(offset + 15));
        entity.setServerGameTuningRate(cursor.getDouble(offset + 16));
        entity.setServerGameTuningCount(cursor.getLong(offset + 17));
        entity.setServerGameTuningDevices(cursor.getLong(offset + 18));
        entity.setServerAppLockRate(cursor.getDouble(offset + 19));
        entity.setServerAppLockCount(cursor.getLong(offset + 20));
        entity.setServerAppLockDevices(cursor.getLong(offset + 21));
        entity.setQueryServerStatus(cursor.getInt(offset + 22));
        entity.setAutoStartGuard(cursor.getInt(offset + 23));
        // INSTALLED_DATE may be NULL, so a NULL there becomes a null Long instead of a number.
        entity.setInstalledDate(cursor.isNull(offset + 24) ? null : cursor.getLong(offset + 24));
        entity.setAutoStopNotification(cursor.getShort(offset + 25) != 0);
        entity.setPowerPolicy(cursor.getInt(offset + 26));
        entity.setUid(cursor.getInt(offset + 27));
        entity.setForegroundPower(cursor.getDouble(offset + 28));
        entity.setServerForegroundPower(cursor.getDouble(offset + 29));
        entity.setSyncForegroundPowerStatus(cursor.getShort(offset + 30) != 0);
        entity.setBackgroundPower(cursor.getDouble(offset + 31));
        entity.setServerBackgroundPower(cursor.getDouble(offset + 32));
        entity.setSyncBackgroundPowerStatus(cursor.getShort(offset + 33) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(AppInfoPackage entity, long rowId) {
        // Unsupported or missing PK type
        return entity.getPackageName();
    } 
    
    /** @inheritdoc */
    @Override
    public String getKey(AppInfoPackage entity) {
        // A null entity gives a null key. Otherwise the key is the package name, the same value
        // that readKey takes from column offset+0.
        if(entity != null) {
            return entity.getPackageName();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // This always returns true, so the base class treats AppInfoPackage instances as
        // updateable.
        return true;
    }
    
}
