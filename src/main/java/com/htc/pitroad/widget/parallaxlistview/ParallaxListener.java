package com.htc.pitroad.widget.parallaxlistview;

import android.view.View;

/**
 * Receives each update from ParallaxHelper, once per scroll change while a parallax view is set.
 */
public interface ParallaxListener {

    /**
     * @param scrollRatio The scroll progress ratio, capped at 1
     * @param scrollOffset The scaled scroll offset applied to the parallax view
     * @param view The parallax view
     */
    void onParallaxChanged(double scrollRatio, double scrollOffset, View view);

}
