// Stand-in for HTC common controls' HtcExpandableListView: the expandable list view, an android.widget.ExpandableListView.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class HtcExpandableListView extends ExpandableListView {

    public HtcExpandableListView(Context context) {
        super(context);
    }

    public HtcExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtcExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
