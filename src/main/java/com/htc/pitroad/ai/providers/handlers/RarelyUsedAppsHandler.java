/*
 * Handles the AI client's rarely used apps boost by opening the app manager list. It reports the
 * rarely used apps statistics type for the base class's feedback events; its own feedback hook
 * only logs.
 */
package com.htc.pitroad.ai.providers.handlers;

import android.content.Context;
import android.content.Intent;

import com.htc.pitroad.ai.providers.DataFromAiClient;
import com.htc.pitroad.bi.events.TypedValues.StringValue;
import com.htc.pitroad.bi.events.catalog.EventCatalog.AppsEvents;
import com.htc.pitroad.clean.appmanager.ui.AppMgrListActivity;
import com.htc.pitroad.util.LogUtil;

public class RarelyUsedAppsHandler extends BaseAiHandler {
    private static final String TAG = "Ai RarelyUsedAppsHandler";

    @Override
    protected String getTag() {
        return "Ai RarelyUsedAppsHandler";
    }

    @Override
    public String getTrackingId() {
        return "app_bs_ra_018ed_01";
    }

    @Override
    public String getBoostName(){
        return "boost_rarely_apps";
    }

    @Override
    protected StringValue getStatType() {
        return AppsEvents.RARELY_USED_APPS;
    }

    @Override
    protected void onFeedback(Context context, DataFromAiClient data) {
        LogUtil.logDebug(TAG, "[onHandleFeedBack]");

    }

    @Override
    protected void onExecution(Context context, DataFromAiClient data) {
        LogUtil.logDebug(TAG, "[onHandleExecution] ");

        Context appContext = context.getApplicationContext();
        Intent startIntent = new Intent(appContext, AppMgrListActivity.class);
        // NEW_TASK is needed because the application context starts the activity; CLEAR_TOP brings
        // an existing list to the front instead of stacking a second one.
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startIntent.putExtra("from_ai_client", true);
        // Alongside from_ai_client, SortIndex 1 is passed for the list to read on launch.
        startIntent.putExtra("SortIndex", 1);
        appContext.startActivity(startIntent);
    }
}
