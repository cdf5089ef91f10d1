/*
 * On platforms older than Nougat, answers any broadcast that carries an action by asking
 * BiLegacyService to arm its auto-flush alarm, but only when the user agreement exists and the
 * battery is charging. The service itself ignores the request if an alarm is already pending.
 */
package com.htc.BiLogClient.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.BiLogClient.logging.DeviceUtils;
import com.htc.BiLogClient.logging.Logger;

/**
 * Trigger {@link BiLegacyService} periodically if charging
 */
public final class BiPowerReceiver extends BroadcastReceiver {

    private static final String TAG = "[" + BiPowerReceiver.class.getSimpleName() + "]";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DeviceUtils.isNougatOrLater()) {
            return;
        }

        Logger.debug(TAG, "onReceive " + intent.toString());

        if (intent == null || intent.getAction() == null) {
            return;
        }

        if (BiProvider.hasUserAgreement(context) &&
                DeviceUtils.isBatteryCharging(context)) {
            BiLegacyService.scheduleAutoFlush(context);
        }
    }
}
