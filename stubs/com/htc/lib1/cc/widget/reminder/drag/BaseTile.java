// Stand-in for HTC common controls' BaseTile: a reminder tile, a frame showing a hint whose
// content the user drags along the tile's drag direction; on release the drag animation brings
// the content back to its origin. Subclasses supply buttons and react to their clicks and drops.
package com.htc.lib1.cc.widget.reminder.drag;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BaseTile extends FrameLayout {

    /** Drag directions: up and down, sideways, any way, or none (the tile is only tapped). */
    public static final int DRAG_VERTICAL = 1;
    public static final int DRAG_HORIZONTAL = 2;
    public static final int DRAG_FREE = 3;
    public static final int DRAG_NONE = 4;

    /** A button of a tile. */
    public static class TileButton extends Button {
        public TileButton(Context context) {
            super(context);
        }
    }

    private final TextView hintView;
    private final int touchSlop;
    private BaseDragAnimation dragAnimation;
    private int dragType = DRAG_VERTICAL;
    private TileData data;
    private boolean dragging = false;
    private float downX;
    private float downY;

    public BaseTile(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        hintView = new TextView(context);
        addView(hintView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setDragType(int type) {
        dragType = type;
    }

    public void setHint(String hint) {
        hintView.setText(hint);
    }

    public void setDragAnimation(BaseDragAnimation animation) {
        dragAnimation = animation;
    }

    /** The number of buttons of the tile. */
    public int getButtonCount() {
        return 0;
    }

    protected boolean isDraggable() {
        return dragType != DRAG_NONE;
    }

    /** The view whose content follows the finger. */
    public View getDragView() {
        return this;
    }

    /** Starts following the finger, if the tile is draggable. */
    public void startDrag() {
        if (isDraggable()) {
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    public void onButtonDrop(TileButton button) {
    }

    public void onButtonDropEnd(TileButton button) {
    }

    public void onButtonClick(TileButton button) {
    }

    /** Restores the tile from its saved data, with its content at its origin. */
    public void onRestore(TileData data, Bundle bundle) {
        this.data = data;
        getDragView().scrollTo(0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                super.onTouchEvent(event);
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    startDrag();
                    if (dragging) {
                        setPressed(false);
                    }
                }
                if (dragging) {
                    int x = dragType == DRAG_VERTICAL ? 0 : (int) dx;
                    int y = dragType == DRAG_HORIZONTAL ? 0 : (int) dy;
                    getDragView().scrollTo(-x, -y);
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    returnToOrigin();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    private void returnToOrigin() {
        final View view = getDragView();
        Bundle param = new Bundle();
        param.putInt("OriginalX", 0);
        param.putInt("OriginalY", 0);
        param.putInt("DragViewLeft", -view.getScrollX());
        param.putInt("DragViewTop", -view.getScrollY());
        param.putInt("DragViewHeight", view.getHeight());
        boolean started = dragAnimation != null && dragAnimation.animateSlideToOrigin(view,
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.scrollTo(0, 0);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                }, param);
        if (!started) {
            view.scrollTo(0, 0);
        }
    }
}
