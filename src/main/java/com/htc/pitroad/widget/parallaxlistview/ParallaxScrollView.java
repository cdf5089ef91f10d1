/*
 * ScrollView that places a parallax view above its content. The single child is wrapped in a
 * RelativeLayout container, the parallax view sits in a CustomRelativeWrapper at the container's
 * top, and the content is laid out below it. Each scroll change sends the negated scroll position
 * to ParallaxHelper. The helper moves the tracked view and calls onParallaxChanged, which updates
 * the wrapper's clip and notifies an outside listener. setParallaxViewPair lets the displayed view
 * differ from the view the helper animates.
 */
package com.htc.pitroad.widget.parallaxlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

public class ParallaxScrollView extends ScrollView implements ParallaxListener {

    private final ParallaxHelper parallaxHelper;
    private CustomRelativeWrapper parallaxWrapper;
    private RelativeLayout contentContainer;
    private View scrollContent;
    private ParallaxListener parallaxListener;

    public ParallaxScrollView(Context context) {
        super(context);
        parallaxHelper = new ParallaxHelper(context, null);
        setupParallax();
    }

    public ParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        parallaxHelper = new ParallaxHelper(context, attrs);
        setupParallax();
    }

    public ParallaxScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parallaxHelper = new ParallaxHelper(context, attrs);
        setupParallax();
    }

    public void setScrollEvent(ParallaxListener parallaxListener) {
        this.parallaxListener = parallaxListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Example: a 100px scroll with offset factor 0.5 translates the tracked view by -50. With
        // height 300 and scale factor 1, the ratio is about -0.33 and an enabled view shrinks to
        // about 0.67.
        parallaxHelper.applyScrollOffset(-getScrollY());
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
     * Nothing happens until addView has installed the content. The earlier wrapper is removed and
     * emptied. A new wrapper with a generated id is placed at index 0, and the content is ruled
     * BELOW it. parallaxView must have no other parent, or adding it to the wrapper throws.
     */
    public void setParallaxView(View parallaxView) {
        if (getChildCount() > 0 && getChildAt(0) != null) {

            if (parallaxHelper.getParallaxView() != null) {
                contentContainer.removeView(parallaxHelper.getParallaxView());
            }
            if (parallaxWrapper != null) {
                contentContainer.removeView(parallaxWrapper);
                // Emptying the old wrapper detaches the previous view so it can be added to a new
                // wrapper.
                parallaxWrapper.removeAllViews();
            }

            parallaxWrapper = new CustomRelativeWrapper(getContext());
            if (parallaxWrapper.getId() <= 0) {
                parallaxWrapper.setId(ViewIdGenerator.generateId());
            }

            parallaxWrapper.addView(parallaxView);
            contentContainer.addView(parallaxWrapper, 0);
            RelativeLayout.LayoutParams scrollViewParams = (RelativeLayout.LayoutParams) scrollContent.getLayoutParams();
            scrollViewParams.addRule(RelativeLayout.BELOW, parallaxWrapper.getId());

            parallaxHelper.setParallaxView(parallaxView);
        }
    }

    /**
     * Builds the same layout as setParallaxView, but the helper translates and scales
     * overlappingView while the wrapper shows parallaxView. overlappingView is not added to any
     * layout here.
     */
    public void setParallaxViewPair(View parallaxView, View overlappingView) {
        if (getChildCount() > 0 && getChildAt(0) != null) {

            if (parallaxHelper.getParallaxView() != null) {
                contentContainer.removeView(parallaxHelper.getParallaxView());
            }
            if (parallaxWrapper != null) {
                contentContainer.removeView(parallaxWrapper);
                parallaxWrapper.removeAllViews();
            }

            parallaxWrapper = new CustomRelativeWrapper(getContext());
            if (parallaxWrapper.getId() <= 0) {
                parallaxWrapper.setId(ViewIdGenerator.generateId());
            }

            parallaxWrapper.addView(parallaxView);
            contentContainer.addView(parallaxWrapper, 0);
            RelativeLayout.LayoutParams scrollViewParams = (RelativeLayout.LayoutParams) scrollContent.getLayoutParams();
            scrollViewParams.addRule(RelativeLayout.BELOW, parallaxWrapper.getId());

            parallaxHelper.setParallaxView(overlappingView);
        }
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // ScrollView takes a single child, so only the first is kept and wrapped in the full-size
        // container; later calls add nothing.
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
        // parallaxWrapper exists whenever the helper calls this, because it is created in the same
        // calls that give the helper its view.
        parallaxWrapper.setClipY(offset);
        if (parallaxListener != null) {
            parallaxListener.onParallaxChanged(scrollRatio, scrollOffset, view);
        }
    }
}
