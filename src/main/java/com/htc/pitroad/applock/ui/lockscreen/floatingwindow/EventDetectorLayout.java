/*
 * Turns raw touches on this layout into single-tap events through a gesture detector and reports
 * each tap to one OnTapListener. onDown claims every gesture that starts here, so the detector
 * sees the whole sequence and can recognise the lift as a tap.
 */
package com.htc.pitroad.applock.ui.lockscreen.floatingwindow;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Detect event on the scene of FloatingWindow.
 */
public class EventDetectorLayout extends RelativeLayout {

    private GestureDetectorCompat gestureDetector;
    private OnTapListener tapListener;

    class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true here is what lets the later events of the gesture arrive, so
            // onSingleTapUp can fire.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            if (tapListener != null) {
                tapListener.onTap();
            }
            return true;
        }
    }

    public EventDetectorLayout(Context context) {
        this(context, null);
    }

    public EventDetectorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EventDetectorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Every constructor chains to this one, so the detector exists after construction and the
        // fallback in onTouchEvent is not reached.
        gestureDetector = new GestureDetectorCompat(context, new TapGestureListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch handling is fully delegated, and the detector's result is returned as the consumed
        // flag.
        return gestureDetector != null ? gestureDetector.onTouchEvent(event) : super.onTouchEvent(event);
    }

    /**
     * Overloads View's setOnClickListener with a different parameter type, so the standard click
     * listener is left alone. Only one tap listener is kept: a new call replaces it, and null
     * stops the reports.
     */
    public void setOnClickListener(OnTapListener listener) {
        tapListener = listener;
    }

    public interface OnTapListener {
        void onTap();
    }
}
