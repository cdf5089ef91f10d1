/*
 * Listens for the AI client's status-change broadcast. It binds the smart boost service when the
 * client reports that it is enabled and unbinds it otherwise; other actions are logged and
 * ignored.
 */
package com.htc.pitroad.ai.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.pitroad.landingpage.helper.AppInfoServiceHelper;
import com.htc.pitroad.util.LogUtil;

public class AiClientReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == intent || null == context) {
            return;
        }

        String action = intent.getAction();
        LogUtil.logDebug("Ai AiClientReceiver", "action=" + action);

        if (action != null && action.equals("com.htc.aiclient.intent.ACTION_AI_STATUS_CHANGE")) {
            // A missing enable extra reads as false, so such a broadcast unbinds the service.
            boolean enabled = intent.getBooleanExtra("enable", false);
            LogUtil.logDebug("Ai AiClientReceiver", "Enabled=" + enabled);

            if (enabled)
                AppInfoServiceHelper.getInstance().bindAISmartBoostService();
            else
                AppInfoServiceHelper.getInstance().unbindAISmartBoostService();
        }

    }
}
