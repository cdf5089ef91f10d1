// Stand-in for HTC common controls' BackgroundModeUtil: the background modes of the controls
// (0 bright, 1 dark) and the text appearance for each.
package com.htc.lib1.cc.widget;

import com.htc.lib1.cc.R;

class BackgroundModeUtil {

    static final int MODE_BRIGHT = 0;
    static final int MODE_DARK = 1;

    private BackgroundModeUtil() {
    }

    /** The mode for an attribute value: dark for 1, bright otherwise. */
    static int resolveMode(int value) {
        return value == MODE_DARK ? MODE_DARK : MODE_BRIGHT;
    }

    /** Light text on the dark background, dark text on the bright one. */
    static int getTextAppearance(int mode) {
        return mode == MODE_DARK ? R.style.fixed_darklist_primary_m : R.style.input_default_m;
    }
}
