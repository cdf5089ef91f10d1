/*
 * A ReminderView whose isFlipEnabled override always returns true; each constructor passes its
 * arguments to the matching ReminderView constructor and keeps the Context in its own field.
 */
package com.htc.lib1.cc.widget.reminder.ui;

import android.content.Context;
import android.util.AttributeSet;

public class ReminderFlipView extends ReminderView {
	
	private Context context;
	
    public ReminderFlipView(Context context) {
        super(context);
        this.context = context;
    }

    public ReminderFlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
    
    public ReminderFlipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    public boolean isFlipEnabled() 
    {
        return true;
    }

    
}
