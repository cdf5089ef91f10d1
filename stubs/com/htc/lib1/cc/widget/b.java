// Stand-in, under the shortened name the app calls, for HTC common controls' action bar
// container: the custom view of the android ActionBar. Child 0 is the back-up button; centre
// views (ActionBar.LayoutParams, horizontally centred) follow it; the progress indicator comes
// last, at the end of the bar.
package com.htc.lib1.cc.widget;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class b extends ViewGroup {

    private final ImageView backUpButton;
    private ProgressBar progress;

    public b(Context context) {
        super(context);
        backUpButton = new ImageView(context);
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.homeAsUpIndicator });
        backUpButton.setImageDrawable(a.getDrawable(0));
        a.recycle();
        backUpButton.setScaleType(ImageView.ScaleType.CENTER);
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        backUpButton.setMinimumWidth(size);
        backUpButton.setVisibility(View.GONE);
        addView(backUpButton, new ActionBar.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL));
    }

    public void setBackUpEnabled(boolean enabled) {
        backUpButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setBackUpOnClickListener(View.OnClickListener listener) {
        backUpButton.setOnClickListener(listener);
    }

    /** Adds a view to the centre of the bar, after the back-up button and any centre views. */
    public void addCenterView(View view) {
        int index = progress != null ? indexOfChild(progress) : getChildCount();
        addView(view, index, new ActionBar.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /** Shows or hides the progress indicator at the end of the bar. */
    public void setProgressVisibility(int visibility) {
        if (progress == null) {
            if (visibility != View.VISIBLE) {
                return;
            }
            progress = new ProgressBar(getContext());
            progress.setIndeterminate(true);
            int size = (int) (24 * getResources().getDisplayMetrics().density);
            addView(progress, new ActionBar.LayoutParams(size, size, Gravity.END | Gravity.CENTER_VERTICAL));
        }
        progress.setVisibility(visibility);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof ActionBar.LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ActionBar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new ActionBar.LayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new ActionBar.LayoutParams(getContext(), attrs);
    }

    private static boolean isEnd(View child) {
        int gravity = ((ActionBar.LayoutParams) child.getLayoutParams()).gravity;
        return (Gravity.getAbsoluteGravity(gravity, LAYOUT_DIRECTION_LTR) & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT;
    }

    private static boolean isStart(View child) {
        int gravity = ((ActionBar.LayoutParams) child.getLayoutParams()).gravity;
        return (Gravity.getAbsoluteGravity(gravity, LAYOUT_DIRECTION_LTR) & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childHeightSpec = heightMode == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);

        // Start and end views first; the centre views share what is left.
        int used = getPaddingLeft() + getPaddingRight();
        int maxHeight = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || !(isStart(child) || isEnd(child))) {
                continue;
            }
            measureChildWithMargins(child, MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), used,
                    childHeightSpec, 0);
            used += child.getMeasuredWidth();
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        int left = Math.max(0, width - used);
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || isStart(child) || isEnd(child)) {
                continue;
            }
            LayoutParams lp = child.getLayoutParams();
            int spec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(Math.min(lp.width, left), MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(left,
                            lp.width == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
            child.measure(spec, childHeightSpec);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        int measuredHeight = heightMode == MeasureSpec.EXACTLY ? height
                : maxHeight + getPaddingTop() + getPaddingBottom();
        if (heightMode == MeasureSpec.AT_MOST) {
            measuredHeight = Math.min(measuredHeight, height);
        }
        setMeasuredDimension(width, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int bottom) {
        int height = bottom - t;
        int startEdge = getPaddingLeft();
        int endEdge = r - l - getPaddingRight();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || !isStart(child)) {
                continue;
            }
            int top = (height - child.getMeasuredHeight()) / 2;
            child.layout(startEdge, top, startEdge + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            startEdge += child.getMeasuredWidth();
        }
        for (int i = count - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || !isEnd(child)) {
                continue;
            }
            int top = (height - child.getMeasuredHeight()) / 2;
            child.layout(endEdge - child.getMeasuredWidth(), top, endEdge, top + child.getMeasuredHeight());
            endEdge -= child.getMeasuredWidth();
        }
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || isStart(child) || isEnd(child)) {
                continue;
            }
            int top = (height - child.getMeasuredHeight()) / 2;
            int left = startEdge + Math.max(0, (endEdge - startEdge - child.getMeasuredWidth()) / 2);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }
}
