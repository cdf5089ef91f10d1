/*
 * Optimizes installed apps that belong to the rating white list, reporting kind 1. handleApps
 * makes sure the list held in the static isNeededToHandle field of RatingOptimizeBase exists and
 * asks isNeeded whether it is enabled. It then walks the installed apps, skipping those in the
 * local black list or once switched by the user, and passes the rest to AutoOptEngine.optimizeApp
 * only when the white list contains them.
 */
package com.htc.pitroad.optfgapp.model.strategy;

import android.content.Context;
import android.util.Log;

import com.htc.pitroad.optfgapp.lister.AbstractLister;
import com.htc.pitroad.optfgapp.lister.LocalBlackLister;
import com.htc.pitroad.optfgapp.whitelist.impl.BaseWhiteList;
import com.htc.pitroad.optfgapp.whitelist.impl.RatingWhiteList;
import com.htc.pitroad.optfgapp.model.AppOptInfo;
import com.htc.pitroad.optfgapp.model.AutoOptEngine;
import com.htc.pitroad.optfgapp.store.AppOptStore;
import com.htc.pitroad.optfgapp.util.OfaUtils;
import com.htc.pitroad.util.LogUtil;

import java.util.LinkedList;
import java.util.List;

/**
 * Optimizes the installed apps that are in the rating white list and not in
 * the local black list.
 */
public class WhiteListRatingOptimize extends RatingOptimizeBase {
	private final static String tag4 = OfaUtils
			.buildTag("AutoOptzerServerRatingWhite");
	private static LogUtil logger4;

	@Override
	protected BaseWhiteList loadCache(Context context) {
		// Builds the list on the first call only; since the field is static in the base class,
		// whatever object is already stored there is returned.
		ensureCache(context);
		return isNeededToHandle;
	}

	@Override
	protected String getPkgName() {
		return tag4;
	};

	@Override
	public int getKind() {
		return 1;
	}

	@Override
	public List<AppOptInfo> handleApps(Context context,
			List<AppOptInfo> listInstalled) {

		// Ensures the list exists before isNeeded and the belongsToList check below read it.
		loadCache(context);
		List<AppOptInfo> listOptimized = new LinkedList<AppOptInfo>();
		AbstractLister lister = new LocalBlackLister(context);

		if (isNeeded(context)) {
			/**
			 * handle each app individually; a failure does not stop the loop
			 */
			for (AppOptInfo installedApp : listInstalled) {
				if (!lister.belongsToList(installedApp)) {
					logger4.logDebug(tag4,
							"[handleTheApps] ------------------------------------------------- ");
					logger4.logDebug(tag4, "[handleTheApps] pkgName = "
							+ installedApp.getPkgName());
					logger4.logDebug(tag4, "[handleTheApps] appName = "
							+ installedApp.getKind());

					// A choice the user once made for this app wins over the white list.
					if (true == AppOptStore.isOnceSwitchedByUser(context,
							installedApp.getPkgName())) {
						logger4.logDebug(tag4,
								"[handleTheApps] it was switched by user. Ignore optimization the following process");
						continue;
					}

					/**
					 * only apps in the white list are optimized
					 */
					if (true == isNeededToHandle.belongsToList(installedApp)) {
						try {
							AutoOptEngine.optimizeApp(context, true,
									installedApp);
							// Added only after optimizeApp returns, so a failed app is logged and
							// left out of the result.
							listOptimized.add(installedApp);
						} catch (Exception e) {
							Log.w(tag4,
									"[onHandleTheApps] optimize failed. pkgName = "
											+ installedApp.getPkgName());
						}
					}
				}
			}
		}

		// Empty when the list is disabled or no app qualified.
		return listOptimized;
	}

	/**
	 * Creates the white list once.
	 */
	protected synchronized void ensureCache(Context context) {
		if (null == isNeededToHandle) {
			isNeededToHandle = new RatingWhiteList(context);
		}
	}
}
