/*
 * Exposes BI data to other components through content URIs, backed by two SharedPreferences files
 * and the BiDataBaseHelper tables. A static UriMatcher maps each path to a code, and query, insert
 * and delete switch on that code; each method handles only some codes and throws
 * IllegalArgumentException for the rest. Single preference keys and periodical event strings live
 * in SharedPreferences, while accumulated events and app usage go to SQLite, where insert merges a
 * duplicate key into the existing row. update and getType do nothing.
 */
package com.htc.pitroad.bi.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;

import com.htc.pitroad.R;
import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.bi.BiUtils;
import com.htc.pitroad.landingpage.helper.PrefsHelper;

import java.util.Map;

public class BiProvider extends ContentProvider {
    private BiDataBaseHelper dbHelper;
    /**
     * Static and shared by every provider instance; it is built on the first onCreate and read by
     * query, insert and delete.
     */
    private static UriMatcher uriMatcher;

    /**
     * Maps paths under the authority from the bi_provider_authority string resource to codes 0 to
     * 10; a * wildcard matches exactly one path segment, and an unmatched URI yields NO_MATCH,
     * which every switch sends to its default branch.
     */
    private static void initUriMatcher(Context context) {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        String authority = context.getResources().getString(R.string.bi_provider_authority);
        uriMatcher.addURI(authority, "bi_option_in_settings", 0);
        uriMatcher.addURI(authority, "bi_shared_preferences/*/*", 1);
        uriMatcher.addURI(authority, "bi_periodical_event/*", 2);
        uriMatcher.addURI(authority, "bi_periodical_event_list", 3);
        uriMatcher.addURI(authority, "bi_default_periodical_events_are_ready", 4);
        uriMatcher.addURI(authority, "bi_periodical_accum_event/*", 5);
        uriMatcher.addURI(authority, "bi_periodical_accum_event_list", 6);
        uriMatcher.addURI(authority, "bi_periodical_app_usage", 7);
        uriMatcher.addURI(authority, "bi_periodical_app_usage_list", 8);
        uriMatcher.addURI(authority, "bi_remove_periodical_app_usage_db", 9);
        uriMatcher.addURI(authority, "bi_remove_periodical_accum_event_db", 10);
    }

    @Override
    public boolean onCreate() {
        if (uriMatcher == null) {
            initUriMatcher(getContext());
        }

        // The helper opens the database lazily; no file is touched until a case calls
        // getWritableDatabase.
        dbHelper = new BiDataBaseHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor ret = null;

        // Codes 5, 7, 9 and 10 have no query branch and throw here; code 2 returns null.
        switch (uriMatcher.match(uri)) {
            case 0: {
                boolean biIsOnInSettings = PrefsHelper.isHelpImproveEnabled(getContext());
                LogUtil.logDebug("BiProvider", "[query] BiIsOnInSettings = " + biIsOnInSettings);

                // One row and one column named value: 1 when the help-improve setting is on, 0
                // when it is off.
                MatrixCursor matrixCursor = new MatrixCursor(new String[] {"value"});
                matrixCursor.addRow(new Object[] {biIsOnInSettings? 1 : 0});
                ret = matrixCursor;
                break;
            }

            case 1: {
                // Segment 0 is bi_shared_preferences, so the key and type follow it; for example
                // bi_shared_preferences/foo/boolean gives key foo and type boolean.
                String key  = uri.getPathSegments().get(1);
                String type = uri.getPathSegments().get(2);

                LogUtil.logDebug("BiProvider", "[query] SharedPreferences, key = " + key + ", type = " + type);

                // The column is named after the key. A missing key leaves the cursor empty and the
                // type is then never checked, so an unsupported type only throws when the key
                // exists.
                MatrixCursor matrixCursor = new MatrixCursor(new String[]{key});
                SharedPreferences sharedPreferences = getContext().getSharedPreferences("bi_shared_preferences", Context.MODE_PRIVATE);

                if(sharedPreferences.contains(key)) {
                    Object  value;
                    // Booleans are returned as 1 or 0, and BiSharedPreferences.getBooleanValue
                    // reads any value above 0 as true; the type word in the URI must be one of
                    // these five exact strings.
                    if ("string".equals(type))
                        value = sharedPreferences.getString(key, null);
                    else if ("boolean".equals(type))
                        value = sharedPreferences.getBoolean(key, false) ? 1 : 0;
                    else if ("long".equals(type))
                        value = sharedPreferences.getLong(key, 0);
                    else if ("integer".equals(type))
                        value = sharedPreferences.getInt(key, 0);
                    else if ("float".equals(type))
                        value = sharedPreferences.getFloat(key, 0f);
                    else
                        throw new IllegalArgumentException("[query] Unsupported type " + uri);

                    matrixCursor.addRow(new Object[]{value});
                }
                ret = matrixCursor;
                break;
            }

            case 2:
                break;
            case 3: {
                // Cursor => category action value label

                final String TAG = "PrdEventsList";

                SharedPreferences sharedPreferences = getContext().getSharedPreferences("bi_periodical_event", Context.MODE_PRIVATE);
                if (sharedPreferences == null) {
                    LogUtil.logWarning("BiProvider", "[query] " + TAG + ", SharedPref is null. " + "bi_periodical_event");
                    break;
                }

                Map<String, ?> keyMap = sharedPreferences.getAll();
                // Both this check and the null check above leave ret null, so having no stored
                // events gives the caller a null cursor rather than an empty one.
                if (keyMap == null || keyMap.size() == 0) {
                    LogUtil.logWarning("BiProvider", "[query] " + TAG + " has no SharedPref");
                    break;
                }

                LogUtil.logDebug("BiProvider", "[query] " + TAG + " Key size = " + keyMap.size());

                // Column order matches the order of the parts in the stored string: category,
                // action, value, label.
                MatrixCursor cursor = new MatrixCursor(new String [] {"category", "action", "value", "label"});

                for (Map.Entry<String, ?> entry : keyMap.entrySet()) {
                    LogUtil.logDebug("BiProvider", "[query] " + TAG + " Key = " + entry.getKey());

                    // Every value in this file comes from insert case 2, which writes only
                    // strings.
                    String sharedPreferencesRecord = sharedPreferences.getString(entry.getKey(), null);
                    LogUtil.logDebug("BiProvider", "[query] " + TAG + " string = " + sharedPreferencesRecord);

                    // A null record ends the whole loop, not just this entry; rows added so far
                    // are still returned.
                    if (sharedPreferencesRecord == null) {
                        LogUtil.logWarning("BiProvider", "[query] " + TAG + " No data by the key = " + entry.getKey());
                        break;
                    }

                    // Records must split into exactly four parts, as written by insert case 2. For
                    // example, "a:b:5:c" becomes [a, b, 5, c]. Fewer parts make the index reads
                    // throw. The split stops at four parts, so any further colons stay in the label.
                    String [] recordStrings = sharedPreferencesRecord.split(":", 4); // index: category 0, action 1, value 2, label 3

                    LogUtil.logDebug("BiProvider", "[query] " + TAG + " Category = " + recordStrings[0]);
                    LogUtil.logDebug("BiProvider", "[query] " + TAG + " Action   = " + recordStrings[1]);
                    LogUtil.logDebug("BiProvider", "[query] " + TAG + " Value    = " + recordStrings[2]);
                    LogUtil.logDebug("BiProvider", "[query] " + TAG + " Label    = " + recordStrings[3]);
                    LogUtil.logDebug("BiProvider", "[query] ---------------------------------------------");

                    // All four parts are added as strings, including the value.
                    cursor.addRow(recordStrings);
                }

                ret = cursor;
                break;
            }
            case 4: {

                SharedPreferences sharedPreferences = getContext().getSharedPreferences("bi_periodical_event", Context.MODE_PRIVATE);
                MatrixCursor cursor = new MatrixCursor(new String [] {"Result"});

                // Returns one row in column Result: 0 when the periodical event file has no
                // entries and 1 when it has at least one, so callers can check readiness without
                // reading the list.
                if (sharedPreferences == null || sharedPreferences.getAll() == null || sharedPreferences.getAll().size() == 0) {
                    LogUtil.logWarning("BiProvider", "[query] PrdOptsEventsList not exists");
                    cursor.addRow(new Object[] {0});
                } else {
                    LogUtil.logDebug("BiProvider", "[query] PrdOptsEventsList exists");
                    cursor.addRow(new Object[] {1});
                }

                ret = cursor;
                break;
            }

            case 6: {
                // Returns every row and column of prd_accum in no set order; the caller owns the
                // cursor and must close it.
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                ret = db.query("prd_accum", null, null, null, null, null, null);
                break;
            }

            case 8: {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // The same full dump for prd_app_usage, with one row per package.
                ret = db.query("prd_app_usage", null, null, null, null, null, null);
                break;
            }

            default:
                throw new IllegalArgumentException("[query] Unsupported uri " + uri);
        }

        return ret;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Synchronized so that the insert, conflict, read and update steps of codes 5 and 7 do not
     * interleave between callers of this instance; query and delete are not synchronized. The
     * method returns null for every handled code.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Uri ret = null;

        switch (uriMatcher.match(uri)) {
            case 1: {
                SharedPreferences.Editor editor = getContext().getSharedPreferences("bi_shared_preferences", Context.MODE_PRIVATE).edit();

                // Each entry becomes one preference write, chosen by the runtime class of its
                // value; a null value removes the key.
                for (Map.Entry<String, Object> entry : values.valueSet()) {
                    String keyOfColumn = entry.getKey();
                    Object value = entry.getValue();
                    LogUtil.logDebug("BiProvider", "[insert] SharedPreferences, key = " + keyOfColumn + ", value = " + value);

                    if (value == null) {
                        editor.remove(keyOfColumn);
                    } else if (value instanceof String) {
                        editor.putString(keyOfColumn, (String)value);
                    } else if (value instanceof Boolean) {
                        editor.putBoolean(keyOfColumn, (Boolean)value);
                    } else if (value instanceof Long) {
                        editor.putLong(keyOfColumn, (Long)value);
                    } else if (value instanceof Integer) {
                        editor.putInt(keyOfColumn, (Integer)value);
                    } else if (value instanceof Float) {
                        editor.putFloat(keyOfColumn, (Float)value);
                    } else {
                        // Throwing here abandons the editor before apply, so none of the values in
                        // this call are saved.
                        throw new IllegalArgumentException("Unsupported type " + uri);
                    }
                }

                // apply updates the in-memory preferences at once and writes the file in the
                // background.
                editor.apply();
                break;
            }

            case 2: {
                final String NOT_DEFINED = "NotDefined";

                // Columns missing from values keep NotDefined in the stored string; unknown
                // columns are only logged.
                String eventCategory = NOT_DEFINED, eventAction = NOT_DEFINED, eventValue = NOT_DEFINED,  eventLabel = NOT_DEFINED;

                for(Map.Entry<String, Object> column : values.valueSet()) {
                    String keyOfColumn = column.getKey();
                    Object value = column.getValue();
                    LogUtil.logDebug("BiProvider", "[insert] PrdOptsEvent, keyOfColumn = " + column.getKey() + ", value = " + value);

                    // value must arrive as a Long because it is cast before toString; the other
                    // three columns must be Strings.
                    if ("category".equals(keyOfColumn))
                        eventCategory = (String)value;
                    else if ("action".equals(keyOfColumn))
                        eventAction = (String)value;
                    else if ("value".equals(keyOfColumn))
                        eventValue = ((Long)value).toString();
                    else if ("label".equals(keyOfColumn))
                        eventLabel = (String)value;
                    else
                        LogUtil.logWarning("BiProvider", "[insert] PrdOptsEvent, Not defined Column Key = " + column.getKey() + ", value = " + value);
                }

                // Path segment 1 is the preference key, so a second insert to the same key
                // replaces the earlier record.
                String key = uri.getPathSegments().get(1);
                // For example, category c, action a, value 5L and no label store c:a:5:NotDefined,
                // which query case 3 splits back into four parts.
                String valueToSave = eventCategory + ":" + eventAction + ":" + eventValue + ":" + eventLabel;

                LogUtil.logDebug("BiProvider", "[insert] PrdOptsEvent SharedPreference key = " + key + ", value = " + valueToSave);

                SharedPreferences.Editor editor = getContext().getSharedPreferences("bi_periodical_event", Context.MODE_PRIVATE).edit();
                editor.putString(key, valueToSave);
                editor.apply();
                break;
            }

            case 5: {
                // Add when the previous value exists and when the column is unique

                String valueType = uri.getPathSegments().get(1);

                LogUtil.logDebug("BiProvider", "[insert] PrdAccumEvent Value Type = " + valueType);

                // Only these two flags are accepted; they decide what happens to the value on a
                // duplicate key below.
                if (valueType == null || !(valueType.equals("add_value_flag") || valueType.equals("reset_value_flag"))) {
                    throw new IllegalArgumentException("Unsupported ValueType " + uri);
                }

                SQLiteDatabase db = dbHelper.getWritableDatabase();
                try {
                    // The first insert for a given category, action and label creates the row; a
                    // repeat hits the table's primary key and throws.
                    BiUtils.BiLog.debug("BiProvider", "[insert] PrdAccumEvent create table = " + db.insertOrThrow("prd_accum", "NotValidInsert", values));
                } catch (SQLException e) { // When unique
                    String category = values.getAsString("category");
                    String action   = values.getAsString("action");
                    String label    = values.getAsString("label");
                    Long   value    = values.getAsLong("value");

                    String [] whereArgs = new String[] {category, action, label};

                    Cursor cursor = db.query("prd_accum", new String[] { "value" }, "category = ? AND action = ? AND label = ?", whereArgs, null, null, null);
                    cursor.moveToFirst();
                    long calculatedValue = cursor.getLong(cursor.getColumnIndex("value"));
                    cursor.close();
                    BiUtils.BiLog.debug("BiProvider", "[insert] PrdAccumEvent current value = " + calculatedValue);

                    // For example, a stored value of 3 and an incoming 2 give 5 with
                    // add_value_flag and 2 with reset_value_flag.
                    if (valueType.equals("add_value_flag")) {
                        calculatedValue += value;
                        LogUtil.logDebug("BiProvider", "[insert] PrdAccumEvent added value = " + calculatedValue);
                    } else if (valueType.equals("reset_value_flag")) {
                        calculatedValue = value;
                        LogUtil.logDebug("BiProvider", "[insert] PrdAccumEvent reset value = " + calculatedValue);
                    }
                    BiUtils.BiLog.debug("BiProvider", "[insert] PrdAccumEvent updated value = " + calculatedValue);

                    ContentValues updateValues = new ContentValues();
                    updateValues.put("value", calculatedValue);

                    // Only the value column is updated; the key columns stay the same.
                    BiUtils.BiLog.debug("BiProvider", "[insert] PrdAccumEvent updated row = " + db.update("prd_accum", updateValues, "category = ? AND action = ? AND label = ?", whereArgs));
                }
                break;
            }

            case 7: {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                try {
                    // A new package inserts a row; an existing pkg_name breaks the table's primary
                    // key and throws.
                    BiUtils.BiLog.debug("BiProvider", "[insert] PrdAppUsage insert row = " + db.insertOrThrow("prd_app_usage", "NotValidInsert", values) + ", PKG = " + values.getAsString("pkg_name"));
                } catch (SQLException e) { // When unique
                    // The incoming count and elapse_time are read as long values and added to the
                    // stored totals below.
                    String pkgName = values.getAsString("pkg_name");
                    String date = values.getAsString("date");
                    long elapseTime = values.getAsLong("elapse_time");
                    long count = values.getAsLong("count");

                    String[] whereArgs = new String[] {pkgName};

                    Cursor cursor = db.query("prd_app_usage", new String[] {"date", "count", "elapse_time"}, "pkg_name = ? ", whereArgs, null, null, null);
                    cursor.moveToFirst();
                    long currentCount = cursor.getLong(cursor.getColumnIndex("count"));
                    long currentElapseTime = cursor.getLong(cursor.getColumnIndex("elapse_time"));
                    // The stored date is read only for logging; the update below overwrites it.
                    String currentDate = cursor.getString(cursor.getColumnIndex("date"));
                    cursor.close();

                    BiUtils.BiLog.debug("BiProvider", "[insert] PrdAppUsageEvent ------------------------------------------------------- ");
                    BiUtils.BiLog.debug("BiProvider", "[insert] PrdAppUsageEvent current PKG         = " + pkgName);
                    BiUtils.BiLog.debug("BiProvider", "[insert] PrdAppUsageEvent current Date        = " + currentDate);
                    BiUtils.BiLog.debug("BiProvider", "[insert] PrdAppUsageEvent current Count       = " + currentCount);
                    BiUtils.BiLog.debug("BiProvider", "[insert] PrdAppUsageEvent current ElapsedTime = " + currentElapseTime);

                    // For example, a stored count of 2 and elapse time of 100, plus an incoming
                    // count of 1 and elapse time of 50, give 3 and 150, and the date becomes the
                    // incoming one.
                    currentCount += count;
                    currentElapseTime += elapseTime;

                    BiUtils.BiLog.debug("BiProvider", "[insert] PrdAppUsageEvent updated Count       = " + currentCount);
                    BiUtils.BiLog.debug("BiProvider", "[insert] PrdAppUsageEvent updated ElapsedTime = " + currentElapseTime);


                    ContentValues updateValues = new ContentValues();
                    updateValues.put("count", currentCount);
                    updateValues.put("elapse_time", currentElapseTime);
                    updateValues.put("date", date);

                    BiUtils.BiLog.debug("BiProvider", "[insert] PrdAppUsageEvent updated row = " + db.update("prd_app_usage", updateValues, "pkg_name = ? ", whereArgs));
                    BiUtils.BiLog.debug("BiProvider", "[insert] PrdAppUsageEvent ------------------------------------------------------- ");
                }
                break;
            }

            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }

        return ret;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Stays 0 whatever is deleted, so callers cannot learn the row count from the return
        // value.
        int result = 0;

        switch (uriMatcher.match(uri)) {
            case 9: {
                BiUtils.BiLog.debug("BiProvider", "[delete] Remove Periodical App Usage DB");
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                try {
                    // A null where clause removes every row but keeps the table; a
                    // SQLiteFullException is logged and the call still returns normally.
                    db.delete("prd_app_usage", null, null);
                } catch (SQLiteFullException e) {
                    BiUtils.BiLog.debug("BiProvider", "[delete] Remove Periodical App Usage DB Exception." + e);
                }
                break;
            }

            case 10: {
                BiUtils.BiLog.debug("BiProvider", "[delete] Remove Periodical Accum Event DB");
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                try {
                    // The same full clear, applied to prd_accum.
                    db.delete("prd_accum", null, null);
                } catch (SQLiteFullException e) {
                    BiUtils.BiLog.debug("BiProvider", "[delete] Remove Periodical Accum Event DB Exception." + e);
                }
                break;
            }

            default:
                throw new IllegalArgumentException("[delete] Unsupported uri " + uri);
        }

        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // No URI supports update; this changes nothing and returns 0.
        return 0;
    }
}
