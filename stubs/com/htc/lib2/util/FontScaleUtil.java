// Stand-in for the maker's font-scale helper (com.htc.lib2.util.FontScaleUtil), which is not
// served. A stock device has no vendor font scale on top of the system one, so applying it leaves
// the configuration as it is.
package com.htc.lib2.util;

import android.content.Context;

public final class FontScaleUtil {

    private FontScaleUtil() {
    }

    public static void applyHtcFontscale(Context context) {
        // The system font scale already applies; there is no vendor scale to add.
    }
}
