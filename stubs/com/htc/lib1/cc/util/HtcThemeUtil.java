// Stand-in for HTC common controls' HtcThemeUtil: theme set-up, theme colours and drawables
// (through ThemeUtil) and the observers of the device's theme changes. A stock device sends no
// theme changes, so registered observers are kept until unregistered and are not called.
package com.htc.lib1.cc.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;

import java.util.ArrayList;
import java.util.List;

public class HtcThemeUtil {

    public interface ThemeChangeObserver {
        void onThemeChange(int type);
    }

    private static final SparseArray<List<ThemeChangeObserver>> observers = new SparseArray<>();

    private HtcThemeUtil() {
    }

    public static void initHtcTheme(ContextThemeWrapper context, int themeId) {
        ThemeUtil.initTheme(context, themeId);
    }

    /** Reads the theme of the given type again into the context's theme. */
    public static void reloadTheme(Context context, int type) {
        if (context instanceof ContextThemeWrapper) {
            ThemeUtil.initTheme((ContextThemeWrapper) context, 0);
        }
    }

    /** Re-applies the theme colours after a configuration change. */
    public static void applyConfiguration(Context context) {
        if (context instanceof ContextThemeWrapper) {
            ThemeUtil.initTheme((ContextThemeWrapper) context, 0);
        }
    }

    public static void registerThemeChangeObserver(Context context, int type, ThemeChangeObserver observer) {
        if (observer == null) {
            return;
        }
        synchronized (observers) {
            List<ThemeChangeObserver> list = observers.get(type);
            if (list == null) {
                list = new ArrayList<>();
                observers.put(type, list);
            }
            if (!list.contains(observer)) {
                list.add(observer);
            }
        }
    }

    public static void unregisterThemeChangeObserver(int type, ThemeChangeObserver observer) {
        synchronized (observers) {
            List<ThemeChangeObserver> list = observers.get(type);
            if (list != null) {
                list.remove(observer);
            }
        }
    }

    public static int getThemeColor(Context context, int index) {
        return ThemeUtil.getThemeColor(context, index);
    }

    public static Drawable getThemeDrawable(Context context, int index) {
        return ThemeUtil.getThemeDrawable(context, index);
    }
}
