/*
 * Exposes per-package foreground usage to other apps through a read-only content provider. A query
 * on the single matched path reads start_time and end_time from the URI and converts both with
 * PowerDaoManager.getMinuteSlot. It flushes the ongoing foreground time when the range reaches the
 * current minute, then copies each BackgroundHistory2 from PowerDaoManager into a two-column
 * MatrixCursor. Other paths and most failures yield a null cursor, while insert, update, delete
 * and getType change nothing.
 */
package com.htc.pitroad.power.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.htc.pitroad.power.background.ForegroundHistoryManager;
import com.htc.pitroad.power.background.PowerDaoManager;
import com.htc.pitroad.power.dao.BackgroundHistory2;
import com.htc.pitroad.util.LogUtil;

import java.util.List;

public class AppUsageProvider extends ContentProvider {
    private static final String TAG = "AppUsageProvider";
    /**
     * Built once in the static block, it maps only path_get_app_usage under the provider authority
     * to PATH_GET_APP_USAGE; every other URI resolves to NO_MATCH.
     */
    private static final UriMatcher uriMatcher;

    // uri match code
    private static final int PATH_GET_APP_USAGE = 0;

    // Uri path
    private static final String PATH_VALUE_GET_APP_USAGE = "path_get_app_usage";

    // URI params
    private static final String URI_PARAM_START_TIME = "start_time";
    private static final String URI_PARAM_END_TIME = "end_time";

    // cursor column name, for application total usage
    private static final String CURSOR_COLUMN_NAME_PACKAGE_NAME = "package_name";
    private static final String CURSOR_COLUMN_NAME_USAGE_TIME = "usage_time";

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.htc.pitroad.power.provider.app_usage",
                PATH_VALUE_GET_APP_USAGE, PATH_GET_APP_USAGE);
    }

    public AppUsageProvider() {
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        LogUtil.logDebug(TAG, "query with uri: " + uri);
        MatrixCursor cursor = null;
        // An unmatched URI skips every case, so the method returns null.
        switch (uriMatcher.match(uri)) {
            case PATH_GET_APP_USAGE:

                try {
                    // getQueryParameter returns null for a missing parameter, and Long.parseLong
                    // then throws NumberFormatException, as it also does for non-numeric text; the
                    // catch below logs this and the result stays null.
                    long startTime = PowerDaoManager.getMinuteSlot(
                            Long.parseLong(uri.getQueryParameter(URI_PARAM_START_TIME)));
                    long endTime = PowerDaoManager.getMinuteSlot(
                            Long.parseLong(uri.getQueryParameter(URI_PARAM_END_TIME)));
                    long now = System.currentTimeMillis();

                    LogUtil.logDebug(TAG, "query, get daily usage, start: "
                            + startTime + ", end: " + endTime);

                    // flush the ongoing foreground time when the range reaches the current minute
                    if (endTime >= PowerDaoManager.getMinuteSlot(now)) {
                        ForegroundHistoryManager.getInstance()
                                .onForceSaveForegroundTime(now);
                    }

                    List<BackgroundHistory2> foregroundHistoryList =
                            PowerDaoManager.getInstance()
                                    .getAllForegroundHistoryUsage(startTime, endTime);

                    // A null list leaves the cursor null, while an empty list gives a cursor with
                    // both columns and no rows.
                    if (foregroundHistoryList != null) {
                        // Two columns: package name, then usage time. The usage value is taken
                        // from the item's usage.
                        cursor = new MatrixCursor(new String[]{CURSOR_COLUMN_NAME_PACKAGE_NAME,
                                CURSOR_COLUMN_NAME_USAGE_TIME});
                        for (BackgroundHistory2 item :
                                foregroundHistoryList) {
                            LogUtil.logDebug(TAG, "app: " + item.getPackageName()
                                    + ", total: " + item.getUsage());
                            cursor.addRow(new Object[]{item.getPackageName(), item.getUsage()});
                        }
                    }

                } catch (Exception e) {
                    LogUtil.logException(TAG,
                            "query, get daily usage error: " + e.getMessage(), e);
                }

                break;
        }
        return cursor;
    }

    /**
     * Only query answers: getType and insert return null, and delete and update report 0 rows
     * changed.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
