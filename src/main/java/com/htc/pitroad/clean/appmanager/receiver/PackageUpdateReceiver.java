/*
 * Reacts to package install and removal broadcasts, both the system actions and this app's own
 * equivalents, keyed by the package name from the intent data. Updates are ignored. A new install
 * is added to app data, on Android O and later only when usage-stats access is granted. A removal
 * purges the package from app data, from the clean manager's lists, from the recent-issue records
 * and from badges.
 */
package com.htc.pitroad.clean.appmanager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.htc.pitroad.appminer.appevent.AppInfoNotifier;
import com.htc.pitroad.badger.BadgeHelper;
import com.htc.pitroad.clean.appmanager.db.RecentDbManager;
import com.htc.pitroad.clean.appmanager.appdata.AppCleanManager;
import com.htc.pitroad.clean.appmanager.appdata.AppDataManager;
import com.htc.pitroad.util.LogUtil;

public class PackageUpdateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		LogUtil.logInfo("PackageUpdateReceiver", "Action: " + action);

		Uri uri = intent.getData();
		// A package URI's scheme-specific part is the bare package name.
		String pkgName = uri.getSchemeSpecificPart();
		LogUtil.logInfo("PackageUpdateReceiver", "pkgName = " + pkgName);

		// -1 when the extra is absent; the uid and data-removed flag are only logged.
		int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
		boolean data_removed = intent.getBooleanExtra(
				Intent.EXTRA_DATA_REMOVED, false);
		boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING,
				false);
		LogUtil.logInfo("PackageUpdateReceiver", "uid = " + uid);
		LogUtil.logInfo("PackageUpdateReceiver", "data_removed = "
				+ data_removed);
		LogUtil.logInfo("PackageUpdateReceiver", "replacing = " + replacing);

		if (action.equals(Intent.ACTION_PACKAGE_ADDED)
				|| action.equals("com.htc.pitroad.runtime.action.PACKAGE_ADDED")) {

			// A package being replaced sends removal and addition together with this flag set;
			// skipping both keeps an update from clearing the app's data.
			if (!replacing) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					AppInfoNotifier notifier = AppInfoNotifier.getInstance();
					if (!notifier.hasPermission(context)) {
						LogUtil.logWarning("PackageUpdateReceiver",
								"ignore because no usage stat permission for Android O!");
						return;
					}
				}
				AppDataManager.addApp(context, pkgName);
			}

		} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)
				|| action
						.equals("com.htc.pitroad.runtime.action.PACKAGE_REMOVED")) {

			if (!replacing) {
				AppDataManager.removeApp(pkgName);
				AppCleanManager.removePackage(pkgName);
				RecentDbManager.getInstance(context).deleteRecordsByPkgName(
						pkgName);

				BadgeHelper.removePackage(context, pkgName);
			}
		}
	}

}
