/*
 * Keeps one app-lock option integer in a single-row table, moreoptions, which the constructor
 * creates if missing. setLockOption updates the row with the lowest _id, or inserts one when the
 * table is empty. getLockOption reads the first row returned and falls back to 1 when there is
 * none or the query fails. A stored 0 is read back as 1 on API 24 and above.
 */
package com.htc.pitroad.applock.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.htc.pitroad.applock.util.AppLockLog;

public class LockOptionDao {
    private SQLiteDatabase database;

    public LockOptionDao(Context context) {
        // Running CREATE TABLE IF NOT EXISTS here means every place that builds this DAO leaves
        // the table present.
        database = DatabaseHelper.getDatabase(context);
        database.execSQL("CREATE TABLE IF NOT EXISTS moreoptions(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "applock_option INTEGER DEFAULT 1)");
    }

    // 新增參數指定要新增的data
    private long insertLockOption(int option) {
        ContentValues values = new ContentValues();
        values.put("applock_option", option);
        // 執行新增並回傳流水編號
        return database.insert("moreoptions", null, values);
    }

    private boolean updateLockOption(int id, int option) {
        boolean ret = false;
        if (id < 0) {
            AppLockLog.logDebug("app lock dao, pattern visible update, invalid id:" + id);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("applock_option", option);

            String where = "_id" + "=" + id;
            // update returns the number of changed rows, so the result is false when no row has
            // that id.
            int size = database.update("moreoptions", cv, where, null);

            if (size > 0) {
                ret = true;
            }
        }
        return ret;
    }

    public int getLockOption() {
        // Default used when the table is empty or the query throws.
        int ret = 1;
        Cursor cursor = null;
        try {
            // No ordering is given here, while getFirstRawId sorts by _id. With the single row
            // setLockOption maintains, both see the same row.
            cursor = database.query("moreoptions", null, null, null, null, null, null, null);
            if (cursor.getCount() > 1) {
                AppLockLog.logInfo("app lock dao, isPatternVisible, more than one data?");
            }

            if (cursor.moveToNext()) {
                ret = cursor.getInt(cursor.getColumnIndex("applock_option"));
                if (ret == 0 && Build.VERSION.SDK_INT >= 24) {
                    // Option 0 is replaced by option 1 on API 24 and above.
                    ret = 1;
                }
            }

        } catch (Exception ex) {
            AppLockLog.logException(ex.getMessage(), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    public void setLockOption(int option) {
        int id = getFirstRawId();

        // -1 means no row was found or the lookup threw. In either case a new row is inserted.
        if (id == -1) {
            AppLockLog.logInfo("app lock dao, set first lock option");
            insertLockOption(option);
        } else {
            AppLockLog.logInfo("app lock dao, update new lock option");
            updateLockOption(id, option);
        }
    }

    private int getFirstRawId() {
        int result = -1;
        Cursor cursor = null;
        try {
            // Sorting by _id ascending makes every update target the oldest row, even if extra
            // rows exist.
            cursor = database.query("moreoptions", null, null, null, null, null, "_id ASC", null);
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
