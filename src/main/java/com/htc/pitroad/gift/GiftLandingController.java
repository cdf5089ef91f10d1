/*
 * Drives the gift pager on the landing page from the latest stored gift. Each onResume starts a
 * background AsyncTask that loads the gift and registers a receiver for the gift-update broadcast
 * sent by GiftMonitor. onPause cancels the load and unregisters. The loaded gift's status decides
 * whether the pager is visible and whether the coming or winners dialog is shown. The pager
 * appears only after activate() has also been called. All fields are touched on the main thread:
 * in the constructor, the lifecycle calls, onReceive and the AsyncTask's main-thread callbacks.
 */
package com.htc.pitroad.gift;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.view.View;

import com.htc.pitroad.R;
import com.htc.pitroad.gift.model.Gift;
import com.htc.pitroad.gift.util.GiftUtils;
import com.htc.pitroad.gift.widget.EmbeddedView;
import com.htc.pitroad.landingpage.activity.LandingPageActivity;
import com.htc.pitroad.landingpage.widget.awesomeindicator.AwesomeIndicator;
import com.htc.pitroad.landingpage.widget.awesomeslider.AwesomePager;
import com.htc.pitroad.landingpage.widget.awessomearrow.AwesomeArrow;
import com.htc.pitroad.util.LogUtil;

public class GiftLandingController {

    private LandingPageActivity activity = null;
    private Gift gift = null;
    /**
     * Status carried by a broadcast that arrived while a load was still running. The next finished
     * load applies it to its gift and clears it. Null means nothing is pending.
     */
    private Integer updatedState = null;
    /**
     * Set only for statuses 101 to 104, and true only for 102, or for 103 and 104 when the gift is
     * verified. See handleGift.
     */
    private boolean giftVisible = false;
    /**
     * Set by activate() and never cleared. updateVisibility needs both this and giftVisible before
     * it shows the pager.
     */
    private boolean activated = false;
    private AwesomeIndicator indicator = null;
    private AwesomeArrow arrow = null;
    private AwesomePager pager;
    private View indicatorView;
    /**
     * Ensures the jump to the done page happens at most once in this controller's life, so later
     * reloads don't keep moving the pager.
     */
    private boolean doneShown = false;

    public GiftLandingController(LandingPageActivity activity, EmbeddedView view, AwesomeIndicator indicator,
      AwesomeArrow arrow) {
        this.activity = activity;
        embeddedView = view;
        this.indicator = indicator;
        this.arrow = arrow;
        pager = (AwesomePager) activity.findViewById(R.id.landingpage_activity_viewpager);
        indicatorView = activity.findViewById(R.id.landingpage_activity_pager_indicator);
    }

    public void activate() {
        activated = true;
        // Re-evaluated here because a gift may already have been loaded and marked visible before
        // activation.
        updateVisibility();
    }

    public boolean isGiftVisible() {
        return giftVisible;
    }

    private EmbeddedView embeddedView;

    public void onResume() {
        loadGift();
        // Only senders holding this permission reach the receiver. It matches the permission
        // GiftMonitor.broadcastGiftUpdate sends with.
        activity.registerReceiver(statusReceiver, filter, "com.htc.permission.APP_DEFAULT", null);
    }

    public void onPause() {
        cancelLoad();
        // unregisterReceiver throws if the receiver isn't registered, for example when onPause
        // runs without a matching onResume. The exception is logged and swallowed.
        try {
            activity.unregisterReceiver(statusReceiver);
        } catch (Exception e) {
            LogUtil.logException("[Gift]", "onPause error", e);
        }
    }


    private void cancelLoad() {
        if (loadTask != null) {
            // cancel(true) stops onPostExecute from running for this task, so a stale load never
            // updates the view; onCancelled runs instead.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    private AsyncTask loadTask;

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.logDebug("[Gift]", "GiftLandingController receive new status");
            // no load running, start a new one
            if (loadTask == null) {
                loadGift();
            } else {
                // just post update once loadTask done.
                updatedState = intent.getIntExtra("extra_udpated_state", -1);
            }
        }
    };

    private IntentFilter filter = new IntentFilter();

    {
        // Instance initializers run before the constructor body, so the filter has its action
        // before onResume can register with it.
        filter.addAction("com.htc.pitroad.ACTION_GIFT_UPDATE");
    }

    private void loadGift() {
        // Any running load is cancelled first, so at most one task at a time can reach handleGift.
        cancelLoad();
        loadTask = new AsyncTask<Void, Void, Gift>() {
            @Override
            protected Gift doInBackground(Void... params) {
                return loadGiftInBackground(params);
            }

            @Override
            protected void onPostExecute(Gift gift) {
                handleGift(gift);
            }

            protected Gift loadGiftInBackground(Void... params) {
                return Gift.loadLatest(activity);
            }

            @Override
            protected void onCancelled() {
                // An older task that was cancelled and replaced must not clear the newer task's
                // reference, hence the identity check.
                if (loadTask == this) {
                    loadTask = null;
                }
            }

            protected void handleGift(Gift gift) {
                LogUtil.logDebug("[Gift]", "load gift in landing page:" + gift + ",update-state:" + String
                  .valueOf(updatedState));
                // A null result with a pending broadcast status triggers one reload, on the chance
                // that the record changed. A null result without one leaves the view as it is.
                if (gift == null) {
                    // if update-state available, maybe 'latest' gift remove, just try again as latest
                    if (updatedState != null) {
                        loadGift();
                        updatedState = null;
                    }
                } else if (!activity.isFinishing() && !activity.isDestroyed()) {
                    if (updatedState != null) {
                        // sync update gift status, whatever is newer
                        gift.setStatus(updatedState);
                        updatedState = null;
                    }
                    // -1 stands for "no gift loaded before". The first loaded gift therefore
                    // always counts as a status change, and its dialog may show.
                    final int statusBefore = GiftLandingController.this.gift != null ? GiftLandingController.this.gift
                      .getStatus() : -1;
                    final int statusNow = gift.getStatus();
                    // 100 changes nothing and doesn't replace the current gift. 101 to 104
                    // recompute visibility. Any other status only replaces the current gift.
                    switch (statusNow) {
                    case 100:
                        break;
                    case 101:
                    case 102:
                    case 103:
                    case 104:
                        // Examples: 101 always gives false, 102 always gives true, and 103 or 104
                        // give true only if gift.isVerified().
                        giftVisible = 101 != statusNow
                          && (102 == statusNow || gift.isVerified());
                        if (giftVisible) {
                            indicatorView.setVisibility(View.VISIBLE);
                            embeddedView.loadMainImage();
                            embeddedView.setGift(gift);
                            // Dialogs fire only when the status actually changed since the last
                            // load, and only if the gift's inform flag isn't set yet. The winners
                            // dialog needs 104 and the coming dialog needs 102.
                            if (!gift.isInformGiftResult()
                              && statusBefore != statusNow
                              && 104 == statusNow) {
                                GiftUtils.showWinnersDialog(activity, gift);
                            }
                            if (!gift.isInformNewGift()
                              && statusBefore != statusNow
                              && 102 == statusNow) {
                                GiftUtils.showComingDialog(activity, gift);
                            }
                            applyDoneState(gift);
                        }
                        updateVisibility();
                        // Stored after the dialog checks, so the comparison above used the
                        // previous gift's status.
                        GiftLandingController.this.gift = gift;
                        break;
                    default:
                        GiftLandingController.this.gift = gift;
                        break;
                    }
                }
                // The finished task clears the reference, so the next broadcast starts a fresh
                // load instead of only recording updatedState.
                if (loadTask == this) {
                    loadTask = null;
                }
            }
        }.execute(new Void[]{});
    }

    private void applyDoneState(Gift gift) {
        // Jumps to the done page only for an unverified gift with no EULA pending that has been
        // shared to DONE, and only once.
        if (!doneShown && null != gift
          && !gift.isVerified()
          && !gift.isShowEula()
          && gift.hasSharedTo(Gift.ShareTarget.DONE)) {
            // shared but not verified yet, just show done page
            doneShown = true;
            indicator.cutToEnter();
            // Page index 2 is switched to without animation; the alpha changes below make the
            // embedded view the only visible part.
            pager.setCurrentItem(2, false);
            embeddedView.setAlpha(1.f);
            indicator.setAlpha(0.f);
            arrow.setAlpha(0);
        }
    }

    private void updateVisibility() {
        // Both conditions must hold to show the pager. Otherwise paging is disabled, the pager is
        // reset to page 0 and hidden, so a later show starts from the first page.
        if (giftVisible && activated) {
            arrow.setCanShowed(true);
            arrow.showArrow();
            pager.setPagingEnabled(true);
            pager.setIndicatorShowed(true);
            pager.setVisibility(View.VISIBLE);
        } else {
            arrow.setCanShowed(false);
            pager.setPagingEnabled(false);
            pager.setIndicatorShowed(false);
            pager.setCurrentItem(0, false);
            pager.setVisibility(View.GONE);
        }
    }
}
