/*
 * Copies the whitelist from a ListServer into the local Dm_White_List table and records the stored
 * server version and update date in List_Version. isUpdateEnabled reports the server's flag.
 * isNewVersionExisted compares the server version with the version stored in the database.
 * initUpdateToDb replaces the table contents, writes the new version and date, and sends an
 * analytics event with the old and new versions. The server client is created lazily on the first
 * call that has a non-null context and is then reused. dbHelper is fetched again from the
 * ListDbHelper singleton on each database access.
 */
package com.htc.pitroad.optfgapp.data.whitelist.updater;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.htc.pitroad.bi.BiBuilders;
import com.htc.pitroad.bi.BiLogger;
import com.htc.pitroad.bi.events.TypedValues;
import com.htc.pitroad.bi.events.catalog.EventCatalog;
import com.htc.pitroad.optfgapp.data.whitelist.ListDbHelper;
import com.htc.pitroad.optfgapp.data.whitelist.server.DmServerClient;
import com.htc.pitroad.optfgapp.data.whitelist.server.ListServer;
import com.htc.pitroad.optfgapp.model.AppOptInfo;
import com.htc.pitroad.optfgapp.util.OfaUtils;
import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.util.TimeUtils;

import java.io.Closeable;
import java.util.List;

public class WhiteListUpdater implements WhiteListUpdaterApi {
    private final String tag = OfaUtils.buildTag("DmWhiteListUpdator");
    private LogUtil logger;
    private ListServer server;
    private ListDbHelper dbHelper;
    /**
     * Also used as the list_name key of this list's row in List_Version.
     */
    private final String tableName = "Dm_White_List";

    private void ensureServer(Context context) {
        // A null context leaves server unset, so the public callers reject a null context before
        // using server.
        if (server == null && context != null) {
            server = new DmServerClient();
            server.initialize(context.getApplicationContext());
        }
    }

    /**
     * @return Return if DM server list regards to opt-fg-apps is enabled
     */
    @Override
    public boolean isUpdateEnabled(Context context) {
        if (context == null) {
            logger.logWarning(tag, "[isUpdateEnabled] null parms");
            return false;
        }

        if (server == null) {
            ensureServer(context);
        }

        // Returns false whenever the server client hits any failure, because that is its failure
        // value.
        return server.getUpdateEnabled();
    }

    /**
     * @return Return if new DM list version is existed
     */
    @Override
    public boolean isNewVersionExisted(Context context) {
        if (context == null) {
            logger.logWarning(tag, "[isNewVersionExisted] null parms");
            return false;
        }

        if (server == null) {
            ensureServer(context);
        }

        int verInServer = server.getListVersion();
        logger.logDebug(tag, "[isNewVersionExisted] Server Version = " + verInServer);
        // -1 is the server's failure value, so it is reported as no new version rather than
        // compared.
        if (verInServer == -1) {
            logger.logWarning(tag, "[isNewVersionExisted] error");
            return false;
        }

        int verInDb = getVersionInDb(context);
        logger.logDebug(tag, "[isNewVersionExisted] DataBase Version = " + verInDb);
        // A database with no version row reads as 0. For example, server 5 and database 3 give
        // true; server 0 and database 0 give false.
        return verInServer > verInDb;
    }

    public int getVersionInDb(Context context) {
        // Stays 0 when no row exists yet or the query throws.
        int version = 0;
        SQLiteDatabase db = null;

        dbHelper = ListDbHelper.getInstance(context);
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            cursor = db.query("List_Version", null,
                    "list_name" + " = ?",
                    new String[] { "Dm_White_List" }, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                // moveToFirst returns false before the first successful initUpdateToDb, leaving
                // the default 0.
                version = cursor.getInt(cursor.getColumnIndex("version"));
            }
        } catch (Exception e) {
            logger.logWarning(tag, "[versionInDB] error. " + e);
        } finally {
            // Both the database and the cursor are closed on every path; closeQuietly skips nulls
            // and ignores close errors.
            closeQuietly(db);
            closeQuietly(cursor);
        }

        logger.logDebug(tag, "[versionInDB] " + version);
        return version;
    }

    @Override
    public int getUpdatedDateInDb(Context context) {
        // Holds whatever TimeUtils.getIntDate returned at the last successful update, or 0 if none
        // is stored or the read fails.
        int date = 0;
        SQLiteDatabase db = null;

        dbHelper = ListDbHelper.getInstance(context);
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            cursor = db.query("List_Version", null,
                    "list_name" + " = ?",
                    new String[] { "Dm_White_List" }, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                date = cursor.getInt(cursor.getColumnIndex("date"));
            }
        } catch (Exception e) {
            logger.logWarning(tag, "[updatedDate] error. " + e);
        } finally {
            closeQuietly(db);
            closeQuietly(cursor);
        }

        logger.logDebug(tag, "[updatedDate] " + date);
        return date;
    }

    @Override
    public boolean initUpdateToDb(Context context, List<AppOptInfo> list) {
        if (context == null) {
            logger.logWarning(tag, "[initUpdateToDB] null parms");
            return false;
        }

        if (server == null) {
            ensureServer(context);
        }

        // A caller-supplied list is used as given, and only null triggers a server fetch. A
        // supplied empty list therefore clears the table and still records the version.
        List<AppOptInfo> copy = list;
        if (copy == null) {
            copy = server.getList();
            // A fetched list that is empty counts as a failure, so the stored table stays
            // untouched.
            if (copy == null || copy.size() <= 0) {
                logger.logWarning(tag, "[initUpdateToDB] get list failed.");
                return false;
            }
        }

        // The old version is read before any write so that the analytics event can report old and
        // new versions.
        int oldVersion = getVersionInDb(context);
        SQLiteDatabase db = null;

        dbHelper = ListDbHelper.getInstance(context);
        boolean result = false;
        try {
            db = dbHelper.getWritableDatabase();
            if (db == null) {
                logger.logWarning(tag, "[initUpdateToDB] get db failed.");
                return false;
            }

            //delete all
            db.delete(tableName, null, null);

            //insert all
            for (AppOptInfo info: copy) {
                ContentValues values = new ContentValues();
                logger.logDebug(tag, "[initUpdateToDB] Pkg = " + info.getPkgName());
                logger.logDebug(tag, "[initUpdateToDB] Res = " + info.getResolution());
                values.put("pkg_name", info.getPkgName());
                values.put("customized_resolution", info.getResolution());
                // replace() on the pkg_name key means a package listed twice keeps its last
                // resolution.
                db.replace(tableName, null, values);
            }

            //update version and bi
            int verInServer = server.getListVersion();
            // A failure at this point returns false after the rows have already been rewritten,
            // leaving List_Version at the old version.
            if (verInServer == -1) {
                logger.logWarning(tag, "[initUpdateToDB] get version failed.");
                return false;
            }
            updateBiWithVersion(context, oldVersion, verInServer);
            logger.logDebug(tag, "[initUpdateToDB] VerInServer = " + verInServer);

            ContentValues table = new ContentValues();
            table.put("list_name", tableName);
            table.put("version", verInServer);
            table.put("date", TimeUtils.getIntDate());
            // Replacing on the list_name key keeps exactly one version row for this list and
            // refreshes its date.
            db.replace("List_Version", null, table);
            result = true;
        } catch (Exception e) {
            logger.logWarning(tag, "[initUpdateToDB] init failed. " + e);
            result = false;
        } finally {
            // Only the database needs closing here, because this path opens no cursor.
            closeQuietly(db);
        }

        logger.logDebug(tag, "[initUpdateToDB] init result = " + result);
        return result;
    }

    private void updateBiWithVersion(Context context, int oldVer, int newVer) {
        if (context == null) {
            return;
        }

        // e.g. old 3 and new 5 give "DM: 3 -> 5" in the log. An event value is a number, so the
        // event carries the new version.
        String biString = "DM: " + String.valueOf(oldVer)
                + " -> " + String.valueOf(newVer);
        logger.logDebug(tag, "[updateBiWithVerChanged] " + biString);
        BiBuilders.EventBuilder builder = new BiBuilders.EventBuilder()
                .setCategoryType(EventCatalog.OptFgEvents.SOURCE)
                .setAction((TypedValues.BaseStringValue) EventCatalog.OptFgEvents.DM_WHITE_LIST_UPDATED)
                .setLabel(EventCatalog.OptFgEvents.OPT_FG_APP)
                .setValue(new TypedValues.LongValue((long) newVer));
        // The event is sent before the version row is written, so it is sent even if that later
        // write throws.
        BiLogger.getInstance(context).sendEvent(builder);
    }

    /**
     * Swallows any exception from close, so cleanup in finally blocks cannot replace the method's
     * own result.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {}
        }
    }
}
