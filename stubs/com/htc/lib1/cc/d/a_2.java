// Stand-in, under the shortened name the app calls, for HTC common controls' action-mode
// helper: sets the background of an action mode's bar.
package com.htc.lib1.cc.d;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class a_2 {

    private static final String CONTEXT_BAR = "ActionBarContextView";

    /**
     * Gives the bar of the action mode the background: the parent bar of its custom view, else
     * the action mode bar in the activity's window.
     */
    public static void a(Context context, ActionMode mode, Drawable background) {
        if (mode == null) {
            return;
        }
        View custom = mode.getCustomView();
        if (custom != null) {
            ViewParent parent = custom.getParent();
            if (parent instanceof View) {
                ((View) parent).setBackground(background);
                return;
            }
        }
        if (context instanceof Activity && ((Activity) context).getWindow() != null) {
            View bar = findContextBar(((Activity) context).getWindow().getDecorView());
            if (bar != null) {
                bar.setBackground(background);
            }
        }
    }

    private static View findContextBar(View view) {
        if (view == null) {
            return null;
        }
        if (view.getClass().getSimpleName().endsWith(CONTEXT_BAR)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findContextBar(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
