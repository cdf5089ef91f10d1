// Stand-in for HTC common controls' HtcListItem1LineCenteredText: the one-line text component of
// a list row, centred vertically, as the single text component is.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HtcListItem1LineCenteredText extends HtcListItemSingleText {

    public HtcListItem1LineCenteredText(Context context) {
        this(context, null);
    }

    public HtcListItem1LineCenteredText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HtcListItem1LineCenteredText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
