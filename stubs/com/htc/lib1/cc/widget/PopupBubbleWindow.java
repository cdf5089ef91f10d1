// Stand-in for HTC common controls' PopupBubbleWindow: an android.widget.PopupWindow shown as a
// bubble beside an anchor view (above, below, at either side, or centred on the screen), with the
// hooks and the measures that its subclasses (QuickTipPopup) lay their content out with.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.htc.lib1.cc.R;
import com.htc.lib1.cc.util.ThemeUtil;

import java.lang.ref.WeakReference;

public class PopupBubbleWindow extends PopupWindow {

    /** Told when the user closes the bubble. */
    public interface a_2 {
        void onDismiss();
    }

    /** Where the bubble goes: chosen by room, above, below, at the start or end side, centred. */
    protected static final int POSITION_AUTO = 0;
    protected static final int POSITION_ABOVE = 1;
    protected static final int POSITION_BELOW = 2;
    protected static final int POSITION_START = 3;
    protected static final int POSITION_END = 4;
    protected static final int POSITION_CENTER = 5;

    protected int arrowPosition = POSITION_AUTO;
    protected WeakReference<View> anchorRef;
    protected a_2 onUserDismissListener;
    protected int themeColor;
    protected Drawable popupBackground;

    /** Distance between the bubble and the screen edges. */
    protected int edgeMargin;
    /** Paddings of the content inside the bubble. */
    protected int horizontalPadding;
    protected int endPadding;
    protected int topPadding;
    /** The insets of the bubble's background. */
    protected int marginTop;
    protected int marginBottom;
    protected int marginLeft;
    protected int marginRight;
    /** Distance between the bubble and its anchor. */
    protected int anchorGap;
    protected int verticalOffset;
    protected int verticalGap;
    protected int horizontalOffset;
    protected int horizontalShift;
    protected int horizontalGap;
    /** How far the touch area of a close button reaches beyond it. */
    protected int touchExtension;

    private final Context context;
    private boolean broken = false;

    public PopupBubbleWindow(Context context) {
        super(context);
        this.context = context;
        Resources res = context.getResources();
        edgeMargin = res.getDimensionPixelSize(R.dimen.margin_l);
        horizontalPadding = res.getDimensionPixelSize(R.dimen.margin_l);
        endPadding = res.getDimensionPixelSize(R.dimen.margin_m);
        topPadding = res.getDimensionPixelSize(R.dimen.margin_m);
        anchorGap = res.getDimensionPixelSize(R.dimen.margin_m) / 2;
        verticalGap = anchorGap;
        horizontalGap = edgeMargin;
        touchExtension = res.getDimensionPixelSize(R.dimen.margin_m);
        themeColor = ThemeUtil.getThemeColor(context, R.styleable.ThemeColor_multiply_color);
        applyBackground();
    }

    /** Sets where the bubble goes next to its anchor (see the POSITION_ values). */
    public void g(int position) {
        arrowPosition = position;
    }

    /** Sets the listener told when the user closes the bubble. */
    public void a(a_2 listener) {
        onUserDismissListener = listener;
    }

    /** Keeps the window's show and hide animation, or turns it off. */
    public void setLayoutAnimatorEnabled(boolean enabled) {
        setAnimationStyle(enabled ? -1 : 0);
    }

    /** With true, the bubble is kept inside the screen. */
    public void setBringEdgeInView(boolean bring) {
        setClippingEnabled(bring);
    }

    /**
     * With true, the window draws no bubble of its own, as the content draws it; otherwise the
     * window's background is the bubble in the theme colour.
     */
    public void setBroken(boolean broken) {
        this.broken = broken;
        applyBackground();
    }

    /** Returns a copy of the drawable painted in the colour. */
    protected Drawable tintDrawable(Drawable drawable, int color) {
        if (drawable == null) {
            return null;
        }
        Drawable tinted = drawable.getConstantState() != null
                ? drawable.getConstantState().newDrawable().mutate() : drawable.mutate();
        tinted.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return tinted;
    }

    /** Paints the bubble in themeColor. */
    protected void applyThemeColor(Resources res) {
        applyBackground();
    }

    private void applyBackground() {
        if (broken) {
            popupBackground = new ColorDrawable(Color.TRANSPARENT);
        } else {
            popupBackground = tintDrawable(context.getResources().getDrawable(R.drawable.common_popupmenu),
                    themeColor);
        }
        Rect insets = new Rect();
        popupBackground.getPadding(insets);
        marginLeft = insets.left;
        marginTop = insets.top;
        marginRight = insets.right;
        marginBottom = insets.bottom;
        setBackgroundDrawable(popupBackground);
    }

    /** The empty space of the anchor above its content. */
    protected float getAnchorInset(View anchor) {
        return anchor == null ? 0f : anchor.getPaddingTop();
    }

    /** Called after the bubble is shown, so touch areas can be set on its content. */
    protected void updateTouchDelegate() {
    }

    /** Called before the bubble is dismissed. */
    protected void clearTouchDelegate() {
    }

    /** True makes adjustLayoutParams decide the window's size before it shows. */
    protected boolean hasCustomLayoutParams() {
        return false;
    }

    protected void adjustLayoutParams(WindowManager.LayoutParams outParam) {
    }

    /** Shows the bubble next to the anchor, where arrowPosition says. */
    @Override
    public void showAsDropDown(View anchor) {
        if (anchor == null) {
            return;
        }
        anchorRef = new WeakReference<>(anchor);
        if (hasCustomLayoutParams()) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.width = getWidth();
            params.height = getHeight();
            adjustLayoutParams(params);
            setWidth(params.width);
            setHeight(params.height);
        }
        if (arrowPosition == POSITION_CENTER) {
            showAtLocation(anchor, Gravity.CENTER, 0, 0);
            updateTouchDelegate();
            return;
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        int width = Math.max(getWidth(), 0);
        int height = Math.max(getHeight(), 0);

        if (arrowPosition == POSITION_AUTO) {
            int above = location[1] - anchorGap;
            int below = dm.heightPixels - location[1] - anchor.getHeight() - anchorGap;
            arrowPosition = below < above ? POSITION_ABOVE : POSITION_BELOW;
        }

        int x;
        int y;
        switch (arrowPosition) {
            case POSITION_ABOVE:
                x = location[0] + (anchor.getWidth() - width) / 2 + horizontalShift;
                y = location[1] - height - anchorGap - verticalOffset;
                break;
            case POSITION_START:
                x = location[0] - width - anchorGap - horizontalOffset;
                y = location[1] + (anchor.getHeight() - height) / 2;
                break;
            case POSITION_END:
                x = location[0] + anchor.getWidth() + anchorGap + horizontalOffset;
                y = location[1] + (anchor.getHeight() - height) / 2;
                break;
            case POSITION_BELOW:
            default:
                x = location[0] + (anchor.getWidth() - width) / 2 + horizontalShift;
                y = location[1] + anchor.getHeight() + anchorGap + verticalOffset;
                break;
        }
        // The bubble keeps horizontalGap from the screen's sides.
        x = Math.max(horizontalGap, Math.min(x, dm.widthPixels - width - horizontalGap));
        y = Math.max(0, y);
        showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, x, y);
        updateTouchDelegate();
    }

    @Override
    public void dismiss() {
        clearTouchDelegate();
        super.dismiss();
    }
}
