/*
 * A horizontally scrolling row of tab views, one per page of a ViewPager's adapter, that keeps
 * itself scrolled to the current page and switches pages when a tab is tapped. setViewPager clears
 * the old tabs and listener, registers an inner PageListener and builds the tabs. That listener
 * forwards scroll progress to the TabStrip, scrolls this view, then passes each event on to the
 * listener set through setOnPageChangeListener. Every tab view is a child of the TabStrip, so a
 * tab's index in the strip equals its page position.
 */
package com.htc.pitroad.widget.slidingtab;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

public class SlidingTabLayout extends HorizontalScrollView {
    private int tabViewRes;
    private int tabTitleRes;
    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageListener;
    private PageListener viewPagerListener;
    private int tabScrollOffsetPx;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setHorizontalScrollBarEnabled(false);
        // Makes the strip at least as wide as this view when the tabs together are narrower.
        setFillViewport(true);
        // A 24 dp margin subtracted from the scroll target so that the tab before the selected one
        // stays partly visible.
        tabScrollOffsetPx = (int) (24 * getResources().getDisplayMetrics().density);

        tabStrip = new TabStrip(context);
        // The strip is the only direct child; tabs are added to it, not to this view.
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer){
        tabStrip.setCustomTabColorizer(tabColorizer);
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    public void setDividerColors(int... colors) {
        tabStrip.setDividerColors(colors);
    }

    /**
     * The listener is called after this layout has updated its own tabs for each page event.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageListener = listener;
    }

    public void setViewPager(ViewPager view) {
        // Old tabs are removed even when view is null, which leaves an empty strip.
        tabStrip.removeAllViews();
        if (viewPager != null && viewPagerListener != null) {
            viewPager.removeOnPageChangeListener(viewPagerListener);
        }

        viewPager = view;
        if (view != null) {
            viewPagerListener = new PageListener();
            view.addOnPageChangeListener(viewPagerListener);
            populateTabStrip();
        }
    }

    protected TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setAllCaps(true);

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);

        return textView;
    }

    private void populateTabStrip() {
        // The pager must already have an adapter. Tabs are built once from its count and titles,
        // so later adapter changes need another setViewPager call.
        final PagerAdapter adapter = viewPager.getAdapter();
        final TabClickListener tabClickListener = new TabClickListener();

        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            TextView tabTitleView = null;

            // With a custom layout resource, the title view is looked up by tabTitleRes. If that
            // lookup finds nothing, a layout whose root is a TextView uses the root as the title.
            if(tabViewRes != 0){
                tabView = LayoutInflater.from(getContext()).inflate(tabViewRes, tabStrip, false);
                tabTitleView = (TextView) tabView.findViewById(tabTitleRes);
            }

            if(tabView == null) {
                tabView = createDefaultTabView(getContext());
            }

            if(tabTitleView == null && TextView.class.isInstance(tabView)){
                tabTitleView = (TextView)tabView;
            }

            tabTitleView.setText(adapter.getPageTitle(i));
            // One shared click listener serves every tab and finds the page from the tab's
            // position in the strip.
            tabView.setOnClickListener(tabClickListener);

            tabStrip.addView(tabView);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (viewPager != null) {
            // Scrolls to the pager's current page once the view is attached to a window.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    /**
     * positionOffset is in pixels and is added to the tab's left edge.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            // Only the first tab at rest gets no margin. Otherwise 24 dp is subtracted; for
            // example, a tab at left 300 px at density 3 gives 300 − 72 = 228.
            if (tabIndex > 0 || positionOffset > 0) {
                targetScrollX -= tabScrollOffsetPx;
            }

            // HorizontalScrollView clamps the target, so a negative value ends at 0.
            scrollTo(targetScrollX, 0);
        }
    }

    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Finds the tapped tab's index by identity among the strip's children and makes that
            // index the pager's current page.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    viewPager.setCurrentItem(i);
                    break;
                }
            }
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            tabStrip.onPageScrolled(position, positionOffset);

            View selectedTitle = tabStrip.getChildAt(position);
            // Moves the scroll part of the way toward the next tab while the page is dragged:
            // offset 0.5 on a 200 px tab adds 100 px.
            int extraOffset = (selectedTitle != null)
                    ? (int) (positionOffset * selectedTitle.getWidth())
                    : 0;
            scrollToTab(position, extraOffset);

            if (pageListener != null) {
                pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Stored so that onPageSelected can tell whether a scroll is in progress.
            scrollState = state;

            if (pageListener != null) {
                pageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // During a drag or settle, onPageScrolled already moves the strip; only when the pager
            // is idle does the selection itself update the strip and scroll to the tab.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onPageScrolled(position, 0);
                scrollToTab(position, 0);
            }

            if (pageListener != null) {
                pageListener.onPageSelected(position);
            }
        }
    }

    /**
     * Lets callers choose an indicator and a divider color for each tab position;
     * setCustomTabColorizer hands it to the TabStrip.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
        int getDividerColor(int position);
    }
}
