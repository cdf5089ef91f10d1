/*
 * Opens the junk files list when the AI client asks for the low storage boost to run. It also
 * reports the junk low-storage statistics type, which the base class uses as the category for
 * feedback events. Feedback needs no work here beyond a debug log.
 */
package com.htc.pitroad.ai.providers.handlers;

import android.content.Context;
import android.content.Intent;

import com.htc.pitroad.ai.providers.DataFromAiClient;
import com.htc.pitroad.bi.events.TypedValues.StringValue;
import com.htc.pitroad.bi.events.catalog.EventCatalog.JunkEvents;
import com.htc.pitroad.clean.junkfiles.ui.JunkFilesListActivity;
import com.htc.pitroad.util.LogUtil;

public class LowStorageHandler extends BaseAiHandler {

    private final String TAG = "Ai LowStorageHandler";

    @Override
    protected String getTag(){ return "Ai LowStorageHandler"; }

    @Override
    public String getTrackingId() {
        return "app_bs_ls_07f58_01";
    }

    @Override
    public String getBoostName(){
        return "boost_low_storage";
    }

    @Override
    public void onFeedback(Context context, DataFromAiClient data) {
        LogUtil.logDebug(TAG, "[onHandleFeedBack]");

    }

    @Override
    protected StringValue getStatType() {
        return JunkEvents.LOW_STORAGE;
    }

    @Override
    public void onExecution(Context context, DataFromAiClient data) {
        LogUtil.logDebug(TAG, "[onHandleExecution]");

        Context appContext = context.getApplicationContext();
        Intent startIntent = new Intent(appContext, JunkFilesListActivity.class);
        // The application context is not an activity, so NEW_TASK is needed to start an activity
        // from it; CLEAR_TOP removes anything stacked above an existing instance of the list.
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startIntent.putExtra("from_ai_client", true);

        appContext.startActivity(startIntent);

    }
}
