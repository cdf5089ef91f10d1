/*
 * Hosts a paged view whose adapter, starting page and page-change listener are injected through
 * setters and applied when the view is created. The setters must therefore be called before
 * onCreateView for their values to take effect.
 */
package com.htc.pitroad.clean.appmanager.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.lib1.cc.view.viewpager.HtcViewPager;
import com.htc.lib1.cc.view.viewpager.b_2;
import com.htc.lib1.cc.widget.HtcOverlapLayout;

import java.util.ArrayList;

public class AppMgrFragment extends b_2 {

    private com.htc.lib1.cc.view.viewpager.a_2 pagerAdapter = null;
    private HtcViewPager.h pageChangeListener = null;
    private int initialPage = 0;

    /**
     * Kept only by reference; b(Context) hands this exact object back instead of building a
     * default one.
     */
    public void setPagerAdapter(com.htc.lib1.cc.view.viewpager.a_2 adapter) {
        pagerAdapter = adapter;
    }

    public void setInitialPage(int page) {
        initialPage = page;
    }

    public void setPageChangeListener(HtcViewPager.h listener) {
        pageChangeListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View viewFragment = super.onCreateView(inflater, parent, savedInstanceState);

        // disable top padding
        if (viewFragment instanceof HtcOverlapLayout) {
            ((HtcOverlapLayout) viewFragment).setInsetStatusBar(false);
        }

        // initialPage and pageChangeListener are read only here, so values set after the view
        // exists are not applied until the view is created again.
        b().setCurrentItem(initialPage);
        b().setOnPageChangeListener(pageChangeListener);

        return viewFragment;
    }

    @Override
    protected com.htc.lib1.cc.view.viewpager.a_2 b(Context cx) {
        // With no adapter injected, a pager adapter over an empty page list is returned, and its
        // getCount reports zero pages.
        return pagerAdapter == null ? new AppMgrPagerAdapter(cx, new ArrayList<View>()) : pagerAdapter;
    }

    @Override
    public void onResume() {

        super.onResume();

        c();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }
}
