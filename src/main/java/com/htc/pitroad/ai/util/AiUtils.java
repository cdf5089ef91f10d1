package com.htc.pitroad.ai.util;

import android.content.Context;

import com.htc.pitroad.ai.senders.AiClientSender;
import com.htc.pitroad.ai.senders.data.AiClientData;

/**
 * Helpers around the AI client app.
 */
public class AiUtils {

    /**
     * Asks the AI client's provider whether it is active and agreed to take notices. Runs the
     * provider call on the calling thread; false when the client is missing or refuses.
     */
    public static boolean isAiClientActive(Context context) {
        if (context == null) {
            return false;
        }
        AiClientData data = new AiClientData.Builder().create();
        return new AiClientSender().isAiClientActive(context, data);
    }
}
