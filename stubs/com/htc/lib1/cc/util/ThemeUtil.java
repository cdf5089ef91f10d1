// Stand-in for HTC common controls' ThemeUtil: the theme colours and drawables of the common
// controls, read from the context's theme (ThemeColor attributes), with an optional colour
// provider that the app installs.
package com.htc.lib1.cc.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;

import com.htc.lib1.cc.R;
import com.htc.lib1.cc.d.d;

public class ThemeUtil {

    // Theme drawables by index: 0 status bar texture, 1 action mode texture, 2 header texture.
    private static final int[] THEME_DRAWABLES = {
            R.attr.status_bar_texture, R.attr.action_mode_texture, R.attr.header_texture };

    private static d.b colorProvider;

    private ThemeUtil() {
    }

    /** Installs the provider that getThemeColor asks first; null removes it. */
    public static void setThemeColorProvider(d.b provider) {
        colorProvider = provider;
    }

    /**
     * Adds the default theme colours to the theme of the wrapper, keeping any colour that the
     * theme already sets. themeId 0 is the default category; others are theme styles applied
     * over it.
     */
    public static void initTheme(ContextThemeWrapper context, int themeId) {
        if (context == null) {
            return;
        }
        context.getTheme().applyStyle(R.style.cc_ThemeColor_Default, false);
        if (themeId != 0) {
            context.getTheme().applyStyle(themeId, true);
        }
    }

    /**
     * The style to build a themed context with: the given style, or the application's theme for
     * 0.
     */
    public static int getThemeResId(Context context, int themeId) {
        if (themeId != 0 || context == null) {
            return themeId;
        }
        return context.getApplicationInfo().theme;
    }

    /**
     * The colour at index of the ThemeColor styleable: the installed provider's answer, given
     * the theme's colour (or the default theme colour) as its fallback.
     */
    public static int getThemeColor(Context context, int index) {
        int color = readThemeColor(context, index);
        d.b provider = colorProvider;
        if (provider != null) {
            return provider.a(index, color);
        }
        return color;
    }

    /** The theme drawable at index, or null when the theme sets none. */
    public static Drawable getThemeDrawable(Context context, int index) {
        if (context == null || index < 0 || index >= THEME_DRAWABLES.length) {
            return null;
        }
        TypedArray a = context.obtainStyledAttributes(new int[] { THEME_DRAWABLES[index] });
        Drawable drawable = a.getDrawable(0);
        a.recycle();
        return drawable;
    }

    private static int readThemeColor(Context context, int index) {
        if (index < 0 || index >= R.styleable.ThemeColor.length) {
            throw new IllegalArgumentException("no theme colour at index " + index);
        }
        int attr = R.styleable.ThemeColor[index];
        int fallback = 0;
        if (context != null) {
            // The default colours answer for a theme that sets none of its own.
            ContextThemeWrapper defaults = new ContextThemeWrapper(context, R.style.cc_ThemeColor_Default);
            TypedArray d = defaults.obtainStyledAttributes(new int[] { attr });
            fallback = d.getColor(0, 0);
            d.recycle();

            TypedArray a = context.obtainStyledAttributes(new int[] { attr });
            int color = a.getColor(0, fallback);
            a.recycle();
            return color;
        }
        return fallback;
    }
}
