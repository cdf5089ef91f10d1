package com.htc.pitroad.power.dao.migration;

import android.database.sqlite.SQLiteDatabase;

/**
 * One schema step, run against a database that is already open.
 */
public interface DaoMigration {
    /**
     * Migrate database.
     *
     * @param db
     *            Opened database.
     */
    public void migrate(SQLiteDatabase db);
}
