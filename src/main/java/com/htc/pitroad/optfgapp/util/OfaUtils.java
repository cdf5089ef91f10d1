/*
 * Shared helpers for the per-app resolution feature. They cover a device-support check built on
 * ResUtils, a notification throttled through a private SharedPreferences file, starting
 * OFAService, building the app list shown to the user, and switching the feature for one package.
 * sendNotification and savePreference share the prefsName file and its text and time keys:
 * sendNotification reads both keys to decide whether to post, then rewrites both after a post.
 * getOfaList chains several listers, each taking the previous one's list, so the order of the
 * calls sets the final ordering. setOfa looks up a per-package resolution before handing the app
 * to AutoOptEngine.
 */
package com.htc.pitroad.optfgapp.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.htc.pitroad.R;
import com.htc.pitroad.optfgapp.lister.InstalledAppsLister;
import com.htc.pitroad.optfgapp.lister.OptimizedLister;
import com.htc.pitroad.optfgapp.lister.SortLister;
import com.htc.pitroad.optfgapp.model.AppOptInfo;
import com.htc.pitroad.optfgapp.model.AutoOptEngine;
import com.htc.pitroad.optfgapp.model.OFAService;
import com.htc.pitroad.optfgapp.receivers.ReceiverOFA;
import com.htc.pitroad.optfgapp.store.AppOptStore;
import com.htc.pitroad.optfgapp.ui.MainListActivity;
import com.htc.pitroad.optfgapp.whitelist.lookup.ResolutionLookup;
import com.htc.pitroad.power.ui.PowerOptimizerActivity;
import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.util.NotificationUtil;
import com.htc.pitroad.util.PowerSupportUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class OfaUtils {
    
    private static final String tag = buildTag("Utils");
    private static LogUtil logger;
    
    /**
     * Keys in the prefsName file: textKey holds the text of the last posted notification, and
     * timeKey holds its post time as a decimal string of epoch milliseconds.
     */
    private static String textKey = "text";
    private static String timeKey = "time";
    private static String prefsName = "sharedPreferencesName";
    /**
     * 7 * 24 * 60 * 60000 = 604,800,000 ms, which is well under Integer.MAX_VALUE, so the int does
     * not overflow. sendNotification reposts identical text only after this much time has passed.
     */
    private static int renotifyIntervalMs = 7 * 24 * 60 * 60000; // 7 days
    
    /**
     * Message resources indexed by app count for sendNotification: index 0 for one app, 1 for two
     * apps, and 2 for three or more.
     */
    public static final int[] notifiedMessageIds = {
        R.string.optimize_foreground_apps_notified_could_be_optimized_1,
        R.string.optimize_foreground_apps_notified_could_be_optimized_2,
        R.string.optimize_foreground_apps_notified_could_be_optimized_3
    };

    /**
     * Same three-slot layout as notifiedMessageIds, so either array can be passed as messageId.
     */
    public static final int[] optimizedMessageIds = {
        R.string.optimize_foreground_apps_notified_optimized_1,
        R.string.optimize_foreground_apps_notified_optimized_2,
        R.string.optimize_foreground_apps_notified_optimized_3
    };

    
    // Builds a log tag with the OFA prefix
    public static String buildTag(String subTag) {
        return "OFA " + subTag;
    }
    
    /**
     * Checks if changing app resolution is supported on this device.
     *
     * @return true: the feature is supported; false: otherwise
     */
    public static boolean isDeviceSupported(Context context){
        // The result is true only when both ResUtils checks pass. Each check caches its answer
        // after its first call with a non-null context, so repeated calls don't repeat the
        // reflection.
        boolean isSupported = false;
    
        if (ResUtils.isChangeResApiExisted(context) && ResUtils.isScreenResSupported(context)) {
            isSupported = true;
        } 
    
        Log.d(tag, "[isDeviceSupport] " + isSupported);
        
        return isSupported;
    }
    
    /**
     * send notification
     * @param context the context to use
     * @param enabledApps names of the apps to list
     * @param messageId string resources for one, two and more than two apps
     */
    public static void sendNotification(Context context, List<String> enabledApps,
            int[] messageId) {
        String tickerText = null;
        String title = null;

       
        // A missing context or empty input returns before anything is read or written, so no
        // notification is shown and the stored text and time stay as they were.
        if (context == null) {
            logger.logWarning(tag, "[sendNotification] sendNoti failed.");
            return;
        } else if (null == enabledApps || 0 == enabledApps.size() ||
                null == messageId || 0 == messageId.length) {
            logger.logWarning(tag, "[sendNotification] params failed.");
            return;
        }
        
        // The message is chosen by count. One app appends its name after the message with a space,
        // two apps fill the message's two format slots, and more apps fill two names plus the
        // remaining count; for example, five apps give the first two names and 3. messageId needs
        // three entries once three or more apps are passed, because the check above only rejects
        // an empty array.
        if (1 == enabledApps.size()) { // 1 app
            tickerText = context.getResources().getString(messageId[0]) + " " + enabledApps.get(0);
        } else if (2 == enabledApps.size()) { // 2 apps
            tickerText = context.getResources().getString(messageId[1],
                    enabledApps.get(0), enabledApps.get(1));
        } else { // more than 2 apps, need the count
            tickerText = context.getResources().getString(messageId[2],
                    enabledApps.get(0), enabledApps.get(1), enabledApps.size() - 2);
        }

        logger.logDebug(tag, "[sendNotification] String = " + tickerText);
        
        title = context.getResources().getString(R.string.app_name);

        Intent contentIntent;
        
        // Support type 1 opens the power optimizer screen flagged as launched from the landing
        // page; any other type opens the app list flagged as coming from a notification.
        if(PowerSupportUtil.getSupportType(context) == 1) {
        	contentIntent = new Intent(context, PowerOptimizerActivity.class);
        	contentIntent.putExtra("launch_from_landingpage", true);
        } else {
        	contentIntent = new Intent(context, MainListActivity.class);
        	contentIntent.putExtra(MainListActivity.fromNotificationKey, true);
        }
        
        // Fixed request code passed to NotificationUtil for every post made by this method.
        int requestCode = 1005;
        
        // The delete intent is addressed explicitly to ReceiverOFA with a custom action, so
        // dismissing the notification reaches that receiver.
        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.htc.intent.action.NOTIFICATION_REMOVED");
        deleteIntent.setClass(context, ReceiverOFA.class);
        
        // Throttle: post when nothing has been saved yet, when the text differs from the last
        // post, or when the same text was last posted at least renotifyIntervalMs ago; otherwise
        // nothing is shown. Each post here writes both text and time, which is what lets the third
        // branch parse timeKey whenever textKey holds text saved by this method.
        SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
        if( prefs.getString(textKey, "").isEmpty()) {
        	NotificationUtil.showNotification(context, contentIntent, deleteIntent, requestCode, title, tickerText,
                    R.drawable.stat_notify_boost);
        	savePreference(textKey, tickerText, context);
        	savePreference(timeKey, String.valueOf(System.currentTimeMillis()), context);
        } else if(!prefs.getString(textKey, "").equals(tickerText)) {
        	NotificationUtil.showNotification(context, contentIntent, deleteIntent, requestCode, title, tickerText,
                    R.drawable.stat_notify_boost);
        	savePreference(textKey, tickerText, context);
        	savePreference(timeKey, String.valueOf(System.currentTimeMillis()), context);
        } else if(Long.valueOf(prefs.getString(timeKey, "")) + renotifyIntervalMs <= System.currentTimeMillis()) {
        	NotificationUtil.showNotification(context, contentIntent, deleteIntent, requestCode, title, tickerText,
                    R.drawable.stat_notify_boost);
        	savePreference(textKey, tickerText, context);
        	savePreference(timeKey, String.valueOf(System.currentTimeMillis()), context);
        }
    }
    /**
     * save text and time of notification
     * @param key the preference key
     * @param value the value to store
     * @param context the context to use
     */
    public  static void savePreference(String key, String value, Context context) {

        // Mode 0 is Context.MODE_PRIVATE. commit writes synchronously, and its boolean result is
        // ignored. The context must be non-null.
        SharedPreferences settings = context.getSharedPreferences(prefsName, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }
    
    /**
     * Starts OFAService through the application context. The result is true only if startService
     * returned without throwing, and false for a null context or any exception; true means the
     * start request was accepted, not that the service is running.
     */
    public static boolean launchOfaService(Context context) {
        Intent intent;
        boolean isOfaServiceLaunched = false;

        if (context == null) {
            logger.logWarning(tag, "[launchOFAService] parm null");
        } else {
            intent = new Intent(context.getApplicationContext(),
                    OFAService.class);
            try {
                context.getApplicationContext().startService(intent);
                isOfaServiceLaunched = true;
            } catch (Exception e) {
                logger.logWarning(tag, "[launchOFAService] failed." + e);
            }
        }

        return isOfaServiceLaunched;
    }

    /**
     * Builds the display list. The installed apps are passed to OptimizedLister and the result is
     * sorted; the installed apps left over are sorted separately and appended; finally every item
     * whose getSelected is true is dropped. The result is the sorted OptimizedLister set followed
     * by the sorted remainder, minus selected items.
     */
    public static List<AppOptInfo> getOfaList(Context context) {
        logger.logDebug(tag, "[getOFAList] starts");
        
        // get all installed apps
        InstalledAppsLister installedListHandler = new InstalledAppsLister(context);
        // Passing null means this lister starts from no input list and produces the installed apps
        // itself.
        List<AppOptInfo> installedList = installedListHandler.handleList(null);

        AutoOptEngine autoOptEngine = AutoOptEngine.getInstance();

        // Check if auto optimization is needed
        if (true == autoOptEngine.isAutoOptNeeded(context)) {
            logger.logDebug(tag, "[getOFAList] OFAinit");
            // The engine receives a copy, so changes it makes to its list don't alter
            // installedList, which is used again below.
            autoOptEngine.initAutoOpt(context, new ArrayList<AppOptInfo>(installedList));
        }
           
        logger.logDebug(tag, "[getOFAList] getContext() " + context);
      
        // get optimized list
        OptimizedLister optimizedListHandler = new OptimizedLister(context);
        List<AppOptInfo> optimizedList = optimizedListHandler.handleList(installedList);
      
        // sort it
        SortLister sortListHandler = new SortLister(context);
        List<AppOptInfo> resultList = sortListHandler.handleList(optimizedList);
        
        // sort the un-optimized list
        installedList.removeAll(resultList);

        SortLister sortListHandler1 = new SortLister(context);
        List<AppOptInfo> unOptimizedList = sortListHandler1.handleList(installedList);
        
        // Combine two list
        resultList.addAll(unOptimizedList);
        
        // remove selected items
        List<AppOptInfo> itemsRemove = new LinkedList<AppOptInfo>();
        
        for (AppOptInfo item : resultList) {
            if (item.getSelected()) {
                itemsRemove.add(item);
            }
        }
        
        resultList.removeAll(itemsRemove);
        
        return resultList;
    }

    /**
     * To set OFA for an app.
     * @param context: Nothing is done if it is null.
     * @param pkgName: The app package name. Nothing is done if it is null.
     * @param enabled: If it's true, enable OFA;
     *                 If it's false, disable OFA.
     * @param isSetByUser: true to also record the change as switched by the user.
     */
    public static void setOfa(Context context, String pkgName,
                                boolean enabled, boolean isSetByUser) {        
        if (context == null || pkgName == null) {
            // Nothing to do without a context or package name.
            return;
        } else {
            // A fresh AppOptInfo carries only the package name plus the resolution that
            // ResolutionLookup gives for it, and this is what optimizeApp receives.
            AppOptInfo appOptInfo = new AppOptInfo(pkgName);
            
            appOptInfo.setResolution(ResolutionLookup.getCustomizedResolution(context.getApplicationContext(),
                    appOptInfo.getPkgName()));
           
            try {
                logger.logDebug(tag, "[setOFA] pkgName = " + appOptInfo.getPkgName());
                logger.logDebug(tag, "[setOFA] enabled = " + enabled);
                
                // If optimizeApp throws, the user-switch record below is skipped and the failure
                // is only logged, so callers get no signal either way.
                AutoOptEngine.optimizeApp(context, enabled, appOptInfo);

                if (isSetByUser) {
                	AppOptStore.setSwitchedByUser(context.getApplicationContext(), 
                			appOptInfo.getPkgName(), enabled);
                }
            } catch (Exception e) {
                logger.logWarning(tag, "[setOFA] failed. Enable = " + enabled);
                return;
            }

        }
    }
}
