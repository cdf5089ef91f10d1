// Stand-in for HTC common controls' HtcListItem: a list row that lays its components (icon,
// texts, buttons) side by side, vertically centred, at least one list row high. Children with a
// width of match_parent (or 0) share the width the others leave.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.htc.lib1.cc.R;

public class HtcListItem extends FrameLayout {

    private final int edgeMargin;
    private boolean firstComponentAlign = false;
    private boolean verticalDividerEnabled = false;
    private final Paint dividerPaint = new Paint();

    public HtcListItem(Context context) {
        this(context, null);
    }

    public HtcListItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HtcListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        edgeMargin = getResources().getDimensionPixelSize(R.dimen.margin_l);
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.listPreferredItemHeight });
        setMinimumHeight(a.getDimensionPixelSize(0, 0));
        a.recycle();
        dividerPaint.setColor(getResources().getColor(R.color.cc_separator_color));
        dividerPaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
        setWillNotDraw(false);
    }

    /** With true, the first component starts at the row's edge, without the edge margin. */
    public void setFirstComponentAlign(boolean align) {
        if (firstComponentAlign != align) {
            firstComponentAlign = align;
            requestLayout();
        }
    }

    /** With true, a vertical divider is drawn before the last component. */
    public void setVerticalDividerEnabled(boolean enabled) {
        if (verticalDividerEnabled != enabled) {
            verticalDividerEnabled = enabled;
            invalidate();
        }
    }

    private boolean isFlexible(View child) {
        int width = child.getLayoutParams().width;
        return width == LayoutParams.MATCH_PARENT || width == 0;
    }

    private int startPadding() {
        return getPaddingLeft() + (firstComponentAlign ? 0 : edgeMargin);
    }

    private int endPadding() {
        return getPaddingRight() + edgeMargin;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int count = getChildCount();
        int used = startPadding() + endPadding();
        int flexible = 0;
        int maxHeight = 0;
        int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(),
                LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            used += lp.leftMargin + lp.rightMargin;
            if (isFlexible(child)) {
                flexible++;
                continue;
            }
            int spec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(Math.max(0, width - used), MeasureSpec.AT_MOST);
            child.measure(spec, childHeightSpec(lp, childHeightSpec));
            used += child.getMeasuredWidth();
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        if (flexible > 0) {
            int share = Math.max(0, width - used) / flexible;
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE || !isFlexible(child)) {
                    continue;
                }
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                child.measure(MeasureSpec.makeMeasureSpec(share, MeasureSpec.EXACTLY),
                        childHeightSpec(lp, childHeightSpec));
                maxHeight = Math.max(maxHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            }
        }
        int height = Math.max(getSuggestedMinimumHeight(), maxHeight + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));

        // Children that fill the height are measured again to the row's height.
        int inner = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            if (child.getVisibility() != GONE && lp.height == LayoutParams.MATCH_PARENT) {
                child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Math.max(0, inner - lp.topMargin - lp.bottomMargin),
                                MeasureSpec.EXACTLY));
            }
        }
    }

    private int childHeightSpec(MarginLayoutParams lp, int wrapSpec) {
        if (lp.height >= 0) {
            return MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
        }
        return wrapSpec;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = startPadding();
        int height = bottom - top;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            x += lp.leftMargin;
            int childTop = getPaddingTop() + lp.topMargin + (height - getPaddingTop() - getPaddingBottom()
                    - lp.topMargin - lp.bottomMargin - child.getMeasuredHeight()) / 2;
            child.layout(x, childTop, x + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + lp.rightMargin;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!verticalDividerEnabled) {
            return;
        }
        View last = null;
        int visible = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                last = child;
                visible++;
            }
        }
        if (last != null && visible > 1) {
            float x = last.getLeft() - ((MarginLayoutParams) last.getLayoutParams()).leftMargin / 2f;
            float inset = getHeight() / 4f;
            canvas.drawLine(x, inset, x, getHeight() - inset, dividerPaint);
        }
    }
}
