// Stand-in, under the shortened name the app calls, for HTC common controls' pager adapter: a
// support-library PagerAdapter whose pages are made, removed, titled and matched through a(...),
// and whose b() says whether the pager shows the titles as tabs.
package com.htc.lib1.cc.view.viewpager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class a_2 extends PagerAdapter {

    /** Removes the page at position from the container. */
    public abstract void a(ViewGroup container, int position, Object object);

    /** Adds the page at position to the container and returns its key. */
    public abstract Object a(ViewGroup container, int position);

    /** The title of the page at position. */
    public CharSequence a(int position) {
        return null;
    }

    /** Whether the view is the page of the key. */
    public abstract boolean a(View view, Object object);

    /** Whether the pager shows the page titles as tabs. */
    public boolean b() {
        return false;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        return a(container, position);
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        a(container, position, object);
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        return a(position);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return a(view, object);
    }
}
