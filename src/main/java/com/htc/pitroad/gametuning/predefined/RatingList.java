/*
 * Splits tracked app package names into a white list and a black list, using per-app counts from
 * AppInfoServiceHelper and, for apps with little data, local lists. A Builder collects the tracked
 * array and the optional local arrays. build() runs the whole classification inside the
 * constructor, so both lists are complete once the object exists. Rating by counts runs first, and
 * the local lists only add apps it left out.
 */
package com.htc.pitroad.gametuning.predefined;

import android.util.Log;

import com.htc.pitroad.gametuning.engine.AppInfoServiceHelper;
import com.htc.pitroad.util.LogUtil;

import java.util.LinkedList;

public class RatingList {

	private String logTag = "GT RatingList";

	private LinkedList<String> whiteList = new LinkedList<String>();
    private LinkedList<String> blackList = new LinkedList<String>();

    protected String[] localWhiteList = null;
    protected String[] localBlackList = null;
 
    protected String[] appList = null;

	private final int devCountThreshold =  500;
	private final double whiteRatioThreshold = 0.75;
	private final double blackRatioThreshold = 0.5;

	private final LogUtil logger = new LogUtil();

	/**
	 * Keeps the builder's arrays by reference and does all the classification here. The
	 * tracked-app array must be non-null, because createRatingListByAppList iterates over it.
	 */
	protected RatingList(final Builder builder) {
		localWhiteList = builder.whiteList;
		localBlackList = builder.blackList;
		appList = builder.appList;
		if (null == whiteList) {
			whiteList = new LinkedList<String>();
		}
		if (null == blackList) {
			blackList = new LinkedList<String>();
		}
		initRatingLists();
	}

	// Sorts an app into the white or black list by the ratio of its count to its device count.
	private void classifyApp(final String app, final long appSize, final long devCount) {
    	double tmpRatio;
		// A zero or negative device count puts the app in neither list; it is only logged.
		if (devCount > 0) {
			long appSizeFixed = appSize;
			
			// Fix the wrong data case.
        	if (appSize > devCount) {
        		// Capping keeps the ratio at most 1. For example, a count of 1200 with 1000
        		// devices is treated as 1000, giving a ratio of 1.0.
        		appSizeFixed = devCount;
        		Log.d(logTag, "Incorrect count -- app: " + app + " TCount: " + appSize + " DevCount: " + devCount);
        	}

			if (appSizeFixed <= 0) {
	            tmpRatio = 0;
			}
			else {
				tmpRatio = (double)appSizeFixed/devCount;
			}
			
			Log.d(logTag, "check rating app: " + app + " TCount: " + appSizeFixed + " DevCount: " + devCount + " rating: " + tmpRatio);
	            
	        // Both lists need at least 500 devices. With 1000 devices, a count of 800 gives 0.8
	        // (white), 300 gives 0.3 (black), and 600 gives 0.6, which falls between the
	        // thresholds and goes in neither list. A non-positive count gives a ratio of 0, which
	        // makes the app black.
	        if ((tmpRatio >= whiteRatioThreshold) && (devCount >= devCountThreshold)) {
	            if (whiteList != null) {
	                whiteList.add(app);
	                Log.d(logTag, "white game: " + app);
	            }
	        } else if ((tmpRatio < blackRatioThreshold) && (tmpRatio >= 0) && (devCount >= devCountThreshold)) {
	            if (blackList != null) {
	                blackList.add(app);
	                Log.d(logTag, "black game: " + app);
	            }
	        }
		}
		else {
			Log.d(logTag, "By pass app: " + app + " TCount: " + appSize + " DevCount: " + devCount);
		}
	}

	private void createRatingListByAppList(String[] appTrackList) {
		Log.d(logTag, "+createRatingListByAppList");

		Log.d(logTag, "mWhiteList size: " + whiteList.size() + " mBlackList size: " + blackList.size());
		for (String app: appTrackList) {
			long appSize = AppInfoServiceHelper.getInstance().getAppSize(app);
            long devCount = AppInfoServiceHelper.getInstance().getAppDataSize(app);
            classifyApp(app, appSize, devCount);
        }

        Log.d(logTag, "-createRatingListByAppList");
    }

	/**
	 * Local entries add only apps that rating did not place and whose device count is below 500,
	 * so counted data decides for well-covered apps. White entries are merged first, so an app in
	 * both local arrays ends up white.
	 */
	private void loadPredefineListToRatingList (final String[] whiteApps, final String[] blackApps) {
		Log.d(logTag, "[loadPredefineListToRatingList]");
    	if (whiteApps != null) {
    		for (String app : whiteApps) {
    	       	if ((!whiteList.contains(app)) && (!blackList.contains(app))) {
	               	long devCount = AppInfoServiceHelper.getInstance().getAppDataSize(app);
	               	if (devCount < devCountThreshold) {
	               		whiteList.add(app);
	               	}
	               	else {
						logger.logWarning(logTag, "[loadPredefineListToRatingList] devCount > threshold. App = "+ app);
	               	}
               	}
    			
    		}
    	}
    	else {
    		Log.d(logTag, "local white is null");
    	}

    	if (blackApps != null) {
    		for (String app : blackApps) {
    			if (!whiteList.contains(app) && !blackList.contains(app)) {
					final long devCount = AppInfoServiceHelper.getInstance().getAppDataSize(app);
					if (devCount < devCountThreshold) {
						blackList.add(app);
					} else {
						logger.logWarning(logTag, "[loadPredefineListToRatingList] devCount < threshold. App = " + app);
					}
				}
    		}
    	}
    	else {
    		Log.d(logTag, "local black is null");
    	}
		Log.d(logTag, "-loadPredefineListToRatingList");
	}
	
	private void initRatingLists() {
		createRatingListByAppList(appList);

    	loadPredefineListToRatingList(localWhiteList, localBlackList);

    	// Dropped once both lists are built, since only they are read afterwards.
    	appList = null;
	}

	/**
	 * Returns a fresh array, so callers cannot change the internal list through it.
	 */
	public String[] getWhiteList() {
		return whiteList != null ? whiteList.toArray(new String[whiteList.size()]) : null;
	}

	public String[] getBlackList() {
		return blackList != null ? blackList.toArray(new String[blackList.size()]) : null;
	}

	public static class Builder {
	    private final String logTag = Builder.class.getSimpleName();

	    protected String[] whiteList = null;
	    protected String[] blackList = null;

	    protected String[] appList = null;

		public Builder (final String[] appTrackList) {
		    appList = appTrackList;
		}
		
		public Builder setLocalWhiteList(final String[] localWhiteList) {
			Log.d(logTag, "setLocalWhiteList");
			whiteList = localWhiteList;
			return this;
		}

		public Builder setLocalBlackList(final String[] localBlackList) {
			Log.d(logTag, "setLocalBlackList");
			blackList = localBlackList;
			return this;
		}

		public RatingList build() {
			Log.d(logTag, "build - RatingList");
		    return new RatingList(this);
		}
	}
}
