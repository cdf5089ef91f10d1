/*
 * Exposes two read-only queries to other apps. One returns whether app lock has been initialized,
 * the other lists the package names of protected apps. Each query URI is mapped to a numeric code,
 * and query builds an in-memory cursor for that code. insert, update and delete all throw, so no
 * data can be changed through this provider. getType answers only for the shared preference URI.
 */
package com.htc.pitroad.applock.api;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.htc.pitroad.applock.dao.ProtectedAppDao;
import com.htc.pitroad.applock.util.AppLockLog;
import com.htc.pitroad.applock.util.AppLockPrefs;

import java.util.ArrayList;

public class AppLockProvider extends ContentProvider {

    /**
     * Under the one authority, path shared_pref maps to code 1 and protect_list to code 2. Any
     * other URI matches NO_MATCH and reaches the default branches that throw.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // app lock shared preference
        uriMatcher.addURI("com.htc.pitroad.applock.api", "shared_pref", 1);
        // protect list
        uriMatcher.addURI("com.htc.pitroad.applock.api", "protect_list", 2);
    }

    @Override
    public boolean onCreate() {

        AppLockLog.logInfo("[app lock provider] on create");

        // Returning true reports a successful start. Setup is needed only when a query arrives, so
        // nothing else happens here.
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {

        AppLockLog.logInfo("[app lock provider] query");

        final int code = uriMatcher.match(uri);

        MatrixCursor cursor = null;

        switch (code) {
            // This branch needs exactly one selection argument equal to "init", ignoring case. For
            // example, {"INIT"} is accepted, while null, {"init", "x"} or {"lock"} each throw
            // IllegalArgumentException. The projection, selection and sortOrder are ignored.
            case 1:
                if (selectionArgs == null) {
                    AppLockLog.logError("[app lock provider] invalid selection args");
                    throw new IllegalArgumentException("invalid selection args");
                }

                if (selectionArgs.length != 1) {
                    AppLockLog.logError("[app lock provider] invalid selection args, selection args length:" +
                            selectionArgs.length);
                    throw new IllegalArgumentException("invalid selection args, selection args length:" +
                            selectionArgs.length);
                }

                final String key = selectionArgs[0];

                if (!"init".equalsIgnoreCase(key)) {
                    AppLockLog.logError("[app lock provider] invalid key, key:" + key);
                    throw new IllegalArgumentException("invalid key, key:" + key);
                }

                final boolean init = AppLockPrefs.isInitialized(getContext());
                AppLockLog.logWarning("[app lock provider] init completed:" + init);

                // The result is always a single row with columns key and value. The value is the
                // text "true" or "false", so callers must parse it rather than read a boolean.
                cursor = new MatrixCursor(new String[]{"key", "value"});
                cursor.addRow(new Object[]{"init", String.valueOf(init)});

                break;
            case 2:
                // Each query reads the full package list fresh through a new DAO.
                final ProtectedAppDao protectedAppDao = new ProtectedAppDao(getContext());
                final ArrayList<String> lockList = protectedAppDao.getAllPackages();

                AppLockLog.logInfo("[app lock provider] protectList size :" + lockList.size());

                // The result has one column, value, with one row per protected package in the
                // order the DAO returns them. An empty list yields a cursor with the column but no
                // rows.
                cursor = new MatrixCursor(new String[]{"value"});
                for(String packageName : lockList) {
                    cursor.addRow(new Object[]{packageName});
                    AppLockLog.logInfo("[app lock provider] lock list:" + packageName);
                }

                break;
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }

        return cursor;
    }

    @Override
    public String getType(final Uri uri) {
        // Only the shared_pref URI has a MIME type. Asking about protect_list throws like an
        // unknown URI, even though query serves it.
        final int code = uriMatcher.match(uri);
        switch (code) {
            case 1:
                return "vnd.android.cursor.item/vnd.com.htc.pitroad.applock.api.shared_pref";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // Writes are rejected for every URI, which keeps the provider read-only.
        AppLockLog.logWarning("[app lock provider] insert");

        throw new UnsupportedOperationException("");
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {

        AppLockLog.logWarning("[app lock provider] delete");

        throw new UnsupportedOperationException("");
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {

        AppLockLog.logWarning("[app lock provider] update");

        throw new UnsupportedOperationException("");
    }
}
