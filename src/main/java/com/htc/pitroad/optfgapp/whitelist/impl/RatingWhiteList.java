/*
 * Decides which apps qualify for optimization by a crowd rating: the share of reporting devices
 * that enabled game tuning for a package, as given by AppInfoServiceHelper. The constructor runs
 * initServer, which reads thresholds from a JSON string stored by DmSession under strOFARating and
 * falls back to OptimizerDefaults.Settings2 per field or as a whole. handleList, belongsToList and
 * getFromList all gate on isEnabled and then on meetsRatingRule. That rule consults a static
 * ignore list, waits for the app miner sync and compares the rating with highBound. The DmSession,
 * the ignore list and the sync flag are static and shared by all instances.
 */
package com.htc.pitroad.optfgapp.whitelist.impl;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.htc.pitroad.appminer.services.AppInfoService;
import com.htc.pitroad.landingpage.helper.AppInfoServiceHelper;
import com.htc.pitroad.optfgapp.config.list.ConfigList;
import com.htc.pitroad.optfgapp.config.list.RatingIgnoreList;
import com.htc.pitroad.optfgapp.model.AppOptInfo;
import com.htc.pitroad.optfgapp.store.AppOptStore;
import com.htc.pitroad.optfgapp.util.OfaUtils;
import com.htc.pitroad.optfgapp.util.OptimizerDefaults;
import com.htc.pitroad.optfgapp.util.ResUtils;
import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.versioncheck.DmSession;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RatingWhiteList extends BaseWhiteList
{
    private final String tag = OfaUtils.buildTag("ListerServerRatingWhite");
    private static LogUtil logger;

    /**
     * Shared by all instances; created on the first initServer call from the application context.
     */
    private static DmSession settingsStore = null;
    private final String ratingKey      = "strOFARating";
    private final String ratingDebugKey = "strOFARatingDebug";
    private final String enabledKey        = "enabled";
    private final String effectiveCountKey = "effectiveCount";
    private final String lowBoundKey  = "lowBound";
    private final String highBoundKey = "highBound";

    /**
     * Created on first use in meetsRatingRule and shared by all instances.
     */
    private static ConfigList ignoreList;

    /**
     * Null until initServer sets them; initServer skips reloading only when all four are non-null.
     */
    private Boolean enabled = null;
    private Integer effectiveCount = null;
    private Float   lowBound   = null;
    private Float   highBound  = null;

    public RatingWhiteList(Context context)
    {
        super(context);
        initServer(context);
    }

    /**
     * Overwrites all four settings with the defaults, including any values already parsed.
     */
    private void useDefaultSettings()
    {
        enabled = OptimizerDefaults.Settings2.enabled;
        effectiveCount = OptimizerDefaults.Settings2.threshold;
        highBound = OptimizerDefaults.Settings2.scaleHigh;
        lowBound = OptimizerDefaults.Settings2.scaleLow;

        logger.logDebug(tag, "[useDefaultSettings] Enabled = " + enabled);
        logger.logDebug(tag, "[useDefaultSettings] EffectiveCount = " + effectiveCount);
        logger.logDebug(tag, "[useDefaultSettings] HighBound = " + highBound);
        logger.logDebug(tag, "[useDefaultSettings] LowBound = " + lowBound);
    }

    // Loads the rating settings from the DM string, falling back to the defaults.
    public synchronized void initServer(Context context)
    {
        // Field initializers run before the constructor calls this, so a new instance always
        // reloads; the check only matters for repeated calls on the same instance.
        if (enabled != null && effectiveCount != null && lowBound != null && highBound != null) {
            logger.logDebug(tag, "[initServer] Static Values ready. ");
        } else {
            if (null == settingsStore) {
                settingsStore = new DmSession((Application) context.getApplicationContext());
            }

            String configString = settingsStore.getValue(ratingKey);

            // A missing or empty DM value uses the defaults for all four settings.
            if (true == TextUtils.isEmpty(configString)) {
                logger.logDebug(tag, "[initServer] DM String error. " + configString);
                logger.logDebug(tag, "[initServer] Use Default Setting ");
                useDefaultSettings();
            } else {
                try {
                    // A value that is not a JSON object fails the parse or the cast, and the outer
                    // catch then replaces any fields already set with defaults.
                    JsonObject jobract = (JsonObject)new JsonParser().parse(configString);

                    logger.logDebug(tag, "[initServer] --------------- " + "Configured Values" + " ---------------------)");

                    // Enabled
                    String enabledStr = null;

                    try {
                        // jobract.get returns null for an absent key, so this throws and is
                        // caught, leaving enabledStr null so the default applies below.
                        enabledStr = jobract.get(enabledKey).getAsString();
                    } catch (Exception e) {
                        logger.logDebug(tag, "[initServer] " + "Enabled" + " String Error. " + e);
                    }

                    logger.logDebug(tag, "[initServer] " + "Enabled" + " from server = " + enabledStr);

                    if (true == TextUtils.isEmpty(enabledStr)) {
                        enabled = OptimizerDefaults.Settings2.enabled;
                    } else {
                        // Only "1", or "true" in any letter case, enables; any other non-empty
                        // value, such as "0" or "yes", disables.
                        if (enabledStr.equals("1") || enabledStr.equalsIgnoreCase("true")) {
                            enabled = true;
                        } else {
                            enabled = false;
                        }
                    }

                    logger.logDebug(tag, "[initServer] " + "Enabled" + "  = " + enabledStr);

                    // EffectiveCount
                    try {
                        // An absent key or a value that cannot convert to an int throws here and
                        // is replaced by the default, independently of the other fields.
                        effectiveCount = jobract.get(effectiveCountKey).getAsInt();
                    } catch (Exception e) {
                        logger.logDebug(tag, "[initServer] " + "EffectiveCount" + " String Error. " + e);
                        effectiveCount = OptimizerDefaults.Settings2.threshold;
                    }

                    logger.logDebug(tag, "[initServer] " + "EffectiveCount" + " = " + effectiveCount);

                    // HighBound
                    try {
                        // Same per-field fallback as effectiveCount, so a bad highBound does not
                        // disturb values already parsed.
                        highBound = jobract.get(highBoundKey).getAsFloat();
                    } catch (Exception e) {
                        logger.logDebug(tag, "[initServer] " + "HighBound" + " String Error. " + e);
                        highBound = OptimizerDefaults.Settings2.scaleHigh;
                    }

                    logger.logDebug(tag, "[initServer] " + "HighBound" + " = " + highBound);

                    // LowBound
                    try {
                        lowBound = jobract.get(lowBoundKey).getAsFloat();
                    } catch (Exception e) {
                        logger.logDebug(tag, "[initServer] " + "LowBound" + " String Error. " + e);
                        lowBound = OptimizerDefaults.Settings2.scaleLow;
                    }

                    logger.logDebug(tag, "[initServer] " + "LowBound" + "  = " + lowBound);
                    logger.logDebug(tag, "[initServer] --------------- " + "Configured Values" + " ---------------------)");
                } catch (Exception e) {
                    logger.logDebug(tag, "[initServer] init failed. " + e);
                    useDefaultSettings();
                }
            }
        }
    }

    /**
     * Unboxes the field; initServer assigns it on each path during construction.
     */
    @Override
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Returns the input instances that pass belongsToList, in input order; when disabled it
     * returns an empty list without reading apps.
     */
    @Override
    public List<AppOptInfo> handleList(List<AppOptInfo> apps)
    {
        List<AppOptInfo> pendingOptTargetList = new LinkedList<AppOptInfo>();

        if (isEnabled()) {
            for (AppOptInfo mappedApp : apps) {
                if (belongsToList(mappedApp)) {
                    pendingOptTargetList.add(mappedApp);
                }
            }
        }

        return pendingOptTargetList;
    }

    @Override
    public boolean belongsToList(AppOptInfo mappedApp)
    {
        // meetsRatingRule repeats the enabled check, so this first test only short-circuits.
        return isEnabled() && meetsRatingRule(mappedApp);
    }

    /**
     * Returns the argument itself when it qualifies, otherwise null; no stored data is attached.
     */
    @Override
    public AppOptInfo getFromList(AppOptInfo mappedApp)
    {
        AppOptInfo result = null;

        if (isEnabled()) {
            if (belongsToList(mappedApp)) {
                result = mappedApp;
            }
        }

        return result;
    }

    /**
     * Converts a FirstLaunchStatus ordinal from the callback to its enum name for logging, or
     * returns null when the number is outside the enum's range, for example -1.
     */
    private String statusName(int status)
    {
        String statusStr = null;

        if (status >= 0 && status < AppInfoService.FirstLaunchStatus.values().length) {
            AppInfoService.FirstLaunchStatus tempStatus = AppInfoService.FirstLaunchStatus.values()[status];
            statusStr = tempStatus.name();
        }

        return statusStr;
    }

    /**
     * Receives status changes as FirstLaunchStatus ordinals, which the listener compares with
     * FINISH and ERROR.
     */
    public interface SyncCallback
    {
        public void onStatus(int status);
    }

    /**
     * Static, so once any instance sees a finished sync every instance skips the query. It also
     * serves as the monitor for wait and notify.
     */
    private static AtomicBoolean syncDone = new AtomicBoolean(false);

    /**
     * Returns true at once when the flag is already set. Otherwise a FINISH status sets it; BEGIN,
     * RUNNING or NONE register a listener and wait; any other status clears it. The result is the
     * flag after that step, so a timeout without a FINISH callback returns false and the next call
     * queries again.
     */
    private boolean waitForAppMinerSync()
    {
        boolean synced = true;

        synchronized (syncDone) {
            if (true != syncDone.get()) {
                final AppInfoService.FirstLaunchStatus appMinerSyncStatus = AppInfoServiceHelper.getInstance().getSearchAppsStatus();
                logger.logDebug(tag, "[getAppMinerSyncStatus] appMinerSyncStatus = " + appMinerSyncStatus);

                if (AppInfoService.FirstLaunchStatus.FINISH == appMinerSyncStatus) {
                    syncDone.set(true);
                } else if (AppInfoService.FirstLaunchStatus.BEGIN   == appMinerSyncStatus ||
                           AppInfoService.FirstLaunchStatus.RUNNING == appMinerSyncStatus ||
                           AppInfoService.FirstLaunchStatus.NONE    == appMinerSyncStatus) {
                    // The callback locks the same object, which it can enter because wait releases
                    // the monitor. Statuses other than FINISH and ERROR leave the waiter sleeping
                    // until the timeout.
                    AppInfoServiceHelper.getInstance().setAppStatusListener(new SyncCallback() {
                        @Override
                        public void onStatus(int status) {
                            synchronized (syncDone) {
                                logger.logDebug(tag, "[getAppMinerSyncStatus] Callback Status = " + statusName(status));

                                if (status == AppInfoService.FirstLaunchStatus.FINISH.ordinal()) {
                                    syncDone.set(true);
                                    syncDone.notify();
                                } else if (status == AppInfoService.FirstLaunchStatus.ERROR.ordinal()) {
                                    syncDone.set(false);
                                    syncDone.notify();
                                }
                            }
                        }
                    });

                    try {
                        logger.logDebug(tag, "[getAppMinerSyncStatus] Set Listener and Wait.");
                        // 2 * 60 * 1000 = 120000 ms. An interrupt ends the wait early, and the
                        // flag's current value then decides the result.
                        syncDone.wait(2 * 60 * 1000); // Maximum 2 minutes.
                    } catch (InterruptedException e) {
                        logger.logDebug(tag, "[getAppMinerSyncStatus] Interrupted");
                    }
                } else {
                    syncDone.set(false);
                }

                logger.logDebug(tag, "[getAppMinerSyncStatus] return = " + syncDone.get());
                synced = syncDone.get();
            }
        }

        return synced;
    }

    /**
     * The checks run in order, and any failure returns false: enabled, non-empty package name, not
     * in the ignore list, sync finished, not switched by the user, not already optimized, and at
     * least effectiveCount reporting devices. The rating is then enabledCount / deviceCount. For
     * example, 30 of 40 devices gives 0.75, which passes with highBound 0.7 but fails with 0.75
     * because the test is strict. A rating above 1, such as 50 of 40, is rejected.
     */
    private boolean meetsRatingRule(AppOptInfo mappedApp)
    {
        boolean result = false;
        long enabledCount = 0;
        long deviceCount  = 0;

        if (isEnabled()) {
            if (null != mappedApp && null != mappedApp.getPkgName() && !TextUtils.isEmpty(mappedApp.getPkgName())) {
                if (null == ignoreList) {
                    ignoreList = new RatingIgnoreList();
                }

                if (true == ignoreList.getItemMap().containsKey(mappedApp.getPkgName())) {
                    logger.logDebug(tag, "[isInWhiteList] In ignored list, Pkg = " + mappedApp.getPkgName());
                } else if (waitForAppMinerSync() == true) {
                    if (!(true == AppOptStore.isOnceSwitchedByUser(getContext(), mappedApp.getPkgName()))) {
                        float rating = 0.0f;
                        boolean isOptimized = false;

                        try {
                            // If this check throws, the app is treated as not yet optimized and
                            // evaluation continues.
                            isOptimized = ResUtils.isAppOptimized(getContext(), mappedApp.getPkgName());
                        } catch (Exception e) {
                            logger.logDebug(tag, "[onHandleTheApps] exception when check it has been optimized.");
                        }

                        logger.logDebug(tag, "[onHandleTheApps] Has been optimized = " + isOptimized);

                        if (!isOptimized) {
                            deviceCount = AppInfoServiceHelper.getInstance().getGameTuningDeviceCount(mappedApp.getPkgName());

                            // Fewer devices than effectiveCount ends evaluation with false; for
                            // example, with effectiveCount 10 a count of 9 fails and 10 proceeds.
                            if (deviceCount < effectiveCount) {
                                logger.logDebug(  tag, "[isInWhiteList] Pkg = " + mappedApp.getPkgName() +
                                                             ", DeviceCount = " + deviceCount);
                            } else {
                                enabledCount = AppInfoServiceHelper.getInstance().getGameTuningCount(mappedApp.getPkgName());

                                if (enabledCount > 0) {
                                    // Casting first makes this a float division, where long
                                    // division would truncate 30 / 40 to 0. With deviceCount 0
                                    // (possible only if effectiveCount is 0) and a positive
                                    // enabledCount, the result is infinity, which the rating > 1
                                    // check rejects.
                                    rating = (float) enabledCount / deviceCount;
                                }

                                logger.logDebug(tag, "[isInWhiteList] Pkg             = " + mappedApp.getPkgName() +
                                                             ", DeviceCount = " + deviceCount);
                                logger.logDebug(tag, "[isInWhiteList] EnabledCount    = " + enabledCount);
                                logger.logDebug(tag, "[isInWhiteList] DeviceCount     = " + deviceCount);
                                logger.logDebug(tag, "[isInWhiteList] Rating          = " + rating);
                                logger.logDebug(tag, "[isInWhiteList] RatingHighBound = " + highBound);

                                if (rating > 1) {
                                    logger.logDebug(tag, "[isInWhiteList] Rating is not correct");
                                } else if (rating > highBound) {
                                    result = true;
                                }
                            }
                        }
                    } else {
                        logger.logDebug(tag, "[onHandleTheApps] it was switched by user. Ignore optimization the following process");
                    }
                }
            }
        }

        return result;
    }
}
