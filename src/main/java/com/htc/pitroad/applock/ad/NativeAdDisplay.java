/*
 * Keeps a background drawable for a native ad, paints it onto the ad view's text backdrop each
 * time the ad is shown, and then hands display to ExpiringAd. The drawable must be set through
 * setBackground2 before show to take effect.
 */
package com.htc.pitroad.applock.ad;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import com.htc.pitroad.R;
import com.htc.pitroad.applock.util.AppLockLog;
import com.htc.pitroad.bi.events.TypedValues;
import com.htc.pitroad.bi.events.catalog.EventCatalog;

public class NativeAdDisplay extends ExpiringAd implements BackgroundAware {

    private Drawable background = null;

    public NativeAdDisplay(final AdFactory.AdType adType) {
        super(adType);
    }

    @Override
    public boolean show(final Context context, final ViewGroup group) {

        AppLockLog.logInfo("[show][" + getAdType().name() + "]");

        // With no ad view yet, the background is not applied. A background left null is passed to
        // setBackground, which clears the backdrop.
        if (getAdView() != null) {
            getAdView().findViewById(R.id.native_ad_text_bg).setBackground(background);
        }

        return super.show(context, group);
    }

    @Override
    protected TypedValues.StringValue getBiCategory() {
        return EventCatalog.AdEvents.AD_HTC_EVENT;
    }

    @Override
    public void release() {
        // Dropping the drawable reference frees it. A later show without a new setBackground2 call
        // applies null.
        background = null;
        super.release();
    }

    @Override
    public void setBackground2(final Drawable drawable) {
        this.background = drawable;
    }
}
