/*
 * Expandable list with a parallax header. A transparent ghost row reserves space in the list,
 * while the caller's header in headerWrapper is moved and scaled by ParallaxHelper. onScroll
 * aligns headerWrapper's top to the ghost row, onScrollChanged feeds the negated top to the
 * helper, and the helper calls back onParallaxChanged to update the clip and notify an outside
 * listener. When touchThrough is on, single taps that miss every list row are tested against the
 * registered overlay views and forwarded as clicks.
 */
package com.htc.pitroad.widget.parallaxlistview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.htc.lib1.cc.widget.HtcExpandableListView;
import com.htc.pitroad.widget.circlebutton.CircleButton;

import java.util.ArrayList;
import java.util.List;

public class ParallaxExpandableListView extends HtcExpandableListView implements AbsListView.OnScrollListener, ParallaxListener {

    /**
     * headerGhostView is the placeholder row added to the list. headerWrapper is the header
     * supplied by the caller, which must be a CustomRelativeWrapper.
     */
    private CustomRelativeWrapper headerGhostView, headerWrapper;
    private List<View> overlayViews;
    /**
     * The list registers itself as its own scroll listener, so outside listeners are chained
     * through this field instead of setOnScrollListener.
     */
    private AbsListView.OnScrollListener scrollListener;
    private ParallaxListener parallaxListener;
    private GestureDetectorCompat gestureDetector;
    private ParallaxHelper parallaxHelper;
    /**
     * False by default, so the gesture detector sees no events until setTouchThro(true) is called.
     */
    private boolean touchThrough = false;

    public ParallaxExpandableListView(Context context) {
        super(context);
        parallaxHelper = new ParallaxHelper(context, null);
        setupParallax();
    }

    public ParallaxExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        parallaxHelper = new ParallaxHelper(context, attrs);
        setupParallax();
    }
    
    public ParallaxExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parallaxHelper = new ParallaxHelper(context, attrs);
        setupParallax();
    }
    
    /**
     * Each constructor creates parallaxHelper before calling this, so setListener has a helper to
     * attach to.
     */
    private void setupParallax() {
        parallaxHelper.setListener(this);
        overlayViews = new ArrayList<View>();
        gestureDetector = new GestureDetectorCompat(getContext(), new SingleTapListener());
        setOnScrollListener(this);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (headerWrapper != null) {
            // headerWrapper's top goes negative as the header scrolls away, so negating it gives a
            // growing positive offset; for example, a top of -120 passes 120 to the helper.
            parallaxHelper.applyScrollOffset(-headerWrapper.getTop());
        }
    }

    /**
     * The cast throws unless a CustomRelativeWrapper is passed. The wrapper is measured without
     * constraints so its natural height can size the ghost row. Any earlier ghost is removed
     * first, so repeated calls leave a single placeholder header.
     */
    public void setParallaxView(View parallaxView) {

        headerWrapper = (CustomRelativeWrapper) parallaxView;
        headerWrapper.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        if (headerGhostView != null) {
            removeHeaderView(headerGhostView);
        }
        headerGhostView = new CustomRelativeWrapper(getContext());
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.height = headerWrapper.getMeasuredHeight();
        headerGhostView.setLayoutParams(lp);
        headerGhostView.setBackgroundColor(Color.TRANSPARENT);
        // onScroll looks for this tag to recognise the ghost row.
        headerGhostView.setTag("header");
        addHeaderView(headerGhostView);
        parallaxHelper.setParallaxView(headerWrapper);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchThrough) {
            gestureDetector.onTouchEvent(ev);
        }
        // The detector only observes; every event still goes on to normal list handling.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onParallaxChanged(double scrollRatio, double scrollOffset, View view) {
        // The rounded offset becomes the extra clip below the header, so 59.6 extends the clip by
        // 60px.
        int scrollOffsetInt = Math.round((float)scrollOffset);
        headerWrapper.setClipY(scrollOffsetInt);
        if (parallaxListener != null) {
            // Passes headerWrapper, which is the same view the helper reported, since
            // setParallaxView hands headerWrapper to the helper.
            parallaxListener.onParallaxChanged(scrollRatio, scrollOffset, headerWrapper);
        }
    }

    public void setScrollEvent(ParallaxListener parallaxListener) {
        this.parallaxListener = parallaxListener;
    }

    public void setParallaxScrollListener(AbsListView.OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void setTouchThro(boolean touchThro) {
        touchThrough = touchThro;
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
    	// When the child found here carries the ghost tag, headerWrapper's top is set to the ghost
    	// row's top. That is the value onScrollChanged later passes to the helper.
    	View firstChild = getChildAt(firstVisibleItem);
    	if (firstChild != null 
    	    && firstChild.getTag() != null 
    	    && firstChild.getTag().equals("header")) {
    	    headerWrapper.setTop(firstChild.getTop());
        }
    	
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    /**
     * A view that is already registered is not added again, so each tap clicks it at most once.
     */
    public void addOverlayView(View overlayView) {
        if (overlayViews != null && !overlayViews.contains(overlayView)) {
            overlayViews.add(overlayView);
        }
    }

    class SingleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            int x = (int) e.getX();
            int y = (int) e.getY();

            // Only taps outside every list item reach the overlays, so rows keep their own click
            // handling.
            if (pointToPosition(x, y) == AbsListView.INVALID_POSITION) {
                handleTapOnOverlays(e);
            }

            // Returning false leaves the gesture unconsumed.
            return false;
        }
    }

    private void handleTapOnOverlays(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();

        if (overlayViews != null) {
            for (View v : overlayViews) {
                if (v.getVisibility() == View.VISIBLE) {
                    Rect rect = new Rect();
                    v.getHitRect(rect);
                    // Hit rects are in the header's coordinates, so they are shifted by
                    // headerWrapper's current Y to compare with the tap position in the list.
                    rect.offset(0, (int) headerWrapper.getY());
                    if (rect.contains(x, y)) {
                        // A CircleButton is notified through notifyClick. Any other view is
                        // clicked only if it has a click listener.
                        if (v instanceof CircleButton) {
                            ((CircleButton) v).notifyClick();
                        } else {
                            if (v.hasOnClickListeners()) {
                                v.callOnClick();
                            }
                        }
                    }
                }
            }
        }
    }
    
    
}
