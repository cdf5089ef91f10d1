/*
 * Keeps one row per protected package in protected_apps, each with a has_been_unlocked flag. A
 * package is inserted with the flag at 0. updateUnlockedInfo sets or clears the flag for one
 * package, and resetUnlockedInfo clears it for every row. getAllPackages lists every stored name,
 * while getUnlockedPackages lists only names whose flag is nonzero. Both lists drop repeated names
 * and keep the cursor's order.
 */
package com.htc.pitroad.applock.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.htc.pitroad.applock.util.AppLockLog;

import java.util.ArrayList;

public class ProtectedAppDao {
    private SQLiteDatabase database;

    public ProtectedAppDao(Context context) {
        // No CREATE TABLE is issued here, so protected_apps must already exist in the database
        // DatabaseHelper returns.
        database = DatabaseHelper.getDatabase(context);
    }

    // 新增參數指定要新增的data
    public long insertPackage(String packageName) {
        // A null name returns -1, the same value SQLiteDatabase.insert uses for failure.
        long ret = -1;
        if (packageName == null) {
            AppLockLog.logDebug("app lock package dao, insert, invalid package");
        } else {
            ContentValues values = new ContentValues();
            values.put("package_name", packageName);
            values.put("has_been_unlocked", 0);
            // No lookup for an existing row happens first. The list readers below skip any
            // repeated names.
            ret = database.insert("protected_apps", null, values);
        }
        // 執行新增並回傳流水編號
        return ret;
    }

    public boolean updateUnlockedInfo(String packageName, boolean unlocked) {
        boolean ret = false;
        if (packageName == null) {
            AppLockLog.logDebug("app lock package dao, update unlocked info, invalid package name");
        } else {
            AppLockLog.logInfo("app lock package dao, update unlocked info, package:" + packageName + "has unlocked:" + unlocked);
            ContentValues cv = new ContentValues();
            cv.put("has_been_unlocked", unlocked? 1 : 0);

            try {
                String[] args = {packageName};
                // The name is passed as a bound argument and every row with that name is changed.
                // The result is true if at least one row changed, and false when the package is
                // not stored or the update throws.
                int size = database.update("protected_apps", cv, "package_name=?", args);

                if (size > 0) {
                    ret = true;
                }
            } catch (Exception e) {
                AppLockLog.logException(e.getMessage(), e);
            }
        }
        return ret;
    }

    public boolean deletePackage(String packageName) {
        boolean ret = false;
        if (packageName == null) {
            AppLockLog.logDebug("app lock package dao, update, invalid package name");
        } else {
            // Removes all rows for the name. The result is false when none matched.
            int size = database.delete("protected_apps", "package_name=?", new String[]{packageName});

            if (size <= 0) {
                ret = false;
            } else {
                ret = true;
            }
        }
        return ret;
    }

    public boolean deleteAll() {
        // A null where clause deletes every row. The result is false when the table was already
        // empty.
        int size = database.delete("protected_apps", null, null);
        return size > 0;
    }

    public ArrayList<String> getAllPackages() {
        ArrayList<String> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query("protected_apps", null, null, null, null, null, null, null);

            String packageName;
            while (cursor.moveToNext()) {
                packageName = cursor.getString(cursor.getColumnIndex("package_name"));
                // List.contains is a linear scan, so removing duplicates grows quadratically with
                // the row count. The first occurrence keeps its position.
                if (!result.contains(packageName)) {
                    result.add(packageName);
                }
            }
        } catch (Exception ex) {
            AppLockLog.logException(ex.getMessage(), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public void resetUnlockedInfo() {
        AppLockLog.logInfo("app lock package dao, reset unlocked info");
        ContentValues cv = new ContentValues();
        cv.put("has_been_unlocked", 0);

        try {
            // A null where clause clears the flag on all rows. Failures are only logged.
            database.update("protected_apps", cv, null, null);
        } catch (Exception ex) {
            AppLockLog.logException(ex.getMessage(), ex);
        }
    }

    public ArrayList<String> getUnlockedPackages() {
        ArrayList<String> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Selects rows whose flag is not 0, which are the rows updateUnlockedInfo(name, true)
            // set to 1.
            String[] selectionArgs = {"0"};
            cursor = database.query("protected_apps", null, "has_been_unlocked<>?", selectionArgs, null, null, null, null);

            String packageName;
            while (cursor.moveToNext()) {
                packageName = cursor.getString(cursor.getColumnIndex("package_name"));
                if (!result.contains(packageName)) {
                    AppLockLog.logInfo("app lock package dao, get all unlocked package, package:" + packageName);
                    result.add(packageName);
                }
            }
        } catch (Exception ex) {
            AppLockLog.logException(ex.getMessage(), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
}
