// Stand-in for HTC common controls' ActionBarOverlay: a layer laid over the action bar area.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class ActionBarOverlay extends FrameLayout {

    public ActionBarOverlay(Context context) {
        super(context);
    }
}
