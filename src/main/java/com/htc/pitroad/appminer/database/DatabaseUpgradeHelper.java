/*
 * Upgrades the app-info database in two steps. For old schemas 5 to 10, doUpgrade renames
 * APP_INFO_PACKAGE to APP_INFO_PACKAGE_ALT inside a transaction, creates a new empty table and
 * starts AppInfoService with the DB_UPGRADE action. moveOldValue then reads each ALT row, looks up
 * the matching package in the new table through AppInfoDbHelper, copies the columns that exist in
 * that old schema, saves the list and drops ALT. Only packages already present in the new table
 * keep their old values. checkUpgradeVersion tells whether an old version can be upgraded at all,
 * and createTables rebuilds everything from scratch.
 */
package com.htc.pitroad.appminer.database;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.htc.pitroad.appminer.dao.AppInfoPackage;
import com.htc.pitroad.appminer.dao.AppInfoPackageDao;
import com.htc.pitroad.appminer.dao.DaoMaster;
import com.htc.pitroad.appminer.services.AppInfoService;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class DatabaseUpgradeHelper {
    /**
     * These versions are shared by the upgrade in progress: doUpgrade stores both, and
     * moveOldValue sets oldVersion to newVersion once its copy step has run without an
     * SQLiteException.
     */
    public static int newVersion = 0;
    public static int oldVersion = 0;

    /**
     * Only oldVersion decides the result, and newVersion is just logged: 4 gives false, while 5,
     * 10 or 11 give true.
     */
    public static boolean checkUpgradeVersion(int oldVersion, int newVersion) {
        LogUtil.logDebug("DatabaseUpgradeHelper", "[checkUpgradeVersion] old version: " + oldVersion + ", new version: " + newVersion);
        if (oldVersion < 5) {
            return false;
        }
        return true;
    }

    public static void moveOldValue(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.logDebug("DatabaseUpgradeHelper", "[moveOldValue] old version: " + oldVersion + ", new version: " + newVersion);
        try {
            // Only schemas 5 to 10 are copied; for any other oldVersion the switch does nothing,
            // but oldVersion is still updated and the ALT table is still dropped.
            switch (oldVersion) {
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    LogUtil.logDebug("DatabaseUpgradeHelper", "[moveOldValue] upgrade version " + oldVersion + " to " + newVersion);
                    Cursor cursorOld = db.query("APP_INFO_PACKAGE_ALT", null, null, null, null, null, null);
                    int rowOld = cursorOld.getCount();
                    LogUtil.logDebug("DatabaseUpgradeHelper", "[moveOldValue] upgrade " + oldVersion + " to " + newVersion + ", old row: " + rowOld);
                    List<AppInfoPackage> appInfoPackageList = new ArrayList();
                    cursorOld.moveToFirst();
                    // The row count is read once and the cursor is stepped with moveToNext, so
                    // each row of the ALT table is visited in query order.
                    for (int i = 0; i < rowOld; i++) {
                        String columns_PACKAGE_NAME = cursorOld.getString(cursorOld.getColumnIndex("PACKAGE_NAME"));
                        // Rows whose package has no row in the new table are skipped, and their
                        // values are lost when ALT is dropped below.
                        AppInfoPackage regInfoPackage = AppInfoDbHelper.getInstance(context).getPackageByPackageName(columns_PACKAGE_NAME);
                        if (regInfoPackage != null) {
                            regInfoPackage.setAppLock(cursorOld.getInt(cursorOld.getColumnIndex("APP_LOCK")));
                            // Status flags are stored as integers, and only 1 maps to true, so 0
                            // or 2 both give false.
                            regInfoPackage.setSyncAppLockStatus(cursorOld.getInt(cursorOld.getColumnIndex("SYNC_APP_LOCK_STATUS")) == 1);
                            regInfoPackage.setGameTuning(cursorOld.getInt(cursorOld.getColumnIndex("GAME_TUNING")));
                            regInfoPackage.setSyncGameTuningStatus(cursorOld.getInt(cursorOld.getColumnIndex("SYNC_GAME_TUNING_STATUS")) == 1);
                            regInfoPackage.setSyncMemoryStatus(cursorOld.getInt(cursorOld.getColumnIndex("SYNC_MEMORY_STATUS")) == 1);
                            regInfoPackage.setLastUsed(Long.valueOf(cursorOld.getLong(cursorOld.getColumnIndex("LAST_LAUNCH_DATE"))));
                            // AUTO_START_GUARD exists only from schema 7 on, and it is copied only
                            // for apps that buildAppInfo marked as auto-start-guard
                            // (autoStartGuard not -1).
                            if ((oldVersion == 7 || oldVersion == 8 || oldVersion == 9 || oldVersion == 10) && regInfoPackage.getAutoStartGuard() != -1) {
                                regInfoPackage.setAutoStartGuard(cursorOld.getInt(cursorOld.getColumnIndex("AUTO_START_GUARD")));
                            }
                            if (oldVersion == 8 || oldVersion == 9 || oldVersion == 10) {
                                regInfoPackage.setInstalledDate(Long.valueOf(cursorOld.getLong(cursorOld.getColumnIndex("INSTALLED_DATE"))));
                            }
                            if (oldVersion == 10) {
                                regInfoPackage.setBackgroundPower(cursorOld.getDouble(cursorOld.getColumnIndex("BACKGROUND_POWER")));
                                regInfoPackage.setSyncBackgroundPowerStatus(cursorOld.getInt(cursorOld.getColumnIndex("SYNC_BACKGROUND_POWER_STATUS")) == 1);
                                regInfoPackage.setForegroundPower(cursorOld.getDouble(cursorOld.getColumnIndex("FOREGROUND_POWER")));
                                regInfoPackage.setSyncForegroundPowerStatus(cursorOld.getInt(cursorOld.getColumnIndex("SYNC_FOREGROUND_POWER_STATUS")) == 1);
                            }
                            appInfoPackageList.add(regInfoPackage);
                        }
                        cursorOld.moveToNext();
                    }
                    LogUtil.logDebug("DatabaseUpgradeHelper", "[moveOldValue] upgrade " + oldVersion + " to " + newVersion + ", appInfoPackageList: " + appInfoPackageList.size());
                    cursorOld.close();
                    // All matched packages are written back in one call, after the cursor is
                    // closed.
                    AppInfoDbHelper.getInstance(context).updatePackageList(appInfoPackageList, false);
                    break;
            }
            // If the query or any column read throws SQLiteException, control jumps to the catch,
            // so ALT is kept and oldVersion is not updated.
            DatabaseUpgradeHelper.oldVersion = newVersion;
            db.execSQL("DROP TABLE IF EXISTS \"APP_INFO_PACKAGE_ALT\"");
        } catch (SQLiteException e) {
            LogUtil.logException("DatabaseUpgradeHelper", "[moveOldValue] error:" + e.getMessage(), e);
        }
    }

    public static void doUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.logDebug("DatabaseUpgradeHelper", "[doUpgrade] old version: " + oldVersion + ", new version: " + newVersion);
        boolean upgradeSubTable = false;
        try {
            DatabaseUpgradeHelper.oldVersion = oldVersion;
            DatabaseUpgradeHelper.newVersion = newVersion;
            db.beginTransaction();
            switch (oldVersion) {
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    // Keep the old rows in a renamed table so moveOldValue can copy them into the new one
                    try {
                        db.execSQL("DROP TABLE IF EXISTS \"APP_INFO_PACKAGE_ALT\"");
                        db.execSQL("ALTER TABLE \"APP_INFO_PACKAGE\" RENAME TO \"APP_INFO_PACKAGE_ALT\"");
                    } catch (SQLiteException e) {
                        LogUtil.logException("DatabaseUpgradeHelper", "[doUpgrade] create alter table error: " + e.getMessage(), e);
                        // If the rename fails, the old table is dropped instead, so its values
                        // cannot be copied later, but createTable below still starts from a clean
                        // state.
                        AppInfoPackageDao.dropTable(db, true);
                    }
                    AppInfoPackageDao.createTable(db, true);
                    // This is set only after createTable returns, so the service starts only when
                    // the swap has finished; schemas outside 5 to 10 leave it false and start
                    // nothing.
                    upgradeSubTable = true;
                    break;
            }
            // Any exception earlier in the try skips this call, so endTransaction rolls the schema
            // changes back.
            db.setTransactionSuccessful();
        } catch (Exception e2) {
            LogUtil.logException("DatabaseUpgradeHelper", "[doUpgrade] error: " + e2.getMessage(), e2);
        } finally {
            db.endTransaction();
        }
        if (context == null || !upgradeSubTable) {
            LogUtil.logDebug("DatabaseUpgradeHelper", "[doUpgrade] context is null or transaction: " + upgradeSubTable);
            return;
        }
        LogUtil.logDebug("DatabaseUpgradeHelper", "[doUpgrade] send broadcast ACTION_DB_UPGRADE");
        Intent intent = new Intent(context, AppInfoService.class);
        intent.setAction("com.htc.pitroad.appminer.action.DB_UPGRADE");
        intent.putExtra("intent_from", "appinfo_dao");
        context.startService(intent);
    }

    /**
     * Drops and recreates every DAO table, discarding all stored rows, then starts AppInfoService
     * with the create action when a context is given.
     */
    public static void createTables(Context context, SQLiteDatabase db) {
        DaoMaster.dropAllTables(db, true);
        DaoMaster.createAllTables(db, false);
        if (context != null) {
            Intent intent = new Intent(context, AppInfoService.class);
            intent.setAction("com.htc.pitroad.appminer.action.DB_CRATE");
            intent.putExtra("intent_from", "appinfo_dao");
            context.startService(intent);
        }
    }
}
