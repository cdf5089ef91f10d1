/*
 * Handles four actions about installed and removed apps. A fresh install, outside updates and
 * while touch exploration is off, is checked on a pool thread against the local black list and
 * then the composite white list. A white-listed app is enabled and optimized and its name joins
 * updatedApps, which is then sent as a notification; an app not in the white list has its name put
 * in pendingApps. Removing the notification clears both lists, and package removals are only
 * logged.
 */
package com.htc.pitroad.optfgapp.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.htc.pitroad.optfgapp.lister.AbstractLister;
import com.htc.pitroad.optfgapp.lister.CompositeLister;
import com.htc.pitroad.optfgapp.lister.LocalBlackLister;
import com.htc.pitroad.optfgapp.model.AppOptInfo;
import com.htc.pitroad.optfgapp.model.AutoOptEngine;
import com.htc.pitroad.optfgapp.util.OfaUtils;
import com.htc.pitroad.util.CommonUtil;
import com.htc.pitroad.util.LogUtil;

import java.util.LinkedList;

/**
 * Handles app install, app removal and notification removal.
 */
public class GameInstalledReceiver extends ReceiverOFA {

	private final String tag6 = OfaUtils.buildTag("ReceiverGameInstalled");
	private LogUtil logger5;
	/**
	 * Names shown in the optimized notification; static and guarded by the class lock because pool
	 * threads and the receiver thread both change it, and it grows until a notification-removed
	 * broadcast clears it.
	 */
	private static LinkedList<String> updatedApps = new LinkedList<String>();
	/**
	 * Names of installed apps not in the white list; an app named here is not added to updatedApps
	 * later.
	 */
	private static LinkedList<String> pendingApps = new LinkedList<String>();

	protected boolean matches(Intent intent) {

		logger5.logDebug(tag6,
				"[onIsItYourIntent] Action = " + intent.getAction());
		return "com.htc.intent.action.APPINSTALLED".equals(intent.getAction())
				|| "com.htc.intent.action.NOTIFICATION_REMOVED".equals(intent.getAction())
				|| Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
				|| "com.htc.pitroad.runtime.action.PACKAGE_REMOVED".equals(intent.getAction());
	}

	@Override
	protected void handleAction(final Context context, final Intent intent) {
		if ("com.htc.intent.action.NOTIFICATION_REMOVED".equals(intent.getAction())) {
			// Handle the case that the user clear all notification
			// items.
			handleNotificationRemoved();
		} else if ("com.htc.intent.action.APPINSTALLED".equals(intent.getAction())) {
			// Handle the case that the user install new app.
			handleGameInstalled(context, intent);
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
				|| "com.htc.pitroad.runtime.action.PACKAGE_REMOVED".equals(intent.getAction())) {
			handleUninstalled(context, intent);
		}
	}

	private void handleUninstalled(Context context, Intent intent) {
		// For a data URI such as package:com.example.game this yields com.example.game; the method
		// only logs it.
		String pkg = intent.getData().getSchemeSpecificPart();
		boolean isUpdate = intent.getBooleanExtra(Intent.EXTRA_REPLACING,
				false);
		logger5.logDebug(tag6, "[handleUninstalled] pkgName = " + pkg
				+ " replacing = " + isUpdate);
	}

	private void handleNotificationRemoved() {

		logger5.logDebug(tag6, "[handleNotificationRemove] ");
		synchronized (GameInstalledReceiver.class) {
			updatedApps.clear();
			pendingApps.clear();
		}
	}

	private void handleGameInstalled(final Context context, Intent intent) {
		logger5.logDebug(tag6, "[handleGameInstalled] ");
		final String appName = intent.getStringExtra("app_name");
		final String pkgName = intent.getStringExtra("app_packagename");

		logger5.logDebug(tag6, "[handleGameInstalled] appName = " + appName);
		logger5.logDebug(tag6, "[handleGameInstalled] pkgName = " + pkgName);

		// A missing extra counts as false, so only replacing installs are skipped.
		if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
			logger5.logDebug(tag6, "[handleGameInstalled] App Updating. Ignore.");
			return;
		}

		// No optimization while touch exploration is on, matching TalkBackReceiver, which disables
		// boosted apps in that state.
		if (true == CommonUtil.isTouchExplorationOn(context)) {
			logger.logWarning(tag6,
					"[handleGameInstalled] Talkback is enabled.");
			return;
		}

		/**
		 * The list lookups and the optimization run on a background thread.
		 */
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				// The black list is checked first, so an app in both lists is never optimized.
				if (new LocalBlackLister(context.getApplicationContext())
						.belongsToList(new AppOptInfo(pkgName))) {
					logger5.logDebug(tag6,
							"[handleGameInstalled] in BlackList");
					return;
				}

				AbstractLister handlerInList = new CompositeLister(
						context.getApplicationContext());
				if (handlerInList.belongsToList(new AppOptInfo(pkgName))) {
					logger5.logDebug(tag6,
							"[handleGameInstalled] in WhiteList");
					try {
						AppOptInfo app = handlerInList.getFromList(new AppOptInfo(pkgName));
						// The list's own entry is used and marked enabled before optimizeApp is
						// called.
						app.setEnabled(true);
						AutoOptEngine.optimizeApp(context, true, app);
						synchronized (GameInstalledReceiver.class) {
							// updatedApps has no duplicate check, so installing the same app again
							// adds its name twice; the notification is sent with the whole list
							// each time.
							if (false == pendingApps.contains(appName)) {
								updatedApps.add(appName);
							}
							OfaUtils.sendNotification(context, updatedApps,
									OfaUtils.optimizedMessageIds);
						}
					} catch (Exception e) {
						logger.logWarning(tag6,
								"[handleGameInstalled] error when changing. pkgName = "
										+ pkgName);
					}
				} else {
					synchronized (GameInstalledReceiver.class) {
						if (false == pendingApps.contains(appName)) {
							pendingApps.add(appName);
						}
					}
				}
			}
		};

		AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);

	}

}
