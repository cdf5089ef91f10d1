/*
 * Keeps gift rows in a single SQLite table named "server" inside "gift.db", opened through one
 * shared helper. GiftColumns gives each column an index from a static counter in declaration
 * order, and COLUMNS holds the column names at those same positions, so callers use
 * COLUMNS[GiftColumns.x] as the column name and the cursor index alike. Upgrading from version 3
 * to 4 deletes only certain rows; any other upgrade drops and recreates the table.
 */
package com.htc.pitroad.gift.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Stores PitRoad server reply data as is, handle changes with {@link Gift} as its counterpart.
 * It's a data center.
 */
public class GiftDbHelper extends SQLiteOpenHelper {

    /**
     * Each GiftColumns field takes the next value, so id is 0, title is 1, and so on up to meta at
     * 11.
     */
    private static int columnCounter = 0;
    public interface GiftColumns {
        int id = columnCounter++;
        int title = columnCounter++;
        int status = columnCounter++;
        int email = columnCounter++;
        int code = columnCounter++;
        int showEula = columnCounter++;
        int verified = columnCounter++;
        int sharedApps = columnCounter++;
        int informNewGift = columnCounter++;
        int informGiftResult = columnCounter++;
        int officialPage = columnCounter++;
        int meta = columnCounter++;
    }
    /**
     * Must stay in the same order as GiftColumns; a new column needs an entry at the matching
     * position in both. Note that sharedApps is stored as "shared_done".
     */
    public static final String[] COLUMNS = {
        "_id",
        "title",
        "status",
        "email",
        "code",
        "show_eula",
        "verified",
        "shared_done",
        "informNewGift",
        "informGiftResult",
        "official_page",
        "meta"
    };

    static /*package*/ final String TABLE_SERVER = "server";

    GiftDbHelper(Context context) {
        // Schema version 4; raising it makes SQLite call onUpgrade with the old and new version
        // numbers.
        super(context, "gift.db", null, 4);
    }

    private static GiftDbHelper instance = null;

    public static synchronized GiftDbHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the long-lived singleton does not hold on to an
            // activity.
            instance = new GiftDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // title is NOT NULL, so an insert without a title fails, and status defaults to 1.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SERVER + " (" +
                COLUMNS[GiftColumns.id] + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMNS[GiftColumns.title] + " TEXT NOT NULL," +
                COLUMNS[GiftColumns.status] + " INTEGER DEFAULT 1," +
                COLUMNS[GiftColumns.email] + " TEXT," +
                COLUMNS[GiftColumns.code] + " TEXT," +
                COLUMNS[GiftColumns.showEula] + " INTEGER DEFAULT 1," +
                COLUMNS[GiftColumns.verified] + " INTEGER DEFAULT 0," +
                COLUMNS[GiftColumns.sharedApps] + " INTEGER DEFAULT 0," +
                COLUMNS[GiftColumns.informNewGift] + " INTEGER DEFAULT 0," +
                COLUMNS[GiftColumns.informGiftResult] + " INTEGER DEFAULT 0," +
                COLUMNS[GiftColumns.officialPage] + " TEXT," +
                COLUMNS[GiftColumns.meta] + " TEXT" +
                ");"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("GiftDBHelper", "onUpgrade from version " + oldVersion + " to " + newVersion);
        // Only the exact step from 3 to 4 keeps data; for example, 2 to 4 falls to the else
        // branch.
        if (3 == oldVersion && 4 == newVersion) {
            // Removes rows titled "gift1" that have status 101 and are not verified, with the
            // values passed as bound arguments.
            db.execSQL("DELETE FROM " + TABLE_SERVER + " WHERE " + COLUMNS[GiftColumns.title] + "=? " +
                    "AND " + COLUMNS[GiftColumns.status] + "=? " +
                    "AND " + COLUMNS[GiftColumns.verified] + "=?",
                    new Object[] {"gift1", 101, 0}
            );
        } else {
            Log.w("GiftDBHelper", "onUpgrade from version " + oldVersion + " to " + newVersion + ", which will destroy all old data!");
            // All stored gifts are lost here before onCreate rebuilds an empty table.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SERVER);
            onCreate(db);
        }
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }
}
