// Stand-in, under the shortened name the app calls, for the part of HTC common controls' theme
// helper that has no full name in the app: installing the app's theme-colour provider. Its other
// members are called as com.htc.lib1.cc.util.ThemeUtil.
package com.htc.lib1.cc.d;

import com.htc.lib1.cc.util.ThemeUtil;

public class d {

    /** Answers the theme colours of the common controls for the app. */
    public static abstract class b {
        /** The colour at index of the ThemeColor styleable, or defaultColor. */
        public abstract int a(int index, int defaultColor);
    }

    /** Makes ThemeUtil ask provider for every theme colour. */
    public static void a(b provider) {
        ThemeUtil.setThemeColorProvider(provider);
    }
}
