/*
 * Shows a loaded ad in a caller-supplied container, provided it was loaded under an hour ago,
 * after painting a stored drawable behind its text. show checks its inputs and state in a fixed
 * order and returns false on the first failure. It attaches nothing in that case. On success it
 * records the container, moves the ad view out of any previous parent and adds it to the group.
 * Only a freshly loaded ad is marked SHOW.
 */
package com.htc.pitroad.applock.ad;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.htc.pitroad.R;
import com.htc.pitroad.applock.util.AppLockLog;
import com.htc.pitroad.bi.events.TypedValues;
import com.htc.pitroad.bi.events.catalog.EventCatalog;

public class TimedAdDisplay extends BaseAd implements BackgroundAware {

    private Drawable background = null;

    public TimedAdDisplay(final AdFactory.AdType adType) {
        super(adType);
    }

    @Override
    protected long getTimeoutMillis() {
        return DateUtils.HOUR_IN_MILLIS;
    }

    @Override
    public boolean show(final Context context, final ViewGroup group) {

        AppLockLog.logInfo("[show][" + getAdType().name() + "]");

        // The checks run in order: context, status (only PREVIOUS_AD or LOADED pass), group, age,
        // ad view. Age fails once it reaches the limit. An ad loaded at time t still shows at t
        // plus 59 minutes, but fails at exactly t plus 60 minutes.
        if (context == null) {

            AppLockLog.logError("[show][" + getAdType().name() + "] invalid context");
            return false;

        } else if (getStatus() != AdStatus.PREVIOUS_AD && getStatus() != AdStatus.LOADED) {

            AppLockLog.logError("[show][" + getAdType().name() + "] ad status:" + getStatus().name());
            return false;

        } else if (group == null) {

            AppLockLog.logError("[show][" + getAdType().name() + "] invalid view group");
            return false;

        } else if (System.currentTimeMillis() - getLoadTime() >= getTimeoutMillis()) {

            // ad timeout
            AppLockLog.logWarning("[show][" + getAdType().name() + "] AD timeout");
            return false;

        } else if (getAdView() == null) {

            AppLockLog.logWarning("[show][" + getAdType().name() + "] Invalid AD");
            return false;

        }

        if (getAdView() != null) {
            getAdView().findViewById(R.id.native_ad_text_bg).setBackground(background);
        }

        // The container is recorded before the view is attached, so it is known even while the ad
        // is being added.
        setContainer(group);

        // An Android view can have only one parent, and addView throws if it already has one. So
        // the ad view is detached from any earlier container first, which lets the same ad move
        // between containers.
        final ViewParent parent = getAdView().getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(getAdView());
        }

        group.addView(getAdView());

        // An ad already in PREVIOUS_AD keeps that status, so only a LOADED ad advances to SHOW.
        if (getStatus() != AdStatus.PREVIOUS_AD) {
            setStatus(AdStatus.SHOW);
        }

        return true;
    }

    @Override
    protected TypedValues.StringValue getBiCategory() {
        return EventCatalog.AdEvents.AD_LOAD;
    }

    @Override
    public void release() {
        background = null;
        super.release();
    }

    @Override
    public void setBackground2(final Drawable drawable) {
        this.background = drawable;
    }
}
