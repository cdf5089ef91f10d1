/*
 * Shows a horizontal pager of views in which neighbouring pages peek in beside the current one,
 * with an optional row of indicator dots. Pages are appended to a list that is shared with the
 * adapter, and each append refreshes the adapter and resizes the indicator. The page-change
 * listener and setCurrentItem keep the highlighted dot in step with the selected page.
 * animatePageIn fades out and slides away the neighbouring pages while any ad layout on the
 * current page runs its expansion animation, and resetPages undoes that state. Touch handling can
 * be switched off so the pager cannot be swiped.
 */
package com.htc.pitroad.landingpage.widget.awesomeslider;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.htc.pitroad.R;
import com.htc.pitroad.landingpage.ad.LandingPageAds;
import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;

import java.util.ArrayList;
import java.util.List;

public class AwesomePager extends ViewPager {

	private static final String TAG = "AwesomePager";
	/**
	 * Integer.MIN_VALUE marks the margin as not yet computed. Once getAdPageMargin has computed
	 * it, the value is kept for the life of the view.
	 */
	private int cachedAdPageMargin = Integer.MIN_VALUE;
	private List<View> pages ;
	private PageViewAdapter adapter ;
	private PagerIndicator indicator;
	private AnimatorSet pageAnimator = null;
	private AnimatorSet indicatorAnimator = null;
	/**
	 * When false, both touch overrides return false without reaching ViewPager, so swiping does
	 * nothing.
	 */
	private boolean pagingEnabled;
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(final int position) {
			if (indicator != null) {
				indicator.setCurrentDot(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(final int state) {
		}

		@Override
		public void onPageScrolled(final int position, final float positionOffset,
					  final int positionOffsetPixels) {
		}
	};

	public AwesomePager(final Context context) {
		this(context, null);
	}

	public AwesomePager(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		pagingEnabled = true;
		pages = new ArrayList<View>();
		adapter = new PageViewAdapter(pages);
		initPager();
	}

	private void initPager() {
		// A negative page margin makes adjacent pages overlap the current one. Turning off child
		// clipping lets them be drawn beyond their own slots.
		this.setClipChildren(false);
		this.setPageMargin(-getAdPageMargin());
		// 自定義的Adpter
		this.setOffscreenPageLimit(3);
		this.setAdapter(adapter);
		// 監聽page的改变
		this.addOnPageChangeListener(pageChangeListener);
	}


	public View getPage(final int position) {
		View page = null;
		// Returns null for any out-of-range index, which animatePageIn relies on when the current
		// page is first or last.
		if (pages != null && position >= 0 && position < pages.size()) {
			page = pages.get(position);
		}
		return page;
	}

	public void addPage(final View page) {
		if (page == null) {
			return;
		}
		String type = getPageType(page);
		LogUtil.logDebug(TAG, "[addPage] type: " + type);

		if (type != null && type.equals(LandingPageAds.AdType.HTC_EVENT_AD.name())) {
			int size = pages.size();
			if (size >= 2) {
				LogUtil.logDebug(TAG, "[addPage] Change page order, size: " + size);
				LogUtil.logDebug(TAG, "[addPage] getPage : " + getPageType(getPage((size -1))));
				pages.add(page);
			} else {
				pages.add(page);
			}
		} else {
			pages.add(page);
		}

		// The adapter holds the same list instance, so it must be notified after every change to
		// that list.
		adapter.notifyDataSetChanged();

		if (indicator != null) {
			indicator.setCount(pages.size());
		}
	}

	public void animateIndicator() {
		if (indicator != null) {
			// Fades the indicator in from transparent to opaque while sliding it up from one full
			// measured height below its place. Both animations run for 300 ms.
			final ValueAnimator alphaAnimator = ValueAnimator.ofFloat(0f, 1f);
			alphaAnimator
					.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(
								final ValueAnimator animation) {
							indicator.setIndicatorAlpha((float) animation
									.getAnimatedValue());
						}
					});
			final ValueAnimator translationAnimator = ValueAnimator.ofFloat(
					indicator.getIndicatorHeight(), 0f);
			translationAnimator.setInterpolator(new ExpoOutInterpolator());
			translationAnimator
					.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(
								final ValueAnimator animation) {
							indicator.setIndicatorTranslationY((float) animation
									.getAnimatedValue());
						}
					});
			indicatorAnimator = new AnimatorSet();
			indicatorAnimator.setDuration(300);
			indicatorAnimator.playTogether(new Animator[] { alphaAnimator,
					translationAnimator });
			indicatorAnimator.start();
		}
	}

	/**
	 * Expects a page to exist at the current item, because currentView is dereferenced without a
	 * check.
	 */
	public void animatePageIn(final boolean isSecondCoverPage) {
		final int current = this.getCurrentItem();
		// Get all involved pages
		final View previousView = getPage(current - 1);
		final View currentView = getPage(current);
		final View nextView = getPage(current + 1);

		// value runs from 1 to 0 over 250 ms. With a margin of 132 at value 0.5, the previous page
		// is at alpha 0.5 and shifted by -66 px, and the next page is shifted by +66 px.
		final ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
		animator.setDuration(250);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(final ValueAnimator animation) {
				final float value = (float) animation.getAnimatedValue();
				final int margin = getAdPageMargin();
				// Neighbours are animated only when the pager is past the first page. resetPages
				// applies the same condition when restoring them.
				if (previousView != null && current > 0) {
					previousView.setAlpha(value);
					previousView.setTranslationX(-margin * (1f - value));
				}
				if (nextView != null && current > 0) {
					nextView.setAlpha(value);
					nextView.setTranslationX(margin * (1f - value));
				}
				if (indicator != null) {
					indicator.setIndicatorAlpha(value);
				}
			}
		});

		pageAnimator = new AnimatorSet();
		AwesomePagerLayout ad = (AwesomePagerLayout) currentView
				.findViewById(R.id.result_layout_ad_pager_layout);
		// A current page that contains an ad layout runs its expansion animation alongside the
		// fade. Any other page runs only the fade.
		if (ad != null) {
			final Animator expansionAnimator = ad.animateExpansion(isSecondCoverPage);
			pageAnimator.playTogether(expansionAnimator, animator);
		} else {
			pageAnimator.play(animator);
		}
		pageAnimator.start();
	}

	public void resetPages() {
		// Cancels any page animation still running before restoring values, so it cannot overwrite
		// them afterwards.
		if (pageAnimator != null && pageAnimator.isRunning()) {
			pageAnimator.cancel();
		}
		// animatePageIn fades the indicator to zero, so a visible indicator is made fully opaque
		// again.
		if (getIndicatorShowed()) {
			indicator.setIndicatorAlpha(1f);
		}
		final int size = pages.size();
		final int currentPage = this.getCurrentItem();
		for (int i = 0; i < size; ++i) {
			View page = pages.get(i);
			// Pages are restored only when the pager is past the first page.
			if (currentPage > 0) {
				page.setAlpha(1f);
				page.setTranslationX(0f);
			}

			// Only pages tagged as app or HTC event ads have their ad layout reset.
			String type = getPageType(page);
			if (type.equals(LandingPageAds.AdType.APP_EVENT_AD.name()) ||
					type.equals(LandingPageAds.AdType.HTC_EVENT_AD.name())) {
				AwesomePagerLayout ad = (AwesomePagerLayout) page
						.findViewById(R.id.result_layout_ad_pager_layout);
				if (ad != null) {
					ad.reset();
				}
			}
		}
	}

	public void setIndicatorContainer(final ViewGroup container) {
		// The indicator is created lazily on the first call. Later calls only move it to another
		// container.
		if (indicator == null) {
			indicator = new PagerIndicator(this.getContext());
		}
		indicator.setContainer(container);
	}

	public void setIndicatorShowed(final boolean showed) {
		if (indicator != null) {
			indicator.setIndicatorVisible(showed);
		}
	}

	public boolean getIndicatorShowed() {
		return indicator != null ? indicator.isIndicatorVisible() : false;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		return pagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event) {
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public void setCurrentItem(final int item) {
		super.setCurrentItem(item);
		if (indicator != null) {
			indicator.setCurrentDot(item);
		}
	}

	private String getPageType(View v) {
		String type = null;
		try {
			// The tag is expected to hold an ad type name. A tag that is not a String throws here,
			// and the exception is swallowed.
			type = (String) v.getTag();
		}catch (Exception e) {

		}

		if (type == null) {
			// Views with no usable tag get the placeholder "unknow", so callers can compare the
			// result without a null check.
			type = "unknow";
		}

		return type;
	}

	private int getAdPageMargin() {
		if (cachedAdPageMargin != Integer.MIN_VALUE) {
			return cachedAdPageMargin;
		}

		final int displayWidth;
		// In both orientations this picks the shorter side of the display, which is the portrait
		// width.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			displayWidth = this.getResources().getDisplayMetrics().widthPixels;
		} else {
			displayWidth = this.getResources().getDisplayMetrics().heightPixels;
		}
		final int margin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 20, this.getResources()
						.getDisplayMetrics());
		final int innerWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 296, this.getResources()
						.getDisplayMetrics());

		// Example: at 1080 px wide and density 3, margin is 60 px and innerWidth is 888 px, giving
		// 1080 - 888 - 60 = 132 px. Any zero input yields a margin of 0.
		if (displayWidth != 0 && margin != 0 && innerWidth != 0) {
			cachedAdPageMargin = displayWidth - innerWidth - margin;
		} else {
			cachedAdPageMargin = 0;
		}
		return cachedAdPageMargin;
	}

	public void setPagingEnabled(final boolean enabled) {
		pagingEnabled = enabled;
	}
}
