/*
 * Turns AI client callbacks into in-app actions. Subclasses supply a tag, a statistics type, a
 * boost name and a tracking id, and the public entry points check their input before delegating to
 * them. handleFeedback records a like or dislike event with the analytics logger, using the
 * subclass statistics type as the category, and then calls onFeedback. handleExecution only checks
 * for null arguments before calling onExecution. A null context or data ends either path before
 * any subclass hook runs.
 */
package com.htc.pitroad.ai.providers.handlers;

import android.content.Context;
import android.util.Log;

import com.htc.pitroad.ai.providers.DataFromAiClient;
import com.htc.pitroad.bi.BiBuilders;
import com.htc.pitroad.bi.BiLogger;
import com.htc.pitroad.bi.events.TypedValues.StringValue;
import com.htc.pitroad.bi.events.catalog.NotificationEvents.NotifyEvents;
import com.htc.pitroad.util.LogUtil;

public abstract class BaseAiHandler {
    protected LogUtil logger;

    public void handleFeedback(Context context, DataFromAiClient data) {
        if (null == context) {
            Log.w(getTag(), "[onHandleFeedBack] context null");
            return;
        }

        if (null == data) {
            Log.w(getTag(), "[onHandleFeedBack] data null");
            return;
        }

        StringValue eventAction = null;

        // The comparison is case-sensitive and null-safe, so a null or unknown feedback string
        // falls to the else branch. It records no event but still reaches onFeedback.
        if ("like".equals(data.getFeedBack())) {
            LogUtil.logDebug(getTag(), "[onHandleFeedBack] Like");
            eventAction = NotifyEvents.NOTIFY_AI_CLIENT_LIKE;
        } else if ("dislike".equals(data.getFeedBack())) {
            LogUtil.logDebug(getTag(), "[onHandleFeedBack] Dislike");
            eventAction = NotifyEvents.NOTIFY_AI_CLIENT_DISLIKE;
        } else {
            LogUtil.logDebug(getTag(), "[onHandleFeedBack] Not defined feedback = " + data.getFeedBack());
        }

        if (null != eventAction) {
            BiLogger logger = BiLogger.getInstance(context);
            logger.saveAccumEvent((BiBuilders.PrdAccumEventBuilder) new BiBuilders.PrdAccumEventBuilder()
                    .setPrdCategory(NotifyEvents.notify(getStatType()))
                    .setAction(eventAction)
                    .setLabel(NotifyEvents.AI_CLIENT)
            );
        }

        onFeedback(context, data);
    }

    public void handleExecution(Context context, DataFromAiClient data) {
        if (null == context || null == data) {
            LogUtil.logWarning(getTag(), "[onHandleExecution] param error");
            return;
        }
        onExecution(context, data);
    }

    protected abstract void onFeedback(Context context, DataFromAiClient data);
    protected abstract void onExecution(Context context, DataFromAiClient data);

    /**
     * Passed through NotifyEvents.notify to build the event category for feedback events.
     */
    protected abstract StringValue getStatType();
    protected abstract String getTag();

    public abstract String getBoostName();
    public abstract String getTrackingId();
}
