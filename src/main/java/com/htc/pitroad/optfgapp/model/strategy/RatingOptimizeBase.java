package com.htc.pitroad.optfgapp.model.strategy;

import android.content.Context;

import com.htc.pitroad.optfgapp.whitelist.impl.BaseWhiteList;
import com.htc.pitroad.optfgapp.util.OfaUtils;
import com.htc.pitroad.util.LogUtil;

/**
 * Base of the rating strategies; whether a strategy applies is decided by the
 * list it loads.
 */
public abstract class RatingOptimizeBase extends AutoOptStrategy {
	private final static String tag = OfaUtils
			.buildTag("AutoOptzerServerRatingBase");
	private static LogUtil logger;

	/**
	 * Static and shared by every subclass, so whichever subclass fills it first decides the list
	 * all of them read.
	 */
	protected static BaseWhiteList isNeededToHandle = null;

	/**
	 * Returns true if the loaded list is enabled, which means the apps should
	 * be handled in the following steps.
	 */
	@Override
	public boolean isNeeded(Context context) {
		
		// loadCache has to return a non-null list, because isEnabled is called on the result
		// directly.
		boolean isNeeded = loadCache(context).isEnabled();
		logger.logDebug(getPkgName(), "[IsNeededToHandle] " + isNeeded);
		return isNeeded;
	}

	protected abstract BaseWhiteList loadCache(Context context);

	protected abstract String getPkgName();
}
