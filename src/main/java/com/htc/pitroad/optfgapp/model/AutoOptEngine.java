/*
 * Runs automatic per-app resolution optimization over the installed apps, and applies or reverts
 * the resolution change for a single package. A lazily created singleton holds an ordered chain of
 * strategies. initAutoOpt walks that chain, and each strategy that reports itself needed gets the
 * remaining candidates. Whatever a strategy handles is removed from the shared list before the
 * next strategy runs. Apps handled by kind-1 strategies are gathered and their names sent in one
 * notification. optimizeApp is the static step the strategies call to change one package's
 * resolution and record the new state.
 */
package com.htc.pitroad.optfgapp.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.htc.pitroad.landingpage.helper.AppInfoServiceHelper;
import com.htc.pitroad.optfgapp.model.strategy.AutoOptBlacklistStrategy;
import com.htc.pitroad.optfgapp.model.strategy.AutoOptResetStrategy;
import com.htc.pitroad.optfgapp.model.strategy.AutoOptServerWhitelistStrategy;
import com.htc.pitroad.optfgapp.model.strategy.AutoOptStrategy;
import com.htc.pitroad.optfgapp.model.strategy.AutoOptWhitelistStrategy;
import com.htc.pitroad.optfgapp.model.strategy.WhiteListRatingOptimize;
import com.htc.pitroad.optfgapp.resolution.Resolution;
import com.htc.pitroad.optfgapp.store.AppOptStore;
import com.htc.pitroad.optfgapp.util.OfaUtils;
import com.htc.pitroad.optfgapp.util.ResUtils;
import com.htc.pitroad.util.CommonUtil;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AutoOptEngine {

    private final static String tag = OfaUtils.buildTag("OFAEngine");
    private static LogUtil logger;

    /**
     * Built lazily by the first initAutoOpt or isAutoOptNeeded call; both methods are
     * synchronized, so the list is created under the instance lock.
     */
    private volatile List<AutoOptStrategy> strategies;

    private static AutoOptEngine instance;

    private AutoOptEngine() { }

    /**
     * Synchronized on the class, so concurrent first calls still create one engine.
     */
    public static synchronized AutoOptEngine getInstance() {
        if (instance == null) {
            instance = new AutoOptEngine();
        }
        return instance;
    }

    /**
     * The order matters: the reset strategy runs first, and the blacklist runs before either
     * whitelist, so a blacklisted package that was disabled successfully is already gone from the
     * candidates when the whitelists run.
     */
    private void initStrategies()
    {
        strategies = new ArrayList<AutoOptStrategy>();
        strategies.add(new AutoOptResetStrategy());
        strategies.add(new AutoOptBlacklistStrategy());
        strategies.add(new WhiteListRatingOptimize());
        strategies.add(new AutoOptServerWhitelistStrategy());
        strategies.add(new AutoOptWhitelistStrategy());
    }

    /**
     * appList is changed in place, so after the call the caller's list holds only the packages no
     * strategy returned.
     */
    public synchronized void initAutoOpt(final Context context, final List<AppOptInfo> appList)
    {
        logger.logDebug(tag, "[initAutoOpt]");

        if(null == context || null == appList){
            logger.logWarning(tag, "[initAutoOpt] params null. ");
            return;
        }

        // With touch exploration on, no strategy runs and no version is saved, so the versioned
        // strategies stay needed for a later call.
        if(CommonUtil.isTouchExplorationOn(context)){
            Log.w(tag, "[initAutoOpt] ignored. Talkback enabled");
            return;
        }

        if(null == strategies ){
            initStrategies();
        }

        // Collects apps across all kind-1 strategies, so a single notification covers the whole
        // run.
        List<AppOptInfo> optimizedApps = new LinkedList<AppOptInfo>();
        for (AutoOptStrategy strategy : strategies) {

            if (true == strategy.isNeeded(context)) {

                final List<AppOptInfo> handledApps = strategy.handleApps(context, appList);

                // Apps handled by one strategy are not passed on to the next ones
                if (handledApps != null && handledApps.size() > 0) {
                    logger.logDebug(tag, "[initAutoOpt] Before AllList Size = " + appList.size());
                    logger.logDebug(tag, "[initAutoOpt] Remove Size = " + handledApps.size());
                    appList.removeAll(handledApps);
                    logger.logDebug(tag, "[initAutoOpt] After AllList Size = " + appList.size());
                }

                // Only optimizing strategies (kind 1) contribute to the notification
                if (strategy.getKind() == 1 &&
                        handledApps != null && handledApps.size() > 0) {

                    optimizedApps.addAll(handledApps);
                }
            }
        }

        // Example: if the server whitelist optimizes two apps and the local whitelist one, three
        // entries reach here, and only those with non-empty names are listed.
        if (0 != optimizedApps.size()) {

            List<String> optimizedAppNames = new ArrayList<String>(optimizedApps.size());
            for(AppOptInfo app : optimizedApps){

                String appName = app.getKind();
                // If every name is null or empty, the notification is still sent, with an empty
                // name list.
                if(appName != null && !TextUtils.isEmpty(appName)){
                    optimizedAppNames.add(appName);
                    logger.logDebug(tag, "[initAutoOpt] appName = " + appName);
                }
            }

            OfaUtils.sendNotification(context.getApplicationContext(), optimizedAppNames, OfaUtils.optimizedMessageIds);
        }
    }

    /**
     * Returns true at the first needed strategy. This lets a caller skip building the app list
     * when nothing is due.
     */
    public synchronized boolean isAutoOptNeeded(Context context) {

        if(null == context){
            logger.logWarning(tag, "[isAutoOptNeeded] param null");
            return false;
        }

        if(true == CommonUtil.isTouchExplorationOn(context)){
            Log.w(tag, "[isAutoOptNeeded] ignored. Talkback enabled");
            return false;
        }

        if(null == strategies){
            initStrategies();
        }

        for (AutoOptStrategy strategy : strategies) {
            if (true == strategy.isNeeded(context)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Throws a plain Exception for a null argument or an unsupported device. The strategies catch
     * it and skip that app.
     */
    public static void optimizeApp(final Context context, boolean needToOptimize, AppOptInfo app) throws Exception {
        if (null == context || null == app) {
            Log.w(tag, "[optimizeApp] params null");
            throw new Exception();
        }

        Context appContext = context.getApplicationContext();

        if(false == OfaUtils.isDeviceSupported(appContext)){
            Log.w(tag, "[optimizeApp] Not supported. ");
            throw new Exception();
        }

        // When reverting, this records whether the package was optimized before the change. Game
        // tuning is then turned off only for a package that was optimized; a failed check counts
        // as not optimized.
        boolean optimized = false;
        try {
            if (!needToOptimize) {
                optimized = ResUtils.isAppOptimized(appContext, app.getPkgName());
            }
        } catch (Exception e) {
            optimized = false;
        }

        Resolution resolution = ResUtils.getScreenResolution(appContext);
        if (!needToOptimize) {
            logger.logDebug(tag, "[optimizeApp] resume app resolution. pkg = " + app.getPkgName());
            // Passing 0 is the revert path, logged as resuming the app resolution.
            ResUtils.changeRes(appContext, app.getPkgName(), 0);
        } else {
            // A resolution of 0 means no custom value, so the screen height is used as the default
            // target.
            if (app.getResolution() == 0) {
                logger.logDebug(tag, "[optimizeApp] default downgraded res. pkg = " + app.getPkgName() + " res = " + resolution.getHeight());
                ResUtils.changeRes(appContext, app.getPkgName(), resolution.getHeight());
            } else {
                logger.logDebug(tag, "[optimizeApp] customized downgraded res. pkg = " + app.getPkgName() + " res = " + app.getResolution());
                // A custom value must be below the screen width. For example, with a width of
                // 1440, a custom 1080 is applied, while 1440 or more falls back to the screen
                // height.
                if (app.getResolution() < resolution.getWidth()) {
                    ResUtils.changeRes(appContext, app.getPkgName(), app.getResolution());
                } else {
                    Log.w(tag, "[changeAppRes] not valid ");
                    ResUtils.changeRes(appContext, app.getPkgName(), resolution.getHeight());
                }
            }
        }

        // Stores the new state whichever direction was taken; this is reached only if no changeRes
        // call threw.
        AppOptStore.setOptimized(appContext, needToOptimize, app.getPkgName());

        // Game tuning is enabled on every optimization, but disabled on revert only when the
        // earlier check found the package optimized.
        if(true == needToOptimize){
            AppInfoServiceHelper.getInstance().setGameTuningEnabled(app.getPkgName(), true);
        }else if(optimized){
            AppInfoServiceHelper.getInstance().setGameTuningEnabled(app.getPkgName(), false);
        }
	}
}
