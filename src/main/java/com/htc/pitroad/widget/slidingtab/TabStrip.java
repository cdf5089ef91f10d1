package com.htc.pitroad.widget.slidingtab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tab views inside SlidingTabLayout. It draws a bar under the selected tab, which
 * follows the pager while it scrolls, and a short divider between neighbouring tabs.
 */
class TabStrip extends LinearLayout {
    private static final int INDICATOR_THICKNESS_DP = 3;
    private static final int DIVIDER_THICKNESS_DP = 1;
    /**
     * Fraction of the strip's height that a divider covers, centred vertically.
     */
    private static final float DIVIDER_HEIGHT_FRACTION = 0.5f;
    private static final int DEFAULT_DIVIDER_COLOR = 0x20000000;

    private final int indicatorThickness;
    private final Paint indicatorPaint;
    private final Paint dividerPaint;
    private final PlainTabColorizer defaultTabColorizer;
    private SlidingTabLayout.TabColorizer customTabColorizer;

    private int selectedPosition;
    private float selectionOffset;

    TabStrip(Context context) {
        this(context, null);
    }

    TabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;
        indicatorThickness = (int) (INDICATOR_THICKNESS_DP * density);

        defaultTabColorizer = new PlainTabColorizer();
        defaultTabColorizer.setIndicatorColors(resolveAccentColor(context));
        defaultTabColorizer.setDividerColors(DEFAULT_DIVIDER_COLOR);

        indicatorPaint = new Paint();
        dividerPaint = new Paint();
        dividerPaint.setStrokeWidth((int) (DIVIDER_THICKNESS_DP * density));
    }

    /**
     * The theme's accent colour, or a plain blue when the theme has none.
     */
    private static int resolveAccentColor(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return Color.rgb(0x33, 0x99, 0xcc);
    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    /**
     * Drops any custom colorizer, so these colours are used, one per tab in turn.
     */
    void setSelectedIndicatorColors(int... colors) {
        customTabColorizer = null;
        defaultTabColorizer.setIndicatorColors(colors);
        invalidate();
    }

    void setDividerColors(int... colors) {
        customTabColorizer = null;
        defaultTabColorizer.setDividerColors(colors);
        invalidate();
    }

    /**
     * position is the page at the left of the scroll and positionOffset how far (0 to 1) the next
     * page has moved in.
     */
    void onPageScrolled(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        final SlidingTabLayout.TabColorizer tabColorizer = customTabColorizer != null
                ? customTabColorizer
                : defaultTabColorizer;

        if (childCount > 0 && selectedPosition >= 0 && selectedPosition < childCount) {
            View selectedTitle = getChildAt(selectedPosition);
            float left = selectedTitle.getLeft();
            float right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // Between two pages the bar spans the blend of both tabs and its colour moves toward
            // the next tab's colour.
            if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    color = blendColors(nextColor, color, selectionOffset);
                }
                View nextTitle = getChildAt(selectedPosition + 1);
                left = selectionOffset * nextTitle.getLeft() + (1f - selectionOffset) * left;
                right = selectionOffset * nextTitle.getRight() + (1f - selectionOffset) * right;
            }

            indicatorPaint.setColor(color);
            canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
        }

        final int dividerHeight = (int) (DIVIDER_HEIGHT_FRACTION * height);
        final int dividerTop = (height - dividerHeight) / 2;
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(tabColorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), dividerTop, child.getRight(),
                    dividerTop + dividerHeight, dividerPaint);
        }
    }

    /**
     * ratio 1 gives color1, 0 gives color2.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float a = Color.alpha(color1) * ratio + Color.alpha(color2) * inverseRatio;
        float r = Color.red(color1) * ratio + Color.red(color2) * inverseRatio;
        float g = Color.green(color1) * ratio + Color.green(color2) * inverseRatio;
        float b = Color.blue(color1) * ratio + Color.blue(color2) * inverseRatio;
        return Color.argb((int) a, (int) r, (int) g, (int) b);
    }

    /**
     * Cycles through the given colours by tab position.
     */
    private static class PlainTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] indicatorColors;
        private int[] dividerColors;

        @Override
        public int getIndicatorColor(int position) {
            return indicatorColors[position % indicatorColors.length];
        }

        @Override
        public int getDividerColor(int position) {
            return dividerColors[position % dividerColors.length];
        }

        void setIndicatorColors(int... colors) {
            indicatorColors = colors;
        }

        void setDividerColors(int... colors) {
            dividerColors = colors;
        }
    }
}
