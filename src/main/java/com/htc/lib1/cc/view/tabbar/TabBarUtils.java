/*
 * Static helpers for the tab bar. TraceHelper reaches android.os.Trace through reflection, so
 * view-tagged trace sections are emitted only when verbose logging is on for the "TabBar" tag. The
 * nested TabBarDrawables, TabBarColors and TabBarDimens read theme colors, color resources and
 * dimensions from a Context. The only shared state is TraceHelper's cached Method handles and its
 * disabled flag, set once in the static initializer before any section call runs. Every trace
 * failure is logged at debug level and swallowed rather than thrown.
 */
package com.htc.lib1.cc.view.tabbar;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.htc.lib1.cc.R;
import com.htc.lib1.cc.util.DimenUtil;
import com.htc.lib1.cc.util.ThemeUtil;

import java.lang.reflect.Method;

public class TabBarUtils {

	
    public static class TraceHelper {
        private static Method traceBeginMethod, traceEndMethod;
        /**
         * Starts true, so any failure in the static initializer leaves tracing off and the null
         * Method handles are never invoked.
         */
        private static boolean traceDisabled = true;

        static {
            try {
                // Both trace methods take a long tag; any failure to load the class or find either
                // method lands in the catch below.
                Class<?> ClazzTrace = TabBarUtils.class.getClassLoader().loadClass("android.os.Trace");
                traceBeginMethod = ClazzTrace.getDeclaredMethod("traceBegin", long.class, String.class);
                traceEndMethod = ClazzTrace.getDeclaredMethod("traceEnd", long.class);

                // Checked only after both lookups succeed, and evaluated once at class load, so a
                // later change to the log level has no effect in a running process.
                traceDisabled = !Log.isLoggable("TabBar", Log.VERBOSE);
            } catch (Throwable e) {
                Log.d("TabBar", "", e);
            }
        }

        public static void beginSection(String section) {
            if (traceDisabled)
                return;

            try {
                // The tag selects the view trace category, as the inline comment says; each begin
                // has to be matched by endSection on the same thread.
                traceBeginMethod.invoke(null, (1L << 3) /* Trace.TRACE_TAG_VIEW */, section);
            } catch (Throwable e) {
                Log.d("TabBar", "", e);
            }
        }

        public static void endSection() {
            if (traceDisabled)
                return;

            try {
                traceEndMethod.invoke(null, (1L << 3) /* Trace.TRACE_TAG_VIEW */);
            } catch (Throwable e) {
                Log.d("TabBar", "", e);
            }
        }

        /**
         * Begins and immediately ends a section, leaving a zero-length marker in the trace.
         */
        public static void beginAndEndSection(String section) {
            if (traceDisabled)
                return;

            try {
                // If traceBegin throws, traceEnd is skipped, so no unmatched end is emitted.
                traceBeginMethod.invoke(null, (1L << 3) /* Trace.TRACE_TAG_VIEW */, section);
                traceEndMethod.invoke(null, (1L << 3) /* Trace.TRACE_TAG_VIEW */);
            } catch (Throwable e) {
                Log.d("TabBar", "", e);
            }
        }
    }	
	
    public static class TabBarDrawables {
    	/**
    	 * Each call builds a new ColorDrawable, so callers do not share one drawable instance.
    	 */
    	public static Drawable getMultiplyDrawable(Context context){
    		return new ColorDrawable(ThemeUtil.getThemeColor(context,
                    R.styleable.ThemeColor_multiply_color));
    	}
    };
		
	public static class TabBarColors {
	    public static int getMultiplyColor(Context context) {
	        return ThemeUtil.getThemeColor(context,
	                R.styleable.ThemeColor_multiply_color);
	    }

	    public static int getCategoryColor(Context context) {
            return ThemeUtil.getThemeColor(context,
                    R.styleable.ThemeColor_category_color);
	    }
	    
	    public static int getLightCategoryColor(Context context) {
	        return ThemeUtil.getThemeColor(context,
	                R.styleable.ThemeColor_light_category_color);
	    }

	    public static int getDarkPrimaryFontColor(Context context) {
	        return context.getResources().
	                getColor(R.color.dark_primaryfont_color);
	    }

	    public static int getTabFontColor(Context context) {
	        return context.getResources().
	                getColor(R.color.tabfont_color);
	    }

	    /**
	     * The default tab bar color is the theme's multiply color.
	     */
	    public static int getDefaultColor(Context context) {
            return getMultiplyColor(context);
	    }
	};

	public static class TabBarDimens {
	    public static int getMarginLarge(Context context) {
            // getDimensionPixelSize rounds and turns any non-zero size into at least one pixel,
            // unlike the truncating getDimensionPixelOffset used for the bar height.
            return context.getResources().getDimensionPixelSize(R.dimen.margin_l);
	    }
	    
	    public static int getMarginMedium(Context context) {
            return context.getResources().getDimensionPixelSize(R.dimen.margin_m);
	    }

	    public static int getEdgeMargin(Context context, boolean is_pane) {
	        return DimenUtil.getEdgeMargin(context, is_pane);
	    }

	    public static int getTabBarHeight(Context context, boolean is_pane) {
            return context.getResources().
                    getDimensionPixelOffset(R.dimen.tabbar_height);
	    }
	}
}
