package com.htc.pitroad.power.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "UID_POWER_USAGE", one StatRecord per uid. The record's timestamp field holds the
 * key its callers load and store it under.
 */
public class UidPowerUsageDao extends AbstractDao<StatRecord, Long> {

    public static final String TABLENAME = "UID_POWER_USAGE";

    /**
     * Properties of entity StatRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Timestamp = new Property(0, long.class, "timestamp", true, "TIMESTAMP");
        public final static Property CpuUsage = new Property(1, Double.class, "cpuUsage", false, "CPU_USAGE");
        public final static Property Count = new Property(2, Long.class, "count", false, "COUNT");
        public final static Property Energy = new Property(3, Double.class, "energy", false, "ENERGY");
        public final static Property Duration = new Property(4, Long.class, "duration", false, "DURATION");
    };

    public UidPowerUsageDao(DaoConfig config) {
        super(config);
    }

    public UidPowerUsageDao(DaoConfig config, PowerDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"UID_POWER_USAGE\" (" + //
                "\"TIMESTAMP\" INTEGER PRIMARY KEY NOT NULL ," + // 0: timestamp
                "\"CPU_USAGE\" REAL," + // 1: cpuUsage
                "\"COUNT\" INTEGER," + // 2: count
                "\"ENERGY\" REAL," + // 3: energy
                "\"DURATION\" INTEGER);"); // 4: duration
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"UID_POWER_USAGE\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, StatRecord entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getTimestamp());

        Double cpuUsage = entity.getCpuUsage();
        if (cpuUsage != null) {
            stmt.bindDouble(2, cpuUsage);
        }

        Long count = entity.getCount();
        if (count != null) {
            stmt.bindLong(3, count);
        }

        Double energy = entity.getEnergy();
        if (energy != null) {
            stmt.bindDouble(4, energy);
        }

        Long duration = entity.getDuration();
        if (duration != null) {
            stmt.bindLong(5, duration);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }

    @Override
    public StatRecord readEntity(Cursor cursor, int offset) {
        StatRecord entity = new StatRecord( //
            cursor.getLong(offset + 0), // timestamp
            cursor.isNull(offset + 1) ? null : cursor.getDouble(offset + 1), // cpuUsage
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // count
            cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3), // energy
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // duration
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, StatRecord entity, int offset) {
        entity.setTimestamp(cursor.getLong(offset + 0));
        entity.setCpuUsage(cursor.isNull(offset + 1) ? null : cursor.getDouble(offset + 1));
        entity.setCount(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setEnergy(cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3));
        entity.setDuration(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
    }

    @Override
    protected Long updateKeyAfterInsert(StatRecord entity, long rowId) {
        entity.setTimestamp(rowId);
        return rowId;
    }

    @Override
    public Long getKey(StatRecord entity) {
        if (entity != null) {
            return entity.getTimestamp();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
