/*
 * Static, lazily filled cache of theme values read from HtcThemeUtil and shared by every caller in
 * the process. Each getter fetches its value on first use and keeps it until resetCache clears it.
 * BaseThemeActivity calls resetCache before initializing or reloading a theme, so colors and
 * drawables are read again.
 */
package com.htc.pitroad.widget.legalconsent.theme;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.htc.lib1.cc.util.HtcThemeUtil;

public final class ThemeHelper {

    private static int cachedPrimaryColor;
    private static int cachedSecondaryColor;
    private static int cachedTextColor;
    private static int cachedDividerColor;
    private static int cachedTintColor;
    private static int cachedHighlightColor;
    private static int cachedShadowColor;
    private static int cachedBorderColor;
    private static int cachedSpacing;
    private static int cachedAccentColor;
    private static int cachedStyleId;

    private static Drawable cachedIcon;
    private static Drawable cachedBackground;

    private static final ComponentName DIALER_COMPONENT = new ComponentName("com.htc.contacts", "com.htc.contacts.DialerTabActivity");
    private static int lastCategory = -1;
    private static int lastTheme = -1;
    private static int lastColorMode = -1;
    private static int lastFontMode = -1;
    private static final Paint drawPaint = new Paint();
    private static final Paint blendPaint = new Paint();
    private static final Rect drawRect = new Rect();
    private static final Canvas filterCanvas = new Canvas();
    private static final Paint scratchPaint = new Paint();
    private static final Canvas scratchCanvas = new Canvas();
    private static boolean initialized = false;
    static int[] rgbColors;
    static int rgbColorIndex;
    private static final Intent APP_MARKET_INTENT;

    static {
        // Drop dithering and enable bitmap filtering when drawing on this canvas
        filterCanvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));
        rgbColors = new int[] { Color.RED, Color.GREEN, Color.BLUE };
        rgbColorIndex = 0;
        APP_MARKET_INTENT = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MARKET);
    }

    /**
     * Zero and null are the unset markers that the getters check, so clearing to these values
     * makes the next getter call read from the theme again.
     */
    public static void resetCache() {
        cachedAccentColor = 0;
        cachedDividerColor = 0;
        cachedPrimaryColor = 0;
        cachedSecondaryColor = 0;
        cachedTextColor = 0;
        cachedTintColor = 0;
        cachedStyleId = 0;
        cachedShadowColor = 0;
        cachedBorderColor = 0;
        cachedHighlightColor = 0;
        cachedSpacing = 0;
        cachedIcon = null;
        cachedBackground = null;
    }

    /**
     * Fetches the theme drawable once and then reuses it. A null result leaves the cache empty, so
     * the lookup repeats on each call until a drawable is returned.
     */
    public static Drawable getIconDrawable(Context context) {
        if (cachedIcon == null) {
            cachedIcon = HtcThemeUtil.getThemeDrawable(context, 0);
        }
        return cachedIcon;
    }

    /**
     * Because 0 marks an unset value, a theme color that really is 0 (fully transparent) is looked
     * up again on every call.
     */
    public static int getAccentColor(Context context) {
        if (cachedAccentColor == 0) {
            cachedAccentColor = HtcThemeUtil.getThemeColor(context, 8);
        }
        return cachedAccentColor;
    }
}
