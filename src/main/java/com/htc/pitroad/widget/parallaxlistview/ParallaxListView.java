/*
 * List version of the parallax header. A transparent placeholder row reserves room in the list,
 * while the caller's header, a CustomRelativeWrapper, follows it and is translated and scaled by
 * ParallaxHelper. The list listens to its own scroll events: it aligns the header to the
 * placeholder in onScroll and feeds the header's negated top to the helper in onScrollChanged.
 * Scroll callbacks and parallax updates are passed on to optional outside listeners.
 */
package com.htc.pitroad.widget.parallaxlistview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import com.htc.lib1.cc.widget.HtcListView;

public class ParallaxListView extends HtcListView implements AbsListView.OnScrollListener, ParallaxListener {

    /**
     * headerWrapper is the caller's header. headerGhost is the placeholder row, exposed through
     * getHeaderGhostView.
     */
    private CustomRelativeWrapper headerWrapper;
    private RelativeLayout headerGhost;

    private AbsListView.OnScrollListener scrollListener;
    private ParallaxListener parallaxListener;
    private ParallaxHelper parallaxHelper;

    public ParallaxListView(Context context) {
        super(context);
        parallaxHelper = new ParallaxHelper(context, null);
        setupParallax();
    }

    public ParallaxListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        parallaxHelper = new ParallaxHelper(context, attrs);
        setupParallax();
    }

    public ParallaxListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parallaxHelper = new ParallaxHelper(context, attrs);
        setupParallax();
    }

    private void setupParallax() {
        parallaxHelper.setListener(this);
        // Because the list is its own scroll listener, outside listeners register through
        // setParallaxScrollListener.
        setOnScrollListener(this);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (headerWrapper != null) {
            // Example: a header top of -80 passes 80, which the helper multiplies by its offset
            // factor.
            parallaxHelper.applyScrollOffset(-headerWrapper.getTop());
        }
    }

    /**
     * Throws ClassCastException unless given a CustomRelativeWrapper. Measuring without
     * constraints gives the natural height used for the placeholder. The new placeholder replaces
     * any earlier one, so the list holds a single placeholder header.
     */
    public void setParallaxView(View parallaxView) {

        headerWrapper = (CustomRelativeWrapper) parallaxView;
        headerWrapper.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        if (headerGhost != null) {
            removeHeaderView(headerGhost);
        }
        headerGhost = new RelativeLayout(getContext());
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.height = headerWrapper.getMeasuredHeight();
        headerGhost.setLayoutParams(lp);
        headerGhost.setBackgroundColor(Color.TRANSPARENT);
        // onScroll relies on this tag to recognise the placeholder row.
        headerGhost.setTag("header");
        addHeaderView(headerGhost);

        parallaxHelper.setParallaxView(headerWrapper);
    }

    @Override
    public void onParallaxChanged(double scrollRatio, double scrollOffset, View view) {
        int scrollOffsetInt = Math.round((float)scrollOffset);
        // The rounded offset becomes the header's extra clip, so 40.4 becomes 40.
        headerWrapper.setClipY(scrollOffsetInt);
        if (parallaxListener != null) {
            parallaxListener.onParallaxChanged(scrollRatio, scrollOffset, headerWrapper);
        }
    }

    public void setParallaxScrollListener(AbsListView.OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void setScrollEvent(ParallaxListener parallaxListener) {
        this.parallaxListener = parallaxListener;
    }

    public RelativeLayout getHeaderGhostView() {
        return headerGhost;
    }

    public ParallaxParams getParameters() {
        return parallaxHelper.getSettings();
    }

    public void setParameters(ParallaxParams settings) {
        parallaxHelper.setSettings(settings);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // When the child found here is the placeholder, the header's top is set to match it.
        // onScrollChanged then reads the placeholder's scrolled position.
        View firstChild = getChildAt(firstVisibleItem);
        if (firstChild!=null && firstChild.getTag() != null && firstChild.getTag().equals("header")) {
            headerWrapper.setTop(firstChild.getTop());
        }
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
