package com.htc.pitroad.applock.ui.lockscreen.pager;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;

/**
 * Pager adapter whose pages are ready-made views, shown in the order they were added. After
 * addView the caller calls notifyDataSetChanged, as with any PagerAdapter change.
 */
public class ViewListPagerAdapter extends PagerAdapter {

    private final ArrayList<View> views = new ArrayList<View>();

    public ViewListPagerAdapter() {
    }

    public void addView(View view) {
        if (view != null && !views.contains(view)) {
            views.add(view);
        }
    }

    /**
     * The pager drops its adapter while the page goes, so it destroys every page it holds and
     * builds the remaining ones again; no stale page view stays in the pager.
     */
    public void removeView(ViewPager pager, View view) {
        if (!views.contains(view)) {
            return;
        }
        pager.setAdapter(null);
        views.remove(view);
        pager.setAdapter(this);
    }

    public void removeAllViews(ViewPager pager) {
        pager.setAdapter(null);
        views.clear();
        pager.setAdapter(this);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public int getItemPosition(Object object) {
        int index = views.indexOf(object);
        return index < 0 ? POSITION_NONE : index;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        // A page view can belong to one parent only.
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
