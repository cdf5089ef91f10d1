/*
 * Adapts a list of already-built views for ViewPager. The list is the caller's own instance, so
 * the pager's count and items follow whatever that list holds.
 */
package com.htc.pitroad.landingpage.widget.awesomeslider;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class PageViewAdapter extends PagerAdapter {
	private List<View> views;

	public PageViewAdapter(final List<View> views) {
		this.views = views;
	}

	@Override
	public void destroyItem(final ViewGroup container, final int position,
							final Object object) {
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {
		// 動態新增View
		final View view = views.get(position);
		container.addView(view);
		return view;
	}

	/**
	 * @return 這裡簡單的回傳views的數量
	 */
	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(final View view, final Object object) {
		return view == object;
	}
}
