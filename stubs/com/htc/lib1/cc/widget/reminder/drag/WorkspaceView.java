// Stand-in for HTC common controls' WorkspaceView: the frame of the reminder tiles, a row of
// tiles (tileContainer) with a divider panel over the middle of the row.
package com.htc.lib1.cc.widget.reminder.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.htc.lib1.cc.R;
import com.htc.lib1.cc.widget.reminder.ui.ReminderView;

public class WorkspaceView extends FrameLayout {

    /** The panel that holds the divider between the tiles. */
    public static class DividerPanel extends FrameLayout {
        public DividerPanel(Context context) {
            super(context);
        }

        public void setPanelVisibility(int visibility) {
            setVisibility(visibility);
        }
    }

    protected LinearLayout tileContainer;
    protected View divider;
    protected DividerPanel dividerPanel;
    private ReminderView reminderView;

    public WorkspaceView(Context context) {
        this(context, null);
    }

    public WorkspaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WorkspaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        tileContainer = new LinearLayout(context);
        tileContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tileContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        dividerPanel = new DividerPanel(context);
        divider = new View(context);
        divider.setBackgroundColor(getResources().getColor(R.color.cc_separator_color));
        int width = Math.max(1, (int) getResources().getDisplayMetrics().density);
        dividerPanel.addView(divider, new LayoutParams(width, LayoutParams.MATCH_PARENT));
        addView(dividerPanel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER_HORIZONTAL));
    }

    /** Sets the reminder view this workspace serves. */
    public void setReminderView(ReminderView view) {
        reminderView = view;
    }

    /** Whether tiles may be flipped over; the base workspace does not flip them. */
    public boolean isFlipEnabled() {
        return false;
    }
}
