/*
 * Reacts to talkback being switched on or off. When it turns on, it shows a toast, disables each
 * app from InstalledAppsLister that ResUtils reports as optimized, saves their package names
 * through PreferenceHelper and cancels the notification. When it turns off, it shows a toast,
 * re-optimizes each saved package and then clears the saved preferences. The saved set is the only
 * state linking the two steps, so the disable step must have run for anything to come back.
 */
package com.htc.pitroad.optfgapp.receivers;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.widget.Toast;

import com.htc.pitroad.R;
import com.htc.pitroad.gametuning.engine.PreferenceHelper;
import com.htc.pitroad.optfgapp.lister.InstalledAppsLister;
import com.htc.pitroad.optfgapp.whitelist.lookup.ResolutionLookup;
import com.htc.pitroad.optfgapp.model.AppOptInfo;
import com.htc.pitroad.optfgapp.model.AutoOptEngine;
import com.htc.pitroad.optfgapp.util.OfaUtils;
import com.htc.pitroad.optfgapp.util.ResUtils;
import com.htc.pitroad.util.LogUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * @see ReceiverOFA
 */
public class TalkBackReceiver extends ReceiverOFA {
	@Override
	protected boolean matches(Intent intent) {
		return "com.htc.intent.action.TALKBACK_STATE_CHANGED".equals(intent
				.getAction());
	}

	private static final String tag7 = OfaUtils.buildTag("ReceiverTalkBack");
	private static LogUtil logger6;

	@Override
	protected void handleAction(Context context, Intent intent) {

		if ("com.htc.intent.action.TALKBACK_STATE_CHANGED".equals(intent
				.getAction())) {
			// A missing extra reads as false and so runs the recover path.
			boolean isTalkbackEnable = intent.getBooleanExtra(
					"talkback_enabled", false);
			Log.d(tag7, "[onActionReceived] talkbackEnabled = "
					+ isTalkbackEnable);

			// Checked again here, so nothing is disabled or recovered on an unsupported device
			// even if this handler is called directly.
			if (OfaUtils.isDeviceSupported(context)) {
				/**
				 * if talkback is turned on, all boosted apps are disabled.
				 */
				if (isTalkbackEnable) { // on
					Toast.makeText(
							context,
							R.string.optimize_foreground_apps_cannot_run_when_talback_on,
							Toast.LENGTH_SHORT).show();
					disableBoostedApps(context);
					cancelNotification(context);
				} else { // off
					Toast.makeText(context,
							R.string.optimize_foreground_apps_is_now_available,
							Toast.LENGTH_SHORT).show();
					recoverDisabledApps(context);
				}// endif

			} else {
				Log.d(tag7, "[onActionReceived] not supported.");
			}// end if
		}

	}

	private void recoverDisabledApps(Context context) {

		/**
		 * if talkback is turned off, enable again the apps which were
		 * disabled when it was turned on.
		 */
		Set<String> disabledList = PreferenceHelper
				.getTalkbackDisabledList(context);
		if (null != disabledList) {
			Iterator<String> iterator = disabledList.iterator();
			while (iterator.hasNext()) {
				String next = iterator.next();
				try {
					logger6.logDebug(tag7,
							"[recoverDisabledBoostedApp] setAppEnableGameTuning true. "
									+ next);

					AppOptInfo app = new AppOptInfo(next);
					app.setEnabled(true);
					//check whether the user chose a customized resolution
					int customizedResolutin = ResolutionLookup.getCustomizedResolution(context, app.getPkgName());
					// 0 means no customized resolution is stored, so setResolution is skipped.
					if( 0!=  customizedResolutin) {//already set
						app.setResolution(customizedResolutin);
					}
					
					// A failure here is logged and the loop goes on with the next package.
					AutoOptEngine.optimizeApp(context, true, app);
				} catch (Exception e) {
					logger6.logWarning(tag7,
							"[recoverDisabledBoostedApp] setAppEnableGameTuning true failed. "
									+ next);
				}

			}
		}

		// Runs even when some packages failed, so those are not tried again on a later off event.
		PreferenceHelper.clearTalkbackPreferences(context);
	}

	private void disableBoostedApps(Context context) {

		List<ApplicationInfo> listInstalledApps = context.getPackageManager()
				.getInstalledApplications(0);
		List<AppOptInfo> appInfoList = new InstalledAppsLister(context)
				.handleList(null);

		// The loop walks appInfoList from InstalledAppsLister; the package manager result only
		// gates whether it runs.
		if (null != listInstalledApps) {
			Set<String> finlDisabledList = new HashSet<String>();
			for (int i = 0; i < appInfoList.size(); i++) {
				String packageName = appInfoList.get(i).getPkgName();
				boolean isAppEnableGameTuning = false;
				try {
					// If the check throws, the app is treated as not optimized and left alone.
					isAppEnableGameTuning = ResUtils.isAppOptimized(context,packageName);
				} catch (Exception e) {
					Log.w(tag7,
							"[disableBoostedApp] isAppEnableGameTuning failed. "
									+ packageName);
				}

				if (isAppEnableGameTuning) {

					try {
						logger6.logDebug(tag7,
								"[disableBoostedApp] setAppEnableGameTuning false. "
										+ packageName);
						appInfoList.get(i).setEnabled(false);
						AutoOptEngine.optimizeApp(context, false, appInfoList.get(i));

						// Recorded only after optimizeApp returns, so a failed app is not
						// re-enabled when talkback goes off.
						finlDisabledList.add(packageName);

					} catch (Exception e) {
						Log.w(tag7,
								"[disableBoostedApp] setAppEnableGameTuning false failed. "
										+ packageName);
					}
				}

			}

			/**
			 * Remember the disabled apps so they can be enabled again later
			 */
			if (finlDisabledList.size() > 0) {
				// Written only when at least one app was disabled.
				PreferenceHelper.saveTalkbackDisabledList(context,
						finlDisabledList);
			}

		} // end if

	}

	/**
	 * Cancels the OFA notification when talkback is turned on.
	 */
	private void cancelNotification(Context context) {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// cancel(int) removes the notification with this id and no tag.
		manager.cancel(1005);
	}

}
