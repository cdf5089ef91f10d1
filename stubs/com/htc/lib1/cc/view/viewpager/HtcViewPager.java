// Stand-in for HTC common controls' HtcViewPager: the support library's ViewPager. h is its page
// change listener.
package com.htc.lib1.cc.view.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;

public class HtcViewPager extends ViewPager {

    /** Told of page scrolls, selections and scroll state changes. */
    public interface h extends ViewPager.OnPageChangeListener {
    }

    public HtcViewPager(Context context) {
        super(context);
    }
}
