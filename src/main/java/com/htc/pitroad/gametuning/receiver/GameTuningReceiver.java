/*
 * Serves as the single entry point for game tuning broadcasts: each broadcast is dropped unless
 * game tuning is supported, then handed in order to four sub-receivers, each of which filters on
 * its own action.
 */
package com.htc.pitroad.gametuning.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.htc.pitroad.gametuning.util.GameTuningUtils;

import java.util.LinkedList;

/**
 * Dispatches received broadcasts to each of the game tuning sub-receivers.
 */
public class GameTuningReceiver extends BroadcastReceiver {

    private static LinkedList<GameTuningReceiver> receivers = null;

    public GameTuningReceiver() {
        // Filled by the first instance; the sub-receivers extend this class, so building them
        // reruns this constructor, but receivers is already non-null by then, which stops any
        // recursion.
        if (receivers == null) {
            receivers = new LinkedList<GameTuningReceiver>();
            receivers.add(new GameAppInstalledReceiver());
            receivers.add(new TalkBackStateChangeReceiver());
            receivers.add(new AppLaunchStateReceiver());
            receivers.add(new ClearDataReceiver());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!GameTuningUtils.isGameTuningSupported(context)) {
            Log.w("GT GameTuningReceiver", "[onReceive] not supported.");
            return;
        }

        for (GameTuningReceiver receiver : receivers) {
            receiver.onActionReceived(context, intent);
        }
    }

    protected void onActionReceived(Context context, Intent intent) {}
}
