/*
 * Enables smart boost when the AI client executes this suggestion, instead of opening a screen.
 * Execution stores the enabled flag in preferences, records an executed event under the smart
 * boost category with the AI client label, and then shows a confirmation toast. Feedback events
 * come from the base class; onFeedback here only logs.
 */
package com.htc.pitroad.ai.providers.handlers;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.htc.pitroad.R;
import com.htc.pitroad.ai.providers.DataFromAiClient;
import com.htc.pitroad.bi.BiBuilders;
import com.htc.pitroad.bi.BiLogger;
import com.htc.pitroad.bi.events.TypedValues.StringValue;
import com.htc.pitroad.bi.events.catalog.EventCatalog.SmartBoostEvents;
import com.htc.pitroad.bi.events.catalog.NotificationEvents.NotifyEvents;
import com.htc.pitroad.landingpage.helper.PrefsHelper;
import com.htc.pitroad.util.LogUtil;

public class SmartBoostHandler extends BaseAiHandler {
    private static final String TAG = "Ai SmartBoostHandler";

    @Override
    protected String getTag() {
        return "Ai SmartBoostHandler";
    }

    @Override
    public String getTrackingId() {
        return "app_bs_es_45cd7_01";
    }

    @Override
    public String getBoostName(){
        return "boost_enable_smart_boost";
    }

    @Override
    protected StringValue getStatType() {
        return SmartBoostEvents.SMART_BOOST;
    }

    @Override
    protected void onFeedback(Context context, DataFromAiClient data) {
        LogUtil.logDebug(TAG, "[onHandleFeedBack]");
    }

    @Override
    protected void onExecution(Context context, DataFromAiClient data) {
        LogUtil.logDebug(TAG, "[onHandleExecution]");

        final Context appContext = context.getApplicationContext();
        PrefsHelper.setSmartBoostEnabled(appContext, true);

        // The base class records no event for execution, so this handler logs its own executed
        // action, using the same category and label scheme as feedback events.
        BiLogger.getInstance(context).saveAccumEvent((BiBuilders.PrdAccumEventBuilder) new BiBuilders.PrdAccumEventBuilder()
                .setPrdCategory(NotifyEvents.notify(SmartBoostEvents.SMART_BOOST))
                .setAction(NotifyEvents.NOTIFY_EXECUTED)
                .setLabel(NotifyEvents.AI_CLIENT)
        );

        // onExecution may run off the main thread, so the toast is posted to the main looper. It
        // then appears after this method has returned.
        Handler _handler = new Handler(appContext.getMainLooper());
        _handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, R.string.ai_smart_boost_is_enabled, Toast.LENGTH_LONG).show();
            }
        });
    }
}
