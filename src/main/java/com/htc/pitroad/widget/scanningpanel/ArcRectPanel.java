/*
 * A scanning panel that lays a ScanDotsView, sized to the chart, over the base image with both
 * centred, and adds the text area on top. Fill colour, progress and clean progress go straight to
 * that view. animateProgress grows four percentages from 0 together over 500 ms and feeds each
 * frame to setDotLevels. stopAnimation tears down that animator and the view's own fade animators.
 * slideTextOut adds the dot expansion to the base class's text slide.
 */
package com.htc.pitroad.widget.scanningpanel;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;
import com.htc.pitroad.widget.scanningpanel.radar.ScanDotsView;
import com.htc.pitroad.widget.scanningpanel.radar.ScanPanelBase;

public class ArcRectPanel extends ScanPanelBase{
    private ValueAnimator progressAnimator = null;
    private ScanDotsView arcView;
    private int apkPercent;
    private int cachePercent;
    private int tempPercent;
    private int imageCachePercent;

    public ArcRectPanel(Context context, AttributeSet attrs){
        super(context, attrs);
        arcView = new ScanDotsView(context, chartWidth, chartHeight);
        LayoutParams params = new LayoutParams(chartWidth, chartHeight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(arcView, params);
        inflateTextArea(context);
    }

    public void setFillColor(int color) {
        if (arcView != null) {
            arcView.setFillColor(color);
        }
    }

    public void setCleanProgress(int percent) {
        arcView.setCleanProgress(percent);
    }

    public void stopAnimation() {
        if (progressAnimator != null) {
            // Listeners are removed after the cancel and the field is cleared, so the next
            // animateProgress starts from a clean animator.
            progressAnimator.cancel();
            progressAnimator.removeAllUpdateListeners();
            progressAnimator.removeAllListeners();
            progressAnimator = null;
        }
        arcView.stopAnimations();
    }

    public void setProgress(int percent){
        arcView.setProgress(percent);
    }

    /**
     * The argument order sets the dot corners: apk is left-top, cache right-top, temp right-bottom
     * and image cache left-bottom, in setDotLevels order.
     */
    public void animateProgress(int apkPercent, int cachePercent, int tempPercent, int imageCachePercent){
        this.apkPercent = apkPercent;
        this.cachePercent = cachePercent;
        this.tempPercent = tempPercent;
        this.imageCachePercent = imageCachePercent;
        progressAnimator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofInt("perApk", 0, this.apkPercent),
                PropertyValuesHolder.ofInt("perCache", 0, this.cachePercent),
                PropertyValuesHolder.ofInt("perTemp", 0, this.tempPercent),
                PropertyValuesHolder.ofInt("perImageCache", 0, this.imageCachePercent));
        // All four values share one duration and ExpoOut easing, so each reaches its target at the
        // same moment even when the targets differ.
        progressAnimator.setDuration(500);
        progressAnimator.setInterpolator(new ExpoOutInterpolator());
        progressAnimator.start();
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // All four values are read on every frame, so the outline is rebuilt from a set
                // that matches in time.
                arcView.setDotLevels(((Integer)animation.getAnimatedValue("perApk")).intValue(),
                        ((Integer)animation.getAnimatedValue("perCache")).intValue(),
                        ((Integer)animation.getAnimatedValue("perTemp")).intValue(),
                        ((Integer)animation.getAnimatedValue("perImageCache")).intValue());
            }});
    }

    @Override
    public void slideTextOut() {
        super.slideTextOut();
        arcView.expandDots();
    }
}
