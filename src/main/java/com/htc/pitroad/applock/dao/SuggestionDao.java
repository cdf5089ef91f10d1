/*
 * Keeps the package names suggested for locking in the suggestion_apps table of the shared
 * database. Callers add names in batches with insertSuggestions, read them with getSuggestions or
 * isSuggested, and remove them one at a time or in batches. Invalid input is logged and ignored,
 * and methods that return a result return false for it. Query errors are logged and give an empty
 * or false result, while insert errors propagate to the caller.
 */
package com.htc.pitroad.applock.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.htc.pitroad.applock.util.AppLockLog;

import java.util.ArrayList;

public class SuggestionDao {
    
    private SQLiteDatabase database;
    
    public SuggestionDao(Context context) {
        database = DatabaseHelper.getDatabase(context);
    }
    
    /**
     * Each ContentValues is expected to carry a package_name key. The whole batch is committed in
     * one transaction.
     */
    public void insertSuggestions(ArrayList<ContentValues> list) {
        if(list == null || list.isEmpty()) {
            AppLockLog.logDebug("app lock suggestion dao, insert list, invalid package list");
        } else {
            database.beginTransaction();
            try {
                for(ContentValues values : list) {
                    database.insert("suggestion_apps", null, values);
                    AppLockLog.logInfo("add package:" + values.get("package_name"));
                }
                // Marked successful only after every insert has run. If an insert throws,
                // endTransaction in finally rolls the whole batch back and the exception is
                // rethrown.
                database.setTransactionSuccessful();
            } catch(Exception e) {
                AppLockLog.logDebug(e.getMessage());
                throw(e);
            } finally {
                database.endTransaction();
            }
        }
    }
    
    /**
     * Removes every row with exactly this name, so duplicate rows for the same package all go in
     * one call.
     */
    public boolean deleteSuggestion(String packageName) {
        boolean result = false;
        if(packageName == null) {
            AppLockLog.logDebug("app lock suggestion dao, update, invalid package name");
        } else {
            String where = "package_name" + "=?";
            String[] whereArgs = new String[] {packageName};
            int ret = database.delete("suggestion_apps", where, whereArgs);
            
            if(ret > 0) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Builds a single IN clause with one placeholder per name; for example, three names give
     * "package_name in (?,?,?)". The names are bound in list order so they line up with the
     * placeholders.
     */
    public boolean deleteSuggestions(ArrayList<String> packages) {
        boolean result = false;
        if(packages == null || packages.isEmpty()) {
            AppLockLog.logDebug("app lock suggestion dao, delete package, invalid packages");
        } else {
            StringBuilder where = new StringBuilder();
            where.append("package_name").append(" in (");
            
            // one placeholder per package
            for(String id : packages) {
                where.append("?,");
            }
            
            // Drops the trailing comma left by the loop before closing the parenthesis.
            int len = packages.size();
            if(len > 0) {
                where.deleteCharAt(where.length() - 1);
                where.append(")");
            }
            String[] selectArgs = new String[packages.size()];
            int index = 0;
            for(String id : packages) {
                selectArgs[index++] = id;
            }
            
            int ret = database.delete("suggestion_apps", where.toString(), selectArgs);
            if(ret > 0) {
                result = true;
            }
        }
        
        return result;
    }
    
    /**
     * The table has no unique constraint on package_name, so duplicate rows are collapsed here,
     * keeping the first occurrence in query order.
     */
    public ArrayList<String> getSuggestions() {
        ArrayList<String> packages = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = database.query("suggestion_apps", null, null, null, null, null, null, null);
            while(cursor.moveToNext()) {
                String pkg = cursor.getString(cursor.getColumnIndex("package_name"));
                if(!packages.contains(pkg)) {
                    packages.add(pkg);
                }
            }
        } catch(Exception e) {
            AppLockLog.logException(e.getMessage(), e);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        
        return packages;
    }
    
    /**
     * True when at least one row has exactly this package name; a null name or a failed query
     * gives false.
     */
    public boolean isSuggested(String packageName) {
        boolean result = false;
        if(packageName == null) {
            AppLockLog.logDebug("package dao, id protected, invalid package name");
        } else {
            Cursor cursor = null;
            try {
                StringBuilder where = new StringBuilder();
                where.append("package_name").append("=?");
                
                String[] selectArgs = new String[] {packageName};
                cursor = database.query("suggestion_apps", null, where.toString(), selectArgs, null, null, null, null);
                result = cursor.getCount() > 0;
            } catch(Exception e) {
                AppLockLog.logException(e.getMessage(), e);
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }
}
