/*
 * Stores issue records in a small SQLite table, each holding a package name, an issue type and an
 * issue count, and supports insert, query and delete on them. getInstance creates one manager per
 * process from the application context, and that manager wraps a single open helper. The helper's
 * onCreate builds the table and its onUpgrade drops and rebuilds it. Each public operation is
 * synchronized on the manager: it opens the writable database, logs any exception instead of
 * throwing it, and closes the cursor and database before returning.
 */
package com.htc.pitroad.clean.appmanager.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.htc.pitroad.gift.util.GiftUtils;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class RecentDbManager {
    private static final String LOG_TAG = "PowerBoticsDBMgr";

    // Database
    private static final String SQL_DATABASE_NAME = "PowerBoticsRecent.db";
    /**
     * Raising this value triggers onUpgrade, which discards all stored records.
     */
    private static final int SQL_DATABASE_VERSION = 1;

    // The table and columns
    private static final String SQL_TABLE_NAME = "PowerBoticsRecentTable";
    public static final String COLUMN_PKG_NAME = "PkgName";
    public static final String COLUMN_ISSUE_TYPE = "IssueType";
    public static final String COLUMN_ISSUE_COUNT = "IssueCount";

    /**
     * Singleton instance, so that only one SQLiteOpenHelper is created.
     */
    private static RecentDbManager instance;

    /**
     * Synchronized so that concurrent first calls create only one manager; keeping the application
     * context means no activity is held.
     */
    public static synchronized RecentDbManager getInstance(Context context) {
        if (instance == null) {
            instance = new RecentDbManager(context.getApplicationContext());
        }
        return instance;
    }

    private RecentDbHelper helper;

    /**
     * Constructor of RecentDbManager.
     */
    private RecentDbManager(Context context) {
        helper = new RecentDbHelper(context);
    }

    /**
     * Insert a record (pkgName, issueType, issueCount) into database.
     *
     * @param pkgName    The package name corresponds a issue record.
     * @param issueType  The type of the issue.
     * @param issueCount The count of the issue.
     * @return Returns the row Id of newly inserted record, -1 if any errors.
     */
    public synchronized long insertRecord(String pkgName, int issueType, long issueCount) {
        // Stays -1 if opening or inserting throws; insert itself also returns -1 when the row
        // cannot be written.
        long result = -1;

        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COLUMN_PKG_NAME, pkgName);
            values.put(COLUMN_ISSUE_TYPE, issueType);
            values.put(COLUMN_ISSUE_COUNT, issueCount);
            // The package column is declared not null, so a null pkgName makes the insert fail and
            // -1 is returned.
            result = db.insert(SQL_TABLE_NAME, null, values);
        } catch (Exception ex) {
            LogUtil.logException(LOG_TAG, "insertData failed!", ex);
        } finally {
            // The database is closed after every operation, so the next call reopens it through
            // the helper.
            GiftUtils.closeQuietly(db);
        }
        return result;
    }

    /**
     * Delete all data in database.
     *
     * @return results is delete successfully or not
     */
    public synchronized boolean deleteAllRecords() {
        boolean ret = false;
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            // delete returns the number of rows removed, so an already empty table gives false
            // even though nothing failed.
            if (db.delete(SQL_TABLE_NAME, null, null) > 0) {
                ret = true;
            }
        } catch (Exception ex) {
            LogUtil.logException(LOG_TAG, "deleteAllData failed!", ex);
        } finally {
            GiftUtils.closeQuietly(db);
        }
        return ret;
    }

    /**
     * Query all packages names from database, only query DISTINCT pkg names.
     */
    public synchronized List<String> queryDistinctPkgNames() {
        Cursor cursor = null;
        // The returned list is empty, never null, when there are no rows or an error occurs.
        final List<String> items = new ArrayList<String>();
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            // Grouping on the single selected column returns each package name once, like SELECT
            // DISTINCT; empty names are skipped below.
            cursor = db.rawQuery("SELECT " + COLUMN_PKG_NAME + " FROM " + SQL_TABLE_NAME + " GROUP BY " + COLUMN_PKG_NAME, null);
            if (cursor != null) {
                String pkgName;
                while (cursor.moveToNext()) {
                    pkgName = cursor.getString(0);
                    if (!TextUtils.isEmpty(pkgName)) {
                        items.add(pkgName);
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.logException(LOG_TAG, "queryPkgNameDistinct failed!", ex);
        } finally {
            GiftUtils.closeQuietly(cursor);
            GiftUtils.closeQuietly(db);
        }
        return items;
    }

    /**
     * Query all records in database which correspond a certain package name.
     */
    public synchronized List<IssueRecord> queryRecordsByPkgName(String pkgName) {
        Cursor cursor = null;
        final List<IssueRecord> items = new ArrayList<IssueRecord>();
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            // The name is bound as a selection argument, so it is matched exactly; the projection
            // order fixes the indices 0, 1 and 2 read below.
            cursor = db.query(SQL_TABLE_NAME,
                    new String[]{COLUMN_PKG_NAME, COLUMN_ISSUE_TYPE, COLUMN_ISSUE_COUNT},
                    COLUMN_PKG_NAME + "=?", new String[]{pkgName}, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    items.add(new IssueRecord(cursor.getString(0), cursor.getInt(1), cursor.getLong(2)));
                }
            }
        } catch (Exception ex) {
            LogUtil.logException(LOG_TAG, "queryDataByPkgName failed!", ex);
        } finally {
            GiftUtils.closeQuietly(cursor);
            GiftUtils.closeQuietly(db);
        }
        return items;
    }

    /**
     * Delete all records which correspond a certain package name.
     *
     * @return result of delete or not, since a certain package might have not yet been in database.
     */
    public synchronized boolean deleteRecordsByPkgName(String pkgName) {
        final String whereClause = COLUMN_PKG_NAME + "=?";
        boolean ret = false;
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            // false covers both a package that has no rows and a delete that threw.
            if (db.delete(SQL_TABLE_NAME, whereClause, new String[]{pkgName}) > 0) {
                ret = true;
            }
        } catch (Exception ex) {
            LogUtil.logException(LOG_TAG, "deleteDataByPkgName failed!", ex);
        } finally {
            GiftUtils.closeQuietly(db);
        }
        return ret;
    }

    /**
     * Creates the table on first open and rebuilds it when SQL_DATABASE_VERSION changes.
     */
    private static class RecentDbHelper extends SQLiteOpenHelper {
        RecentDbHelper(Context context) {
            super(context, SQL_DATABASE_NAME, null, SQL_DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The autoincrement _id gives every insert its own row, so one package can hold many
            // records.
            db.execSQL("create table " + SQL_TABLE_NAME + " ("
                    + BaseColumns._ID + " integer primary key autoincrement, "
                    + COLUMN_PKG_NAME + " text not null, "
                    + COLUMN_ISSUE_TYPE + " integer, "
                    + COLUMN_ISSUE_COUNT + " long);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtil.logWarning(LOG_TAG, "onUpgrade from version "
                    + oldVersion + " to " + newVersion
                    + ", which will destroy all old data!");
            // The table is dropped first because create table would fail if the table already
            // existed.
            db.execSQL("DROP TABLE IF EXISTS " + SQL_TABLE_NAME);
            onCreate(db);
        }
    }

    /**
     * Immutable copy of one row as read by queryRecordsByPkgName; the _id column is not carried.
     */
    public static class IssueRecord {
        public final String pkgName;
        public final int issueType;
        public final long issueCount;

        public IssueRecord(String _pkgName, int _issueType, long _issueCount) {
            this.pkgName = _pkgName;
            this.issueType = _issueType;
            this.issueCount = _issueCount;
        }
    }
}
