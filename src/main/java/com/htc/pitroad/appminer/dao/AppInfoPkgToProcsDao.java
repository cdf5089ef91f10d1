package com.htc.pitroad.appminer.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "APP_INFO_PKG_TO_PROCS".
*/
public class AppInfoPkgToProcsDao extends AbstractDao<KeyValuePair, Void> {

    /**
     * Stores package-to-process pairs with no primary key, so the key type is Void. Nothing stops
     * duplicate pairs, and rows cannot be loaded, updated or deleted by key.
     */
    public static final String TABLENAME = "APP_INFO_PKG_TO_PROCS";

    /**
     * Properties of entity KeyValuePair.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property PackageName = new Property(0, String.class, "PackageName", false, "PACKAGE_NAME");
        public final static Property ProcessName = new Property(1, String.class, "ProcessName", false, "PROCESS_NAME");
    };


    public AppInfoPkgToProcsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"APP_INFO_PKG_TO_PROCS\" (" + //
                "\"PACKAGE_NAME\" TEXT NOT NULL ," + // 0: PackageName
                "\"PROCESS_NAME\" TEXT NOT NULL );"); // 1: ProcessName
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"APP_INFO_PKG_TO_PROCS\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, KeyValuePair entity) {
        stmt.clearBindings();
 
        // The pair's packageName fills PACKAGE_NAME and its processName fills PROCESS_NAME. Both
        // columns are NOT NULL, and bindString throws on null.
        stmt.bindString(1, entity.getPackageName());
        stmt.bindString(2, entity.getProcessName());
    }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        // There is no key column, so every row reports a null key.
        return null;
    }    

    /** @inheritdoc */
    @Override
    public KeyValuePair readEntity(Cursor cursor, int offset) {
        KeyValuePair entity = new KeyValuePair( //
            cursor.getString(offset + 0), // PackageName
            cursor.getString(offset + 1) // ProcessName
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, KeyValuePair entity, int offset) {
        entity.setPackageName(cursor.getString(offset + 0));
        entity.setProcessName(cursor.getString(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(KeyValuePair entity, long rowId) {
        // Unsupported or missing PK type
        return null;
    } 
    
    /** @inheritdoc */
    @Override
    public Void getKey(KeyValuePair entity) {
        // Always null, matching readKey; entities of this table never carry an identity.
        return null;
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
