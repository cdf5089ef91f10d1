/*
 * Background IntentService entry point for automatic optimization. Each intent is handled on the
 * service's worker thread, and its contents are not read. The service stops on unsupported devices
 * and asks the engine whether any strategy is due. Only then does it build the installed-app list
 * and pass it to initAutoOpt.
 */
package com.htc.pitroad.optfgapp.model;

import android.app.IntentService;
import android.content.Intent;

import com.htc.pitroad.optfgapp.lister.InstalledAppsLister;
import com.htc.pitroad.optfgapp.util.OfaUtils;
import com.htc.pitroad.util.LogUtil;

import java.util.List;

public class OFAService extends IntentService {

    private final String tag = OfaUtils.buildTag("OFAService");

    private LogUtil logger;

    public OFAService() {
        super("OFAService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (false == OfaUtils.isDeviceSupported(this.getApplicationContext())) {
            logger.logWarning(tag, "[onHandleIntent] not supported");
            return;
        }

        AutoOptEngine engine = AutoOptEngine.getInstance();

        if (true == engine.isAutoOptNeeded(getApplicationContext())) {
            logger.logDebug(tag, "[onHandleIntent] Start init OFA");
            // The installed-app list is built only when a run is due, so its cost is skipped
            // otherwise.
            engine.initAutoOpt(getApplicationContext(), new InstalledAppsLister(getApplicationContext()).handleList(null));
        } else {
            logger.logDebug(tag, "[onHandleIntent] No need init");
        }
    }
}
