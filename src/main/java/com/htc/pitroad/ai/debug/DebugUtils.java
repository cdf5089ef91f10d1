package com.htc.pitroad.ai.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.htc.pitroad.ai.AiManager;
import com.htc.pitroad.ai.senders.BaseSender;
import com.htc.pitroad.ai.senders.data.AiClientData;

/**
 * Debug hook for the AI client cards. On a debuggable build a broadcast of
 * ACTION_SEND_AI_CARD with the card's event name in "event_name" sends that card through
 * AiManager at once, without waiting for the condition that normally triggers it.
 */
public class DebugUtils {
    private static final String TAG = "Ai AiDebugUtils";
    private static final String ACTION_SEND_AI_CARD = "com.htc.pitroad.ai.debug.ACTION_SEND_AI_CARD";
    private static final long TIMEOUT_MS = 10000L;

    public static boolean isDebuggable(Context context) {
        boolean enabled = context != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        Log.d(TAG, "[isDebuggable] " + enabled);
        return enabled;
    }

    public static void registerDebugReceiver(Context context) {
        if (context == null) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter(ACTION_SEND_AI_CARD);
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String eventName = intent.getStringExtra("event_name");
                Log.d(TAG, "[onReceive] " + eventName);
                BaseSender.SendCallback callback = new BaseSender.SendCallback() {
                    @Override
                    public void onResult(boolean result, long noticeId, Exception e) {
                        Log.d(TAG, "[onResult] " + result + ", noticeId: " + noticeId + ", e: " + e);
                    }
                };
                AiManager manager = AiManager.getInstance(context);
                if (AiClientData.EVENT_NAME_LOW_STORAGE.equals(eventName)) {
                    manager.sendLowStorage(intent.getStringExtra("free_storage_level"), TIMEOUT_MS, callback);
                } else if (AiClientData.EVENT_NAME_RARELY_USED_APPS.equals(eventName)) {
                    manager.sendRarelyApps(intent.getStringExtra("not_used_days"), TIMEOUT_MS, callback);
                } else if (AiClientData.EVENT_NAME_ENABLE_SMART_BOOST.equals(eventName)) {
                    manager.sendEnableSmartBoost(TIMEOUT_MS, callback);
                } else if (AiClientData.EVENT_NAME_POWER_OPTIMIZATION_PLAN.equals(eventName)) {
                    manager.sendPowerOptimizationPlan(TIMEOUT_MS, callback);
                } else {
                    Log.w(TAG, "[onReceive] unknown event " + eventName);
                }
            }
        }, intentFilter);
    }
}
