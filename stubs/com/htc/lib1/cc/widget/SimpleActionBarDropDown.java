// Stand-in for HTC common controls' SimpleActionBarDropDown: the plain title block of the action
// bar (an ActionBarDropDown that opens no list).
package com.htc.lib1.cc.widget;

import android.content.Context;

public class SimpleActionBarDropDown extends ActionBarDropDown {

    public SimpleActionBarDropDown(Context context) {
        super(context);
    }
}
