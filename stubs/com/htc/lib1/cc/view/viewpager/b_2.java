// Stand-in, under the shortened name the app calls, for HTC common controls' pager fragment: an
// android.app.Fragment whose view is an HtcOverlapLayout holding an HtcViewPager over the
// adapter that b(Context) makes, with the page titles as tabs when the adapter asks for them.
package com.htc.lib1.cc.view.viewpager;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.htc.lib1.cc.widget.HtcOverlapLayout;

public abstract class b_2 extends Fragment {

    private HtcViewPager pager;
    private a_2 adapter;

    /** Makes the adapter of the pager. */
    protected abstract a_2 b(Context context);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        HtcOverlapLayout layout = new HtcOverlapLayout(context);
        pager = new HtcViewPager(context);
        pager.setId(View.generateViewId());
        adapter = b(context);
        if (adapter != null && adapter.b()) {
            ViewPager.LayoutParams tabs = new ViewPager.LayoutParams();
            tabs.width = ViewGroup.LayoutParams.MATCH_PARENT;
            tabs.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            tabs.gravity = Gravity.TOP;
            pager.addView(new PagerTabStrip(context), tabs);
        }
        pager.setAdapter(adapter);
        layout.addView(pager, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    /** The pager of this fragment; null before its view is made. */
    public HtcViewPager b() {
        return pager;
    }

    /** Brings the pages up to date with the adapter's data. */
    protected void c() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
