/*
 * Opens the boost-db SQLite database at schema version 2. On first use it creates the
 * SBKillHistory table, plus the SBBoost table and its time index from BoostSchema. A version 1
 * database is brought to version 2 by adding only the SBBoost table and index, leaving
 * SBKillHistory and its rows in place.
 */
package com.htc.pitroad.boost.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.htc.pitroad.util.LogUtil;

public class BoostDBHelper extends SQLiteOpenHelper {

    public BoostDBHelper(Context context){
        // Raising this version number makes SQLiteOpenHelper call onUpgrade with the stored
        // version the next time the database is opened.
        super(context, "boost-db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder("CREATE TABLE ");

        sb.append("SBKillHistory").append(" ( ")
            .append("_ID").append(" INTEGER PRIMARY KEY AUTOINCREMENT,  ")
            .append("_TIME").append(" INTEGER NOT NULL,  ")
            .append("_APPNAME").append(" TEXT NOT NULL,  ")
            .append("_PKGNAME").append(" TEXT NOT NULL,  ")
            .append("_MEMORY").append(" INTEGER NOT NULL )");

        LogUtil.logDebug("BoostDBHelper", "Create cmd is "+sb.toString());

        db.execSQL(sb.toString());
        // SBBoost must exist before createTimeIndexSql runs, since the index is built on its _TIME
        // column.
        db.execSQL(BoostSchema.createBoostTableSql());
        db.execSQL(BoostSchema.createTimeIndexSql());

        LogUtil.logDebug("BoostDBHelper", "Create cmd end");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.logDebug("BoostDBHelper",
            "onUpgrade from "+oldVersion+" to "+newVersion);
        if(oldVersion < newVersion){
            switch(oldVersion){
            // Only the step from 1 to 2 is handled; any other version pair leaves the schema
            // unchanged.
            case 1:
                if(newVersion==2){
                    LogUtil.logDebug("BoostDBHelper",
                        "create the boost table and index");
                    db.execSQL(BoostSchema.createBoostTableSql());
                    db.execSQL(BoostSchema.createTimeIndexSql());
                    LogUtil.logDebug("BoostDBHelper",
                        "create the boost table and index end");
                }
            default:
                break;
            }
        }else{
            LogUtil.logDebug("BoostDBHelper", "version downgrade");
            db.execSQL("DROP TABLE IF EXISTS SBKillHistory");
            db.execSQL("DROP TABLE IF EXISTS SBBoost");
            onCreate(db);
        }
    }
}
