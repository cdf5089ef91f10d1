/*
 * Answers whitelist queries from the Dm_White_List table, keyed by package name, with a customized
 * resolution per package. Each public query first calls loadMap, which reads the whole table once
 * through the ListDbHelper singleton and caches it in packageMap. Later calls reuse that map, so
 * rows changed after a successful load are not seen by this instance. handleList filters a batch,
 * belongsToList tests one app, and getFromList returns the stored entry.
 */
package com.htc.pitroad.optfgapp.whitelist.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.htc.pitroad.optfgapp.data.whitelist.ListDbHelper;
import com.htc.pitroad.optfgapp.model.AppOptInfo;
import com.htc.pitroad.optfgapp.util.OfaUtils;
import com.htc.pitroad.util.LogUtil;

import java.io.Closeable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DbWhiteList extends BaseWhiteList
{
    private final String tag = OfaUtils.buildTag("ListerServerDMWhite");
    private LogUtil logger;

    private ListDbHelper dbHelper;
    /**
     * Maps package name to row data; stays null until a query succeeds, which lets loadMap retry
     * after a failed query.
     */
    private Map<String, AppOptInfo> packageMap;

    public DbWhiteList(Context context)
    {
        super(context);
    }

    /**
     * Fills packageMap only while it is still null. The map is created after the query returns, so
     * an exception from getReadableDatabase or query leaves it null and the next call tries again.
     * A failure during row iteration leaves a partly filled map, and that map is kept. Rows with a
     * null or empty pkg_name are skipped, and a repeated pkg_name keeps the last row read.
     */
    private void loadMap()
    {
        if (null == packageMap) {
            if (getContext() == null) {
                logger.logWarning(tag, "[createAppWhiteMap] context null");
            } else {
                if (null == dbHelper) {
                    dbHelper = ListDbHelper.getInstance(getContext());
                }

                SQLiteDatabase db = null;
                Cursor cursor = null;

                try {
                    db = dbHelper.getReadableDatabase();
                    cursor = db.query("Dm_White_List", null, null, null, null, null, null);
                    packageMap = new HashMap<String, AppOptInfo>();

                    if (null == cursor) {
                        logger.logDebug(tag, "[createAppWhiteMap] cursor null. no data");
                    } else {
                        int pkgNameIndex = cursor.getColumnIndex("pkg_name");
                        int custResIndex = cursor.getColumnIndex("customized_resolution");

                        while (cursor.moveToNext()) {
                            String pkgName = cursor.getString(pkgNameIndex);
                            int custRes = cursor.getInt(custResIndex);

                            logger.logDebug(tag, "[createAppWhiteMap] ---------------------------------- ");
                            logger.logDebug(tag, "[createAppWhiteMap] pkgName = " + pkgName);
                            logger.logDebug(tag, "[createAppWhiteMap] custRes = " + custRes);

                            if (null != pkgName && !TextUtils.isEmpty(pkgName)) {
                                packageMap.put(pkgName, new AppOptInfo(pkgName, custRes));
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.logWarning(tag, "[createAppWhiteMap] error " + e);
                } finally {
                    closeQuietly(db);
                    closeQuietly(cursor);
                }
            }
        }
    }

    /**
     * Returns a new list holding, in input order, the cached entries whose package names appear in
     * apps; input items not in the table are dropped. Null or empty input, a null context or a
     * failed load yields an empty list.
     */
    @Override
    public List<AppOptInfo> handleList(List<AppOptInfo> apps)
    {
        List<AppOptInfo> outputList = new LinkedList<AppOptInfo>();

        if (null == apps || apps.size() == 0 || null == getContext()) {
            Log.w(tag, "[handleList] param error.");
        } else {
            loadMap();

            if (null == packageMap) {
                logger.logWarning(tag, "[handleList] map is null");
            } else {
                for (AppOptInfo app : apps) {
                    logger.logDebug(tag, "[handleList] query pkgName = " + app.getPkgName());
                    logger.logDebug(tag, "[handleList] query appName = " + app.getKind());

                    if (packageMap.containsKey(app.getPkgName())) {
                        AppOptInfo temp;

                        logger.logDebug(tag, "[handleList] in the list");
                        temp = packageMap.get(app.getPkgName());
                        // Mutates the shared cached entry, so the app name persists for later
                        // lookups; if two callers pass different kinds for one package, the last
                        // one written wins.
                        temp.setAppName(app.getKind());
                        outputList.add(temp);
                    } else {
                        logger.logDebug(tag, "[handleList] not defined");
                    }
                }
            }
        }

        return outputList;
    }

    /**
     * True only when the package name is a key of the loaded map; a null argument or a failed load
     * gives false.
     */
    @Override
    public boolean belongsToList(AppOptInfo mappedApp)
    {
        boolean result = false;

        if (null == mappedApp) {
            Log.w(tag, "[belongsTheList] parm null");
        } else {
            loadMap();

            if (null == packageMap) {
                logger.logWarning(tag, "[belongsTheList] map is null");
            } else {
                result = packageMap.containsKey(mappedApp.getPkgName());
                logger.logDebug(tag, "[belongsTheList] pkgName = " + mappedApp.getPkgName() + ", result = " + result);
            }
        }

        return result;
    }

    /**
     * Returns the cached entry itself, carrying the table's customized resolution. Returns null
     * when the package is absent, the argument is null or the map could not be built.
     */
    @Override
    public AppOptInfo getFromList(AppOptInfo app)
    {
        AppOptInfo myApp = null;

        if (null == app) {
            Log.w(tag, "[getFromTheList] parm null");
        } else {
            loadMap();

            if (null == packageMap) {
                logger.logWarning(tag, "[getFromTheList] map is null");
            } else {
                myApp = packageMap.get(app.getPkgName());
                logger.logDebug(tag, "[getFromTheList] pkgName = " + app.getPkgName());

                if (null == myApp) {
                    logger.logDebug(tag, "[getFromTheList] not in the list");
                }
            }
        }

        return myApp;
    }

    /**
     * Fixed false, whatever rows the table holds.
     */
    @Override
    public boolean isEnabled() { return false; }

    /**
     * Close failures are swallowed so that cleanup in loadMap's finally block cannot throw past
     * it.
     */
    private void closeQuietly(Closeable closeable)
    {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
        }
    }
}
