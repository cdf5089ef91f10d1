/*
 * Answers the AI client's power optimization plan boost by opening the power recommendation
 * screen. It also supplies the power state statistics type used by the base class for feedback
 * events; its own feedback hook only writes a debug log.
 */
package com.htc.pitroad.ai.providers.handlers;

import android.content.Context;
import android.content.Intent;

import com.htc.pitroad.ai.providers.DataFromAiClient;
import com.htc.pitroad.bi.events.TypedValues.StringValue;
import com.htc.pitroad.bi.events.catalog.OptimizationEvents;
import com.htc.pitroad.power.ui.RecommendationActivity;
import com.htc.pitroad.util.LogUtil;

public class PowerOptimizationPlanHandler extends BaseAiHandler {

    private static final String TAG = "Ai PowerOptimizationPlanHandler";

    @Override
    protected String getTag() {
        return "Ai PowerOptimizationPlanHandler";
    }

    @Override
    public String getTrackingId() {
        return "app_bs_bo_e6ee8_01";
    }
    @Override
    public String getBoostName(){
        return "boost_power_optimization_plan";
    }

    @Override
    protected StringValue getStatType() {
        return OptimizationEvents.PowerStates.POWER;
    }

    @Override
    protected void onFeedback(Context context, DataFromAiClient data) {
        LogUtil.logDebug(TAG, "[onHandleFeedBack]");
    }

    @Override
    protected void onExecution(Context context, DataFromAiClient data) {
        LogUtil.logDebug(TAG, "[onHandleExecution] ");

        Context appContext = context.getApplicationContext();
        Intent startIntent = new Intent(appContext, RecommendationActivity.class);
        // NEW_TASK lets the application context start an activity outside any existing task, and
        // CLEAR_TOP reuses an existing recommendation screen by dropping the activities above it.
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FromPlace is set to 2 for the recommendation screen to read when it starts.
        startIntent.putExtra("FromPlace", 2);
        appContext.startActivity(startIntent);
    }
}
