package com.htc.pitroad.power.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "FOREGROUND_HISTORY", one row per package and hour slot. The row is a
 * BackgroundHistory2: its timeSlot is the slot, its usage the usage in ms and its lastTime the
 * moment the current foreground stretch began (0 when closed).
 */
public class ForegroundHistoryDao extends AbstractDao<BackgroundHistory2, Long> {

    public static final String TABLENAME = "FOREGROUND_HISTORY";

    /**
     * Properties of entity BackgroundHistory2.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PackageName = new Property(1, String.class, "packageName", false, "PACKAGE_NAME");
        public final static Property TimeSlot = new Property(2, Long.class, "startTime", false, "TIME_SLOT");
        public final static Property Usage = new Property(3, Integer.class, "level", false, "USAGE");
        public final static Property LastTime = new Property(4, Long.class, "endTime", false, "LAST_TIME");
    };

    public ForegroundHistoryDao(DaoConfig config) {
        super(config);
    }

    public ForegroundHistoryDao(DaoConfig config, PowerDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"FOREGROUND_HISTORY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PACKAGE_NAME\" TEXT," + // 1: packageName
                "\"TIME_SLOT\" INTEGER," + // 2: startTime
                "\"USAGE\" INTEGER," + // 3: level
                "\"LAST_TIME\" INTEGER);"); // 4: endTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FOREGROUND_HISTORY\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, BackgroundHistory2 entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(2, packageName);
        }

        Long startTime = entity.getTimeSlot();
        if (startTime != null) {
            stmt.bindLong(3, startTime);
        }

        Integer level = entity.getUsage();
        if (level != null) {
            stmt.bindLong(4, level);
        }

        Long endTime = entity.getLastTime();
        if (endTime != null) {
            stmt.bindLong(5, endTime);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public BackgroundHistory2 readEntity(Cursor cursor, int offset) {
        BackgroundHistory2 entity = new BackgroundHistory2( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // packageName
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // startTime
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // level
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // endTime
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, BackgroundHistory2 entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPackageName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTimeSlot(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setUsage(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setLastTime(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
    }

    @Override
    protected Long updateKeyAfterInsert(BackgroundHistory2 entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(BackgroundHistory2 entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
