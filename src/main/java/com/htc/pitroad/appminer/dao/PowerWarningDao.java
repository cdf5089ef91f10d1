/*
 * Maps PowerWarning objects to the three nullable columns of POWER_WARNING through greenDAO's
 * AbstractDao. The table has no primary key. The key type is Void, and readKey, getKey and
 * updateKeyAfterInsert all return null, so rows are matched to fields by column position alone.
 * The column order 0 to 2 is shared by Properties, createTable, bindValues (shifted to 1 to 3) and
 * both readEntity methods, and it must stay the same in all of them.
 */
package com.htc.pitroad.appminer.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class PowerWarningDao extends AbstractDao<PowerWarning, Void> {

    public static final String TABLENAME = "POWER_WARNING";

    /**
     * Properties of entity PowerWarning.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property PackageName = new Property(0, String.class, "PackageName", false, "PACKAGE_NAME");
        public final static Property IssueType = new Property(1, Integer.class, "IssueType", false, "ISSUE_TYPE");
        public final static Property SolveDate = new Property(2, Long.class, "SolveDate", false, "SOLVE_DATE");
    };


    public PowerWarningDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The trailing space lets the clause sit directly before the quoted table name.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"POWER_WARNING\" (" + //
                "\"PACKAGE_NAME\" TEXT," + // 0: PackageName
                "\"ISSUE_TYPE\" INTEGER," + // 1: IssueType
                "\"SOLVE_DATE\" INTEGER);"); // 2: SolveDate
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"POWER_WARNING\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PowerWarning entity) {
        // Clears the old bindings first. Otherwise a null field, which skips its bind below, could
        // leave the previous entity's value in that slot instead of NULL.
        stmt.clearBindings();
 
        String PackageName = entity.getPackageName();
        if (PackageName != null) {
            // SQLite bind indexes start at 1, so the column with Property ordinal 0 binds at index
            // 1, ordinal 1 at 2, and ordinal 2 at 3.
            stmt.bindString(1, PackageName);
        }
 
        Integer IssueType = entity.getIssueType();
        if (IssueType != null) {
            stmt.bindLong(2, IssueType);
        }
 
        Long SolveDate = entity.getSolveDate();
        if (SolveDate != null) {
            stmt.bindLong(3, SolveDate);
        }
    }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        return null;
    }    

    /** @inheritdoc */
    @Override
    public PowerWarning readEntity(Cursor cursor, int offset) {
        // offset lets this read rows whose PowerWarning columns start after other columns. For
        // example, with offset 3, PackageName comes from column 3 and SolveDate from column 5.
        PowerWarning entity = new PowerWarning( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // PackageName
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // IssueType
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // SolveDate
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PowerWarning entity, int offset) {
        // Fills an existing object in place, with the same null checks as the constructor path
        // above.
        entity.setPackageName(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setIssueType(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setSolveDate(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(PowerWarning entity, long rowId) {
        // Unsupported or missing PK type
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(PowerWarning entity) {
        return null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
