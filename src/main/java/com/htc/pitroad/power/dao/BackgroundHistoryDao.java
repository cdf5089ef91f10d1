package com.htc.pitroad.power.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "BACKGROUND_HISTORY", one row per process, package and hour slot.
 */
public class BackgroundHistoryDao extends AbstractDao<BackgroundHistory, Long> {

    public static final String TABLENAME = "BACKGROUND_HISTORY";

    /**
     * Properties of entity BackgroundHistory.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ProcessName = new Property(1, String.class, "processName", false, "PROCESS_NAME");
        public final static Property PackageName = new Property(2, String.class, "packageName", false, "PACKAGE_NAME");
        public final static Property TimeSlot = new Property(3, Long.class, "startTimeSlot", false, "START_TIME_SLOT");
        public final static Property Duration = new Property(4, Integer.class, "duration", false, "DURATION");
        public final static Property LastTime = new Property(5, Long.class, "lastStartTime", false, "LAST_START_TIME");
    };

    public BackgroundHistoryDao(DaoConfig config) {
        super(config);
    }

    public BackgroundHistoryDao(DaoConfig config, PowerDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"BACKGROUND_HISTORY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PROCESS_NAME\" TEXT," + // 1: processName
                "\"PACKAGE_NAME\" TEXT," + // 2: packageName
                "\"START_TIME_SLOT\" INTEGER," + // 3: startTimeSlot
                "\"DURATION\" INTEGER," + // 4: duration
                "\"LAST_START_TIME\" INTEGER);"); // 5: lastStartTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BACKGROUND_HISTORY\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, BackgroundHistory entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String processName = entity.getProcessName();
        if (processName != null) {
            stmt.bindString(2, processName);
        }

        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(3, packageName);
        }

        Long startTimeSlot = entity.getStartTimeSlot();
        if (startTimeSlot != null) {
            stmt.bindLong(4, startTimeSlot);
        }

        Integer duration = entity.getDuration();
        if (duration != null) {
            stmt.bindLong(5, duration);
        }

        Long lastStartTime = entity.getLastStartTime();
        if (lastStartTime != null) {
            stmt.bindLong(6, lastStartTime);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public BackgroundHistory readEntity(Cursor cursor, int offset) {
        BackgroundHistory entity = new BackgroundHistory( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // processName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // packageName
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // startTimeSlot
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // duration
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5) // lastStartTime
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, BackgroundHistory entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setProcessName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPackageName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStartTimeSlot(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setDuration(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setLastStartTime(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
    }

    @Override
    protected Long updateKeyAfterInsert(BackgroundHistory entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(BackgroundHistory entity) {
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
