/*
 * Supplies a fixed list of prebuilt page views to a pager. A page is added to the container when
 * requested and removed when released, and the view itself serves as the page key.
 */
package com.htc.pitroad.clean.appmanager.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.htc.pitroad.R;

import java.util.List;

public class AppMgrPagerAdapter extends com.htc.lib1.cc.view.viewpager.a_2 {

    private Context context;
    private List<View> pages;

    public AppMgrPagerAdapter(Context ctx, List<View> pageList) {
        context = ctx;
        pages = pageList;
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object a(ViewGroup container, int position) {
        // The position must be within the page list, or get throws.
        View page = pages.get(position);

        container.addView(page);

        return page;
    }

    @Override
    public CharSequence a(int position) {
        // Positions other than 0 and 1 get an empty title.
        String title = "";

        switch (position) {
            case 0:
                title = context.getString(R.string.appmgr_pager_title_apps);
                break;
            case 1:
                title = context.getString(R.string.appmgr_pager_title_activities);
                break;

            default:
                break;
        }

        return title;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean a(View view, Object object) {
        // Identity comparison works because the object returned for each page is that page's own
        // view.
        return view == object;
    }

    @Override
    public boolean b() {
        return true;
    }
}
