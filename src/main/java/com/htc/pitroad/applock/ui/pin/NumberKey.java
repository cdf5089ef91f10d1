/*
 * A digit key label that recolors itself while touched and reports each press to one listener. A
 * touch-down applies the press text and background colors and notifies the listener. Lifting or
 * cancelling restores the default text color and a transparent background. The key's digit lives
 * in value and is what the listener reads back.
 */
package com.htc.pitroad.applock.ui.pin;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NumberKey extends AppCompatTextView {

    private OnKeyPressListener keyListener = null;
    private int defaultColor = Color.parseColor("#049f88");
    private int textOnPressColor = Color.parseColor("#049f88");
    private int backgroundOnPressColor = Color.TRANSPARENT;
    /**
     * Stays -1 until setValue is called, so an unassigned key reports -1 to the listener.
     */
    private int value = -1;

    public interface OnKeyPressListener {
        void onKeyPressed(NumberKey view);
    }

    private void notifyKeyPressed() {
        if (keyListener != null) {
            keyListener.onKeyPressed(this);
        }
    }

    public void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
        // Applied at once, unlike the press colors, which are only stored until the next
        // touch-down.
        setTextColor(defaultColor);
    }

    public void setTextOnPressColor(int textOnPressColor) {
        this.textOnPressColor = textOnPressColor;
    }

    public void setBackgroundOnPressColor(int backgroundOnPressColor) {
        this.backgroundOnPressColor = backgroundOnPressColor;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setKeyListener(OnKeyPressListener listener) {
        keyListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The listener fires on touch-down, not on release, so a press counts even if the finger
        // slides off or the gesture is cancelled.
        if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            setTextColor(textOnPressColor);
            setBackgroundColor(backgroundOnPressColor);
            notifyKeyPressed();
        } else if (event != null &&
            (event.getAction() == MotionEvent.ACTION_UP ||
                event.getAction() == MotionEvent.ACTION_CANCEL)) {
            setTextColor(defaultColor);
            // Resets to transparent, not to any background set on the view earlier.
            setBackgroundColor(Color.TRANSPARENT);
        }

        // Returns true for every event and never calls super, so the view gets the whole gesture
        // but TextView's own click and long-click handling never runs.
        return true;
    }

    public NumberKey(Context context) {
        super(context);
    }

    public NumberKey(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberKey(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
