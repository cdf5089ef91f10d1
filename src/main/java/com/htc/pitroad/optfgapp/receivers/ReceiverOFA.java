/*
 * Fans each broadcast out to its handler subclasses: onReceive stops when OfaUtils reports the
 * device unsupported, builds the four handlers on first use, and calls handleAction on every
 * handler whose matches accepts the intent, so several may run for one intent. The base matches
 * returns false and handleAction is empty, so the base never handles an intent itself.
 */
package com.htc.pitroad.optfgapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.pitroad.optfgapp.util.OfaUtils;
import com.htc.pitroad.util.LogUtil;

import java.util.LinkedList;

/**
 * Dispatches the received intents to the handlers that match them.
 */
public class ReceiverOFA extends BroadcastReceiver {

	protected LogUtil logger;
	public final String tag = OfaUtils.buildTag("ReceiverOFA");

	/**
	 * Per instance, built lazily in onReceive.
	 */
	private LinkedList<ReceiverOFA> handlers = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		logger.logDebug(tag, "[onReceive] Action = " + intent.getAction());

		if (!OfaUtils.isDeviceSupported(context)) {
			logger.logWarning(tag, "[onReceive] Not support OFA");
			return;
		}

		/**
		 * only init once
		 */
		if (null == handlers) {
			logger.logDebug(tag, "[onReceive] create list");
			handlers = new LinkedList<ReceiverOFA>();

			handlers.add(new BootCompletedReceiver());
			handlers.add(new GameInstalledReceiver());
			handlers.add(new TalkBackReceiver());
			handlers.add(new ForegroundAppReceiver());
		}

		for (ReceiverOFA handler : handlers) {
			if (handler.matches(intent)) {
				handler.handleAction(context, intent);
			}
		}
	}

	protected boolean matches(Intent intent) {
		return false;
	}

	protected void handleAction(Context context, Intent intent) {
		//empty body for override
	};

}
