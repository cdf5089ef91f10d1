/*
 * BaseAd variant with a 24-hour lifetime that places its ad view into a caller's layout. show
 * checks the context, the status (LOADED or SHOW), the layout, the age since load and the view. An
 * expired or view-less ad is released. Otherwise the ad-supported label is hidden, the view is
 * moved from any old parent into the layout, and the status becomes SHOW.
 */
package com.htc.pitroad.applock.ad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.htc.nativead.AdConfig;
import com.htc.pitroad.R;
import com.htc.pitroad.applock.ad.AdFactory.AdType;
import com.htc.pitroad.applock.util.AppLockLog;

public class ExpiringAd extends BaseAd {
    public ExpiringAd(AdType type) {
        super(type);
    }

    @Override
    protected AdConfig createAdLayout() {
        // The applock_ad_body id, which AdManager reads when comparing ad text, is registered here
        // as the title view.
        return new AdConfig.Builder(R.layout.applock_unlock_ad_layout)
                .setBodyId(R.id.applock_main_container)
                .setCallToActionId(R.id.applock_main_image)
                .setMediaId(R.id.applock_ad_icon)
                .setLayoutId(R.id.applock_ad_title)
                .setTitleId(R.id.applock_ad_body)
                .setIconId(R.id.applock_ad_call_to_action)
                .build();
    }

    @Override
    protected long getTimeoutMillis() {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, counted from getLoadTime.
        return 24 * 60 * 60 * 1000L;
    }

    @Override
    public boolean show(Context c, final ViewGroup layout) {
        AppLockLog.logInfo("[show][" + getAdType().name() + "]");
        boolean ret = false;
        if (c == null) {
            AppLockLog.logError("[show][" + getAdType().name() + "] invalid context");
        } else if (getStatus() != BaseAd.AdStatus.LOADED && getStatus() != BaseAd.AdStatus.SHOW) {
            AppLockLog.logError("[show][" + getAdType().name() + "] ad status:" + getStatus().name());
        } else if (layout == null) {
            AppLockLog.logError("[show][" + super.getAdType().name() + "] invalid view group");
        } else {
            final long current = System.currentTimeMillis();

            // Example: an ad loaded 25 hours ago gets past this check's 24-hour limit, is
            // released, and show returns false.
            if (current - getLoadTime() >= getTimeoutMillis()) {
                AppLockLog.logWarning("[show][" + super.getAdType().name() + "] AD timeout");
                release();
            } else if (getAdView() == null) {
                AppLockLog.logWarning("[show][" + super.getAdType().name() + "] Invalid AD");
                release();
            } else {
                final View adSupportedTxt = getAdView().findViewById(R.id.applock_ad_supported_text);

                if (adSupportedTxt != null) {
                    adSupportedTxt.setVisibility(View.GONE);
                }

                setContainer(layout);

                ViewParent p = getAdView().getParent();

                // A view can have only one parent, and addView throws IllegalStateException if the
                // old parent still holds it.
                if (p != null && p instanceof ViewGroup) {
                    ((ViewGroup) p).removeView(getAdView());
                }

                layout.addView(getAdView());
                setStatus(BaseAd.AdStatus.SHOW);
                ret = true;
            }
        }

        return ret;
    }
}
