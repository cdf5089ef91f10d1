/*
 * Keeps a row of dot images in a container view, one per page, with one dot shown as on. setCount
 * grows or shrinks the row to the page count, then re-highlights the current dot. setCurrentDot
 * turns the previous dot off and the new one on. The other methods change the container's alpha,
 * vertical offset and visibility for the pager's animations.
 */
package com.htc.pitroad.landingpage.widget.awesomeslider;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.htc.pitroad.R;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class PagerIndicator {
    private Context context;
    private ViewGroup container;
    private List<ImageView> dots;
    private boolean visible = false;
    /**
     * The index of the dot shown as on. It may point past the end of the list after dots are
     * removed, until setCount re-selects a dot.
     */
    private int currentIndex;

    public PagerIndicator(final Context context) {
        this.context = context;
        dots = new ArrayList<ImageView>();
        currentIndex = 0;
    }

    public int getIndicatorHeight() {
        if (container != null) {
            // Measure specs of 0 are unspecified, so this returns the container's natural height
            // even when it has not been laid out yet.
            container.measure(0, 0);
            return container.getMeasuredHeight();
        }
        return 0;
    }

    public void setContainer(final ViewGroup container) {
        this.container = container;
    }

    public void setCount(final int count) {
        // A count of one leaves the existing dots unchanged.
        if (count == 1) {
            // Display dots only requires more than 1
            return;
        }

        LogUtil.logDebug("AwesomePagerIndicator", "[setCount] now: " + dots.size() + ", set: " + count);
        if (dots.size() == count) {
            return;
        }

        // Surplus dots are removed from the end of the list.
        if (dots.size() > count) {
            while (dots.size() > count) {
                removeDot();
                LogUtil.logDebug("AwesomePagerIndicator", "[setCount] removeDot, " + dots.size());
            }
        }
        if (dots.size() < count) {
            while (dots.size() < count) {
                addDot();
                LogUtil.logDebug("AwesomePagerIndicator", "[setCount] addDot, " + dots.size());
            }
        }
        // The highlighted dot is clamped to the new last dot. For example, with currentIndex 4 and
        // a count of 3, dot 2 is selected.
        if (currentIndex >= count) {
            setCurrentDot(count - 1);
        } else {
            setCurrentDot(currentIndex);
        }
    }

    private void addDot() {
        // Without a container, no dot is created and the list does not grow.
        if (container != null) {
            final ImageView dot = new ImageView(context);
            dot.setImageResource(R.drawable.theme_indicator_dot_off);
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.rightMargin = context.getResources()
                    .getDimensionPixelSize(
                            R.dimen.awesome_pager_indicator_margin);
            dot.setLayoutParams(params);
            dots.add(dot);
            container.addView(dot);
        }
    }

    private void removeDot() {
        if (container != null) {
            // Removes the last dot, both from the container and from the list, so the two stay in
            // step.
            container.removeView(dots.get(dots.size() - 1));
            dots.remove(dots.size() - 1);
        }
    }

    public void setCurrentDot(final int index) {
        if (index >= 0 && index < dots.size()) {
            // Toggle dots so we only have one on at a time
            if (currentIndex < dots.size()) {
                dots.get(currentIndex).setImageResource(
                        R.drawable.theme_indicator_dot_off);
            }
            dots.get(index).setImageResource(
                    R.drawable.theme_indicator_dot_on);
            currentIndex = index;
        }
    }

    public void setIndicatorAlpha(final float alpha) {
        if (container != null) {
            container.setAlpha(alpha);
        }
    }

    public void setIndicatorTranslationY(final float y) {
        if (container != null) {
            container.setTranslationY(y);
        }
    }

    public void setIndicatorVisible(final boolean visible) {
        this.visible = visible;
        if (this.visible) {
            if (container != null) {
                container.setVisibility(View.VISIBLE);
            }
        } else {
            if (container != null) {
                // GONE removes the indicator from layout, not just from view.
                container.setVisibility(View.GONE);
            }
        }
    }

    public boolean isIndicatorVisible() {
        return visible;
    }
}
