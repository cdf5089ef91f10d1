/*
 * Stores the lock credential, a LockType code with its password text, in the password table of the
 * shared database. setPassword is the write entry point. It looks up the lowest existing row id
 * through getPasswordId, then either inserts the first row or overwrites that row through update.
 * getPassword and hasPassword read the table back. Their read failures are logged and give the
 * default result instead of throwing.
 */
package com.htc.pitroad.applock.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.htc.pitroad.applock.security.LockSettings;
import com.htc.pitroad.applock.security.LockType;
import com.htc.pitroad.applock.util.AppLockLog;

public class PasswordDao {

    /**
     * Shared handle obtained from DatabaseHelper; this class never closes it.
     */
    private SQLiteDatabase database;
    
    public PasswordDao(Context context) {
        database = DatabaseHelper.getDatabase(context);
    }
    
    /**
     * Returns the new row id, or -1 in three cases: the type is missing or has a negative code,
     * the password is null, or SQLiteDatabase.insert itself fails.
     */
    public long insert(LockType type, String password) {
        long id = -1;
        String logPrefix = "app lock dao, insert, ";
        
        if(type == null || type.getCode() < 0) {
            AppLockLog.logDebug(logPrefix + "invalid type");
        } else if(password == null) {
            AppLockLog.logDebug(logPrefix + "invalid pw");
        } else {
            ContentValues values = new ContentValues();
            values.put("type", type.getCode());
            values.put("pw", password);
            id = database.insert("password", null, values);
        }

        return id;
    }
    
    public boolean update(int id, LockType type, String password) {
        boolean result = false;
        String logPrefix = "app lock dao, update, ";
        
        if(id < 0) {
            AppLockLog.logDebug(logPrefix + "invalid id:" + id);
        } else if(type == null || type.getCode() < 0) {
            AppLockLog.logDebug(logPrefix + "invalid type:" + type);
        } else if(password == null) {
            AppLockLog.logDebug(logPrefix + "invalid pw");
        } else {
            ContentValues values = new ContentValues();
            values.put("type", type.getCode());
            values.put("pw", password);
            
            // The id has already been checked to be a non-negative int, so it is appended directly
            // instead of being bound as an argument, giving for example "_id=3".
            StringBuilder where = new StringBuilder();
            where.append("_id").append("=").append(id);
            
            // update returns the number of rows changed, so false also covers an id that matches
            // no row.
            int ret = database.update("password", values, where.toString(), null);
            if(ret > 0) {
                result = true;
            }
        }
        
        return result;
    }
    
    /**
     * Always returns a LockSettings object. When the table is empty or the query throws, it comes
     * back without setPassword or setType having been called. Only the first row the query returns
     * is used.
     */
    public LockSettings getPassword() {
        Cursor cursor = null;
        LockSettings settings = new LockSettings();
        try {
            cursor = database.query("password", null, null, null, null, null, null, null);
            if(cursor.getCount() > 1) {
                AppLockLog.logInfo("app lock dao, get pw, more than one pw?");
            }
            if(cursor.moveToNext()) {
                settings.setPassword(cursor.getString(cursor.getColumnIndex("pw")));
                LockType type = LockType.fromCode(cursor.getInt(cursor.getColumnIndex("type")));
                settings.setType(type);
            }
        } catch(Exception e) {
            AppLockLog.logException(e.getMessage(), e);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return settings;
    }
    
    public void setPassword(LockType type, String password) {
        if(password == null) {
            AppLockLog.logDebug("app lock dao, set password, invalid password");
            return;
        }
        
        if(type == null || type.getCode() < 0) {
            AppLockLog.logDebug("app lock dao, set password, invalid type:" + type);
            return;
        }
        
        // getPasswordId returns -1 for an empty table or a failed query, and that value sends the
        // call down the insert path.
        int oldId = getPasswordId();
        if(oldId <= 0) {
            AppLockLog.logInfo("app lock dao, set first password");
            insert(type, password);
        } else {
            AppLockLog.logInfo("app lock dao, update new password");
            update(oldId, type, password);
        }
    }
    
    /**
     * Sorting by _id ascending makes the oldest row win when more than one exists, so repeated
     * setPassword calls keep updating that same row.
     */
    private int getPasswordId() {
        Cursor cursor = null;
        int id = -1;
        try {
            cursor = database.query("password", null, null, null, null, null, "_id" + " ASC", null);
            if(cursor.getCount() > 1) {
                AppLockLog.logInfo("app lock dao, get pw, more than one pw?");
            }
            if(cursor.moveToNext()) {
                id = cursor.getInt(cursor.getColumnIndex("_id"));
                AppLockLog.logInfo("app lock dao, get pw, found id:" + id);
            }
        } catch(Exception e) {
            AppLockLog.logException(e.getMessage(), e);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        
        return id;
    }
    
    /**
     * Counts every row in the password table regardless of type or content, so any stored row,
     * even one with an empty password, counts as having a password.
     */
    public boolean hasPassword() {
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = database.query("password", null, null, null, null, null, null, null);
            result = cursor.getCount() > 0;
        } catch(Exception e) {
            AppLockLog.logException(e.getMessage(), e);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
    
}
