/*
 * Resolves theme colors on demand from one shared instance that holds the application context,
 * reading each color from the app theme's style attributes.
 */
package com.htc.pitroad.clean.appmanager.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

import com.htc.pitroad.AppResources;
import com.htc.pitroad.R;

public class AppMgrThemeColors extends com.htc.lib1.cc.d.d.b {

    private static AppMgrThemeColors instance = null;
    private Context context = null;

    public static synchronized AppMgrThemeColors getInstance(Context cxt) {
        if (instance == null) {
            // Storing the application context rather than the caller's keeps the shared instance
            // from holding on to an activity.
            instance = new AppMgrThemeColors(cxt.getApplicationContext());
        }

        return instance;
    }

    private AppMgrThemeColors(Context cx) {
        context = cx;
    }

    @Override
    public int a(int index, int defaultColor) {
        // Each lookup wraps the context in the app theme and reads the index from the ThemeColor
        // attributes, falling back to defaultColor when it is unset. The TypedArray is recycled
        // before the color is returned.
        Context context = new ContextThemeWrapper(this.context, R.style.HtcPitroadTheme);
        TypedArray theme = context.obtainStyledAttributes(AppResources.Styleable.ThemeColor);
        int color = theme.getColor(index, defaultColor);

        theme.recycle();

        return color;
    }
}
