/*
 * Serves two stores to other processes of the app: per-type badge counts in the badge_prefs shared
 * preferences, and two SQLite tables of app-manager package recommendations and first scan times.
 * Badge counts travel through query and update, with the key and value in the URI path matched
 * against codes registered in onCreate. query answers with a one-row cursor holding a single count
 * column. Table access goes through call, keyed by BadgeHelper's method-name constants, with each
 * write batch inside a transaction. BadgeHelper calls the static preference helpers directly when
 * it already runs in this process, so both routes share one preferences file.
 */
package com.htc.pitroad.badger;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.gift.util.GiftUtils;

import java.util.ArrayList;
import java.util.List;

public class BadgeProvider extends ContentProvider {
	
	/**
	 * Built in onCreate. Codes 101, 102 and 103 stand for the total count, a single value read and
	 * a single value write.
	 */
	private UriMatcher uriMatcher;

	/**
	 * apply() writes to disk asynchronously but updates the in-memory preferences right away, so a
	 * following getBadgeValue in this process sees the value.
	 */
	static void putBadgeValue(Context context, String key, int value) {
        SharedPreferences prefs = context.getSharedPreferences(
                "badge_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putInt(key, value);
        e.apply();
    }
	
	static int getBadgeValue(Context context, String key, int defValue) {
        SharedPreferences prefs = context.getSharedPreferences(
                "badge_prefs", Context.MODE_PRIVATE);
        return prefs.getInt(key, defValue);
    } 

	@Override
	public boolean onCreate() {
		String authority = getAuthority(getContext());
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(authority, BadgeHelper.URI_GET_BADGE_COUNT, 101);
		// * matches the key segment, and # matches only an all-digit segment. Get and set
		// therefore need a non-negative number in the last segment.
		uriMatcher.addURI(authority, BadgeHelper.URI_GET_INT_VALUE + "/*/#", 102);
		uriMatcher.addURI(authority, BadgeHelper.URI_SET_INT_VALUE + "/*/#", 103);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		LogUtil.logDebug("BadgeProvider", "query:" + uri);
		Cursor cursor = null;
        Context context = getContext();
        // Unmatched URIs fall through the switch and return a null cursor, which BadgeHelper reads
        // as 0.
        int match = uriMatcher.match(uri);
		switch (match) {
		case 101:
		case 102:
	        int totalCount = 0;
	        // Code 101 sums every BadgeType key, defaulting missing ones to 0.
	        if (101 == match) {
		        BadgeType[] badges = BadgeType.values();
		        int count;
		        for (BadgeType badge : badges) {
		            count = getBadgeValue(context, badge.key, 0);
		            LogUtil.logDebug("BadgeProvider", "read badge:" + badge.key + ",value:" + count);
		            totalCount += count;
		        }
			} else if (102 == match) {
	            // Segments are [get_int_value, key, defValue]. A digit string beyond int range
	            // makes parseInt throw NumberFormatException, which this method does not catch.
	            List<String> segments = uri.getPathSegments();
	            String key = segments.get(1);
	            int defValue = Integer.parseInt(segments.get(2));
	            int value = getBadgeValue(context, key, defValue);
	            LogUtil.logDebug("BadgeProvider", "read key:" + key + ",value:" + value);
	        	totalCount += value;
			}
        	
			// Both codes answer with one row under the column count, which BadgeHelper reads as
			// column 0.
			cursor = new MatrixCursor(new String[] {"count"});
			((MatrixCursor) cursor).addRow(new Object[]{totalCount});
			break;
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// getType, insert and delete do nothing and return null, null and 0. Badge writes go
		// through update, and table changes go through call.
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
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		LogUtil.logDebug("BadgeProvider", "update:" + uri);
		Context context = getContext();
        int match = uriMatcher.match(uri);
		// Only set_int_value URIs are handled. The method returns 1 on a write and 0 for any other
		// URI or for a parse failure, which is logged.
		switch (match) {
		case 103:
			// Segments are [set_int_value, key, value].
			List<String> segments = uri.getPathSegments();
			try{
				String key = segments.get(1);
				int value = Integer.parseInt(segments.get(2));
				putBadgeValue(context, key, value);
				LogUtil.logDebug("BadgeProvider", "write key:" + key + " to " + value);
				return 1;
			}catch(Exception e) {
				LogUtil.logException("BadgeProvider", "failed to update", e);
			}
			break;
		}
		return 0;
	}
	
	
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		LogUtil.logDebug("BadgeProvider", "call:" + method);
		Bundle result;
		// Read branches return their bundle directly. Write branches and caught failures break to
		// the final return null, so every write returns null whether it succeeded or not.
		switch(method){
		    case BadgeHelper.METHOD_APPMGR_IGNORED_LIST:
		    case BadgeHelper.METHOD_APPMGR_RECOMMENDED_LIST:
		    	result = new Bundle();
		        // Every branch uses the helper's singleton database, and the writable handle
		        // serves reads too.
		        SQLiteDatabase db = RecommendDbHelper.getInstance(getContext()).getWritableDatabase();
		        // Any method reaching this line other than the recommended one is the ignored one,
		        // so the status is 1 or 2.
		        int status = BadgeHelper.METHOD_APPMGR_RECOMMENDED_LIST.equals(method) ? STATUS_RECOMMENDED : STATUS_IGNORED;
		        ArrayList<String> pkgList = new ArrayList<String>();
		        Cursor cursor = null;
		        try {
		            cursor = db.rawQuery(
		                    "SELECT package FROM " + RecommendDbHelper.TABLE_NAME_RECOMMENDED_LIST + 
		                    " WHERE status = " + status, null);
		            if (cursor != null) {
		                while (cursor.moveToNext()) {
		                    pkgList.add(cursor.getString(0));
		                }
		            }
		            result.putStringArrayList("result", pkgList);
		        } catch (Exception e) {
		            LogUtil.logException("BadgeProvider", "failed to call method:" + method, e);
		            // On failure the partly built bundle is dropped and null is returned.
		            break;
		        } finally {
					GiftUtils.closeQuietly(cursor);
				}

		        return result;
		    case BadgeHelper.METHOD_APPMGR_RARAAPP_SCANTIME_LIST:
		    	result = new Bundle();
		        db = RecommendDbHelper.getInstance(getContext()).getWritableDatabase();
		        ArrayList<String> resultPackageList = new ArrayList<>();
				// Starts empty so the bundle still holds an array if the cursor is null.
				long[] resultTimestampList = {};
		        cursor = null;
				try {
					cursor = db.rawQuery(
							"SELECT package,timestamp FROM " + RecommendDbHelper.TABLE_NAME_SCAN_TIME_LIST, null);
					if (cursor != null) {
						// Sized from the row count so each timestamp lands at the same index as
						// its package in resultPackageList.
						resultTimestampList = new long[cursor.getCount()];
						int index = 0;
						while (cursor.moveToNext()) {
							resultPackageList.add(cursor.getString(0));
							resultTimestampList[index] = cursor.getLong(1);
							index++;
						}
					}
					result.putStringArrayList("resultPackageList",resultPackageList );
					result.putLongArray("resultTimestampList",resultTimestampList );
				} catch (Exception e) {
					LogUtil.logException("BadgeProvider", "failed to call method:" + method, e);
					break;
				} finally {
					GiftUtils.closeQuietly(cursor);
				}
			    return result;
		    case BadgeHelper.METHOD_insertOrReplaceRecommendedList:
		    	// Without extras there is nothing to write, so null is returned before the
		    	// database is opened.
		    	if (extras == null) {
		            return null;
		        }
		        ArrayList<String> packageList = extras.getStringArrayList("list");
		        ArrayList<Integer> recommendStatus = extras.getIntegerArrayList("status");
		        db = RecommendDbHelper.getInstance(getContext()).getWritableDatabase();
		        // A null list, or a status list shorter than the package list, throws inside this
		        // try. The exception is logged and the transaction ends without success, so the
		        // batch rolls back.
		        try {
		            db.beginTransaction();
		            for (int i = 0; i < packageList.size(); ++i) {
		                // The subselect reuses the existing _id for a known package, so the
		                // replace keeps its row id. For a new package it yields NULL and
		                // AUTOINCREMENT assigns one. Bind order is package for the subselect, then
		                // package, then status.
		                db.execSQL(
		                        "INSERT OR REPLACE INTO " + RecommendDbHelper.TABLE_NAME_RECOMMENDED_LIST +
		                                " (_id,package,status) VALUES" +
		                                "((SELECT _id FROM " + RecommendDbHelper.TABLE_NAME_RECOMMENDED_LIST + " WHERE package = ?)" +
		                                ",?,?)",
		                        new Object[]{packageList.get(i), packageList.get(i), recommendStatus.get(i)});
		            }
		            // Marks the batch for commit; endTransaction in finally commits only if this
		            // line was reached.
		            db.setTransactionSuccessful();
		        } catch (Exception e) {
		            LogUtil.logException("BadgeProvider", "insertOrReplaceRecommendedList failed!", e);
		        } finally {
		            db.endTransaction();
		        }
		        break;
		    case BadgeHelper.METHOD_insertOrReplaceRareappScantimeList:
			    if (extras == null) {
		            return null;
		        }
			    packageList = extras.getStringArrayList("list");
			    // A missing timestamp reads as 0 from getLong.
			    long timestamp = extras.getLong("timestamp");
		        db = RecommendDbHelper.getInstance(getContext()).getWritableDatabase();
		        try {
		            db.beginTransaction();
					for (int i = 0; i < packageList.size(); ++i) {
						String packageName = packageList.get(i);
						// Keeps the earliest timestamp per package: a new package gets the given
						// timestamp, and an existing one gets MIN(stored, given). For example, a
						// stored 1000 with a given 1500 stays 1000, while a given 500 becomes 500.
						// Bind order is package for _id, package, package for the NULL test,
						// timestamp, package for MIN, timestamp.
						db.execSQL(
								"INSERT OR REPLACE INTO " + RecommendDbHelper.TABLE_NAME_SCAN_TIME_LIST +
										" (_id,package,timestamp) VALUES" +
										"((SELECT _id FROM " + RecommendDbHelper.TABLE_NAME_SCAN_TIME_LIST + " WHERE package = ?)" +
										",?, CASE WHEN " +
										"(SELECT timestamp FROM " + RecommendDbHelper.TABLE_NAME_SCAN_TIME_LIST + " WHERE package = ?)" +
										" IS NULL THEN ? ELSE MIN((SELECT timestamp FROM " +
										" " + RecommendDbHelper.TABLE_NAME_SCAN_TIME_LIST + " " +
										" WHERE package = ?),?) END)",
								new Object[]{packageName, packageName, packageName, timestamp, packageName, timestamp});
					}
		            db.setTransactionSuccessful();
		        } catch (Exception e) {
		            LogUtil.logException("BadgeProvider", "insertOrReplaceRareappScantimeList failed!", e);
		        } finally {
		            db.endTransaction();
		        }
		        break;
		    case BadgeHelper.METHOD_REMOVE_PACKAGE:
		        db = RecommendDbHelper.getInstance(getContext()).getWritableDatabase();
		        try {
		            db.beginTransaction();
		            LogUtil.logDebug("BadgeProvider", "removePackage:" + arg);
		            if (!TextUtils.isEmpty(arg)) {
		                // Both deletes share the transaction, so the package leaves both tables or
		                // neither.
		                db.execSQL("DELETE FROM " + RecommendDbHelper.TABLE_NAME_SCAN_TIME_LIST + " WHERE package = ?", new Object[]{arg});
		                db.execSQL("DELETE FROM " + RecommendDbHelper.TABLE_NAME_RECOMMENDED_LIST + " WHERE package = ?", new Object[]{arg});
		            }

		            db.setTransactionSuccessful();
		        } catch (Exception e) {
		            LogUtil.logException("BadgeProvider", "removePackage failed!", e);
		        } finally {
		            db.endTransaction();
		        }
		        break;
		    case BadgeHelper.METHOD_REMOVE_RECOMMEND_PKG:
		        db = RecommendDbHelper.getInstance(getContext()).getWritableDatabase();
		        try {
		            db.beginTransaction();
		            LogUtil.logDebug("BadgeProvider", "removeRecommendPKG:" + arg);
		            if (!TextUtils.isEmpty(arg)) {
		                db.execSQL("DELETE FROM " + RecommendDbHelper.TABLE_NAME_RECOMMENDED_LIST + " WHERE package = ?", new Object[]{arg});
		            }
		            db.setTransactionSuccessful();
		        } catch (Exception e) {
		            LogUtil.logException("BadgeProvider", "removeRecommendPKG failed!", e);
		        } finally {
		            db.endTransaction();
		        }
		        break;
		    case BadgeHelper.METHOD_REMOVE_RECOMMEND_LIST:
		        LogUtil.logDebug("BadgeProvider", "removeRecommendList+");
		        db = RecommendDbHelper.getInstance(getContext()).getWritableDatabase();
		        try {
		            db.beginTransaction();
		            // Only STATUS_RECOMMENDED rows are deleted; ignored and status-0 rows stay.
		            db.execSQL("DELETE FROM " + RecommendDbHelper.TABLE_NAME_RECOMMENDED_LIST +
		                    " WHERE status = " + STATUS_RECOMMENDED);
		            db.setTransactionSuccessful();
		        } catch (Exception e) {
					LogUtil.logException("BadgeProvider", "removeRecommendList failed!", e);
		        } finally {
		            db.endTransaction();
		        }
				break;
		}
		return null;
	}
	
	/**
	 * Values of the recommended_list status column. STATUS_NONE equals the column's default of 0.
	 */
	public static int STATUS_NONE = 0;
    public static int STATUS_RECOMMENDED = 1;
    public static int STATUS_IGNORED = 2;

	static final class RecommendDbHelper extends SQLiteOpenHelper {
        public static final String TABLE_NAME_RECOMMENDED_LIST = "recommended_list";
		public static final String TABLE_NAME_SCAN_TIME_LIST = "scan_time_list";
		
		/**
		 * volatile lets the double-checked lock in getInstance publish a fully built helper to
		 * other threads.
		 */
		private static volatile RecommendDbHelper instance = null;

		private static RecommendDbHelper getInstance(final Context context) {
            if (null == instance) {
                synchronized (RecommendDbHelper.class) {
                    if (null == instance) {
                    	// The application context keeps the process-wide singleton from holding a
                    	// shorter-lived context such as an activity.
                    	instance = new RecommendDbHelper(context.getApplicationContext());
                    }
                }
            }
            return instance;
        }
		
        RecommendDbHelper(Context context) {
            // Database version 3. Raising this number triggers onUpgrade, which discards all
            // stored rows.
            super(context, "appmgr_recommended.db", null, 3);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // package is UNIQUE. Together with the reused _id, this lets the INSERT OR REPLACE
            // statements in call keep one row per package.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_RECOMMENDED_LIST + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, package TEXT NOT NULL UNIQUE,status INTEGER DEFAULT 0);");
            db.execSQL("CREATE INDEX IF NOT EXISTS package_index on " +TABLE_NAME_RECOMMENDED_LIST  + "(package);");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_SCAN_TIME_LIST + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, package TEXT NOT NULL UNIQUE,timestamp INTEGER DEFAULT 0);");
            db.execSQL("CREATE INDEX IF NOT EXISTS package_index on " + TABLE_NAME_SCAN_TIME_LIST + "(package);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // On any upgrade, both tables are dropped and then rebuilt empty.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_RECOMMENDED_LIST);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_SCAN_TIME_LIST);
            onCreate(db);
        }
	}

	/**
	 * Returns the same fixed authority for any context. onCreate's matcher and every URI
	 * BadgeHelper builds use it, so they always agree.
	 */
	public static String getAuthority(Context context) {
		return "com.htc.pitroad.badger.PROVIDER_AUTHORITY";
	}
}
