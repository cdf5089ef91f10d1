/*
 * Derives job ids from an integer meta-data entry in the host app's manifest and caches the value
 * in a static field after the first successful read. getJobId returns the base and
 * getSecondaryJobId returns the base plus one, so the host must keep two consecutive ids free.
 */
package com.htc.BiLogClient.core;

import static com.htc.BiLogClient.logging.Logger.error;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class JobIdHelper {

    /**
     * Zero means not yet loaded. A configured 0 is stored as 1, so this check can tell the two
     * apart.
     */
    private static int jobIdBase = 0;

    /**
     * Initialize the job id base from the meta-data in the manifest file.
     *
     * @param context the context of host app
     */
    public static void initialize(Context context) {
        // Loads the base eagerly, so a missing entry throws here instead of at the first job
        // scheduling.
        loadJobIdBase(context);
    }

    static int getJobId(Context context) {
        return loadJobIdBase(context) + 0;
    }

    static int getSecondaryJobId(Context context) {
        return loadJobIdBase(context) + 1;
    }

    /**
     * Throws IllegalStateException when the entry or the package info is missing. Nothing is
     * cached then, so each later call reads the manifest again.
     */
    private static synchronized int loadJobIdBase(Context context) {
        if (jobIdBase != 0) {
            return jobIdBase;
        }

        try {
            PackageManager pkgMan = context.getPackageManager();
            ApplicationInfo appInfo = pkgMan.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != appInfo.metaData && appInfo.metaData.containsKey("com.htc.BiLogClient.JobIdBase")) {
                jobIdBase = appInfo.metaData.getInt("com.htc.BiLogClient.JobIdBase");
            } else {
                error("[" + JobIdHelper.class.getSimpleName() + "]",
                      "Please check if meta-data com.htc.BiLogClient.JobIdBase is set correctly"
                      + " inside <application> section in manifest file.");
                throw new IllegalStateException(
                    "Unable to retrieve meta-data com.htc.BiLogClient.JobIdBase"
                    + " in " + context.getPackageName());
            }
            // Example: meta-data 0 becomes base 1, giving job ids 1 and 2.
            if (jobIdBase == 0) {
                jobIdBase = 1;
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(
                "Unable to load metadata from package " + context.getPackageName(), e);
        }
        return jobIdBase;
    }

}
