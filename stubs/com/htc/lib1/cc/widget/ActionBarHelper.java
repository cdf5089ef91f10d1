// Stand-in for HTC common controls' ActionBarHelper: puts the action bar container (widget.b,
// with the back-up button, the centre views and a progress indicator) into the activity's
// android ActionBar as its custom view.
package com.htc.lib1.cc.widget;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

public class ActionBarHelper {

    private final ActionBar actionBar;
    private final b container;

    public ActionBarHelper(Activity activity, ActionBar actionBar) {
        this.actionBar = actionBar;
        container = new b(actionBar.getThemedContext());
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(container, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setBackgroundDrawable(Drawable background) {
        actionBar.setBackgroundDrawable(background);
    }

    public b getContainer() {
        return container;
    }
}
