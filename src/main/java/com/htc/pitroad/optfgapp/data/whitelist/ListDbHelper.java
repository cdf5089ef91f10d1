/*
 * Keeps one shared SQLite helper for a database with two tables. List_Version holds one row per
 * list name, with a version number and an integer date. Dm_White_List holds one row per package
 * name, with a customized resolution value. getInstance builds the helper once, and SQLite then
 * calls onCreate, onUpgrade or onDowngrade as the stored schema version requires. All three
 * callbacks end in createTables, so each of them leaves both tables new and empty.
 */
package com.htc.pitroad.optfgapp.data.whitelist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.htc.pitroad.optfgapp.util.OfaUtils;
import com.htc.pitroad.util.LogUtil;

public class ListDbHelper extends SQLiteOpenHelper {

    private final String tag = OfaUtils.buildTag("ListDBHelper");
    private LogUtil logger;
    private static final String DATABASE_NAME = "OFAListDataBase.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Created lazily by getInstance, which is synchronized so that concurrent first calls still
     * build only one helper.
     */
    private static ListDbHelper instance = null;

    private ListDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized ListDbHelper getInstance(Context context) {
        if (instance == null) {
            // Using the application context keeps this long-lived singleton from holding whichever
            // caller context arrived first.
            instance = new ListDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        logger.logDebug(tag, "[onCreate]");
        createTables(db, 0, 1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        logger.logDebug(tag, "[onUpgrade] oldVersion = " + oldVersion + ", newVersion = " + newVersion);
        createTables(db, oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        logger.logDebug(tag, "[onDowngrade] oldVersion = " + oldVersion + ", newVersion = " + newVersion);
        // SQLiteOpenHelper's default onDowngrade throws, so this override makes a lower stored
        // version go through the same drop-and-recreate path, discarding existing rows.
        onUpgrade(db, oldVersion, newVersion);
    }

    // Tables are always dropped and recreated, whatever the versions are.
    private void createTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS List_Version");
        // The primary key on list_name lets a replace() with the same name overwrite the existing
        // row, keeping one version row per list.
        db.execSQL("CREATE TABLE IF NOT EXISTS List_Version" + " ("
                + "list_name" + " TEXT NOT NULL,"
                + "version" + " INTEGER DEFAULT 0, "
                + "date" + " INTEGER DEFAULT 0, "
                + " PRIMARY KEY (list_name)" + ") ");

        db.execSQL("DROP TABLE IF EXISTS Dm_White_List");
        // Because pkg_name is the primary key, inserting a package that is already present
        // replaces its earlier row.
        db.execSQL("CREATE TABLE IF NOT EXISTS Dm_White_List" + " ("
                + "pkg_name" + " TEXT NOT NULL,"
                + "customized_resolution" + " INTEGER DEFAULT 0, "
                + " PRIMARY KEY (pkg_name)" + ") ");
    }
}
