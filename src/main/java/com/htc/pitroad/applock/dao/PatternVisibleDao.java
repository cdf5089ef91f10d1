/*
 * Stores whether the unlock pattern is shown, as 1 or 0, in a single-row table pattenvisible that
 * the constructor creates when absent. setPatternVisible updates the lowest-_id row, or inserts
 * the first one. isPatternVisible reads the first row returned and treats an empty table or a
 * failed query as visible.
 */
package com.htc.pitroad.applock.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.htc.pitroad.applock.util.AppLockLog;

public class PatternVisibleDao {
    private SQLiteDatabase database;

    public PatternVisibleDao(Context context) {
        database = DatabaseHelper.getDatabase(context);
        database.execSQL("CREATE TABLE IF NOT EXISTS pattenvisible(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "patten_visible INTEGER DEFAULT 1)");
    }

    // 新增參數指定要新增的data
    private long insertPatternVisible(int visible) {
        ContentValues values = new ContentValues();
        values.put("patten_visible", visible);
        // 執行新增並回傳流水編號
        return database.insert("pattenvisible", null, values);
    }

    private boolean updatePatternVisible(int id, int visible) {
        boolean ret = false;
        if (id < 0) {
            AppLockLog.logDebug("app lock dao, pattern visible update, invalid id:" + id);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("patten_visible", visible);

            String where = "_id" + "=" + id;
            // The id comes in as an int, so the where clause is built as plain text such as
            // "_id=3".
            int size = database.update("pattenvisible", cv, where, null);

            if (size > 0) {
                ret = true;
            }
        }
        return ret;
    }

    public boolean isPatternVisible() {
        // Starting at 1 makes the default answer "visible".
        int patternVisible = 1;
        Cursor cursor = null;
        try {
            cursor = database.query("pattenvisible", null, null, null, null, null, null, null);
            if (cursor.getCount() > 1) {
                AppLockLog.logInfo("app lock dao, isPatternVisible, more than one data?");
            }

            if (cursor.moveToNext()) {
                patternVisible = cursor.getInt(cursor.getColumnIndex("patten_visible"));
            }

        } catch (Exception ex) {
            AppLockLog.logException(ex.getMessage(), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Only a stored 1 counts as visible. Any other stored number reads as hidden.
        return (patternVisible == 1);
    }

    public void setPatternVisible(boolean visible) {
        // -1 covers both an empty table and a failed lookup, and both lead to an insert.
        int id = getFirstRawId();

        if (id == -1) {
            AppLockLog.logInfo("app lock dao, set first pattern visible");
            insertPatternVisible(visible? 1 : 0);
        } else {
            AppLockLog.logInfo("app lock dao, update new pattern visible");
            updatePatternVisible(id, visible? 1 : 0);
        }
    }

    private int getFirstRawId() {
        int result = -1;
        Cursor cursor = null;
        try {
            // Oldest row first, so repeated updates keep hitting the same row.
            cursor = database.query("pattenvisible", null, null, null, null, null, "_id ASC", null);
            if (cursor.getCount() > 1) {
                AppLockLog.logInfo("app lock dao, getFirstRawId, more than one data");
            }
            if (cursor.moveToNext()) {
                result = cursor.getInt(cursor.getColumnIndex("_id"));
                AppLockLog.logInfo("app lock dao, getFirstRawId, found id:" + result);
            }
        } catch (Exception e) {
            AppLockLog.logException(e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
}
