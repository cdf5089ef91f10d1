package com.htc.pitroad.optfgapp.alarm;

import android.content.Context;
import android.text.TextUtils;

import com.htc.pitroad.bi.BiBuilders;
import com.htc.pitroad.bi.BiLogger;
import com.htc.pitroad.bi.events.TypedValues.BaseStringValue;
import com.htc.pitroad.bi.events.catalog.OptimizationEvents.OptimizationStates;
import com.htc.pitroad.bi.events.catalog.EventCatalog.InteractionEvents;
import com.htc.pitroad.bi.periodic.task.PeriodicTask;
import com.htc.pitroad.optfgapp.lister.InstalledAppsLister;
import com.htc.pitroad.optfgapp.lister.OptimizedLister;
import com.htc.pitroad.optfgapp.model.AppOptInfo;
import com.htc.pitroad.optfgapp.store.AppOptStore;
import com.htc.pitroad.optfgapp.util.OfaUtils;
import com.htc.pitroad.util.CommonUtil;
import com.htc.pitroad.util.LogUtil;

import java.util.List;

/**
 * A task of getting application list for checking optimization state.
 */
public class AlarmOptHandler extends PeriodicTask {

    private static final String TAG = OfaUtils.buildTag("BiPrdHandlerOFA");
    private static LogUtil logger;

    /**
     * Sends one analytics event per installed app that has a non-empty package name. It does
     * nothing when the context is null or the device is not supported.
     */
    @Override
    public void runTask(Context context) {

        // Check if OFA is running on supported device or not
        if (context == null || !OfaUtils.isDeviceSupported(context)) {
            return;
        }

        logger.logDebug(TAG, "[onHandledByAlarmMngr]");

        // Get app list
        InstalledAppsLister appsLister = new InstalledAppsLister(context);
        // A null filter argument asks for the full installed list.
        List<AppOptInfo> appList = appsLister.handleList(null);

        // Get list for optimized apps
        OptimizedLister optimizedLister = new OptimizedLister(context);
        for (AppOptInfo appInfo : appList) {

            // Send packageName + version as event value
            if (!TextUtils.isEmpty(appInfo.getPkgName())) {

                // Event value is the package name and its version name joined by a colon.
                String formattedValue = appInfo.getPkgName() + ":" +
                                CommonUtil.getVersionName(context, appInfo.getPkgName(), true);

                BiBuilders.EventBuilder builder = new BiBuilders.EventBuilder();
                builder.setCategoryType(OptimizationStates.FG_APP_PRD);
                builder.setNonInteractionEvent(InteractionEvents.INTERACTION_FLAG);
                builder.setLabel(new BaseStringValue(formattedValue));

                // Decide optimization state
                if ( true == optimizedLister.belongsToList(appInfo) ){

                    // Belong to optimized list
                    if (AppOptStore.isOnceSwitchedByUser(context, appInfo.getPkgName()) == true) {

                        // Optimized Manually
                        builder.setAction(OptimizationStates.OPTIMIZED_MANUAL);
                    } else {
                        // Optimized Automatically
                        builder.setAction(OptimizationStates.OPTIMIZED_AUTO);
                    }

                } else {    // Doesn't belong to optimized list

                    // Not Optimized
                    if (AppOptStore.isOnceSwitchedByUser(context, appInfo.getPkgName()) == true) {
                        // Switched by user at least once
                        builder.setAction(OptimizationStates.NOT_OPTIMIZED_MANUAL);
                    } else {
                        // Never switched by user before
                        builder.setAction(OptimizationStates.NOT_OPTIMIZED_AUTO);
                    }
                }

                // Send event
                BiLogger.getInstance(context).sendEvent(builder);
            }
        }
    }
}
