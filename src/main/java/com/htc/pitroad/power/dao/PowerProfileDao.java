package com.htc.pitroad.power.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "POWER_PROFILE", one server power profile per package, as a UsageRecord: its label
 * is the profile, its category the profile version, enabled whether the user may switch it, its
 * start time when it was created and its end time when it was last updated.
 */
public class PowerProfileDao extends AbstractDao<UsageRecord, String> {

    public static final String TABLENAME = "POWER_PROFILE";

    /**
     * Properties of entity UsageRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property PackageName = new Property(0, String.class, "packageName", true, "PACKAGE_NAME");
        public final static Property Label = new Property(1, String.class, "label", false, "LABEL");
        public final static Property Category = new Property(2, String.class, "category", false, "CATEGORY");
        public final static Property Enabled = new Property(3, boolean.class, "enabled", false, "ENABLED");
        public final static Property StartTime = new Property(4, long.class, "startTime", false, "START_TIME");
        public final static Property UpdateTime = new Property(5, long.class, "endTime", false, "UPDATE_TIME");
    };

    public PowerProfileDao(DaoConfig config) {
        super(config);
    }

    public PowerProfileDao(DaoConfig config, PowerDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"POWER_PROFILE\" (" + //
                "\"PACKAGE_NAME\" TEXT PRIMARY KEY NOT NULL ," + // 0: packageName
                "\"LABEL\" TEXT," + // 1: label
                "\"CATEGORY\" TEXT," + // 2: category
                "\"ENABLED\" INTEGER NOT NULL ," + // 3: enabled
                "\"START_TIME\" INTEGER NOT NULL ," + // 4: startTime
                "\"UPDATE_TIME\" INTEGER NOT NULL );"); // 5: endTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"POWER_PROFILE\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, UsageRecord entity) {
        stmt.clearBindings();

        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(1, packageName);
        }

        String label = entity.getLabel();
        if (label != null) {
            stmt.bindString(2, label);
        }

        String category = entity.getCategory();
        if (category != null) {
            stmt.bindString(3, category);
        }
        stmt.bindLong(4, entity.isEnabled() ? 1L : 0L);
        stmt.bindLong(5, entity.getStartTime());
        stmt.bindLong(6, entity.getEndTime());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public UsageRecord readEntity(Cursor cursor, int offset) {
        UsageRecord entity = new UsageRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // packageName
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // label
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // category
            cursor.getShort(offset + 3) != 0, // enabled
            cursor.getLong(offset + 4), // startTime
            cursor.getLong(offset + 5) // endTime
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, UsageRecord entity, int offset) {
        entity.setPackageName(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setLabel(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCategory(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setEnabled(cursor.getShort(offset + 3) != 0);
        entity.setStartTime(cursor.getLong(offset + 4));
        entity.setEndTime(cursor.getLong(offset + 5));
    }

    @Override
    protected String updateKeyAfterInsert(UsageRecord entity, long rowId) {
        return entity.getPackageName();
    }

    @Override
    public String getKey(UsageRecord entity) {
        if (entity != null) {
            return entity.getPackageName();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
