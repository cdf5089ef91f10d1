/*
 * Shared engine for the parallax widgets. It reads enable, offset and scale settings from XML
 * attributes. On each scroll update it translates and optionally scales the tracked view, moves an
 * optional indicator the opposite way, and reports the result to its listener. The owning widget
 * registers itself as listener and calls applyScrollOffset from onScrollChanged.
 */
package com.htc.pitroad.widget.parallaxlistview;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import com.htc.pitroad.AppResources;
import com.htc.pitroad.landingpage.widget.awesomeindicator.AwesomeIndicator;

class ParallaxHelper {

    private View parallaxView;
    private ParallaxParams settings;
    private ParallaxListener listener;
    private AwesomeIndicator indicator;

    public ParallaxHelper(Context context, AttributeSet attrs) {
        loadAttributes(context, attrs);
    }

    /**
     * Starts from fresh ParallaxParams defaults and overrides only attributes present in the XML;
     * with null attrs the defaults stand. Indices 0, 1 and 2 set the enabled flag, the scale
     * factor and the offset factor.
     */
    private void loadAttributes(Context context, AttributeSet attrs) {
        settings = new ParallaxParams();
        if (attrs != null) {
            TypedArray attrsArray = context.obtainStyledAttributes(attrs, AppResources.Styleable.ParallaxListView);
            for (int i = 0, l = attrsArray.getIndexCount(); i < l; i++) {
                int attr = attrsArray.getIndex(i);
                if (attr == 0) {
                    settings.setEnabled(attrsArray.getBoolean(attr, false));
                } else if (attr == 2) {
                    settings.setOffsetFactor(attrsArray.getFloat(attr, 0.5f));
                } else if (attr == 1) {
                    settings.setScaleFactor(attrsArray.getFloat(attr, 1));
                }
            }
            // The TypedArray goes back to the framework's pool and must not be used after this.
            attrsArray.recycle();
        }
    }

    void setListener(ParallaxListener listener) {
        this.listener = listener;
    }

    ParallaxParams getSettings() {
        return settings;
    }

    void setSettings(ParallaxParams settings) {
        this.settings = settings;
    }

    void setParallaxView(View parallaxView) {
        this.parallaxView = parallaxView;
    }

    View getParallaxView() {
        return parallaxView;
    }

    protected void setIndicator(AwesomeIndicator indicator) {
        this.indicator = indicator;
    }

    /**
     * The view moves by y times offsetFactor. The ratio divides that by the view height times
     * offsetFactor, so it equals y over height, capped at 1 but with no lower bound. Example: y
     * 150, factor 0.5 and height 300 give offset 75 and ratio 0.5; with scaleFactor 1 and parallax
     * enabled the view scales to 1.5.
     */
    void applyScrollOffset(float y) {
        if (parallaxView != null) {
            double scrollOffset = y * settings.getOffsetFactor();
            ViewCompat.setTranslationY(parallaxView, (float) scrollOffset);
            double scrollRatio = Math.min(1, scrollOffset / (parallaxView.getHeight() * settings.getOffsetFactor()));
            // Only the scaling depends on the enabled flag; translation and the listener callback
            // always happen when a view is set.
            if (settings.isEnabled()) {
                float scale = (float) (1 + settings.getScaleFactor() * scrollRatio);
                ViewCompat.setScaleX(parallaxView, scale);
                ViewCompat.setScaleY(parallaxView, scale);
            }

            if (listener != null) {
                listener.onParallaxChanged(scrollRatio, scrollOffset, parallaxView);
            }
        }

        // The indicator moves even when no parallax view is set, by the same amount in the
        // opposite direction.
        if (indicator != null) {
            double scrollOffset = y * settings.getOffsetFactor();
            ViewCompat.setTranslationY(indicator, -(float) scrollOffset);
        }
    }

}
