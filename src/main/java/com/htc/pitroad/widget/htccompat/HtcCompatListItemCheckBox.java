/*
 * A check box for list rows that follows its row instead of handling input itself. It takes no
 * focus or clicks, copies its drawable state from the parent, and always sizes to its content,
 * whatever layout params it is given.
 */
package com.htc.pitroad.widget.htccompat;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class HtcCompatListItemCheckBox extends AppCompatCheckBox {
    private void initCheckBox(Context context, AttributeSet attrs) {
        setVisibility(VISIBLE);
        setFocusable(false);
        setClickable(false);
        // With focus and clicks turned off, touches go to the row, and duplicating the parent's
        // state lets the box show the row's pressed and focused look.
        setDuplicateParentStateEnabled(true);
    }
    
    public HtcCompatListItemCheckBox(Context context) {
        super(context);
        initCheckBox(context, null);
    }

    public HtcCompatListItemCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCheckBox(context, attrs);
    }

    public HtcCompatListItemCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCheckBox(context, attrs);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params){
        // Any width or height the caller sets is overwritten, so the box always wraps its content.
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        super.setLayoutParams(params);
    }
    
    @Override
    public ViewGroup.LayoutParams getLayoutParams(){
        if(super.getLayoutParams() != null)
            return super.getLayoutParams();
        else{
            // When no params have been set yet, margin params that wrap content are created and
            // stored, so this method never returns null.
            ViewGroup.MarginLayoutParams layout = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            super.setLayoutParams(layout);
            return layout;
        }
    }
    @Override
    public void setPressed(boolean pressed) {
        // A press is ignored while the parent is already pressed, because the parent's pressed
        // state already reaches this view through duplicated state. The parent must be a View for
        // the cast to succeed.
        if(pressed && ((View) getParent()).isPressed()) {
            return;
        }
        super.setPressed(pressed);
    }
    @Override
    public void setEnabled(boolean enabled) {
        // Returns early when the state is unchanged, so repeated calls with the same value do
        // nothing.
        if (isEnabled() == enabled) {
            return;
        }
        super.setEnabled(enabled);
    }
}
