/*
 * Maps AppInfoProcess objects to rows of the APP_INFO_PROCESS SQLite table for the greenDAO base
 * class, keyed by process name. createTable and dropTable issue the DDL. bindValues writes an
 * entity into a prepared statement, and the two readEntity methods rebuild or refill an entity
 * from a cursor row. All of them follow one column order: ordinal n is cursor column offset+n and
 * bind slot n+1. The two nullable fields, a Long launch date and a Date collect date, are left
 * unbound when null, and the Date is stored as milliseconds.
 */
package com.htc.pitroad.appminer.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "APP_INFO_PROCESS".
*/
public class AppInfoProcessDao extends AbstractDao<AppInfoProcess, String> {

    /**
     * The same name appears literally in the createTable and dropTable SQL, so all three must
     * change together.
     */
    public static final String TABLENAME = "APP_INFO_PROCESS";

    /**
     * Properties of entity AppInfoProcess.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The fourth argument, true here, makes PROCESS_NAME the primary key. Ordinals 0 to 13
         * give each column's cursor index from offset and, plus one, its bind slot.
         */
        public final static Property ProcessName = new Property(0, String.class, "ProcessName", true, "PROCESS_NAME");
        /**
         * LastLaunchDate (a Long) and DataUsageLastCollectDate (a Date) are the two properties
         * whose columns may be NULL; every other property is a primitive long.
         */
        public final static Property LastLaunchDate = new Property(1, Long.class, "LastLaunchDate", false, "LAST_LAUNCH_DATE");
        public final static Property MemoryPeak = new Property(2, long.class, "MemoryPeak", false, "MEMORY_PEAK");
        public final static Property MemoryAverage = new Property(3, long.class, "MemoryAverage", false, "MEMORY_AVERAGE");
        public final static Property DataUsageToday = new Property(4, long.class, "DataUsageToday", false, "DATA_USAGE_TODAY");
        public final static Property DataUsageLast1stDay = new Property(5, long.class, "DataUsageLast1stDay", false, "DATA_USAGE_LAST1ST_DAY");
        public final static Property DataUsageLast2ndDay = new Property(6, long.class, "DataUsageLast2ndDay", false, "DATA_USAGE_LAST2ND_DAY");
        public final static Property DataUsageLast3thDay = new Property(7, long.class, "DataUsageLast3thDay", false, "DATA_USAGE_LAST3TH_DAY");
        public final static Property DataUsageLast4thDay = new Property(8, long.class, "DataUsageLast4thDay", false, "DATA_USAGE_LAST4TH_DAY");
        public final static Property DataUsageLast5thDay = new Property(9, long.class, "DataUsageLast5thDay", false, "DATA_USAGE_LAST5TH_DAY");
        public final static Property DataUsageLast6thDay = new Property(10, long.class, "DataUsageLast6thDay", false, "DATA_USAGE_LAST6TH_DAY");
        public final static Property DataUsageLastBoot = new Property(11, long.class, "DataUsageLastBoot", false, "DATA_USAGE_LAST_BOOT");
        public final static Property DataUsageLastCollect = new Property(12, long.class, "DataUsageLastCollect", false, "DATA_USAGE_LAST_COLLECT");
        /**
         * The Date is kept in an INTEGER column as milliseconds from getTime() and rebuilt with
         * new Date(millis).
         */
        public final static Property DataUsageLastCollectDate = new Property(13, java.util.Date.class, "DataUsageLastCollectDate", false, "DATA_USAGE_LAST_COLLECT_DATE");
    };


    public AppInfoProcessDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the SQL gains IF NOT EXISTS, so running it against an existing
        // table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns follow ordinal order. Only LAST_LAUNCH_DATE and DATA_USAGE_LAST_COLLECT_DATE
        // lack NOT NULL, and these match the two fields that bindValues may leave unbound.
        db.execSQL("CREATE TABLE " + constraint + "\"APP_INFO_PROCESS\" (" + //
                "\"PROCESS_NAME\" TEXT PRIMARY KEY NOT NULL ," + // 0: ProcessName
                "\"LAST_LAUNCH_DATE\" INTEGER," + // 1: LastLaunchDate
                "\"MEMORY_PEAK\" INTEGER NOT NULL ," + // 2: MemoryPeak
                "\"MEMORY_AVERAGE\" INTEGER NOT NULL ," + // 3: MemoryAverage
                "\"DATA_USAGE_TODAY\" INTEGER NOT NULL ," + // 4: DataUsageToday
                "\"DATA_USAGE_LAST1ST_DAY\" INTEGER NOT NULL ," + // 5: DataUsageLast1stDay
                "\"DATA_USAGE_LAST2ND_DAY\" INTEGER NOT NULL ," + // 6: DataUsageLast2ndDay
                "\"DATA_USAGE_LAST3TH_DAY\" INTEGER NOT NULL ," + // 7: DataUsageLast3thDay
                "\"DATA_USAGE_LAST4TH_DAY\" INTEGER NOT NULL ," + // 8: DataUsageLast4thDay
                "\"DATA_USAGE_LAST5TH_DAY\" INTEGER NOT NULL ," + // 9: DataUsageLast5thDay
                "\"DATA_USAGE_LAST6TH_DAY\" INTEGER NOT NULL ," + // 10: DataUsageLast6thDay
                "\"DATA_USAGE_LAST_BOOT\" INTEGER NOT NULL ," + // 11: DataUsageLastBoot
                "\"DATA_USAGE_LAST_COLLECT\" INTEGER NOT NULL ," + // 12: DataUsageLastCollect
                "\"DATA_USAGE_LAST_COLLECT_DATE\" INTEGER);"); // 13: DataUsageLastCollectDate
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, the DROP fails with an SQL error when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"APP_INFO_PROCESS\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, AppInfoProcess entity) {
        // Bindings are cleared first so that a skipped nullable slot stores NULL instead of a
        // value left over from an earlier use of the statement.
        stmt.clearBindings();
 
        // The process name fills slot 1. PROCESS_NAME is NOT NULL and bindString rejects null, so
        // an entity without a process name cannot be written.
        stmt.bindString(1, entity.getProcessName());
 
        // A null launch date leaves slot 2 unbound, so the column is NULL and reads back as null.
        Long lastLaunchDate = entity.getLastLaunchDate();
        if (lastLaunchDate != null) {
            stmt.bindLong(2, lastLaunchDate);
        }
        // Each primitive field goes to its ordinal plus one. For example, MemoryPeak (ordinal 2)
        // binds to slot 3 and DataUsageLastCollect (ordinal 12) binds to slot 13.
        stmt.bindLong(3, entity.getMemoryPeak());
        stmt.bindLong(4, entity.getMemoryAverage());
        stmt.bindLong(5, entity.getDataUsageToday());
        stmt.bindLong(6, entity.getDataUsageLast1stDay());
        stmt.bindLong(7, entity.getDataUsageLast2ndDay());
        // getDataUsageLast3rdDay fills slot 8, which is the DATA_USAGE_LAST3TH_DAY column at
        // ordinal 7.
        stmt.bindLong(8, entity.getDataUsageLast3rdDay());
        stmt.bindLong(9, entity.getDataUsageLast4thDay());
        stmt.bindLong(10, entity.getDataUsageLast5thDay());
        stmt.bindLong(11, entity.getDataUsageLast6thDay());
        stmt.bindLong(12, entity.getDataUsageLastBoot());
        stmt.bindLong(13, entity.getDataUsageLastCollect());
 
        // The date is stored as milliseconds: a Date whose getTime() is 5000 binds 5000 to slot
        // 14, and readEntity rebuilds it with new Date(5000). A null Date leaves the column NULL.
        java.util.Date dataUsageLastCollectDate = entity.getDataUsageLastCollectDate();
        if (dataUsageLastCollectDate != null) {
            stmt.bindLong(14, dataUsageLastCollectDate.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the process name in the entity's first column, found at the given offset.
        return cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public AppInfoProcess readEntity(Cursor cursor, int offset) {
        // Column offset+n feeds constructor argument n. isNull checks guard columns 1 and 13, so a
        // NULL there becomes null rather than a number or a Date.
        AppInfoProcess entity = new AppInfoProcess( //
            cursor.getString(offset + 0), // ProcessName
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // LastLaunchDate
            cursor.getLong(offset + 2), // MemoryPeak
            cursor.getLong(offset + 3), // MemoryAverage
            cursor.getLong(offset + 4), // DataUsageToday
            cursor.getLong(offset + 5), // DataUsageLast1stDay
            cursor.getLong(offset + 6), // DataUsageLast2ndDay
            cursor.getLong(offset + 7), // DataUsageLast3thDay
            cursor.getLong(offset + 8), // DataUsageLast4thDay
            cursor.getLong(offset + 9), // DataUsageLast5thDay
            cursor.getLong(offset + 10), // DataUsageLast6thDay
            cursor.getLong(offset + 11), // DataUsageLastBoot
            cursor.getLong(offset + 12), // DataUsageLastCollect
            cursor.isNull(offset + 13) ? null : new java.util.Date(cursor.getLong(offset + 13)) // DataUsageLastCollectDate
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AppInfoProcess entity, int offset) {
        // This refills an existing instance in place with the same mapping as the constructor call
        // above, including its key, the process name.
        entity.setProcessName(cursor.getString(offset + 0));
        entity.setLastLaunchDate(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setMemoryPeak(cursor.getLong(offset + 2));
        entity.setMemoryAverage(cursor.getLong(offset + 3));
        entity.setDataUsageToday(cursor.getLong(offset + 4));
        entity.setDataUsageLast1stDay(cursor.getLong(offset + 5));
        entity.setDataUsageLast2ndDay(cursor.getLong(offset + 6));
        // setDataUsageLast3rdDay receives column offset+7, which is DATA_USAGE_LAST3TH_DAY.
        entity.setDataUsageLast3rdDay(cursor.getLong(offset + 7));
        entity.setDataUsageLast4thDay(cursor.getLong(offset + 8));
        entity.setDataUsageLast5thDay(cursor.getLong(offset + 9));
        entity.setDataUsageLast6thDay(cursor.getLong(offset + 10));
        entity.setDataUsageLastBoot(cursor.getLong(offset + 11));
        entity.setDataUsageLastCollect(cursor.getLong(offset + 12));
        // A NULL collect date stays null; otherwise the stored milliseconds become a new Date.
        entity.setDataUsageLastCollectDate(cursor.isNull(offset + 13) ? null : new java.util.Date(cursor.getLong(offset + 13)));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(AppInfoProcess entity, long rowId) {
        // Unsupported or missing PK type
        return entity.getProcessName();
    } 
    
    /** @inheritdoc */
    @Override
    public String getKey(AppInfoProcess entity) {
        // A null entity gives a null key; otherwise the key is the process name that readKey reads
        // from column offset+0.
        if(entity != null) {
            return entity.getProcessName();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // This always returns true, so the base class treats AppInfoProcess instances as
        // updateable.
        return true;
    }
    
}
