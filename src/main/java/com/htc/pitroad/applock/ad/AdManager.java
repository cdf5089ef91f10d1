/*
 * Process-wide holder for the app-lock ads, kept in current, previous, event and fingerprint
 * slots. reloadAd and reloadEventAd fill or refresh their slots, and the show methods attach a
 * slot's view to a caller's layout. When the lock window is dismissed, a shown current ad moves
 * into the previous slot and a new load is requested. showPreviousAd and showEventAd skip an ad
 * whose body text matches another slot, so the same text is not shown twice. loadTextBackground
 * should run before reloads, so that BackgroundAware ads receive a non-null background.
 */
package com.htc.pitroad.applock.ad;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.pitroad.R;
import com.htc.pitroad.applock.util.AppLockLauncher;
import com.htc.pitroad.applock.util.AppLockLog;
import com.htc.pitroad.applock.util.AppLockUtils;

public class AdManager {
    /**
     * volatile is required for the double-checked locking in getInstance, so that other threads
     * never see a partly built instance.
     */
    private static volatile AdManager instance = null;
    /**
     * Main slot. reloadAd creates or refreshes it, and storeAsPreviousAd empties it.
     */
    private BaseAd currentAd = null;
    /**
     * Holds the last current ad that was shown and then dismissed. Storing a new one releases the
     * old one first.
     */
    private BaseAd previousAd = null;
    private BaseAd eventAd = null;
    private BaseAd fingerprintAd = null;
    /**
     * Stays null until loadTextBackground gets a non-null context. It is handed to BackgroundAware
     * ads after every reload.
     */
    private Drawable textBackground = null;

    private AdManager() {
    }

    public static AdManager getInstance() {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, stops two racing threads from each creating one.
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager();
                }
            }
        }
        return instance;
    }

    public void loadTextBackground(Context context) {
        if (context != null) {
            // Context.getDrawable is only available from API 21, so older devices use the
            // deprecated Resources.getDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                textBackground = context.getDrawable(R.drawable.pitroad_ad_text_bg);
            } else {
                textBackground = context.getResources().getDrawable(R.drawable.pitroad_ad_text_bg);
            }
        }
    }

    /**
     * Returns false when the slot is empty, and otherwise whatever the ad's own show reports.
     */
    public boolean showAd(Context context, ViewGroup layout) {
        AppLockLog.logInfo("[show AD]");
        boolean isAdShown = false;

        if (currentAd == null) {
            AppLockLog.logInfo("[show AD] invalid AD");
        } else {
            isAdShown = currentAd.show(context, layout);
        }

        return isAdShown;
    }

    public boolean showPreviousAd(Context context, ViewGroup layout) {
        AppLockLog.logInfo("[show previous AD]");
        boolean isAdShown = false;

        if (previousAd == null) {
            AppLockLog.logInfo("[show previous AD] invalid previous AD");
        } else if (isSameAdText(currentAd, previousAd)) {
            AppLockLog.logInfo("[show previous AD] the same AD");
        } else {
            isAdShown = previousAd.show(context, layout);
        }

        return isAdShown;
    }

    public boolean showEventAd(Context context, ViewGroup layout) {
        AppLockLog.logInfo("[show Acme event AD]");
        boolean isAdShown = false;

        if (eventAd == null) {
            AppLockLog.logInfo("[show Acme event AD] invalid AD");
        } else if (isDuplicateAd()) {
            AppLockLog.logInfo("[show Acme event AD] the same Acme event AD");
        } else {
            isAdShown = eventAd.show(context, layout);
        }

        return isAdShown;
    }

    public void onWindowDismissed(Context context) {
        AppLockLog.logInfo("[notify window dismiss]");

        // Only an ad that has been shown is kept as the previous ad
        if (currentAd != null) {
            // An ad in any other status, such as the SHOW status that ExpiringAd.show sets, counts
            // as shown and is moved.
            if (currentAd.getStatus() == BaseAd.AdStatus.LOADED
                    || currentAd.getStatus() == BaseAd.AdStatus.LOADING
                    || currentAd.getStatus() == BaseAd.AdStatus.LOAD_FAILED
                    || currentAd.getStatus() == BaseAd.AdStatus.RELEASED) {
                AppLockLog.logWarning("don't save AD,AD status:" + currentAd.getStatus().name());
            } else {
                storeAsPreviousAd();
            }
        }

        // A new load is requested after every dismissal unless ads are disabled, whether or not an
        // ad was stored.
        if (!AppLockUtils.isAdDisabled(context)) {
            AppLockLauncher.requestLoadAd(context);
        }
    }

    private void storeAsPreviousAd() {
        AppLockLog.logInfo("[store AD]");

        if (currentAd == null) {
            AppLockLog.logInfo("[store AD] invalid AD");
        } else {
            // The old previous ad is released before it is overwritten. Clearing currentAd means
            // the next reloadAd builds a fresh ad through createAd.
            releasePreviousAd();
            previousAd = currentAd;
            previousAd.setStatus(BaseAd.AdStatus.PREVIOUS_AD);
            currentAd = null;
        }
    }

    /**
     * Releases every slot and leaves all four slots null.
     */
    public void releaseAll() {
        releaseCurrentAd();
        releasePreviousAd();
        releaseEventAd();
        releaseFingerprintAd();
    }

    public void reloadAd(Context mContext) {
        AppLockLog.logInfo("[reloadAd]");
        if (mContext == null) {
            AppLockLog.logError("[reloadAd] mContext is null");
        } else {
            // Decision order: an empty slot gets a new ad and loads it; an expired ad (remaining
            // time <= 0) is released and loaded again as the same object; a valid ad that is
            // LOADING or LOADED is left alone; any other status, for example SHOW or LOAD_FAILED,
            // is released and reloaded. Example: status LOADED with 5000 ms left only logs a
            // warning.
            if (currentAd == null) {
                currentAd = createAd();
                currentAd.load(mContext);
            } else if (currentAd.getRemainingTime() <= 0) {
                currentAd.release();
                currentAd.load(mContext);
            } else {
                if (currentAd.getStatus() == BaseAd.AdStatus.LOADING) {
                    AppLockLog.logWarning("[reloadAd] ad still valid, do it later. " +
                            currentAd.getAdType().name() + " status:" + currentAd.getStatus().name());
                } else if (currentAd.getStatus() == BaseAd.AdStatus.LOADED) {
                    AppLockLog.logWarning("[reloadAd] ad still valid, do it later. " +
                            currentAd.getAdType().name() + " status:" + currentAd.getStatus().name());
                } else {
                    currentAd.release();
                    currentAd.load(mContext);
                }
            }

            // This runs after every branch, including the one that did not load, so the ad always
            // receives the latest textBackground.
            if (currentAd != null && currentAd instanceof BackgroundAware) {
                ((BackgroundAware) currentAd).setBackground2(textBackground);
            }
        }
    }

    private BaseAd createAd() {
        BaseAd ad = null;

        // Both choices are TimedAdDisplay objects according to AdFactory. They differ only in
        // their AdType, and so in its config key.
        if (AppLockUtils.isAdAllowed()) {
            AppLockLog.logInfo("create Acme AD");
            ad = AdFactory.create(AdFactory.AdType.AD_FOR_HTC);
        } else {
            AppLockLog.logInfo("create non-Acme AD");
            ad = AdFactory.create(AdFactory.AdType.AD);
        }

        return ad;
    }

    public void reloadEventAd(Context mContext) {
        AppLockLog.logInfo("[reloadAcmeEventAd]");

        if (mContext == null) {
            AppLockLog.logError("[reloadAcmeEventAd] mContext is null");
        } else {
            // Same decision rules as reloadAd, but the slot is always created as HTC_EVENT_AD.
            if (eventAd == null) {
                eventAd = AdFactory.create(AdFactory.AdType.HTC_EVENT_AD);
                eventAd.load(mContext);
            } else if (eventAd.getRemainingTime() <= 0) {
                eventAd.release();
                eventAd.load(mContext);
            } else {
                if (eventAd.getStatus() == BaseAd.AdStatus.LOADING) {
                    AppLockLog.logWarning("[reloadAcmeEventAd] ad still valid, do it later. " +
                            eventAd.getAdType().name() + " status:" + eventAd.getStatus().name());
                } else if (eventAd.getStatus() == BaseAd.AdStatus.LOADED) {
                    AppLockLog.logWarning("[reloadAcmeEventAd] ad still valid, do it later. " +
                            eventAd.getAdType().name() + " status:" + eventAd.getStatus().name());
                } else {
                    eventAd.release();
                    eventAd.load(mContext);
                }
            }

            if (eventAd != null && eventAd instanceof BackgroundAware) {
                ((BackgroundAware) eventAd).setBackground2(textBackground);
            }
        }
    }


    public long getCurrentAdRemainingTime() {
        // An empty slot reports 0, the same value an expired ad would give.
        return currentAd != null ? currentAd.getRemainingTime() : 0;
    }

    public long getEventAdRemainingTime() {
        return eventAd != null ? eventAd.getRemainingTime() : 0;
    }

    public long getFingerprintAdRemainingTime() {
        return fingerprintAd != null ? fingerprintAd.getRemainingTime() : 0;
    }

    /**
     * Precondition: currentAd must be non-null, which holds after a successful showAd. There is no
     * null check.
     */
    public void clickCurrentAd() {
        currentAd.performClick2();
    }

    /**
     * Precondition: previousAd must be non-null. There is no null check.
     */
    public void clickPreviousAd() {
        previousAd.performClick2();
    }

    /**
     * Precondition: eventAd must be non-null. There is no null check.
     */
    public void clickEventAd() {
        eventAd.performClick2();
    }

    private boolean isDuplicateAd() {
        return isSameAdText(currentAd, eventAd) || isSameAdText(previousAd, eventAd);
    }

    /**
     * Compares the text of each ad's applock_ad_body view. It gives false if either ad or its view
     * is null, or if either text is empty. Example: "Try X" and "Try X" give true, but "" and ""
     * give false.
     */
    private boolean isSameAdText(BaseAd ad1, BaseAd ad2) {
        boolean sameAdText = false;

        if (ad1 != null && ad2 != null && ad1.getAdView() != null && ad2.getAdView() != null) {
            final TextView adView1 = (TextView) ad1.getAdView().findViewById(R.id.applock_ad_body);
            final TextView adView2 = (TextView) ad2.getAdView().findViewById(R.id.applock_ad_body);

            if (adView1.getText() != null && !adView1.getText().toString().isEmpty() &&
                    adView2.getText() != null && !adView2.getText().toString().isEmpty()) {
                AppLockLog.logInfo("ad1:" + adView1.getText().toString());
                AppLockLog.logInfo("ad2:" + adView2.getText().toString());
                sameAdText = adView1.getText().toString().equals(adView2.getText().toString());
            }
        }

        return sameAdText;
    }

    private void releaseCurrentAd() {
        AppLockLog.logInfo("release AD");
        if (currentAd != null) {
            currentAd.release();
        }
        // The slot is set to null even when it was already empty.
        currentAd = null;
    }

    private void releasePreviousAd() {
        AppLockLog.logInfo("release previous AD");
        if (previousAd != null) {
            previousAd.release();
        }
        previousAd = null;
    }

    private void releaseEventAd() {
        AppLockLog.logInfo("release AD");
        if (eventAd != null) {
            eventAd.release();
        }
        eventAd = null;
    }

    private void releaseFingerprintAd() {
        AppLockLog.logInfo("release AD");
        if (fingerprintAd != null) {
            fingerprintAd.release();
        }
        fingerprintAd = null;
    }
}
