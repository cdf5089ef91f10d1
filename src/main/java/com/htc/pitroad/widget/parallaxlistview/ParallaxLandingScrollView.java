/*
 * ScrollView for a landing page. Its single child is wrapped in a RelativeLayout container, so a
 * parallax view can sit above it in a CustomRelativeWrapper. Each scroll position goes to
 * ParallaxHelper, which also moves an optional indicator. Scrolling can be switched off, and then
 * touches are neither intercepted nor taken on ACTION_DOWN. onParallaxChanged, called back by the
 * helper, sets the wrapper's clip and forwards the values to an outside listener.
 */
package com.htc.pitroad.widget.parallaxlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.htc.pitroad.landingpage.widget.awesomeindicator.AwesomeIndicator;

public class ParallaxLandingScrollView extends ScrollView implements ParallaxListener {

    private final ParallaxHelper parallaxHelper;
    private CustomRelativeWrapper parallaxWrapper;
    private AwesomeIndicator awesomeIndicator;
    private RelativeLayout contentContainer;
    private View scrollContent;
    private ParallaxListener parallaxListener;
    private boolean scrollingEnabled = true;
    
    public ParallaxLandingScrollView(Context context) {
        super(context);
        parallaxHelper = new ParallaxHelper(context, null);
        setupParallax();
    }
    
    public ParallaxLandingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        parallaxHelper = new ParallaxHelper(context, attrs);
        setupParallax();
    }
    
    public ParallaxLandingScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parallaxHelper = new ParallaxHelper(context, attrs);
        setupParallax();
    }

    public void setScrollingEnabled(boolean scrollingEnabled) {
        this.scrollingEnabled = scrollingEnabled;
    }
    
    public void setScrollEvent(ParallaxListener parallaxListener) {
        this.parallaxListener = parallaxListener;
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Passes the positive scroll position; for example, a 200px scroll with offset factor 0.5
        // moves the parallax view by 100 and the indicator by -100.
        parallaxHelper.applyScrollOffset(getScrollY());
    }
    
    private void setupParallax() {
        parallaxHelper.setListener(this);
    }
    
    public ParallaxParams getParameters() {
        return parallaxHelper.getSettings();
    }

    public void setParameters(ParallaxParams settings) {
        parallaxHelper.setSettings(settings);
    }
    
    /**
     * Does nothing until addView has installed the content, because contentContainer and
     * scrollContent are created there. The view is detached from any current parent and put in a
     * fresh wrapper, and the wrapper is inserted at index 0 of the container. The content is then
     * laid out BELOW the wrapper's id. On a repeat call, only the previous wrapper is removed from
     * the container.
     */
    public void setParallaxView(View parallaxView) {
        if (getChildCount() > 0 && getChildAt(0) != null) {

            if (parallaxHelper.getParallaxView() != null) {
                contentContainer.removeView(parallaxWrapper);
            }

            parallaxWrapper = new CustomRelativeWrapper(getContext());
            // A newly created view has no id, so one is generated for the BELOW rule to reference.
            if (parallaxWrapper.getId() <= 0) {
                parallaxWrapper.setId(ViewIdGenerator.generateId());
            }

            if (parallaxView.getParent() != null) {
                ((ViewGroup) parallaxView.getParent()).removeView(parallaxView);
            }

            parallaxWrapper.addView(parallaxView);
            contentContainer.addView(parallaxWrapper, 0);
            RelativeLayout.LayoutParams scrollViewParams = (RelativeLayout.LayoutParams) scrollContent.getLayoutParams();
            scrollViewParams.addRule(RelativeLayout.BELOW, parallaxWrapper.getId());

            parallaxHelper.setParallaxView(parallaxView);
        }
    }
    
    /**
     * After this, every applyScrollOffset call also moves the indicator.
     */
    public void setAwesomeIndicator (AwesomeIndicator pAwesomeIndicator) {
        this.awesomeIndicator = pAwesomeIndicator;
        this.parallaxHelper.setIndicator(this.awesomeIndicator);
    }
    
    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // The container becomes the ScrollView's one child and wraps the given view at full size,
        // with the caller's params applied to the container; later calls add nothing.
        if (getChildCount() == 0) {
            scrollContent = child;
            contentContainer = new RelativeLayout(getContext());
            contentContainer.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            contentContainer.addView(scrollContent, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            super.addView(contentContainer, params);
        }
    }

    @Override
    public void onParallaxChanged(double scrollRatio, double scrollOffset, View view) {
        int offset = Math.round((float)scrollOffset);
        // The helper calls this only after a parallax view is set, and parallaxWrapper is created
        // in the same call, so it exists by then.
        parallaxWrapper.setClipY(offset);
        if (parallaxListener != null) {
            parallaxListener.onParallaxChanged(scrollRatio, scrollOffset, view);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // With scrolling off, ACTION_DOWN returns false, so this view does not take the
            // gesture and receives none of its later events.
            return scrollingEnabled ? super.onTouchEvent(ev) : scrollingEnabled;
        default:
            return super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepts while scrolling is off, leaving child views to handle the whole
        // gesture.
        return !scrollingEnabled ? false : super.onInterceptTouchEvent(ev);
    }
    
    
}
