package com.htc.pitroad.applock.ui.lockscreen.floatingwindow;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.FrameLayout;

/**
 * Root view of the lock window. An overlay window gets the back key itself, so the key is taken
 * here and handed to the listener instead of reaching the app underneath.
 */
public class BackKeyLayout extends FrameLayout {

    public interface BackKeyListener {
        void onBackKey();
    }

    private BackKeyListener backKeyListener = null;

    public BackKeyLayout(Context context) {
        super(context);
    }

    public void setBackKeyListener(BackKeyListener listener) {
        backKeyListener = listener;
    }

    public void clearBackKeyListener() {
        backKeyListener = null;
    }

    /**
     * With a listener set, both halves of the back key are consumed and the listener runs once,
     * on release. Without one, the key goes the usual way.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && backKeyListener != null) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                backKeyListener.onBackKey();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
