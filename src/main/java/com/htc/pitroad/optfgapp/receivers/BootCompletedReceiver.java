/*
 * Handler that ReceiverOFA runs for ACTION_BOOT_COMPLETED; its only work is one debug log line.
 */
package com.htc.pitroad.optfgapp.receivers;

import android.content.Context;
import android.content.Intent;

import com.htc.pitroad.optfgapp.util.OfaUtils;

/**
 * Logs the boot completed action.
 * 
 * @see ReceiverOFA
 */
public class BootCompletedReceiver extends ReceiverOFA {

	private final String tag5 = OfaUtils.buildTag("ReceiverBootCompleted");

	protected void handleAction(Context context, Intent intent) {
		// Repeats the matches test, so a direct call with another action logs nothing.
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			logger.logDebug(tag5, "[onActionReceived] ACTION_BOOT_COMPLETED");

		}

	};

	@Override
	protected boolean matches(Intent intent) {
		return intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED);
	}
}
