/*
 * Compares the installed app version with a version string read from the DM configuration service
 * and, when the server's version is newer, offers a dialog that opens the app's store page. The
 * check is asynchronous: checkForUpdate hands a callback to DmSession.requestValue and handles the
 * result on the main thread, while getLastVersion reads a value synchronously. In test mode a
 * separate key ending in "_test" is read. A static flag limits the dialog check to once per
 * process unless the activity was gone when the answer arrived. The class also posts the update
 * notification and clears a stored promote-wizard flag when the agreement setting is off.
 */
package com.htc.pitroad.versioncheck;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;

import com.htc.pitroad.R;
import com.htc.pitroad.clean.schedule.SystemPropertiesUtil;
import com.htc.pitroad.gift.util.GiftUtils;
import com.htc.pitroad.landingpage.activity.LandingPageActivity;
import com.htc.pitroad.util.CommonUtil;
import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.util.NotificationUtil;

public class VersionUtil {
    private static VersionUtil instance = null;

    /**
     * Created lazily on the first call; the private constructor leaves this as the only way to get
     * an instance.
     */
    public static VersionUtil getInstance() {
        if (instance == null) {
            instance = new VersionUtil();
        }
        return instance;
    }
    private VersionUtil() {
    }

    /**
     * get last version in app.
     * @param application: set system application into this class to get DmSession.
     * @return String "X.X.X"
     */
    public String getLastVersion(Application application) {
        String lastVersion = null;

        // Each call builds a new DmSession; its configManager is static, so the DM client is
        // created at most once but init runs again on every construction.
        DmSession ds = new DmSession(application);
        if (SystemPropertiesUtil.isTestMode()) {
            LogUtil.logInfo("VersionUtil", "get test version value from DM server because Test mode!");
            // Blocking read on the caller's thread; returns null when no DM client could be
            // created or the read failed.
            lastVersion = ds.getValue("strLastVersion_test");
        } else {
            LogUtil.logInfo("VersionUtil", "get version value from DM server!");
            // Normal mode reads "strLastVersion_Setting", a different key from the
            // "strLastVersion" used by checkForUpdate.
            lastVersion = ds.getValue("strLastVersion_Setting");
        }
        return lastVersion;
    }

    /**
     * update notification & launch page feature.
     * @param context: environment.
     */
    public void showLaunchPage(Context context) {
        // The notification is posted on every call, whatever the agreement setting holds.
        showUpdateNotification(context.getResources(), context);

        // The launch flag is reset only when the show-agreement setting is false.
        if (!isShowAgreement(context)) {
            setLaunchFlag(context);
        }
    }

    private void setLaunchFlag(final Context context) {
        LogUtil.logDebug("VersionUtil", "setLaunchFlag+");
        // The preference write runs on its own thread so the synchronous commit does not block the
        // caller.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences(
                        "preference_promote_dialog",
                        Context.MODE_PRIVATE);
                Editor editor = prefs.edit();
                // Stores false under the promote-wizard key in the private
                // "preference_promote_dialog" file.
                editor.putBoolean("key_promote_wizard_showed", false);
                editor.commit();
            }
        });

        thread.start();
    }

    /**
     * Reads the show-agreement setting.
     * @param context: environment.
     * @return the stored setting, false when context is null
     */
    public boolean isShowAgreement(Context context) {
        boolean showMark = false;
        // A null context gives false without reading the setting.
        if (context == null) {
            LogUtil.logWarning("VersionUtil", "[isShowAgreement] context null. False.");
        } else {
            showMark = CommonUtil.readSettingProvider(
                    context,
                    context.getString(R.string.pre_show_Agreement_key),
                    false);
            LogUtil.logDebug("VersionUtil", "[isShowAgreement] " + showMark);
        }

        return showMark;
    }

    /**
     * New update notification while version is upgraded.
     */
    public void showUpdateNotification(Resources res, Context context) {
        Intent launchPageIntent = new Intent(context, LandingPageActivity.class);
        // NEW_TASK lets the intent start from a non-activity context; CLEAR_TOP reuses an existing
        // LandingPageActivity and removes activities above it.
        launchPageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);

        NotificationUtil.showNotification(
                context,
                launchPageIntent,
                1010,
                GiftUtils.getResourceString(res, R.string.update_notification_title),
                res.getString(R.string.update_notification_line),
                R.drawable.stat_notify_boost);
    }

    /**
     * Static, so it is shared by every caller and lasts for the process; it is set before the
     * request starts, so a second call made while a request is pending returns at once.
     */
    private static boolean updateChecked = false;
    /**
     * check version with DM server & alert dialog.
     * @param application: set system application into this class to get DmSession.
     * @param activity: parent activity.
     */
    public void checkForUpdate(Application application, Activity activity) {
        if (updateChecked) {
            return;
        }
        updateChecked = true;
        final Resources res = activity.getResources();

        DmSession ds = new DmSession(application);
        final Activity finalActivity = activity;
        DmSession.VersionCallback callback = new DmSession.VersionCallback() {

            @Override
            public void onResult(String lastVersion) {
                // Null also comes back when DmSession skips the request because the notification
                // setting is off; the flag stays set, so no further check runs in this process.
                if (lastVersion == null) {
                    LogUtil.logError("VersionUtil", "can't get last version from DM server!");
                    return;
                } else {
                    LogUtil.logInfo("VersionUtil", "last version in DM server = "+lastVersion);
                }

                PackageManager manager = activity.getPackageManager();
                PackageInfo info = null;
                try {
                    // If the package lookup fails, info stays null and nothing is shown.
                    info = manager.getPackageInfo(activity.getApplicationContext().getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                if (info != null) {
                    LogUtil.logInfo("VersionUtil", "current version = "+info.versionName);
                    Integer result = compareVersions(lastVersion, info.versionName);
                    // A positive result means the server's version is newer, e.g. "1.3.0" against
                    // an installed "1.2.9" gives 1.
                    if (result > 0) {
                        LogUtil.logInfo("VersionUtil", "There is new version, popup remind dialog!");
                        boolean isDestroyed = activity.isDestroyed();
                        // The answer arrives after the request completes, when the activity may
                        // already be gone; clearing the flag lets a later checkForUpdate try again
                        // instead of showing a dialog on a dead window.
                        if (finalActivity.isFinishing() || isDestroyed) {
                            updateChecked = false;
                            LogUtil.logInfo("VersionUtil", "Oh!Activity was destroyed , we should show it next time!");
                            return;
                        }
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
                        builder.setTitle(res.getString(R.string.app_name));
                        builder.setMessage(res
                                .getString(R.string.dm_app_update_available));
                        builder.setPositiveButton(res.getString(R.string.dm_app_btn_update),
                                new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Tries a market: link first; if no app handles that scheme,
                                    // the catch opens the same package on the Play Store web page.
                                    activity.startActivity(new Intent(
                                            Intent.ACTION_VIEW, Uri.parse("market://details?id="+activity.getApplicationContext().getPackageName())));
                                } catch (ActivityNotFoundException anfe) {
                                    activity.startActivity(new Intent(
                                                    Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+activity.getApplicationContext().getPackageName())));
                                }
                            }
                        });
                        // A null listener makes "later" just dismiss the dialog.
                        builder.setNegativeButton(res.getString(R.string.dm_app_btn_later), null);
                        builder.show();
                    } else {
                        LogUtil.logInfo("VersionUtil", "no need update version!");
                    }
                }
            }
        };

        if (SystemPropertiesUtil.isTestMode()) {
            LogUtil.logInfo("VersionUtil", "get test version value from DM server because Test mode!");
            // The test key and "strLastVersion" are the two keys DmSession checks against the
            // notification setting before reading.
            ds.requestValue(activity, "strLastVersion_test", callback);
        } else { // normal user
            LogUtil.logInfo("VersionUtil", "get version value from DM server!");
            ds.requestValue(activity, "strLastVersion", callback);
        }
    }

    /**
     * Compares two dotted version strings part by part.
     * @param lastVersion: String "X.X.X"
     * @param curVersion: String "X.X.X"
     * @return Integer like Comparator
     */
    public static Integer compareVersions(String lastVersion, String curVersion) {
        Integer result = null;

        // The dot is escaped because split takes a regular expression; an unescaped dot would
        // match every character.
        String[] version1s = lastVersion.split("\\.");
        String[] version2s = curVersion.split("\\.");

        int lastVerionIndex = 0;
        // Skips leading parts that are equal as strings; e.g. "1.2.10" and "1.2.9" stop at index
        // 2.
        while (lastVerionIndex < version1s.length
                && lastVerionIndex < version2s.length
                && version1s[lastVerionIndex].equals(version2s[lastVerionIndex])) {
            lastVerionIndex++;
        }

        // When a differing part exists in both arrays, the parts are compared as integers: for
        // "1.2.10" against "1.2.9", 10 versus 9 gives 1. "02" and "2" differ as strings but both
        // parse to 2, giving 0. A non-numeric part throws NumberFormatException, and a null
        // argument throws NullPointerException at the split.
        if ((lastVerionIndex < version1s.length)
                && (lastVerionIndex < version2s.length)) {
            result = Integer.valueOf(Integer.signum(Integer
                    .valueOf(version1s[lastVerionIndex]).compareTo(
                            Integer.valueOf(version2s[lastVerionIndex]))));
        } else {
            // One array is a prefix of the other, so the longer one ranks higher: "1.2" against
            // "1.2.0" gives signum(2 - 3) = -1, and equal strings give 0.
            result = Integer.valueOf(Integer.signum(version1s.length
                    - version2s.length));
        }

        return result;
    }
}
