/*
 * Wraps a greenDAO session over the SQLite file "appinfo-db" and gives the rest of the app one
 * shared entry point for per-package rows, per-process rows, package-to-process mapping rows and
 * power-warning rows. A single lazily built instance opens the database, obtains the four DAOs
 * from one session, and every method works through those fields. Almost every operation logs disk,
 * open and full-storage errors and carries on, and handles a corruption error by calling
 * recreateDatabase, which deletes the file, rebuilds the DAOs and asks AppInfoService to refill
 * the data. Most query methods return null, not an empty result, when their input is rejected or a
 * caught error occurs. Deleting a package removes its mapping rows before its process rows, so
 * that processes still mapped from other packages are kept.
 */
package com.htc.pitroad.appminer.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.util.ArrayMap;

import com.htc.pitroad.application.PitroadApplication;
import com.htc.pitroad.appminer.dao.AppInfoPackage;
import com.htc.pitroad.appminer.dao.AppInfoPackageDao;
import com.htc.pitroad.appminer.dao.AppInfoPkgToProcsDao;
import com.htc.pitroad.appminer.dao.AppInfoProcess;
import com.htc.pitroad.appminer.dao.AppInfoProcessDao;
import com.htc.pitroad.appminer.dao.DaoMaster;
import com.htc.pitroad.appminer.dao.DaoSession;
import com.htc.pitroad.appminer.dao.KeyValuePair;
import com.htc.pitroad.appminer.dao.PowerWarning;
import com.htc.pitroad.appminer.dao.PowerWarningDao;
import com.htc.pitroad.appminer.usage.ProcessRecord;
import com.htc.pitroad.appminer.services.AppInfoService;
import com.htc.pitroad.power.dao.StatRecord;
import com.htc.pitroad.util.LogUtil;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Only getInstance, which locks the class, and recreateDatabase, which locks the instance, are
 * synchronized; every other method uses the DAO fields directly, and recreateDatabase replaces
 * those fields.
 */
public class AppInfoDbHelper {
    /**
     * Each grouped query returns one row per distinct value of its column, carrying all table
     * columns; for the columns not grouped, SQLite takes the values of some row in that group, so
     * only the grouped column is the same for every row of a group.
     */
    private static final String SQL_DISTINCT_PACKAGE =
            "SELECT * FROM POWER_WARNING" +
            " GROUP BY " + PowerWarningDao.Properties.PackageName.columnName;
    /**
     * Grouped by issue type; getPowerWarningsByDistinctType reads column index 1 of each resulting
     * row.
     */
    private static final String SQL_DISTINCT_TYPE =
            "SELECT * FROM POWER_WARNING" +
            " GROUP BY " + PowerWarningDao.Properties.IssueType.columnName;
    /**
     * Grouped by solve date, giving one row for each distinct SolveDate value.
     */
    private static final String SQL_DISTINCT_TIMEOUT =
            "SELECT * FROM POWER_WARNING" +
            " GROUP BY " + PowerWarningDao.Properties.SolveDate.columnName;

    /**
     * Application context taken in the constructor; recreateDatabase uses it to delete the file
     * and start AppInfoService, and does nothing at all when it is null.
     */
    private Context context = null;

    /**
     * Writable handle from openHelper; recreateDatabase closes it and assigns a new one, so a
     * handle obtained earlier through getDatabase refers to the closed, deleted database after a
     * rebuild.
     */
    private SQLiteDatabase database = null;
    /**
     * The helper, master, session and four DAOs are built together in the constructor and rebuilt
     * together in recreateDatabase; the DAOs come from daoSession, so they stay bound to whichever
     * database that session was opened on.
     */
    private DaoMaster.DatabaseOpenHelper openHelper = null;
    private DaoMaster daoMaster = null;
    /**
     * The session keeps identity scopes that cache loaded entities; recreateDatabase and
     * updatePackagePower clear them when rows change in ways the cached objects do not reflect.
     */
    private DaoSession daoSession = null;
    private AppInfoPackageDao packageDao = null;
    private AppInfoProcessDao processDao = null;
    private PowerWarningDao powerWarningDao = null;
    private AppInfoPkgToProcsDao pkgToProcsDao = null;

    /*For Singleton */
    private static AppInfoDbHelper instance = null;
    /**
     * The context argument is ignored; the instance always takes the application context from
     * PitroadApplication, so both overloads return the same object.
     */
    @Deprecated
    public static synchronized AppInfoDbHelper getInstance(Context context) {
        if(instance == null)
            instance = new AppInfoDbHelper();
        return instance;
    }

    /**
     * Builds the single instance on the first call; holding the class lock keeps two threads from
     * each opening the database. Because the constructor opens the database for writing, the first
     * call does disk work on the calling thread.
     */
    public static synchronized AppInfoDbHelper getInstance() {
        if(instance == null)
            instance = new AppInfoDbHelper();
        return instance;
    }


    /**
     * Private so that only getInstance creates the object. getWritableDatabase creates or upgrades
     * the schema through DaoMaster.DatabaseOpenHelper, and only then are the session and its DAOs
     * taken from the open handle.
     */
    private AppInfoDbHelper() {
        context = PitroadApplication.getAppContext();
        openHelper = new DaoMaster.DatabaseOpenHelper(context, "appinfo-db", null);
        database = openHelper.getWritableDatabase();
        daoMaster = new DaoMaster(database);
        daoSession = daoMaster.newSession();
        packageDao = daoSession.getAppInfoPackageDao();
        processDao = daoSession.getAppInfoProcessDao();
        powerWarningDao = daoSession.getPowerWarningDao();
        pkgToProcsDao = daoSession.getAppInfoPkgToProcsDao();
    }

    /**
     * Throws away the whole database and starts over: closes the helper and handle, clears the old
     * session's cache, deletes the file, rebuilds every field in the same order as the
     * constructor, then sends AppInfoService an intent so the new, empty tables get filled.
     * Synchronized on the instance so two corruption handlers cannot delete and reopen the file at
     * the same time.
     */
    public synchronized void recreateDatabase() {
        try {
            LogUtil.logInfo("SQLiteHelper", "[recreateDB] start");
            if (context != null) {

                // Everything tied to the old file is closed before deleteDatabase removes it
                // below.
                if (openHelper != null) {
                    openHelper.close();
                }
                if (database != null) {
                    database.close();
                }
                if (daoSession != null) {
                    // Drops the entities the old session cached; they describe rows that are about
                    // to be deleted along with the file.
                    daoSession.clearIdentityScopes();
                }

                // Android's deleteDatabase removes the database file together with its journal
                // files, so the reopen below starts from an empty schema.
                context.deleteDatabase("appinfo-db");
                //recreate database
                openHelper = new DaoMaster.DatabaseOpenHelper(context, "appinfo-db", null);
                // Mirrors the constructor step by step; each DAO field has to be reassigned here,
                // or later calls would keep using DAOs of the closed database.
                database = openHelper.getWritableDatabase();
                daoMaster = new DaoMaster(database);
                daoSession = daoMaster.newSession();
                packageDao = daoSession.getAppInfoPackageDao();
                processDao = daoSession.getAppInfoProcessDao();
                powerWarningDao = daoSession.getPowerWarningDao();
                pkgToProcsDao = daoSession.getAppInfoPkgToProcsDao();
                LogUtil.logInfo("SQLiteHelper", "[recreateDB] start service to create data");
                // The action string and the intent_from extra tell AppInfoService why it was
                // started; if starting it fails, the error is logged and the new database stays
                // empty.
                Intent intent = new Intent(context, AppInfoService.class);
                intent.setAction("com.htc.pitroad.appminer.action.DB_CRATE");
                intent.putExtra("intent_from", "appinfo_dao");
                try {
                    context.startService(intent);
                } catch (Exception e) {
                    LogUtil.logException("SQLiteHelper", "[recreateDB] start service to create data, failed: " + e.getMessage(), e);
                }
            }
        } catch (SQLiteException e) {
            // An SQLite error during the rebuild is logged, and the fields stay in whatever state
            // they had reached when it was thrown.
            LogUtil.logException("SQLiteHelper", "[recreateDB] get error", e);
        }
    }

    /**
     * Returns the handle current at the time of the call; because recreateDatabase swaps it,
     * callers should fetch it again instead of keeping it.
     */
    public SQLiteDatabase getDatabase()
    {
        return this.database;
    }

    /***************************
     * Insert
     * @param appInfoPackage
     * @param async
     ***************************/
    public void insertPackage(AppInfoPackage appInfoPackage, boolean async){

        // A null package is ignored. The synchronous path is a plain insert, so a row whose key
        // already exists raises SQLiteConstraintException, which none of the catch clauses below
        // names, and it therefore reaches the caller.
        if(appInfoPackage != null)
        {
            try {
                // With async true the insert is only queued on a new AsyncSession and run later on
                // greenDAO's worker thread, so this method returns before the row exists, and
                // errors from that write are not seen by these catch clauses.
                if(async)
                {
                    daoSession.startAsyncSession().insert(appInfoPackage);
                }
                else
                {
                    packageDao.insert(appInfoPackage);
                }
            } catch (SQLiteDiskIOException
                    | SQLiteCantOpenDatabaseException
                    | SQLiteFullException exp) {
                // Disk, open and full-storage errors are only logged; the row is not written and
                // nothing is retried.
                LogUtil.logException("SQLiteHelper", "[insertPackage] error: " + exp.getMessage(), exp);
            } catch (SQLiteDatabaseCorruptException e) {
                LogUtil.logException("SQLiteHelper", "[insertPackage] error: " + e.getMessage(), e);
                // Corruption is handled by rebuilding the whole database rather than this row; the
                // package passed in is not written afterwards, and the service started by the
                // rebuild refills the tables.
                recreateDatabase();
            }
        }
    }

    /**
     * Insert-or-replace: a process whose key already exists overwrites the stored row instead of
     * failing. The two branches differ only in whether the transaction is queued on an
     * AsyncSession or run now; their error handling is identical.
     */
    public void insertProcessList(List<AppInfoProcess> listProcess, boolean async){

        if(async)
        {
            try {
                daoSession.startAsyncSession().insertOrReplaceInTx(AppInfoProcess.class, listProcess);
            } catch (SQLiteDiskIOException
                    | SQLiteCantOpenDatabaseException
                    | SQLiteFullException exp) {
                LogUtil.logException("SQLiteHelper", "[insertProcessList] error: " + exp.getMessage(), exp);
            } catch (SQLiteDatabaseCorruptException e) {
                LogUtil.logException("SQLiteHelper", "[insertProcessList] error: " + e.getMessage(), e);
                recreateDatabase();
            }
        }
        else{
            try {
                processDao.insertOrReplaceInTx(listProcess);
            } catch (SQLiteDiskIOException
                    | SQLiteCantOpenDatabaseException
                    | SQLiteFullException exp) {
                LogUtil.logException("SQLiteHelper", "[insertProcessList] error: " + exp.getMessage(), exp);
            } catch (SQLiteDatabaseCorruptException e) {
                LogUtil.logException("SQLiteHelper", "[insertProcessList] error: " + e.getMessage(), e);
                recreateDatabase();
            }
        }
    }

    public void insertPkgToProcsList(List<KeyValuePair> listPkgToProcs, boolean async){

        // Null or empty lists are skipped before any database work. insertInTx writes every row
        // inside one transaction, so a row that fails makes the whole batch roll back.
        if(listPkgToProcs != null && !listPkgToProcs.isEmpty())
        {
            try {
                if(async)
                {
                    daoSession.startAsyncSession().insertInTx(KeyValuePair.class, listPkgToProcs);
                }
                else
                {
                    pkgToProcsDao.insertInTx(listPkgToProcs);
                }
            } catch (SQLiteDiskIOException
                    | SQLiteCantOpenDatabaseException
                    | SQLiteFullException exp) {
                LogUtil.logException("SQLiteHelper", "[insertPkgToProcsList] error: " + exp.getMessage(), exp);
            } catch (SQLiteDatabaseCorruptException e) {
                LogUtil.logException("SQLiteHelper", "[insertPkgToProcsList] error: " + e.getMessage(), e);
                recreateDatabase();
            }
        }

    }

    /***************************
     * Query
     ***************************/
    /** Get packages not in device
     * @param listPackageName
     * @return list of AppInfoPackage
     */
    public List<AppInfoPackage> getPackageListNotInDevice(List<String> listPackageName){
        List<AppInfoPackage> pkgList = null;
        try {
            // Returns stored packages whose name is absent from the given list: stored a, b, c
            // checked against a device list of a and c yields b. A caught error leaves the result
            // null.
            pkgList = packageDao.queryBuilder().where(AppInfoPackageDao.Properties.PackageName.notIn(listPackageName)).list();
        } catch (SQLiteDiskIOException | SQLiteCantOpenDatabaseException exp) {
            LogUtil.logException("SQLiteHelper", "[getPackageListNotInDevice] error: " + exp.getMessage(), exp);
        } catch (SQLiteDatabaseCorruptException e) {
            LogUtil.logException("SQLiteHelper", "[getPackageListNotInDevice] error: " + e.getMessage(), e);
            recreateDatabase();
        }

        return pkgList;
    }

    /** Get all AppInfoPackage
     * @return list of AppInfoPackage
     */
    public List<AppInfoPackage> getPackageListAll(){
        // Delegates with asc false, so rows come back in whatever order SQLite returns them.
        return getPackageListAllOrdered(false);
    }


    /** Get all AppInfoPackage, read page by page
     * @return list of AppInfoPackage
     * @param asc -> true orders the result ascending by package name
     */
    public List<AppInfoPackage> getPackageListAllOrdered(boolean asc){
        List<AppInfoPackage> pkgList = null;
        try
        {
            QueryBuilder<AppInfoPackage> queryBuilder = packageDao.queryBuilder();
            // A separate COUNT query runs first and the pages below are sized from it; zero rows
            // leaves the result null, not an empty list.
            long totalCount = queryBuilder.count();
            LogUtil.logDebug("SQLiteHelper", "[getPackageListAll] count: " + totalCount);
            // Rows are read in pages of 200 instead of with a single list call.
            final long MAX_ROW = 200;
            if(totalCount > 0 )
            {
                pkgList = new ArrayList<AppInfoPackage>();
                // Integer division plus one: 450 rows give 3 pages at offsets 0, 200 and 400, the
                // last holding 50; 400 rows also give 3 pages, the third coming back empty.
                long iTotalPage = (totalCount/MAX_ROW) + 1;
                // The ordering is set once on the builder and so applies to every page; with asc
                // false no ORDER BY is added.
                if (asc)
                    queryBuilder = queryBuilder.orderAsc(AppInfoPackageDao.Properties.PackageName);
                for(int i=0; i<iTotalPage; ++i)
                {
                    // offset and limit are set again on the same builder on each pass, so each
                    // page query uses the current page's values.
                    List<AppInfoPackage> tmpList = queryBuilder.offset(i*(int)MAX_ROW).limit((int)MAX_ROW).list();
                    if(tmpList != null)
                        pkgList.addAll(tmpList);
                }
                LogUtil.logDebug("SQLiteHelper", "[getPackageListAll] result count: " + pkgList.size());
            }
        }
        catch (SQLiteDiskIOException
                | SQLiteCantOpenDatabaseException exp) {
            LogUtil.logException("SQLiteHelper", "[getPackageListAll] error: " + exp.getMessage(), exp);
        } catch (SQLiteDatabaseCorruptException e) {
            LogUtil.logException("SQLiteHelper", "[getPackageListAll] error: " + e.getMessage(), e);
            recreateDatabase();
        }
        return pkgList;
    }

    /** Get AppInfoPackage
     * @return list of AppInfoPackage by package name list
     * @param listPackageName
     */
    public List<AppInfoPackage> getPackageListByPackageNameList(List<String> listPackageName){
        List<AppInfoPackage> pkgList = null;
        // A null or empty name list returns null without a query; names that match nothing give an
        // empty list instead.
        if(listPackageName != null && listPackageName.size() != 0)
        {
            try {
                pkgList = packageDao.queryBuilder().where(AppInfoPackageDao.Properties.PackageName.in(listPackageName)).list();
            } catch (SQLiteDiskIOException
                    | SQLiteCantOpenDatabaseException exp) {
                LogUtil.logException("SQLiteHelper", "[getPackageListByPackageNameList] error: " + exp.getMessage(), exp);
            } catch (SQLiteDatabaseCorruptException e) {
                LogUtil.logException("SQLiteHelper", "[getPackageListByPackageNameList] error: " + e.getMessage(), e);
                recreateDatabase();
            }
        }

        return pkgList;
    }

    /** Get AppInfoPackage by name of package category
     *
     * @param category Name of category
     * @return list of AppInfoPackage
     */
    public List getPackageListByCategory(String category) {
        List pkgList = null;
        try {
            // LIKE with surrounding % makes this a substring test, and SQLite's LIKE ignores ASCII
            // case, so "game" matches a stored "GAME_ACTION". A % or _ inside category also acts
            // as a wildcard. A null or empty category leaves the result null.
            if (category != null && !category.isEmpty())
                pkgList = packageDao.queryBuilder().where(AppInfoPackageDao.Properties.AppCategory.like("%" + category + "%")).list();
        } catch (SQLiteDiskIOException
                | SQLiteCantOpenDatabaseException exp) {
            LogUtil.logException("SQLiteHelper", "[getPackageListByCategory] error: " + exp.getMessage(), exp);
        } catch (SQLiteDatabaseCorruptException e) {
            LogUtil.logException("SQLiteHelper", "[getPackageListByCategory] error: " + e.getMessage(), e);
            recreateDatabase();
        }

        return pkgList;
    }

    public List getPackageListByCategoryAndRate(String category, Double rate) {
        List pkgList = null;
        try {
            if (category != null && !category.isEmpty())
            {
                // rate is unboxed here, so it must not be null. A positive rate keeps rows at or
                // above it, a negative one rows at or below it, and 0 leaves the result null: 0.3
                // keeps tuning rates 0.3 and 0.8, while -0.3 keeps -0.5 but not 0.1.
                if (rate > 0)
                    pkgList = packageDao.queryBuilder().where(
                            AppInfoPackageDao.Properties.AppCategory.like("%" + category + "%"),
                            AppInfoPackageDao.Properties.ServerGameTuningRate.ge(rate)).list();
                else if (rate < 0)
                    pkgList = packageDao.queryBuilder().where(
                            AppInfoPackageDao.Properties.AppCategory.like("%" + category + "%"),
                            AppInfoPackageDao.Properties.ServerGameTuningRate.le(rate)).list();
            }
        } catch (SQLiteDiskIOException
                | SQLiteCantOpenDatabaseException exp) {
            LogUtil.logException("SQLiteHelper", "[getPackageListByCategory] error: " + exp.getMessage(), exp);
        } catch (SQLiteDatabaseCorruptException e) {
            LogUtil.logException("SQLiteHelper", "[getPackageListByCategory] error: " + e.getMessage(), e);
            recreateDatabase();
        }

        return pkgList;
    }

    public List getPackageListByCategoryAndTime(String category, long time) {
        List pkgList = null;
        try {
            if (category != null && !category.isEmpty())
            {
                // Same sign rule applied to ServerGameTuningCount: 5 keeps counts of 5 or more, -5
                // keeps counts of -5 or less, and 0 leaves the result null.
                if (time > 0)
                    pkgList = packageDao.queryBuilder().where(
                            AppInfoPackageDao.Properties.AppCategory.like("%" + category + "%"),
                            AppInfoPackageDao.Properties.ServerGameTuningCount.ge(time)).list();
                else if (time < 0)
                    pkgList = packageDao.queryBuilder().where(
                            AppInfoPackageDao.Properties.AppCategory.like("%" + category + "%"),
                            AppInfoPackageDao.Properties.ServerGameTuningCount.le(time)).list();
            }
        } catch (SQLiteDiskIOException
                | SQLiteCantOpenDatabaseException exp) {
            LogUtil.logException("SQLiteHelper", "[getPackageListByCategory] error: " + exp.getMessage(), exp);
        } catch (SQLiteDatabaseCorruptException e) {
            LogUtil.logException("SQLiteHelper", "[getPackageListByCategory] error: " + e.getMessage(), e);
            recreateDatabase();
        }
        return pkgList;
    }

    /** Get packages that are not built in
     *
     * @return list of AppInfoPackage
     */
    public List getThirdPartyPackages() {
        List<AppInfoPackage> pkgList = null;
        try {
            // Selects rows whose Builtin column equals 0; any other value, including NULL, fails
            // the equality and is left out.
            pkgList = packageDao.queryBuilder().where(AppInfoPackageDao.Properties.Builtin.eq(0)).list();
        } catch (SQLiteDiskIOException
                | SQLiteCantOpenDatabaseException exp) {
            LogUtil.logException("SQLiteHelper", "[get3rdApps] error: " + exp.getMessage(), exp);
        } catch (SQLiteDatabaseCorruptException e) {
            LogUtil.logException("SQLiteHelper", "[get3rdApps] error: " + e.getMessage(), e);
            recreateDatabase();
        }
        return pkgList;
    }

    /** Get AppInfoPackage by name of package
     *
     * @param packageName Name of package
     * @return AppInfoPackage with the given package name
     */
    public AppInfoPackage getPackageByPackageName(String packageName) {
        AppInfoPackage appInfoPackage = null;

        try {
            // load reads by primary key, so package names are the key of this table; null and
            // empty names skip the lookup and return null.
            if (packageName != null && !packageName.isEmpty())
                appInfoPackage = packageDao.load(packageName);
        } catch (SQLiteDiskIOException
                | SQLiteCantOpenDatabaseException exp) {
            LogUtil.logException("SQLiteHelper", "[getPackageByPackageName] error: " + exp.getMessage(), exp);
        } catch (SQLiteDatabaseCorruptException e) {
            LogUtil.logException("SQLiteHelper", "[getPackageByPackageName] error: " + e.getMessage(), e);
            recreateDatabase();
        }
        return appInfoPackage;
    }

    /** Get all AppInfoProcess
     * @return list of AppInfoProcess
     */
    public List<AppInfoProcess> getProcessListAll(){
        List<AppInfoProcess> procList = null;
        try
        {
            // Same paging scheme as getPackageListAllOrdered, but with 250 rows per page and no
            // ordering: 600 rows give 3 pages at offsets 0, 250 and 500, the last holding 100.
            QueryBuilder<AppInfoProcess> queryBuilder = processDao.queryBuilder();
            long totalCount = queryBuilder.count();
            LogUtil.logDebug("SQLiteHelper", "[getProcessListAll] count: " + totalCount);
            if(totalCount > 0 )
            {
                procList = new ArrayList<AppInfoProcess>();
                final long MAX_ROW = 250;
                long iTotalPage = (totalCount/MAX_ROW) + 1;
                for(int i=0; i<iTotalPage; ++i)
                {
                    List<AppInfoProcess> tmpList = queryBuilder.offset(i*(int)MAX_ROW).limit((int)MAX_ROW).list();
                    if(tmpList != null)
                        procList.addAll(tmpList);
                }
                LogUtil.logDebug("SQLiteHelper", "[getProcessListAll] result count: " + procList.size());
            }
        }
        catch (SQLiteDiskIOException
                | SQLiteCantOpenDatabaseException exp) {
            LogUtil.logException("SQLiteHelper", "[getProcessListAll] error: " + exp.getMessage(), exp);
        } catch (SQLiteDatabaseCorruptException e) {
            LogUtil.logException("SQLiteHelper", "[getProcessListAll] error: " + e.getMessage(), e);
            recreateDatabase();
        }
        return procList;
    }

    /**
     * Get list of AppInfoProcess by list of process name
     * @param listProcessName list of processName
     * @return List<AppInfoProcess>
     */
    private List getProcessListByProcessNameList(List<String> listProcessName)
    {
        List<AppInfoProcess> procList = null;
        // Reached only from getProcessListByPackageMap; a null or empty name list is logged and
        // returns null.
        if(listProcessName != null && !listProcessName.isEmpty())
        {

            try {
                procList = processDao.queryBuilder().where(AppInfoProcessDao.Properties.ProcessName.in(listProcessName)).list();
            } catch (SQLiteDiskIOException
                    | SQLiteCantOpenDatabaseException exp) {
                LogUtil.logException("SQLiteHelper", "[getProcessListByProcessNameList] error: " + exp.getMessage(), exp);
            } catch (SQLiteDatabaseCorruptException e) {
                LogUtil.logException("SQLiteHelper", "[getProcessListByProcessNameList] error: " + e.getMessage(), e);
                recreateDatabase();
            }
        }
        else
            LogUtil.logDebug("SQLiteHelper", "[getProcessListByProcessNameList] The list is invalid");
        return procList;
    }

    /** Get AppInfoProcess by process name
     *
     * @param processName Name of process
     * @return AppInfoProcess with the given process name
     */
    public AppInfoProcess getProcessByProcessName(String processName){
        AppInfoProcess appInfoProcess = null;
        try {
            // Only null is filtered out, so an empty name still reaches load and simply finds no
            // row.
            if(processName != null)
                appInfoProcess = processDao.load(processName);
        } catch (SQLiteDiskIOException
                | SQLiteCantOpenDatabaseException exp) {
            LogUtil.logException("SQLiteHelper", "[getProcessByProcessName] error: " + exp.getMessage(), exp);
        } catch (SQLiteDatabaseCorruptException e) {
            LogUtil.logException("SQLiteHelper", "[getProcessByProcessName] error: " + e.getMessage(), e);
            recreateDatabase();
        }
        return appInfoProcess;
    }

    /** Find AppInfoProcess list by the process names of the ProcessRecords
     *
     * @param packageMap map whose ProcessRecord values carry the process names
     * @return list of AppInfoProcess
     */
    public List getProcessListByPackageMap(ArrayMap<String, ProcessRecord>  packageMap)
    {
        List<AppInfoProcess> procList = null;
        // The map's keys are not used; each value's processName is collected, skipping nulls and
        // keeping duplicates, which IN treats as one. If every value has a null name the list is
        // empty and the private lookup returns null.
        if(packageMap != null && packageMap.size() != 0)
        {
            List<String> listProcessName = new ArrayList<String>();
            for (int index = 0 ; index < packageMap.size() ; index++){
                final String processName = packageMap.valueAt(index).processName;
                if(processName != null)
                    listProcessName.add(processName);
            }
            procList = getProcessListByProcessNameList(listProcessName);
        }
        return procList;
    }

    /** Find KeyValuePair list by the process names of the ProcessRecords
     *
     * @param packageMap map whose ProcessRecord values carry the process names
     * @return list of KeyValuePair
     */
    public List getPkgToProcsListByPackageMap(ArrayMap<String, ProcessRecord> packageMap){
        List<KeyValuePair> pkgToProcslist = null;
        // Same collection step as getProcessListByPackageMap, but the lookup runs against the
        // mapping table rather than the process table.
        if(packageMap != null && packageMap.size() != 0)
        {
            List<String> listProcessName = new ArrayList<String>();
            for (int index = 0 ; index < packageMap.size() ; index++){
                final String processName = packageMap.valueAt(index).processName;
                if(processName != null)
                    listProcessName.add(processName);
            }
            pkgToProcslist = getPkgToProcsListByProcessNameList(listProcessName);
        }
        return pkgToProcslist;
    }

    /** Find KeyValuePair list by list of process name
     *
     * @param listProcessName list of process name
     * @return list of KeyValuePair
     */
    public List getPkgToProcsListByProcessNameList(List<String> listProcessName){
        List<KeyValuePair> pkgToProcslist = null;
        if(listProcessName != null && listProcessName.size() != 0)
        {
            try {
                // Returns every mapping row whose process name is in the list, so a process mapped
                // from two packages yields two rows.
                pkgToProcslist = pkgToProcsDao.queryBuilder().where(AppInfoPkgToProcsDao.Properties.ProcessName.in(listProcessName)).list();
            } catch (SQLiteDiskIOException
                    | SQLiteCantOpenDatabaseException exp) {
                LogUtil.logException("SQLiteHelper", "[getPkgToProcsListByProcessNameList] error: " + exp.getMessage(), exp);
            } catch (SQLiteDatabaseCorruptException e) {
                LogUtil.logException("SQLiteHelper", "[getPkgToProcsListByProcessNameList] error: " + e.getMessage(), e);
                recreateDatabase();
            }
        }
        return pkgToProcslist;
    }

    /** Get KeyValuePair list by name of package
     *
     * @param packageName Name of package
     * @return list of KeyValuePair
     */
    public List getPkgToProcsListByPackageName(String packageName){
        List<KeyValuePair> pkgToProcslist = null;
        if(packageName != null && !packageName.isEmpty())
        {
            try {
               // Exact match on package name; null or empty names are logged and return null.
               pkgToProcslist = pkgToProcsDao.queryBuilder().where(AppInfoPkgToProcsDao.Properties.PackageName.eq(packageName)).list();
            } catch (SQLiteDiskIOException
                    | SQLiteCantOpenDatabaseException exp) {
                LogUtil.logException("SQLiteHelper", "[getPkgToProcsListByPackageName] error: " + exp.getMessage(), exp);
            } catch (SQLiteDatabaseCorruptException e) {
                LogUtil.logException("SQLiteHelper", "[getPkgToProcsListByPackageName] error: " + e.getMessage(), e);
                recreateDatabase();
            }
        }
        else
            LogUtil.logDebug("SQLiteHelper", "[getPkgToProcsListByPackageName] packageName is empty");
        return pkgToProcslist;
    }

    /** Count of KeyValuePair by process name
     *
     * @param processName Name of process
     * @return count number of KeyValuePair
     */
    public long getPkgToProcsCountByProcessName(String processName){
        long count = 0;
        if(processName != null && !processName.isEmpty())
        {
            try {
                // Counts mapping rows that still point at this process. An empty name or a caught
                // error leaves the count at 0, and deleteProcessByProcessName treats 0 as leave to
                // delete.
                count = pkgToProcsDao.queryBuilder().where(AppInfoPkgToProcsDao.Properties.ProcessName.eq(processName)).count();
            } catch (SQLiteDiskIOException
                    | SQLiteCantOpenDatabaseException exp) {
                LogUtil.logException("SQLiteHelper", "[getPkgToProcsCountByProcessName] error: " + exp.getMessage(), exp);
            } catch (SQLiteDatabaseCorruptException e) {
                LogUtil.logException("SQLiteHelper", "[getPkgToProcsCountByProcessName] error: " + e.getMessage(), e);
                recreateDatabase();
            }
        }
        else
            LogUtil.logDebug("SQLiteHelper", "[getPkgToProcsCountByProcessName] processName is empty");
        return count;
    }

    /** Find AppInfoProcess list by packageName
     *
     * @param packageName Name of package
     * @return AppInfoProcess array
     */
    public AppInfoProcess[] getProcessDataByPackageName(String packageName){

        AppInfoProcess[] result = null;

        if(packageName != null && !packageName.isEmpty())
        {
            try
            {
                // Two steps: the package's mapping rows supply process names, then each name is
                // loaded on its own.
                List<KeyValuePair> pkgToProcs = pkgToProcsDao.queryBuilder().where(AppInfoPkgToProcsDao.Properties.PackageName.eq(packageName)).list();
                if(pkgToProcs != null && !pkgToProcs.isEmpty())
                {
                    // One slot per mapping row; a slot stays null when no process row has that
                    // name, so mappings p1 and p2 with only p1 stored give an array of p1 and
                    // null. Having no mappings returns null, not an empty array.
                    result = new AppInfoProcess[pkgToProcs.size()];
                    for(int i=0;i<pkgToProcs.size();++i)
                    {
                        // getProcessByProcessName catches its own errors, so a failure there
                        // leaves that slot null instead of ending the loop.
                        result[i] = getProcessByProcessName(pkgToProcs.get(i).getProcessName());
                    }
                }
                else
                    LogUtil.logDebug("SQLiteHelper", "[getProcessDataByPackageName] pkgToProcs is empty.");
            }
            catch (SQLiteDiskIOException
                    | SQLiteCantOpenDatabaseException exp) {
                LogUtil.logException("SQLiteHelper", "[getProcessDataByPackageName] error: " + exp.getMessage(), exp);
            } catch (SQLiteDatabaseCorruptException e) {
                LogUtil.logException("SQLiteHelper", "[getProcessDataByPackageName] error: " + e.getMessage(), e);
                recreateDatabase();
            }
        }
        else
            LogUtil.logDebug("SQLiteHelper", "[getProcessDataByPackageName] packageName is empty.");

        return result;
    }

    /***************************
     * Update
     * @param listProcess
     * @param async
     ***************************/
    public void updateProcessList(List<AppInfoProcess> listProcess, boolean async){

        // Null or empty lists are skipped; updateInTx writes every entity back by its key inside
        // one transaction.
        if(listProcess != null && !listProcess.isEmpty())
        {
            try
            {
                if(async)
                {
                    daoSession.startAsyncSession().updateInTx(AppInfoProcess.class, listProcess);
                }
                else
                {
                    processDao.updateInTx(listProcess);
                }
            } catch (SQLiteDiskIOException
                    | SQLiteCantOpenDatabaseException
                    | SQLiteFullException exp) {
                LogUtil.logException("SQLiteHelper", "[updateProcessList] error: " + exp.getMessage(), exp);
            } catch (SQLiteDatabaseCorruptException e) {
                LogUtil.logException("SQLiteHelper", "[updateProcessList] error: " + e.getMessage(), e);
                recreateDatabase();
            }
        }
    }

    /**
     * A null package is ignored; update writes every column of the entity back to the row with the
     * same package key.
     */
    public void updatePackage(AppInfoPackage appInfoPackage, boolean async){

        if(appInfoPackage != null)
        {
            try {
                if(async)
                {
                    daoSession.startAsyncSession().update(appInfoPackage);
                }
                else
                {
                    packageDao.update(appInfoPackage);
                }
            } catch (SQLiteDiskIOException
                    | SQLiteCantOpenDatabaseException
                    | SQLiteFullException exp) {
                LogUtil.logException("SQLiteHelper", "[updatePackage] error: "+ exp.getMessage(), exp);
            } catch (SQLiteDatabaseCorruptException e) {
                LogUtil.logException("SQLiteHelper", "[updatePackage] error: "+ e.getMessage(), e);
                recreateDatabase();
            }
        }
    }

    public void updatePackageList(List<AppInfoPackage> appInfoPackageList, boolean async){

        // Batch form of updatePackage in one transaction; null or empty lists do nothing.
        if(appInfoPackageList != null && !appInfoPackageList.isEmpty())
        {
            try {
                if(async)
                {
                    daoSession.startAsyncSession().updateInTx(AppInfoPackage.class, appInfoPackageList);
                }
                else
                {
                    packageDao.updateInTx(appInfoPackageList);
                }
            } catch (SQLiteDiskIOException
                    | SQLiteCantOpenDatabaseException
                    | SQLiteFullException exp) {
                LogUtil.logException("SQLiteHelper", "[updatePackage] error: "+ exp.getMessage(), exp);
            } catch (SQLiteDatabaseCorruptException e) {
                LogUtil.logException("SQLiteHelper", "[updatePackage] error: "+ e.getMessage(), e);
                recreateDatabase();
            }
        }
    }

    /***************************
     * Delete
     ***************************/
    public void deletePkgToProcsByPackageName(String packageName){
        if(packageName != null && !packageName.isEmpty())
        {
            try {
                // Runs one SQL DELETE built from the query; the non-detaching variant leaves any
                // matching KeyValuePair objects already cached in the session where they are.
                pkgToProcsDao.queryBuilder().where(AppInfoPkgToProcsDao.Properties.PackageName.eq(packageName)).buildDelete().executeDeleteWithoutDetachingEntities();
            } catch (SQLiteDiskIOException
                    | SQLiteCantOpenDatabaseException exp) {
                LogUtil.logException("SQLiteHelper", "[deletePkgToProcsByPackageName] error: " + exp.getMessage(), exp);
            } catch (SQLiteDatabaseCorruptException e) {
                LogUtil.logException("SQLiteHelper", "[deletePkgToProcsByPackageName] error: " + e.getMessage(), e);
                recreateDatabase();
            }
        }
    }

    public void deleteProcessByProcessName(String processName){
        if(processName != null && !processName.isEmpty())
        {
            // The process row is removed only when no mapping row refers to it any more, so a
            // process shared by packages A and B survives until both packages are deleted.
            long count = getPkgToProcsCountByProcessName(processName);
            if (count == 0) {
                try {
                    processDao.deleteByKey(processName);
                } catch (SQLiteDiskIOException
                        | SQLiteCantOpenDatabaseException exp) {
                    LogUtil.logException("SQLiteHelper", "[deleteProcessByProcessName] error: " + exp.getMessage(), exp);
                } catch (SQLiteDatabaseCorruptException e) {
                    LogUtil.logException("SQLiteHelper", "[deleteProcessByProcessName] error: " + e.getMessage(), e);
                    recreateDatabase();
                }
            }
            else
                LogUtil.logDebug("SQLiteHelper", "[deleteProcessByProcessName] process:"+ processName+ "  not allowed to delete");
        }
    }

    public void deletePackageByPackageName(String packageName){
        if(packageName != null && !packageName.isEmpty())
        {
            try {
                // The package row goes first; its mappings are read next, because after
                // deletePkgToProcsByPackageName there would be nothing left to read.
                packageDao.deleteByKey(packageName);
                List<KeyValuePair> pkgToProcsList = getPkgToProcsListByPackageName(packageName);
                // deletedList keeps each process name once, so two mappings to p1 lead to a single
                // deleteProcessByProcessName call.
                List<String> deletedList = new ArrayList<String>();
                if(pkgToProcsList != null)
                for(KeyValuePair pkgToProcs : pkgToProcsList)
                {
                    final String processName = pkgToProcs.getProcessName();
                    if(processName != null)
                    {
                        if(!deletedList.contains(processName))
                            deletedList.add(processName);
                    }
                }
                // Mappings must be gone before the per-process deletes, since those check for
                // remaining mappings: with A mapped to p1 and p2 and B mapped to p2, deleting A
                // removes p1 and keeps p2.
                deletePkgToProcsByPackageName(packageName);
                for(String processName : deletedList)
                {
                    deleteProcessByProcessName(processName);
                }
            } catch (SQLiteDiskIOException
                    | SQLiteCantOpenDatabaseException exp) {
                LogUtil.logException("SQLiteHelper", "[deletePackageByPackageName] error: " +exp.getMessage(), exp);
            } catch (SQLiteDatabaseCorruptException e) {
                LogUtil.logException("SQLiteHelper", "[deletePackageByPackageName] error: " +e.getMessage(), e);
                recreateDatabase();
            }


        }
    }

    /***************************
     * Customized Query
     ***************************/
    public List getUnSyncPackageData() {
        List<AppInfoPackage> list = null;
        try {
            // Selects packages whose QueryServerStatus differs from 1; under SQL comparison rules
            // a NULL status satisfies neither = 1 nor <> 1, so such rows are left out.
            list = packageDao.queryBuilder().where(AppInfoPackageDao.Properties.QueryServerStatus.notEq(1)).list();
        } catch (SQLiteDiskIOException
                | SQLiteCantOpenDatabaseException exp) {
            LogUtil.logException("SQLiteHelper", "[getUnSyncPackageData] error: " + exp.getMessage(), exp);
        } catch (SQLiteDatabaseCorruptException e) {
            LogUtil.logException("SQLiteHelper", "[getUnSyncPackageData] error: " + e.getMessage(), e);
            recreateDatabase();
        }

        return list;
    }

    /**
     * Lock or unlock the specified application.
     * @param packageNameWithSign package key of the application
     * @param priority lock value to store
     * @param async whether update database asynchronously.
     */
    public void setAppLock(final String packageNameWithSign, final int priority, boolean async){
        // An empty key or a missing row returns without any write.
        if(packageNameWithSign != null && !packageNameWithSign.isEmpty())
        {

            AppInfoPackage pkg = getPackageByPackageName(packageNameWithSign);
            if(pkg != null)
            {
                // The entity returned by load may be the instance cached in the session. The new
                // priority and syncAppLockStatus flag are then visible to other holders right away,
                // even before an async update runs. The whole row is written back, not just these
                // two fields.
                pkg.setAppLock(priority);
                pkg.setSyncAppLockStatus(true);
                try {
                    if(async)
                    {
                        daoSession.startAsyncSession().update(pkg);
                    }
                    else
                    {
                        packageDao.update(pkg);
                    }
                } catch (SQLiteDiskIOException
                        | SQLiteCantOpenDatabaseException
                        | SQLiteFullException exp) {
                    LogUtil.logException("SQLiteHelper", "[setAppLock] error: " + exp.getMessage(), exp);
                } catch (SQLiteDatabaseCorruptException e) {
                    LogUtil.logException("SQLiteHelper", "[setAppLock] error: " + e.getMessage(), e);
                    recreateDatabase();
                }
            }
        }
    }

    /**
     * @param packageNameWithSign package key of the application
     * @param warned whether enable icon warning notification
     * @param async whether update database asynchronously
     */
    public void setAutoStopNotification(String packageNameWithSign, final boolean warned, boolean async){
        // Same read-modify-write as setAppLock, changing only the autoStopNotification flag. A
        // missing row or an empty key leaves the database untouched.
        if(packageNameWithSign != null && !packageNameWithSign.isEmpty())
        {

            AppInfoPackage pkg = getPackageByPackageName(packageNameWithSign);
            if(pkg != null)
            {
                pkg.setAutoStopNotification(warned);
                try {
                    if(async)
                    {
                        daoSession.startAsyncSession().update(pkg);
                    }
                    else
                    {
                        packageDao.update(pkg);
                    }
                } catch (SQLiteDiskIOException
                        | SQLiteCantOpenDatabaseException
                        | SQLiteFullException exp) {
                    LogUtil.logException("SQLiteHelper", "[setAutoStopNotification] error: " + exp.getMessage(), exp);
                } catch (SQLiteDatabaseCorruptException e) {
                    LogUtil.logException("SQLiteHelper", "[setAutoStopNotification] error: " + e.getMessage(), e);
                    recreateDatabase();
                }
            }
        }
    }

    /**
     * @param packageNameWithSign package key of the application
     * @param guard specified level to guard
     * @param async whether update database asynchronously
     */
    public void setAutoStartGuard(String packageNameWithSign, final int guard, boolean async){
        // Loads the row by key and writes it back with the guard level stored through
        // setAutoStartGuard. A missing row or an empty key does nothing.
        if(packageNameWithSign != null && !packageNameWithSign.isEmpty())
        {
            AppInfoPackage pkg = getPackageByPackageName(packageNameWithSign);
            if(pkg != null)
            {
                pkg.setAutoStartGuard(guard);
                try {
                    if(async)
                    {
                        daoSession.startAsyncSession().update(pkg);
                    }
                    else
                    {
                        packageDao.update(pkg);
                    }
                } catch (SQLiteDiskIOException
                        | SQLiteCantOpenDatabaseException
                        | SQLiteFullException exp) {
                    LogUtil.logException("SQLiteHelper", "[setAutoStartGuard] error: " + exp.getMessage(), exp);
                } catch (SQLiteDatabaseCorruptException e) {
                    LogUtil.logException("SQLiteHelper", "[setAutoStartGuard] error: " + e.getMessage(), e);
                    recreateDatabase();
                }
            }
        }
    }

    /** Insert PowerWarning list into database
     *
     * @param listPowerWarning list of PowerWarning
     * @param async whether update database asynchronously
     */
    public void insertPowerWarningList(List<PowerWarning> listPowerWarning, boolean async){

        // Null or empty lists are skipped; as in insertPkgToProcsList, all rows go in one
        // transaction, so a row that fails rolls back the batch.
        if(listPowerWarning != null && !listPowerWarning.isEmpty())
        {

            try {
                if(async)
                {
                    daoSession.startAsyncSession().insertInTx(PowerWarning.class, listPowerWarning);
                }
                else
                {
                    powerWarningDao.insertInTx(listPowerWarning);
                }
            } catch (SQLiteDiskIOException
                    | SQLiteCantOpenDatabaseException
                    | SQLiteFullException exp) {
                LogUtil.logException("SQLiteHelper", "[insertPowerWarningList] error: " + exp.getMessage(), exp);
            } catch (SQLiteDatabaseCorruptException e) {
                LogUtil.logException("SQLiteHelper", "[insertPowerWarningList] error: " + e.getMessage(), e);
                recreateDatabase();
            }
        }
    }

    /** Delete PowerWarning rows from database
     *
     * @param timeoutDate rows whose solve date is before this value are deleted
     */
    public void deletePowerWarningsBeforeTimeout(Long timeoutDate){

        try {
            // A raw delete by table name with the bound appended to the WHERE text: timeoutDate
            // 1000 removes rows with a solve date of 999 but not 1000. Going around the DAO means
            // cached PowerWarning objects are not detached.
            powerWarningDao.getDatabase().delete("POWER_WARNING",
                    PowerWarningDao.Properties.SolveDate.columnName + "<" + timeoutDate, null);
        } catch (SQLiteDiskIOException
                | SQLiteCantOpenDatabaseException exp) {
            LogUtil.logException("SQLiteHelper", "[deletePowerWarningsBeforeTimeoutDate] error: " + exp.getMessage(), exp);
        } catch (SQLiteDatabaseCorruptException e) {
            LogUtil.logException("SQLiteHelper", "[deletePowerWarningsBeforeTimeoutDate] error: " + e.getMessage(), e);
            recreateDatabase();
        }
    }

    /** Get the first column of PowerWarning rows grouped by package name
     *
     * @return list of String
     */
    public List getPowerWarningsByDistinctPackage(){

        List packageName = null;
        Cursor cursor = null;

        try {

            // One row per distinct package; only column index 0 of each row is read. An empty
            // table gives an empty list; an error caught before the list exists gives null, and
            // one caught mid-read gives a partly filled list.
            cursor = powerWarningDao.getDatabase().rawQuery(SQL_DISTINCT_PACKAGE, null);
            packageName = new ArrayList();
            if (cursor.moveToFirst())
            {
                do
                {
                    packageName.add(cursor.getString(0));
                }
                while (cursor.moveToNext());
            }
            // The finally block covers the paths where an exception skips this close.
            cursor.close();
        } catch (SQLiteDiskIOException
                | SQLiteCantOpenDatabaseException exp) {
            LogUtil.logException("SQLiteHelper", "[getPowerWarningsByDistinctPackage] error: " + exp.getMessage(), exp);
        } catch (SQLiteDatabaseCorruptException e) {
            LogUtil.logException("SQLiteHelper", "[getPowerWarningsByDistinctPackage] error: " + e.getMessage(), e);
            recreateDatabase();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return packageName;
    }

    /** Get the second column of PowerWarning rows grouped by type
     *
     * @return list of Integer
     */
    public List getPowerWarningsByDistinctType(){
        List type = null;
        Cursor cursor = null;
        try {

            cursor = powerWarningDao.getDatabase().rawQuery(SQL_DISTINCT_TYPE, null);
            type = new ArrayList();
            if (cursor.moveToFirst())
            {
                do
                {
                    // Column index 1 of each grouped row is read as an int.
                    type.add(cursor.getInt(1));
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteDiskIOException
                | SQLiteCantOpenDatabaseException exp) {
            LogUtil.logException("SQLiteHelper", "[getPowerWarningsByDistinctType] error: " + exp.getMessage(), exp);
        } catch (SQLiteDatabaseCorruptException e) {
            LogUtil.logException("SQLiteHelper", "[getPowerWarningsByDistinctType] error: " + e.getMessage(), e);
            recreateDatabase();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return type;
    }

    /** Count of PowerWarning by package name and issue type
     *
     * @param packageName name of package
     * @param packageType issue type
     * @return count number of PowerWarning
     */
    public long getPowerWarningCount(String packageName, int packageType){
        long count = 0;
        try {
            // A null package name returns 0 without a query; otherwise both conditions must hold,
            // so package X with type 2 counts only X's type-2 warnings.
            if(packageName == null)
                count = 0;
            else
                count = powerWarningDao.queryBuilder().where(PowerWarningDao.Properties.PackageName.eq(packageName)
                        , PowerWarningDao.Properties.IssueType.eq(packageType)).count();
        } catch (SQLiteDiskIOException
                | SQLiteCantOpenDatabaseException exp) {
            LogUtil.logException("SQLiteHelper", "[getPowerWarningCount] error: " + exp.getMessage(), exp);
        } catch (SQLiteDatabaseCorruptException e) {
            LogUtil.logException("SQLiteHelper", "[getPowerWarningCount] error: " + e.getMessage(), e);
            recreateDatabase();
        }

        return count;
    }

    /** Count of PowerWarning by package name, issue type and solve date
     *
     * @param packageName name of package
     * @param packageType issue type
     * @param timeoutDate the time stamp of timeout date
     * @return count number of PowerWarning
     */
    public long getPowerWarningCountBeforeTimeoutDate(String packageName, int packageType, Long timeoutDate){
        long count = 0;
        try {
            // Adds a strict SolveDate bound to the two conditions of getPowerWarningCount:
            // timeoutDate 1000 counts rows solved at 999 but not at 1000.
            if(packageName == null)
                count = 0;
            else
                count = powerWarningDao.queryBuilder().where(PowerWarningDao.Properties.PackageName.eq(packageName)
                        , PowerWarningDao.Properties.IssueType.eq(packageType)
                        , PowerWarningDao.Properties.SolveDate.lt(timeoutDate)).count();
        } catch (SQLiteDiskIOException
                | SQLiteCantOpenDatabaseException exp) {
            LogUtil.logException("SQLiteHelper", "[getPowerWarningCountBeforeTimeoutDate] error: " + exp.getMessage(), exp);
        } catch (SQLiteDatabaseCorruptException e) {
            LogUtil.logException("SQLiteHelper", "[getPowerWarningCountBeforeTimeoutDate] error: " + e.getMessage(), e);
            recreateDatabase();
        }

        return count;
    }

    /**
     * @return AppInfoPackage ordered list
     */
    public List<AppInfoPackage> getAllPackagesForAppLock()
    {
        // Three sort keys in order: category rank descending (COMMUNICATION 3, SOCIAL 2,
        // PHOTOGRAPHY 1, any other or NULL 0), then locked first, where AppLock below 1 counts as
        // unlocked, then AppName ascending. UPPER makes the category test ignore case. A NULL
        // AppLock fails the < 1 test and falls to ELSE, so it sorts with the locked apps. An
        // unlocked Communication app therefore precedes a locked Social one, and within Social a
        // locked app precedes an unlocked one.
        String strOrderBy =
            "CASE " +
                "WHEN UPPER(" + AppInfoPackageDao.Properties.AppCategory.columnName + ")='COMMUNICATION' THEN 3 " +
                "WHEN UPPER(" + AppInfoPackageDao.Properties.AppCategory.columnName + ")='SOCIAL' THEN 2 " +
                "WHEN UPPER(" + AppInfoPackageDao.Properties.AppCategory.columnName + ")='PHOTOGRAPHY' THEN 1 " +
                "ELSE 0 " +
            "END DESC, " +
            "CASE " +
                "WHEN " + AppInfoPackageDao.Properties.AppLock.columnName + " < 1 THEN 0 " +
                "ELSE 1 " +
            "END DESC, " +
            AppInfoPackageDao.Properties.AppName.columnName + " ASC";
        List<AppInfoPackage> appList = null;
        try {
            appList = packageDao.queryBuilder()
                .orderRaw(strOrderBy)
                .list();
        } catch (SQLiteDiskIOException
                | SQLiteCantOpenDatabaseException exp) {
            LogUtil.logException("SQLiteHelper", "[getAllPackagesForAppLock] error: " + exp.getMessage(), exp);
        } catch (SQLiteDatabaseCorruptException e) {
            LogUtil.logException("SQLiteHelper", "[getAllPackagesForAppLock] error: " + e.getMessage(), e);
            recreateDatabase();
        }

        return appList;
    }

    /** Get AppInfoPackage list whose lock rate is not less than the desired lock rate
     * @param lockRate locking threshold
     * @param excludedPackageNameList packages not wanted to be in result
     * @return AppInfoPackage list whose lock rate is not less than the desired lock rate
     */
    public List<AppInfoPackage> getSuggestionsForAppLock(double lockRate, ArrayList<String> excludedPackageNameList) {
        List<AppInfoPackage> packageList = null;
        try {
            QueryBuilder<AppInfoPackage> queryBuilder = null;
            // Each further where call is ANDed with the rate condition, so every excluded name
            // adds PackageName <> name. The exclusion list is iterated directly and must not be
            // null. With lockRate 0.5 and exclusion a, row a at 0.9 is dropped and row b at 0.5 is
            // kept.
            queryBuilder = packageDao.queryBuilder().where(AppInfoPackageDao.Properties.ServerAppLockRate.ge(lockRate));
            for (String notEqualPackage : excludedPackageNameList) {
                queryBuilder = queryBuilder.where(AppInfoPackageDao.Properties.PackageName.notEq(notEqualPackage));
            }
            if (queryBuilder != null) {
                packageList = queryBuilder.list();
            }
        } catch (SQLiteDiskIOException
                | SQLiteCantOpenDatabaseException exp) {
            LogUtil.logException("SQLiteHelper", "[getSuggestionsForAppLock] error: " + exp.getMessage(), exp);
        } catch (SQLiteDatabaseCorruptException e) {
            LogUtil.logException("SQLiteHelper", "[getSuggestionsForAppLock] error: " + e.getMessage(), e);
            recreateDatabase();
        }

        return packageList;
    }

    public List<AppInfoPackage> getPackagesOrderDescBySuggestionRate() {
        List<AppInfoPackage> packageList = null;
        try {
            // Returns every package, highest ServerAppLockRate first; SQLite sorts NULL below all
            // values, so packages without a rate come last.
            packageList = packageDao.queryBuilder().orderDesc(AppInfoPackageDao.Properties.ServerAppLockRate).list();
        } catch (SQLiteDiskIOException
                | SQLiteCantOpenDatabaseException exp) {
            LogUtil.logException("SQLiteHelper", "[getPackagesOrderDescBySuggestionRate] error: " + exp.getMessage(), exp);
        } catch (SQLiteDatabaseCorruptException e) {
            LogUtil.logException("SQLiteHelper", "[getSuggestionsForAppLock] error: " + e.getMessage(), e);
            recreateDatabase();
        }

        return packageList;
    }

    /** Get package list which should be shown on AutoStartGuard
     *
     * @param bGuarded true for packages with guard status 1 or 2, else all but status -1 and 10
     * @return list of AppInfoPackage
     */
    public List getPackageListAllForAutoStartGuard(boolean bGuarded){
        List pkgList = null;

        try {
            // bGuarded true keeps rows whose AutoStartGuard is 1 or 2 through whereOr; false keeps
            // rows whose value is neither -1 nor 10. A NULL value satisfies neither comparison, so
            // it is absent from both results.
            if (bGuarded)
                pkgList =  packageDao.queryBuilder().whereOr(
                    AppInfoPackageDao.Properties.AutoStartGuard.eq(1),
                    AppInfoPackageDao.Properties.AutoStartGuard.eq(2)).list();
            else
                pkgList =  packageDao.queryBuilder().where(
                    AppInfoPackageDao.Properties.AutoStartGuard.notEq(-1),
                    AppInfoPackageDao.Properties.AutoStartGuard.notEq(10)).list();
        } catch (SQLiteDiskIOException
                | SQLiteCantOpenDatabaseException exp) {
            LogUtil.logException("SQLiteHelper", "[getPackageListAllForAutoStartGuard] error: " + exp.getMessage(), exp);
        } catch (SQLiteDatabaseCorruptException e) {
            LogUtil.logException("SQLiteHelper", "[getPackageListAllForAutoStartGuard] error: " + e.getMessage(), e);
            recreateDatabase();
        }
        return pkgList;
    }


    /** Update the foreground (type 1) or background (type 2) power of the package
     *  with the record's uid, and mark it as synced.
     * @param type 1 for foreground, 2 for background
     * @param power usage of package
     */
    public void updatePackagePower(final int type, StatRecord power) {
        // Set only after beginTransaction succeeds, so the finally block ends only a transaction
        // this call started, and the early returns before it end nothing.
        boolean inTransaction = false;
        try
        {
            ContentValues content = new ContentValues();
            // Type 2 stores the record's energy as background power and type 1 its CPU usage as
            // foreground power, each with its sync flag set to 1; any other type or an infinite
            // value logs and returns before a transaction is opened.
            if (type == 2) {
                if (Double.isInfinite(power.getEnergy())) {
                    LogUtil.logDebug("SQLiteHelper", "[updatePackagePower] uid: " + power.getTimestamp() + ", background power is infinite");
                    return;
                }

                content.put(AppInfoPackageDao.Properties.BackgroundPower.columnName, power.getEnergy());
                content.put(AppInfoPackageDao.Properties.SyncBackgroundPowerStatus.columnName, 1);
            }
            else if (type == 1) {
                if (Double.isInfinite(power.getCpuUsage())) {
                    LogUtil.logDebug("SQLiteHelper", "[updatePackagePower] uid: " + power.getTimestamp() + ", foreground power is infinite");
                    return;
                }

                content.put(AppInfoPackageDao.Properties.ForegroundPower.columnName, power.getCpuUsage());
                content.put(AppInfoPackageDao.Properties.SyncForegroundPowerStatus.columnName, 1);
            }
            else {
                LogUtil.logDebug("SQLiteHelper", "[updatePackagePower] uid: " + power.getTimestamp() + ", error power type!");
                return;
            }

            LogUtil.logDebug("SQLiteHelper", "[updatePackagePower] update: uid=" + power.getTimestamp() + ", fg=" + power.getCpuUsage() + ", bg=" + power.getEnergy());

            packageDao.getDatabase().beginTransaction();
            inTransaction = true;
            // Raw update on the table by name, matching rows whose UID column equals the record's
            // getTimestamp value, which the log lines also print as the uid; zero matching rows is
            // not treated as an error.
            packageDao.getDatabase().update("APP_INFO_PACKAGE",
                                            content,
                                            AppInfoPackageDao.Properties.UID.columnName + "=" + power.getTimestamp(),
                                            null);
            packageDao.getDatabase().setTransactionSuccessful();
            // The raw update went around greenDAO, so cached AppInfoPackage objects still hold the
            // old power values; clearing every identity scope makes later loads read the updated
            // row.
            daoSession.clearIdentityScopes();

        } catch (SQLiteDiskIOException
                | SQLiteCantOpenDatabaseException exp) {
            LogUtil.logException("SQLiteHelper", "[updatePackagePower] error: "+ exp.getMessage(), exp);
        } catch (SQLiteDatabaseCorruptException e) {
            LogUtil.logException("SQLiteHelper", "[updatePackagePower] error: " + e.getMessage(), e);
            recreateDatabase();
        } catch (SQLException sqlexp) {
            LogUtil.logException("SQLiteHelper", "[updatePackagePower] error: " + sqlexp.getMessage(), sqlexp);
        } finally
        {
            // only end a transaction that was actually begun
            if (inTransaction) {
                packageDao.getDatabase().endTransaction();
            }
        }

    }

    /**
     * Get AppInfoPackage by PowerPolicy status.
     * @param pPolicyState power policy status to match
     */
    public List<AppInfoPackage> getAppInfoPackageByPowerPolicyStatus(int pPolicyState) {
        List<AppInfoPackage> appList = null;
        try {
            // Exact match on the PowerPolicy column; the requested state is included in both log
            // messages so a failure can be tied to its query.
            appList = packageDao.queryBuilder()
                .where(AppInfoPackageDao.Properties.PowerPolicy.eq(pPolicyState))
                .list();
        } catch (SQLiteDiskIOException
                | SQLiteCantOpenDatabaseException exp) {
            LogUtil.logException("SQLiteHelper", "[getAppInfoPackageByPowerPolicyStatus] status: "+ pPolicyState +", error: "+ exp.getMessage(), exp);
        } catch (SQLiteDatabaseCorruptException e) {
            LogUtil.logException("SQLiteHelper", "[getAppInfoPackageByPowerPolicyStatus] status: "+ pPolicyState +", error: " +e.getMessage(), e);
            recreateDatabase();
        }

        return appList;
    }
}
