// Stand-in for HTC common controls' HtcCompoundButton: a checkable button (an
// android.widget.CompoundButton) that paints itself from drawables: its background, a delete
// icon and, while checked, a checked icon. Subclasses choose the parts through the use* flags and
// the draw* hooks, and their style through getDefStyleRes.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class HtcCompoundButton extends CompoundButton {

    // Sorted by attribute id, as obtainStyledAttributes needs.
    private static final int[] ATTRS = {
            android.R.attr.background,
            android.R.attr.button,
            android.R.attr.checkMark,
            android.R.attr.colorControlActivated,
            android.R.attr.colorControlHighlight };
    private static final int ATTR_BACKGROUND = 0;
    private static final int ATTR_ICON = 1;
    private static final int ATTR_CHECKED = 2;
    private static final int ATTR_CHECKED_COLOR = 3;
    private static final int ATTR_HIGHLIGHT_COLOR = 4;

    protected boolean isDeleteButton = false;
    protected boolean useDeleteBackground = false;
    protected boolean useIconDrawable = false;
    protected boolean useCheckedDrawable = false;
    /** A style of the caller's own; 0 for the default one. */
    protected int customStyleRes = 0;

    protected Drawable deleteDrawable;
    protected Drawable checkedDrawable;
    protected int checkedColor;
    protected int highlightColor;
    /** True while the button is pressed. */
    protected boolean highlighted = false;
    /** When true, the next draw of the icon is skipped once. */
    protected boolean skipNextDraw = false;

    private Drawable separateBackground;
    private Drawable deleteBackground;

    public HtcCompoundButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    /** The style whose values apply where the layout and the theme give none. */
    protected int getDefStyleRes() {
        return customStyleRes;
    }

    /** Reads the drawables and colours the use* flags ask for. */
    protected void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS, defStyle, getDefStyleRes());
        Drawable background = useDeleteBackground ? a.getDrawable(ATTR_BACKGROUND) : null;
        deleteDrawable = useIconDrawable ? a.getDrawable(ATTR_ICON) : null;
        checkedDrawable = useCheckedDrawable ? a.getDrawable(ATTR_CHECKED) : null;
        checkedColor = a.getColor(ATTR_CHECKED_COLOR, 0);
        highlightColor = a.getColor(ATTR_HIGHLIGHT_COLOR, 0);
        a.recycle();

        if (deleteDrawable != null) {
            deleteDrawable = deleteDrawable.mutate();
        }
        if (checkedDrawable != null) {
            checkedDrawable = checkedDrawable.mutate();
        }
        setDrawables(null, null, null, null, background);

        int minWidth = 0;
        int minHeight = 0;
        for (Drawable d : new Drawable[] { background, deleteDrawable, checkedDrawable }) {
            if (d != null) {
                minWidth = Math.max(minWidth, d.getIntrinsicWidth());
                minHeight = Math.max(minHeight, d.getIntrinsicHeight());
            }
        }
        setMinimumWidth(minWidth);
        setMinimumHeight(minHeight);
        setWillNotDraw(false);
    }

    /**
     * The backgrounds for the button's places: in an action bar, in a segment, in a light
     * segment, standing alone, and as a delete button.
     */
    public void setDrawables(Drawable barAction, Drawable segment, Drawable lightSegment,
            Drawable separate, Drawable delBackground) {
        separateBackground = separate;
        deleteBackground = delBackground;
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        boolean pressed = isPressed();
        if (highlighted != pressed) {
            highlighted = pressed;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        placeCentered(deleteDrawable);
        placeCentered(checkedDrawable);
        drawContent(canvas);
        drawCheckedIcon(canvas);
    }

    private void placeCentered(Drawable d) {
        if (d != null) {
            int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : getWidth();
            int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : getHeight();
            int left = (getWidth() - w) / 2;
            int top = (getHeight() - h) / 2;
            d.setBounds(left, top, left + w, top + h);
        }
    }

    protected void drawContent(Canvas canvas) {
        drawBackground(canvas);
        if (isDeleteButton) {
            drawDeleteIcon(canvas);
        }
    }

    protected void drawBackground(Canvas canvas) {
        Drawable background = useDeleteBackground ? deleteBackground : separateBackground;
        if (background != null) {
            background.setBounds(0, 0, getWidth(), getHeight());
            background.setState(getDrawableState());
            background.draw(canvas);
        }
    }

    protected void drawDeleteIcon(Canvas canvas) {
        if (deleteDrawable != null) {
            deleteDrawable.draw(canvas);
        }
    }

    protected void drawCheckedIcon(Canvas canvas) {
        if (checkedDrawable != null && isChecked()) {
            checkedDrawable.draw(canvas);
        }
    }
}
