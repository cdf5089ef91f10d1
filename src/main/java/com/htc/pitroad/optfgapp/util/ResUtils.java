/*
 * Detects whether the device can force a per-app display dimension and applies it, using
 * reflection on members looked up by name. The PackageManager method setForcedDimension(String,
 * int) is looked up once and kept, and the screen's shorter side is sorted into one of three
 * preset Resolution objects. Answers are cached in static fields for the life of the process.
 * changeRes first runs both support checks, which fill setForcedDimensionMethod and
 * currentResolution before either is used.
 */
package com.htc.pitroad.optfgapp.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.Log;
import android.view.WindowManager;

import com.htc.pitroad.optfgapp.resolution.FixedResolution;
import com.htc.pitroad.optfgapp.resolution.LargeResolution;
import com.htc.pitroad.optfgapp.resolution.MediumResolution;
import com.htc.pitroad.optfgapp.resolution.Resolution;
import com.htc.pitroad.optfgapp.resolution.SmallResolution;
import com.htc.pitroad.util.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ResUtils {
    
    private static final String tag = OfaUtils.buildTag("ResUtils");
    private static LogUtil logger;
	
	/**
	 * Screen class chosen by getScreenResolution: one of the list's own instances or a
	 * FixedResolution, set once and then kept.
	 */
	private static Resolution currentResolution;
	private static List<Resolution> supportedResolutions;
	/**
	 * Tri-state caches, where null means not checked yet.
	 */
	private static Boolean apiExists = null;
	private static Boolean resSupported = null;
	/**
	 * Filled by isChangeResApiExisted and invoked by changeRes.
	 */
	private static Method setForcedDimensionMethod = null;
	private static Integer apiVersion = null;
	
	static {
	    
	    supportedResolutions = new ArrayList<Resolution>();
	    
        Log.d(tag, "[ResUtils] static");
        // The order is Small, Medium, Large, and their width ranges don't overlap, so at most one
        // class matches any width.
        supportedResolutions.add(new SmallResolution());
        supportedResolutions.add(new MediumResolution());
        supportedResolutions.add(new LargeResolution());
	}
	
    /**
     * Reads the int field forcedDimension from the package's ApplicationInfo by reflection, and a
     * value above 0 means true. Any failure, such as an unknown package or a missing field, is
     * rethrown as a plain Exception, so callers can tell "not optimized" apart from "cannot tell".
     */
    public static boolean isAppOptimized(Context context, String pkgName) throws Exception {
        boolean isAppOptimized = false;

        // Checks input param
        if (null == context) {
            Log.w(tag, "[isAppOptimized] context is null");
            throw new Exception();
        }

        // Checks if the app is optimized
        try {
            ApplicationInfo infor = context.getPackageManager().getApplicationInfo(pkgName, 0);
            Field field = infor.getClass().getField("forcedDimension");
            int res = field.getInt(infor);

            logger.logDebug(tag, "[isAppOptimized] Package = " + pkgName + ", Value=" + res);

            // A positive forced dimension means the app is optimized
            if (res > 0) {
                isAppOptimized = true;
            }

        } catch (Exception e) {
            Log.w(tag, "[isAppOptimized] failed. " + e);
            throw new Exception();
        }

        return isAppOptimized;
    }
    
	/**
	 * Looks up setForcedDimension(String, int) on the runtime PackageManager class and caches the
	 * answer in apiExists. A null context returns false without caching. Only
	 * NoSuchMethodException is caught.
	 */
	public static boolean isChangeResApiExisted(Context context) {

		boolean supported = false;
		if (context == null) {
			Log.w(tag, "[isChangeResAPIexisted] context null");
		} else {
			if (null == apiExists) {
				try {
					Class pkgManagerClass =
							context.getPackageManager().getClass();
					
					if(setForcedDimensionMethod == null){
						setForcedDimensionMethod =  pkgManagerClass.
		                        getMethod("setForcedDimension", new Class[] {
		                                String.class, int.class });
					}
					
					supported = true;
					logger.logDebug(tag, "[isChangeResAPIexisted] API");
				} catch (NoSuchMethodException e) {
					logger.logWarning(tag, "[isChangeResAPIexisted] No API");
					supported = false;
				}
				
				apiExists = supported;
				
			} else {
				supported = apiExists.booleanValue();
			}
			
			Log.d(tag, "[isChangeResAPIexisted] " + supported);
		}
		
		return supported;
	}
	
	/**
	 * Calls the static getAppScalingVersion on Resources by reflection (invoke with a null
	 * receiver) and caches the result when it is an Integer. Failures throw and are not cached, so
	 * the next call tries again.
	 */
	public static int getChangeResApiVersion() throws Exception{
		Method m;

		if (null == apiVersion) {
			Object result = null;
			
			try{
				m = Resources.class.getDeclaredMethod("getAppScalingVersion");
				result = m.invoke(null);
			} catch (Exception e) {
				Log.w(tag, "[getChangeResAPIver] failed." + e.getCause());
				throw new Exception();
			}
			
			if (result instanceof Integer) {
				apiVersion =  (Integer) result;
			} else {
				Log.w(tag, "[getChangeResAPIver] failed. result not Integer");
				throw new Exception();
			}
		} 
		logger.logDebug(tag, "[getChangeResAPIver] version = " + apiVersion);
		return apiVersion;
	}
	
	/**
	 * Forces packageName to the given dimension, then kills the package's background processes. It
	 * throws for null input, an unsupported device or a failed call, and ignores without error any
	 * value that is not below the screen class width.
	 */
	public static void changeRes(Context context, String packageName, int resolution) throws Exception{
	    // Checks input param
        if (context == null || packageName == null) {
            Log.w(tag, "[changeRes] context or packageName null");
            throw new Exception();
        }
        // Checks if the device is supported
        if (!isChangeResApiExisted(context) || !isScreenResSupported(context)) {
            Log.w(tag, "[changeRes] Not supported. ");
            throw new Exception();
        }
		
        // currentResolution is set by this point, because isScreenResSupported only returns true
        // after getScreenResolution has stored it. For example, on a Large screen (1440) a value
        // of 1080 goes through, while 1440 or more returns silently.
        if (resolution >= currentResolution.getWidth()) {
            Log.w(tag, "[changeRes] Not valid Res = " + resolution);
            return;
        }
        // invoke setForcedDimension
		try {
			Log.d(tag, "[changeRes] " + packageName + ", " + resolution);
			setForcedDimensionMethod.invoke(context.getPackageManager(), packageName, resolution);
 
			ActivityManager am = (ActivityManager) context
			        .getSystemService(Context.ACTIVITY_SERVICE);
			am.killBackgroundProcesses(packageName);
			
		} catch (Exception e) {
			Log.w(tag, "[changeAPPsRes] failed." + e.getCause());
			throw new Exception();
		}
	}

	/**
	 * Returns the cached class if one is set. Otherwise it measures the real display size and uses
	 * the shorter side, so portrait and landscape give the same result.
	 */
	public static Resolution getScreenResolution(Context context) throws Exception {
		if (context == null) {
			Log.w(tag, "[getScreenResWidth] context null.");
			throw new Exception();
		} else if (currentResolution != null) {
			return currentResolution;
		}
				
		Point targetPoint = new Point();

		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getRealSize(targetPoint);

		int width = Math.min(targetPoint.x, targetPoint.y);

		// Each match overwrites currentResolution, but the ranges are disjoint. For example,
		// 1440x2560 gives 1440, which only Large matches, and 1080x1920 gives 1080, which only
		// Medium matches.
		for (Resolution res : supportedResolutions) {
			if (res.matches(width)) {
                Log.d(tag, "[getScreenResWidth] width = " + res.getWidth());
			    currentResolution = res;
			}
		}
		
		// Widths below 720 match nothing. For example, 480x800 gives FixedResolution(480), which
		// isScreenResSupported then rejects.
		if (currentResolution == null) {
			currentResolution = new FixedResolution(width);
			Log.w(tag, "[getScreenResWidth] Not defined res. Width = " + currentResolution.getWidth());
		}
		
		return currentResolution;
	}
	
	/**
	 * Checks if the screen's resolution is supported.
	 */
	public static boolean isScreenResSupported(Context context) {
		boolean supported = false;
		
		if (context == null) {
			Log.w(tag, "[isScreenResSupported] context null.");
		} else {
			try {
			    if (null == resSupported) {
			        Resolution res = getScreenResolution(context);
			            
			        Log.d(tag, "[isScreenResSupported] resolution = " + res.getWidth());
			            
			        // contains uses equals, and none of the Resolution classes here override it,
			        // so only the list's own instances count and a FixedResolution never does.
			        if (supportedResolutions.contains(res)) {
			            supported = true;
			        }
			        resSupported = supported;
			    } else {
			        supported = resSupported.booleanValue();
			    }
			} catch (Exception e) {
			    Log.w(tag, "[isScreenResSupported] The Device doesn't support");
			    resSupported = false;
			}
			
			logger.logDebug(tag, "[isScreenResSupported] " + supported);
		}
				
		return supported;
	}
	
	
}
