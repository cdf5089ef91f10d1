/*
 * Rebuilds the BACKGROUND_HISTORY table to the schema that BackgroundHistoryDao.createTable
 * produces: the old table is renamed aside, a fresh one is created under the original name, the
 * rows are copied across and the old copy is dropped. The class is a DaoMigration that is called
 * with an already opened database.
 */
package com.htc.pitroad.power.dao.migration;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.htc.pitroad.power.dao.BackgroundHistoryDao;
import com.htc.pitroad.util.LogUtil;

public class V1DaoMigration implements DaoMigration {

    private final String tag = "V1DaoMigration";

    /**
     * All steps run in one transaction. On SQLException the error is logged and rethrown, and endTransaction
     * rolls everything back, so the old table keeps its original name.
     */
    @Override
    public void migrate(SQLiteDatabase db) {
        LogUtil.logDebug(tag, "[migrate] start +++");
        try {
            db.beginTransaction();
            String sql;

            // Renaming must come first, because the new table is created under the same name.
            sql = "ALTER TABLE \"BACKGROUND_HISTORY\" RENAME TO \"BACKGROUND_HISTORY_ALT\"";
            db.execSQL(sql);
            BackgroundHistoryDao.createTable(db, true);
            // Only four old columns are read; the old package name fills both the process name and
            // the package name columns, and any other new column gets whatever default createTable
            // defines for it.
            sql = "INSERT INTO BACKGROUND_HISTORY (" +
                    BackgroundHistoryDao.Properties.ProcessName.columnName + ", " +
                    BackgroundHistoryDao.Properties.PackageName.columnName + ", " +
                    BackgroundHistoryDao.Properties.TimeSlot.columnName + ", " +
                    BackgroundHistoryDao.Properties.Duration.columnName + ", " +
                    BackgroundHistoryDao.Properties.LastTime.columnName + ") " +
                    "SELECT " +
                    BackgroundHistoryDao.Properties.PackageName.columnName + ", " +
                    BackgroundHistoryDao.Properties.PackageName.columnName + ", " +
                    BackgroundHistoryDao.Properties.TimeSlot.columnName + ", " +
                    BackgroundHistoryDao.Properties.Duration.columnName + ", " +
                    BackgroundHistoryDao.Properties.LastTime.columnName + " " +
                    "FROM BACKGROUND_HISTORY_ALT";
            db.execSQL(sql);
            // Dropped only after the copy, so the rows exist in one table or the other at each
            // step.
            sql = "DROP TABLE IF EXISTS \"BACKGROUND_HISTORY_ALT\"";
            db.execSQL(sql);

            db.setTransactionSuccessful();
            LogUtil.logDebug(tag, "[migrate] successful");
        } catch (SQLException e) {
            LogUtil.logException(tag, "[migrate] failed, msg: " + e.getMessage(), e);
            throw e;
        } finally {
            db.endTransaction();
        }
        LogUtil.logDebug(tag, "[migrate] end +++");
    }

}
