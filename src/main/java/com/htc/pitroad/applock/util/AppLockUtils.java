/*
 * Static helpers for the app lock feature. A static initializer caches the ROM ad flag and builds
 * the settings-provider URI that isAdDisabled queries. The other methods read device state
 * (screen, keyguard, network, demo mode, accounts, home and launcher packages), build and show
 * AlertDialogs, send analytics events on new threads, and schedule a daily service alarm. Overlay
 * permission starts at requestOverlayPermission, which sets a stored preference flag and then
 * either changes the app op in-process through AppOpsHelper for a system app, or runs
 * OverlayPermissionTask on a worker thread. The only shared state is the two static fields set at
 * class load.
 */
package com.htc.pitroad.applock.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;

import com.htc.lib.RomFeatures;
import com.htc.pitroad.R;
import com.htc.pitroad.applock.dao.PasswordDao;
import com.htc.pitroad.applock.dao.ProtectedAppDao;
import com.htc.pitroad.applock.services.AppLockIntentService;
import com.htc.pitroad.applock.ui.activities.ResetMethod;
import com.htc.pitroad.bi.BiBuilders.PageBuilder;
import com.htc.pitroad.bi.BiBuilders.PrdAccumEventBuilder;
import com.htc.pitroad.bi.BiLogger;
import com.htc.pitroad.settings.provider.SettingsProvider;
import com.htc.pitroad.util.CommonUtil;
import com.htc.pitroad.util.HspBridge;

import java.util.ArrayList;
import java.util.List;

/**
 * App Lock utility class for application level.
 */
public class AppLockUtils {

    /**
     * Built once in the static block; isAdDisabled treats a null value as ads disabled.
     */
    private static Uri adStatusUri = null;
    /**
     * Captured from RomFeatures at class load; isAdAllowed returns this cached value for the life
     * of the process and never asks again.
     */
    private static boolean adAllowed = false;

    static {
        adAllowed = RomFeatures.isAdAllowed();
        // Assembles a content URI from the settings provider authority and the ad_switch_status
        // path; this is the only place the URI is set.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("content");
        builder.authority("com.htc.pitroad.settings.SettingsProvider.authority");
        builder.appendPath("ad_switch_status");
        adStatusUri = builder.build();
    }

    /**
     * Whether advertisement feature is allowed on specific rom or not.
     *
     * @return
     */
    public static boolean isAdAllowed() {
        return adAllowed;
    }

    /**
     * Whether to enable ad or not.
     * Note: This function should only be used for AD scenario.
     *
     * @param context
     * @return
     */
    public static boolean isAdDisabled(Context context) {

        // Starts as true so each early break, for a null context or a null URI, reports ads as
        // disabled.
        boolean disableAd = true;

        do {
            if (context == null) {
                disableAd = true;
                break;
            }

            if (adStatusUri == null) {
                disableAd = true;
                break;
            }

            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(adStatusUri, null, null, null, null);
            // The second argument passed to getIntFromCursor is 0. Ads count as disabled only when
            // the status equals 0, so a status of 0 disables them and a status of 1 or 2 enables
            // them.
            int status = SettingsProvider.getIntFromCursor(cursor, 0);
            AppLockLog.logInfo("check AD status, status:" + status);
            disableAd = (status == 0);

        } while (false);

        return disableAd;
    }

    /**
     * Send BI event asynchronously.
     *
     * @param context
     * @param pageBuilder
     */
    public static void sendBiEventAsync(final Context context, final PageBuilder pageBuilder) {
        // Each call starts a new thread, so the caller returns at once. The context must be
        // non-null, because getApplicationContext is called on it inside the thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BiLogger.getInstance(context.getApplicationContext()).sendPage(pageBuilder);
            }
        }).start();
    }

    /**
     * Send BI report asynchronously.
     *
     * @param context
     * @param builder
     */
    public static void sendBiReportAsync(final Context context, final PrdAccumEventBuilder builder) {
        // Same one-thread-per-call pattern as sendBiEventAsync, but the builder is stored through
        // saveAccumEvent instead of being sent as a page.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BiLogger.getInstance(context.getApplicationContext()).saveAccumEvent(builder);
            }
        }).start();
    }

    /**
     * Ensure that SAW permission is granted to app.
     *
     * @param context
     * @return true - need to give user managed dialog
     */
    public static boolean ensureOverlayPermission(Context context) {
        // Passes enable=true, so the work runs only while the stored overlay flag is unset. After
        // the first attempt sets the flag, later calls return false without checking the
        // permission.
        return requestOverlayPermission(context, true);
    }

    /**
     * Request SAW permission
     *
     * @param context
     * @param enable
     * @return true - need to give user managed dialog
     */
    public static boolean requestOverlayPermission(Context context, boolean enable) {
        // Stays false unless the permission was found missing and a change was started.
        boolean handled = false;
        if (context == null) {
            AppLockLog.logError("SAW permission, invalid context");
        } else if ((!enable || !AppLockPrefs.isSystemAlertWindowPermission(context))
                && Build.VERSION.SDK_INT >= 23) {
            // Reached on API 23 and up when enable is false or the stored flag is still unset. The
            // flag is set before canDrawOverlays is checked, so it records that an attempt was
            // made, not that it worked.
            AppLockPrefs.setSystemAlertWindowPermission(context, true);
            boolean hasPermission = Settings.canDrawOverlays(context);
            if (!hasPermission) {
                // A system app changes the app op synchronously on the calling thread. Any other
                // app hands the work to OverlayPermissionTask on a new thread, using the
                // application context.
                if (CommonUtil.isSystemApp(context)) {
                    updateOverlayPermission(context, context.getPackageName(), true);
                } else {
                    new Thread(new OverlayPermissionTask(context.getApplicationContext(),
                            context.getPackageName(), true)).start();
                }
                // True means the permission was absent at check time and a change was started. On
                // the threaded path the change may not have taken effect when this returns.
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Change draw overlay permission (SAW in Android 6.0)
     *
     * @param packageName package to change permission
     * @param enable      true to grant
     */
    private static void updateOverlayPermission(Context context, String packageName, boolean enable) {
        // The guards run in order: null context, API below 23, missing UPDATE_APP_OPS_STATS, null
        // package name, then unreadable package or application info. Each guard ends the method
        // without any change.
        AppLockLog.logInfo("check SAW permission");
        if (context == null) {
            AppLockLog.logError("SAW permission, invalid context");

        } else if (Build.VERSION.SDK_INT >= 23) {
            // checkCallingOrSelfPermission also counts this process's own grants, so the check
            // passes when this app holds UPDATE_APP_OPS_STATS itself.
            int permission = context.checkCallingOrSelfPermission("android.permission.UPDATE_APP_OPS_STATS");
            if (permission != PackageManager.PERMISSION_GRANTED) {
                AppLockLog.logInfo("no SAW permission");
            } else if (packageName == null) {
                AppLockLog.logInfo("SAW permission, package input");
            } else {
                PackageInfo packageInfo = null;

                try {
                    // These flags let the lookup also match disabled components and uninstalled
                    // packages whose data remains. A failure, such as an unknown name, is logged
                    // and leaves packageInfo null.
                    packageInfo = context.getPackageManager().getPackageInfo(packageName,
                            PackageManager.GET_UNINSTALLED_PACKAGES |
                                    PackageManager.GET_DISABLED_COMPONENTS);
                } catch (Exception e) {
                    AppLockLog.logException(e.getMessage(), e);
                }

                if (packageInfo == null) {
                    AppLockLog.logInfo("SAW permission, invalid package info");
                } else if (packageInfo.applicationInfo == null) {
                    AppLockLog.logInfo("SAW permission, invalid application info");
                } else {
                    // The op is changed for the uid taken from the target package's
                    // applicationInfo, not for the calling process.
                    AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                    boolean hasPermission = Settings.canDrawOverlays(context);
                    // Both sides require enable, so the condition reduces to enable alone. With
                    // enable true, setMode runs whether or not overlays are already allowed. With
                    // enable false, only the warning is logged.
                    if (enable && !hasPermission || enable && hasPermission) {
                        AppOpsHelper.setSawPermissionMode(packageInfo.applicationInfo, appOps, packageName, enable);
                    } else {
                        AppLockLog.logWarning("SAW permission, don't have to change, current:" + hasPermission + ", request:" + enable);
                    }
                }
            }
        }
    }

    /**
     * Whether components should show HTC demo mode UI or not.
     *
     * @param context
     * @return true - demo mode is on, false - demo mode is off
     */
    public static boolean isDemoMode(Context context) {
        boolean isDemoModeUI = false;
        // Reads the htc_is_demo secure setting. Null or "0" means off, and any other string, such
        // as "1", means on. The context must be non-null here.
        String deviceState = Settings.Secure.getString(context.getContentResolver(),
                "htc_is_demo");
        if (deviceState == null || "0".equals(deviceState)) {
            isDemoModeUI = false;
        } else {
            isDemoModeUI = true;
        }
        return isDemoModeUI;
    }

    /**
     * Get the screen-on status from {@link PowerManager}.
     *
     * @param context
     * @return
     */
    public static boolean isScreenOn(Context context) {
        boolean isScreenOn = false;
        do {
            // A null context reports the screen as off.
            if (context == null) {
                break;
            }

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            // API 8 to 19 use isScreenOn, and API 20 and up use isInteractive. For example, SDK 19
            // takes the first branch and SDK 20 the second. API 7 and below log an error and
            // report false.
            if (Build.VERSION.SDK_INT > 7 && Build.VERSION.SDK_INT < 20) {
                isScreenOn = pm.isScreenOn();
            } else if (Build.VERSION.SDK_INT >= 20) {
                isScreenOn = pm.isInteractive();
            } else {
                AppLockLog.logError("app lock utils, is screen on, not support version:" +
                        Build.VERSION.SDK_INT);
            }

        } while (false);

        return isScreenOn;
    }

    /**
     * Get google account name of current user.
     *
     * @param context
     * @return
     */
    public static String getGoogleAccountName(Context context) {
        // The context must be non-null. Returns the name of the first account of type com.google
        // in the order AccountManager gives them, or null when there is none.
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

        String googleAccount = null;
        Account[] accounts = accountManager.getAccountsByType("com.google");
        if (accounts.length > 0) {
            googleAccount = accounts[0].name;
        }
        return googleAccount;
    }

    /**
     * Get network connection status.
     *
     * @param context
     * @return
     */
    public static boolean isNetworkConnected(Context context) {
        boolean isNetworkConnected = false;
        try {
            ConnectivityManager
                    connectivityManager =
                    (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Any exception, including one from a null context, is logged and reported as
            // disconnected. A network that is still connecting already counts as connected.
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
                isNetworkConnected = true;
            }
        } catch (Exception e) {
            AppLockLog.logException(e.getMessage(), e);
        }
        return isNetworkConnected;
    }

    /**
     * Create app info tips dialog
     *
     * @param context
     * @param positiveListener
     * @param negativeListener
     * @param cancelListener
     * @return
     */
    public static AlertDialog createAppInfoTipsDialog(
            Context context,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Wraps createDialog with fixed tips texts and a settings/cancel button pair, so it
        // returns null under the same conditions.
        return createDialog(context,
                R.string.appinfotips_illustrate,
                R.string.appinfotips_title,
                R.string.applock_string_settings,
                R.string.applock_string_cancel,
                positiveListener,
                negativeListener,
                cancelListener);
    }

    /**
     * Create a normal dialog.
     *
     * @param context
     * @param message               message string resource
     * @param title                 title string resource
     * @param positiveButtonText    positive button string resource
     * @param negativeButtonText    negative button string resource
     * @param positiveClickListener positive button listener, dismisses the dialog if null
     * @param negativeClickListener negative button listener, dismisses the dialog if null
     * @param cancelListener        cancel listener, dismisses the dialog if null
     */
    public static AlertDialog createDialog(Context context,
                                 int message,
                                 int title,
                                 int positiveButtonText,
                                 int negativeButtonText,
                                 DialogInterface.OnClickListener positiveClickListener,
                                 DialogInterface.OnClickListener negativeClickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
        // Stays null, with nothing shown, for a null context or for API below 23.
        AlertDialog dialog = null;

        do {
            if (context == null) {
                AppLockLog.logDebug("show no permission dialog, invalid context");
                break;
            }

            // Below API 23 no dialog is built, so callers of this method and of
            // createAppInfoTipsDialog must handle a null result.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                break;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true);
            builder.setMessage(message);
            builder.setTitle(title);
            // A null listener is replaced by one that only dismisses the dialog. The same
            // substitution is made for the negative button and for cancel, so each of the three
            // always closes the dialog.
            if (positiveClickListener != null) {
                builder.setPositiveButton(positiveButtonText, positiveClickListener);
            } else {
                builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
            }
            if (negativeClickListener != null) {
                builder.setNegativeButton(negativeButtonText, negativeClickListener);
            } else {
                builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
            }
            if (cancelListener != null) {
                builder.setOnCancelListener(cancelListener);
            } else {
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
            }
            // The dialog is shown before it is returned, so callers receive an already visible
            // dialog.
            dialog = builder.create();
            dialog.show();

        } while (false);

        return dialog;
    }

    /**
     * Show no network dialog.
     *
     * @param context
     * @param positiveListener
     * @param negativeListener
     * @param cancelListener
     */
    public static void showNoNetworkDialog(final Context context,
                                           DialogInterface.OnClickListener positiveListener,
                                           DialogInterface.OnClickListener negativeListener,
                                           DialogInterface.OnCancelListener cancelListener) {

        do {
            if (context == null) {
                AppLockLog.logDebug("show no network dialog, invalid context");
                break;
            }

            // Unlike createDialog, this method has no API level check and does not return the
            // dialog. builder.show creates and shows it in one step.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true);
            builder.setMessage(R.string.applock_dialog_description_no_network);
            builder.setTitle(R.string.applock_dialog_title_no_network);
            if (positiveListener != null) {
                builder.setPositiveButton(R.string.applock_string_settings, positiveListener);
            } else {
                // The default positive action starts the system Settings screen from the supplied
                // context and then dismisses the dialog.
                builder.setPositiveButton(R.string.applock_string_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Settings.ACTION_SETTINGS));
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
            }
            if (negativeListener != null) {
                builder.setNegativeButton(R.string.applock_string_cancel, negativeListener);
            } else {
                builder.setNegativeButton(R.string.applock_string_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
            }
            if (cancelListener != null) {
                builder.setOnCancelListener(cancelListener);
            } else {
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
            }
            builder.show();

        } while (false);
    }

    /**
     * Show a message dialog with a single dismiss button.
     *
     * @param context
     * @param title
     * @param message
     * @param positiveMessage
     */
    public static void showMessageDialog(final Context context,
                                         String title, String message, String positiveMessage) {

        do {
            if (context == null) {
                AppLockLog.logDebug("show no network dialog, invalid context");
                break;
            }

            // Only a positive button is set, and it just dismisses. Because the dialog is
            // cancelable, back or an outside touch also closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true);
            builder.setMessage(message);
            builder.setTitle(title);
            builder.setPositiveButton(positiveMessage, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
            builder.show();

        } while (false);
    }

    /**
     * Whether screen is locked or not.
     *
     * @param manager
     * @return
     */
    public static boolean isScreenLocked(KeyguardManager manager) {
        boolean isScreenLocked = false;

        // A null manager reports unlocked. The checks run in order and stop at the first lock
        // found: restricted input mode first, then isDeviceLocked on API 22 and up or
        // isKeyguardLocked below that.
        if (manager != null) {
            do {
                if (manager.inKeyguardRestrictedInputMode()) {
                    AppLockLog.logInfo("keyguard check, in keyguard restricted input mode");
                    isScreenLocked = true;
                    break;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // system API to check device lock state
                    if (manager.isDeviceLocked()) {
                        AppLockLog.logInfo("keyguard check, is device locked");
                        isScreenLocked = true;
                        break;
                    }
                } else {
                    if (manager.isKeyguardLocked()) {
                        AppLockLog.logInfo("keyguard check, is keyguard locked");
                        isScreenLocked = true;
                        break;
                    }
                }
            } while (false);
        }

        return isScreenLocked;
    }

    /**
     * Schedule one day monitor for querying remote suggestions.
     *
     * @param context
     */
    public static void scheduleRemoteSuggestionMonitor(Context context, long delayInMillis) {
        AppLockLog.logInfo("remote suggestion rate monitor");

        if (context == null) {
            AppLockLog.logInfo("remote suggestion rate monitor, invalid context");
        } else {
            // The alarm targets AppLockIntentService with the suggest_apps action and request code
            // 1. Scheduling again with an equal PendingIntent replaces the existing alarm instead
            // of adding a second one.
            Intent serviceIntent = new Intent(context.getApplicationContext(), AppLockIntentService.class);
            serviceIntent.setAction("suggest_apps");
            PendingIntent pendingIntent = PendingIntent.getService(
                    context.getApplicationContext(), 1, serviceIntent, 134217728);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The first run is fixed at 1000 ms after now on the elapsed-realtime clock and wakes
            // the device. Runs then repeat every AlarmManager.INTERVAL_DAY.
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000L,
                    AlarmManager.INTERVAL_DAY, pendingIntent);
        }
    }

    /**
     * Get home package list.
     *
     * @param context
     * @return
     */
    public static ArrayList<String> getHomePackageList(Context context) {
        // Built in order: this app's package, then each package that resolves a HOME main
        // activity, then three fixed package names. Duplicates are not removed, so this app
        // appears twice if it is itself a home app.
        ArrayList<String> homePackageList = new ArrayList<String>();
        // include self
        homePackageList.add(context.getPackageName());

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        List<ResolveInfo> resolveInfoList = context.getPackageManager()
                .queryIntentActivities(intent, 0);

        // An entry without activityInfo or applicationInfo is skipped by breaking out of the
        // single-pass do-while, which acts as a continue for the loop.
        for (ResolveInfo resolveInfo : resolveInfoList) {
            do {
                if (resolveInfo.activityInfo == null) {
                    break;
                }
                if (resolveInfo.activityInfo.applicationInfo == null) {
                    break;
                }
                homePackageList.add(resolveInfo.activityInfo.applicationInfo.packageName);
                AppLockLog.logInfo("black list:" + resolveInfo.activityInfo.applicationInfo.packageName);
            } while (false);
        }
        homePackageList.add("com.google.android.launcher");
        homePackageList.add("com.htc.aiclient");
        homePackageList.add("com.htc.contacts");

        return homePackageList;
    }

    /**
     * Whether package has launcher activity or not.
     *
     * @param context
     * @param packageName
     * @return true - launcher found, false - no launcher
     */
    public static boolean hasLauncherActivity(Context context, String packageName) {
        boolean hasLauncher = false;
        do {
            if (context == null) {
                AppLockLog.logInfo("app lock utils, has launcher, invalid context");
                break;
            }
            Intent resolveIntent = new Intent();
            resolveIntent.setAction(Intent.ACTION_MAIN);
            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // With the query limited to packageName, the result is true only when that package has
            // an activity matching MAIN plus LAUNCHER.
            resolveIntent.setPackage(packageName);

            List<ResolveInfo> infoList = context.getPackageManager()
                    .queryIntentActivities(resolveIntent, 0);
            if (infoList.size() <= 0) {
                AppLockLog.logInfo(packageName + " has no launcher");
            } else {
                hasLauncher = true;
            }
        } while (false);

        return hasLauncher;
    }

    /**
     * Confirm whether app lock is ready now or not.
     *
     * @param context
     * @return true - is ready, false - not ready
     */
    public static boolean isAppLockReady(Context context) {
        // Ready only when a password is stored and at least one package is protected. Any
        // exception from either store is logged and gives false.
        boolean isReady = false;

        try {
            do {
                // The password check comes first, so the protected-app store is not queried when
                // no password exists.
                PasswordDao pwdDao = new PasswordDao(context);
                if (!pwdDao.hasPassword()) {
                    AppLockLog.logInfo("app lock utils, is app lock ready, no pw.");
                    break;
                }

                ProtectedAppDao appDao = new ProtectedAppDao(context);
                ArrayList<String> pkgList = appDao.getAllPackages();

                if (pkgList == null || pkgList.size() <= 0) {
                    AppLockLog.logInfo("app lock utils, is app lock ready, no locked app.");
                    break;
                }
                isReady = true;

            } while (false);

        } catch (Exception ex) {
            AppLockLog.logException(ex.getMessage(), ex);
        }

        return isReady;
    }

    /**
     * Get last application's reset controller.
     *
     * @param context {@link android.content.Context}.
     * @return {@link ResetMethod}.
     */
    public static ResetMethod getAppLockController(Context context) {
        // Maps the stored preference value through ResetMethod.fromValue. What an unrecognized
        // value maps to is decided by that method.
        return ResetMethod.fromValue(AppLockPrefs.getSqType(context));
    }

    /**
     * Get status bar height.
     *
     * @param context
     * @return
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform dimen named status_bar_height. When it is absent the id is 0 and
        // the method returns 0 pixels.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Convert dp to pixels by current display metrics.
     *
     * @param dp      a value in dp (density independent pixels)
     * @param context current context to access resources
     * @return a float value to represent px equivalent to dp depending on device density
     */
    public static float dpToPixels(float dp, Context context) {
        // Multiplies by the display density without rounding. For example, 16 dp at density 2.0
        // gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Executes asynchronously to change SAW permission.
     */
    static class OverlayPermissionTask implements Runnable {

        /**
         * requestOverlayPermission passes the application context here, so the worker thread holds
         * that context and not the caller's.
         */
        private Context context;
        private boolean enable = true;
        private String packageName;

        OverlayPermissionTask(Context context, String packageName, boolean enable) {
            this.enable = enable;
            this.packageName = packageName;
            this.context = context;
        }

        @Override
        public void run() {
            AppLockLog.logInfo("app lock main, start changing SAW");
            try {
                // Unlike the system-app path, the change goes through HspBridge and only when
                // isSupported reports true. Any exception is logged and swallowed, so the finish
                // log is always written.
                HspBridge hsp = HspBridge.getInstance();
                if (hsp.isSupported(context)) {
                    AppLockLog.logInfo("app lock main, change SAW permission");
                    hsp.changeSystemAlertWindowOps(context, packageName, enable);
                } else {
                    AppLockLog.logInfo("app lock main, HSP Enhancer not support");
                }
            } catch (Exception ex) {
                AppLockLog.logError("app lock main, change draw overlay permission:" +
                        ex.getMessage());
            }
            AppLockLog.logInfo("app lock main, finish changing SAW");
        }
    }
}
