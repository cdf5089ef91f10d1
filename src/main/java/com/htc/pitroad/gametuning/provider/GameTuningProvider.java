/*
 * Exposes a read-only content provider that answers one question: whether game tuning is supported
 * on this device. onCreate builds a shared static UriMatcher from the authority string in
 * resources. query matches the incoming Uri against it and returns a one-row cursor filled from
 * GameTuningUtils.isGameTuningSupported. Insert, update and delete change nothing.
 */
package com.htc.pitroad.gametuning.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.htc.pitroad.R;
import com.htc.pitroad.gametuning.util.GameTuningUtils;

public class GameTuningProvider extends ContentProvider {
    private final String tag = "GameTuningProvider";
    /**
     * Static, so it is built once per process and shared by every instance; query relies on
     * onCreate having set it first.
     */
    private static UriMatcher uriMatcher = null;
    private static void createUriMatcher(Context context) {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        String authority = context.getResources().getString(
                R.string.gametuning_proiver_authority);
        // Match code 0 is the only registered path, and query switches on that same code.
        uriMatcher.addURI(authority, "is_game_tuning_valid", 0);
    }

    @Override
    public Cursor query(Uri uri, String[] strings, String s, String[] strings2, String s2) {
        MatrixCursor ret = null;
        final int matchId = uriMatcher.match(uri);
        switch (matchId) {
            case 0:
                // Callers read one integer column holding 1 when supported and 0 when not.
                ret = new MatrixCursor(new String[] {
                    "is_game_tuning_valid"
                });
                final boolean supported = GameTuningUtils.isGameTuningSupported(getContext());
                Log.d(tag,"[query] MATCH_OPTION_IS_GAME_TUNING_VALID, Supported = " + supported);
                ret.addRow(new Object[] {
                        supported ? 1 : 0
                });
                break;
            default:
                Log.w(tag, "[query] Unsupported Uri " + uri);
                // Any unregistered path or authority yields NO_MATCH and ends here.
                throw (new IllegalArgumentException("Unsupported Uri"));
        }
        return ret;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public boolean onCreate() {

        // The null check keeps a second provider instance from rebuilding the shared matcher.
        if (null == uriMatcher) {
            createUriMatcher(getContext());
        }
        return false;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

}
