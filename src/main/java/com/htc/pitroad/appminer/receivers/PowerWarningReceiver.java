/*
 * Collects power warnings from broadcasts and saves them in the app database, reading
 * framework-defined parcelable classes through reflection. init starts a one-time background
 * loader that builds a PathClassLoader over the framework services jar and caches the list and
 * item classes and their getter Methods in static fields. For the two warning actions, onReceive
 * hands the intent to a new worker thread, which unparcels "content_list" with that loader, calls
 * getList and reads the package, issue and solved date of each entry into PowerWarning rows. If
 * loading has not finished or a lookup failed, the reader finds null fields and stores nothing.
 */
package com.htc.pitroad.appminer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.htc.pitroad.appminer.database.AppInfoDbHelper;
import com.htc.pitroad.appminer.dao.PowerWarning;
import com.htc.pitroad.util.LogUtil;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PowerWarningReceiver extends BroadcastReceiver {

    private static final String TAG = "PowerWarningReceiver";
    /**
     * Class names resolved through the framework jar loader; they must match exactly, or
     * Class.forName fails and warnings are never stored.
     */
    private static final String WAKELOCK_PARCELABLE_LIST = "com.android.server.power.parcelable.HtcPowerWarningList";
    private static final String WAKELOCK_PARCELABLE = "com.android.server.power.parcelable.HtcPowerWarning";

    /**
     * Static caches shared by every instance: the loader thread writes them once and the reader
     * threads read them.
     */
    private static PathClassLoader classLoader = null;
    private static Class warningListClass = null;
    private static Class warningClass = null;

    private static Method getListMethod = null;
    private static Method getPackageNameMethod = null;
    private static Method getIssueMethod = null;
    private static Method getSolvedDateMethod = null;

    /**
     * Most recent context from onReceive or init; it is the parent loader source and the database
     * context.
     */
    private static Context appContext = null;

    /**
     * Set after both loader steps have run, even when lookups failed, so true doesn't mean the
     * reflected methods were found.
     */
    public static boolean initialized = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.logDebug(TAG, "[onReceive] " + intent);

        if (intent == null) {
            return;
        }

        // Kept so the worker thread can reach the database after onReceive returns.
        appContext = context;

        String action = intent.getAction();
        if (action != null &&
                (action.equals("com.htc.pitroad.ACTION_WLD_RECEIVED")
                        || action.equals("com.htc.powersaving.ACTION_POWER_WARNING"))) {
            // A new thread per matching broadcast keeps the reflection calls and the database
            // insert out of onReceive.
            new Thread(new WarningListReader(intent)).start();
        }
    }


    public void init(Context context) {
        // Only the flag is checked, and it is set at the end of loading, so two calls before that
        // start two loaders; the null checks in the loader make the second one fill nothing
        // already set.
        if (!initialized) {
            appContext = context;
            new Thread(new ReflectionLoader()).start();
        }else{
            LogUtil.logDebug(TAG,"Already init");
        }
    }

    private class ReflectionLoader implements Runnable {

        @Override
        public void run() {
            initClassLoader();
            loadWarningClasses();
            initialized = true;
        }

        private void initClassLoader() {
            try {
                if (classLoader == null) {
                    File factory = new File("/system/framework/services.jar");
                    // The app's class loader is the parent, so classes outside the jar still
                    // resolve through it.
                    classLoader = new PathClassLoader(factory.getPath(), appContext.getClassLoader());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void loadWarningClasses() {
            if (classLoader == null) {
                LogUtil.logDebug(TAG, "class loader is null");
                return;
            }

            if (warningListClass == null) {
                try {
                    // initialize=true runs the class's static initializers when it loads.
                    warningListClass = Class.forName(WAKELOCK_PARCELABLE_LIST, true, classLoader);
                } catch (ClassNotFoundException e) {
                    LogUtil.logDebug(TAG, "not find HtcWakeLockDetectorInfoList class.");
                }
            }

            // getDeclaredMethod finds only a no-argument method declared on the class itself, not
            // an inherited one.
            if (warningListClass != null && getListMethod == null) {
                try {
                    getListMethod = warningListClass.getDeclaredMethod("getList");
                } catch (NoSuchMethodException e) {
                    LogUtil.logDebug(TAG, "not find getList method.");
                }
            }

            if (warningClass == null) {
                try {
                    warningClass = Class.forName(WAKELOCK_PARCELABLE, true, classLoader);
                } catch (ClassNotFoundException e) {
                    LogUtil.logDebug(TAG, "not find HtcWakeLockDetectorInfo class.");
                }
            }

            // Each getter is looked up on its own; storeWarnings later needs all three.
            if (warningClass != null) {
                if (getPackageNameMethod == null) {
                    try {
                        getPackageNameMethod = warningClass.getDeclaredMethod("getPackageName");
                    } catch (NoSuchMethodException e) {
                        LogUtil.logDebug(TAG, "not find getPackageName method.");
                    }
                }

                if (getIssueMethod == null) {
                    try {
                        getIssueMethod = warningClass.getDeclaredMethod("getIssue");
                    } catch (NoSuchMethodException e) {
                        LogUtil.logDebug(TAG, "not find getIssue method.");
                    }
                }

                if (getSolvedDateMethod == null) {
                    try {
                        getSolvedDateMethod = warningClass.getDeclaredMethod("getSolvedDate");
                    } catch (NoSuchMethodException e) {
                        LogUtil.logDebug(TAG, "not find getSolvedDate method.");
                    }
                }
            }
        }

    }

    private class WarningListReader implements Runnable {
        private Intent intent = null;

        public WarningListReader(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            try {
                ArrayList warningList = null;

                Bundle bundle = intent.getExtras();
                Parcelable warningContentList = null;
                if (bundle != null && warningListClass != null) {
                    // Without a loader that can resolve the framework class, the Bundle can't
                    // unparcel "content_list".
                    bundle.setClassLoader(warningListClass.getClassLoader());
                    warningContentList = bundle.getParcelable("content_list");
                }

                if (warningContentList != null && getListMethod != null) {
                    // getList's result is taken as a raw ArrayList whose elements are instances of
                    // warningClass.
                    warningList = (ArrayList) getListMethod.invoke(warningContentList);
                }

                if (warningList != null && !warningList.isEmpty()) {
                    storeWarnings(warningList);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void storeWarnings(ArrayList<Object> warningList) {
            try {
                LogUtil.logDebug(TAG, "[storePowerWarningInfo] received list size:" + warningList.size());

                // If any one getter is missing, the whole list is dropped rather than stored in
                // part.
                if (getPackageNameMethod == null || getIssueMethod == null || getSolvedDateMethod == null) {
                    LogUtil.logDebug(TAG, "the require methods is invalid.");
                    return;
                }

                List<PowerWarning> powers = new ArrayList<PowerWarning>();
                for (Object obj : warningList) {
                    // Null entries are skipped; a null from the issue or date getter would fail on
                    // unboxing and abandon the whole batch in the catch below.
                    if (obj != null) {
                        String packageName = (String) getPackageNameMethod.invoke(obj);
                        int issue = (Integer) getIssueMethod.invoke(obj);
                        long solvedDate = (Long) getSolvedDateMethod.invoke(obj);

                        PowerWarning power = new PowerWarning();
                        power.setPackageName(packageName);
                        power.setIssueType(issue);
                        power.setSolveDate(solvedDate);

                        powers.add(power);
                        LogUtil.logDebug(TAG, "[storePowerWarningInfo] package:" + packageName + ", issue:" + issue + ", solved:" + solvedDate);
                    }
                }
                // Every collected row is inserted in one call.
                AppInfoDbHelper.getInstance(appContext.getApplicationContext()).insertPowerWarningList(powers, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
