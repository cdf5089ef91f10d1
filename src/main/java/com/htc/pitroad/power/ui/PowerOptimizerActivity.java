/*
 * Runs the power optimizer screen: remaining battery time, an animated power circle, an expandable
 * list of policies grouped by integer key, and a floating button that opens
 * RecommendationActivity. Creating the options menu starts GetPowerOptimizeAppsTask. The setters
 * store charging state, remaining time, extend minutes and button visibility, and onPostExecute
 * applies them and refreshes the list. The first global layout plays the entrance animation, and
 * the circle's onComplete callback sets animationFinished, which later decides whether new extend
 * time is shown directly and whether list refreshes animate. A button tap scrolls the list to the
 * top and plays a set of exit animators, then starts the next activity when a 500 ms timer ends,
 * unless onPause cancels it first.
 */
package com.htc.pitroad.power.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.htc.lib1.cc.widget.ActionBarHelper;
import com.htc.pitroad.R;
import com.htc.pitroad.autostart.util.AutoStartUtils;
import com.htc.pitroad.bi.TrackerProvider;
import com.htc.pitroad.bi.activity.ActivityNames;
import com.htc.pitroad.landingpage.helper.PromoteDialogHelper;
import com.htc.pitroad.power.adapter.PowerOptimizerListAdapter;
import com.htc.pitroad.power.helper.PowerDialogHelper;
import com.htc.pitroad.power.helper.PowerOptimizerUtils;
import com.htc.pitroad.power.helper.PowerUtil;
import com.htc.pitroad.power.listener.PowerOptimizerChildClickListener;
import com.htc.pitroad.power.model.PowerPolicy;
import com.htc.pitroad.power.task.GetPowerOptimizeAppsTask;
import com.htc.pitroad.util.ActionBarUtil;
import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.power.widget.powercircle.PowerCircleView;
import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;
import com.htc.pitroad.widget.amazingui.util.DensityUtil;
import com.htc.pitroad.widget.amazingui.staff.AmazingDirector;
import com.htc.pitroad.widget.amazingui.staff.IndexedLayoutAnimationController;
import com.htc.pitroad.widget.circlebutton.CircleButton;
import com.htc.pitroad.widget.parallaxlistview.CustomRelativeWrapper;
import com.htc.pitroad.widget.parallaxlistview.ParallaxExpandableListView;

import java.util.List;
import java.util.TreeMap;

public class PowerOptimizerActivity extends Activity implements TrackerProvider {
    private final static String TAG = "PowerOptimizerActivity";
    private ActionBarHelper actionBar = null;
    private ParallaxExpandableListView listView = null;
    private PowerOptimizerListAdapter adapter = null;
    /**
     * The key is a PowerPolicy.ApplyState ordinal (see setStateIntoBubble). The adapter receives
     * this same map in onCreate, and getGroupedData returns this instance rather than a copy.
     */
    private TreeMap<Integer, List<PowerPolicy>> groupedData = new TreeMap<>();
    private GetPowerOptimizeAppsTask loadTask = null;
    private TextView remainTimeText = null;
    private PowerCircleView powerCircle = null;
    /**
     * While this is null and isCharging is false, onPostExecute leaves the remaining-time text
     * unchanged.
     */
    private String remainingTime = null;
    private boolean isCharging = false;
    /**
     * Minutes capped at 420 by setTotalExtendTime; onPostExecute stops the circle loop when this
     * is 0.
     */
    private int totalExtendTime = 0;

    private boolean showRecommendationButton = false;
    /**
     * Set by launchRecommendation and cleared when the launch timer ends or is cancelled, or in
     * onPause. It blocks a second launch while one is running and decides whether the timer's end
     * starts RecommendationActivity.
     */
    private boolean launching = false;

    private CustomRelativeWrapper powerProgressLayout = null;
    private FrameLayout headerFrame = null;
    private CircleButton recommendationButton = null;
    private CircleButton ghostButton = null;
    /**
     * transitionAnimator, launchAnimator and headerHeightAnimator are built in startExitAnimation;
     * launchAnimator is the 500 ms timer that onPause cancels.
     */
    private Animator transitionAnimator = null;
    private ValueAnimator launchAnimator = null;
    private ValueAnimator headerHeightAnimator = null;

    /**
     * Pixel heights of the header background before and after the exit animation, converted from
     * 257.5 dp and 178 dp in onCreate; the int cast drops any fraction.
     */
    private int headerExpandedHeight = 0;
    private int headerCollapsedHeight = 0;

    /**
     * False from the start of the entrance until the circle's onComplete fires or onResume
     * restores the entered state.
     */
    private boolean animationFinished = false;

    private PowerOptimizerChildClickListener childClickListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passing 0 for both animations turns off the window transition, leaving the custom
        // entrance animation as the only visible one.
        this.overridePendingTransition(0, 0);
        setContentView(R.layout.activity_power_optimizer);
        headerExpandedHeight = (int) DensityUtil.dpToPx(getResources(), 257.5f);
        headerCollapsedHeight = (int) DensityUtil.dpToPx(getResources(), 178f);
        remainTimeText = (TextView) findViewById(R.id.remain_time);
        powerProgressLayout = (CustomRelativeWrapper) findViewById(R.id.powerProgressLayout);

        headerFrame = (FrameLayout) findViewById(R.id.power_optimizer_activity_frame_header_bg);

        recommendationButton = (CircleButton) findViewById(R.id.power_optimizer_activity_btn_recommendation);
        recommendationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchRecommendation();
            }
        });
        // The ghost button serves only as the target of the overlay animation built in
        // startExitAnimation, so it takes no focus or clicks.
        ghostButton = (CircleButton) findViewById(R.id.power_optimizer_btn_ghost);
        ghostButton.setFocusable(false);
        ghostButton.setClickable(false);

        powerCircle = (PowerCircleView) findViewById(R.id.power_circle);
        powerCircle.setOnPowerCircleListener(powerCircleListener);

        ActionBarUtil.createThemeContext(this);
        actionBar = ActionBarUtil.createActionBar(PowerOptimizerActivity.this, true, true);

        listView = (ParallaxExpandableListView) findViewById(R.id.power_optimizer_listview);
        listView.setParallaxView(powerProgressLayout);
        listView.addOverlayView(recommendationButton);
        listView.setTouchThro(true);
        adapter = new PowerOptimizerListAdapter(this, groupedData);
        listView.setAdapter(adapter);
        childClickListener = new PowerOptimizerChildClickListener(this);
        listView.setOnChildClickListener(childClickListener);

        // The entrance animation reads measured sizes such as the text height, so it waits for the
        // first global layout and unregisters the listener at once so later layouts don't replay
        // it.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        PowerOptimizerActivity.this.getWindow().getDecorView().
                                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        animateEntrance();
                    }
                }
        );

        PowerUtil.clearPowerBadge(this);
        LogUtil.logDebug(TAG, "onCreate+");
    }

    /**
     * The synchronized method and the launching flag allow one launch at a time, so taps while a
     * launch is running are ignored.
     */
    private synchronized void launchRecommendation() {
        LogUtil.logDebug(TAG, "launchRecommendation+");
        if (!launching) {
            launching = true;
            scrollToTopThenLaunch();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.logDebug(TAG, "onResume+");

        recommendationButton.restoreFromOverlay();

        // Returning after the exit animation leaves the circle in Exit, the list pushed down, the
        // header collapsed and the text slid away. When the circle is in Exit, or has entered
        // under a Cut, this block snaps everything back to the entered layout without replaying
        // the animation.
        if ((powerCircle != null
                && powerCircle.getSceneStatus() == AmazingDirector.SceneStatus.Enter
                && powerCircle.getDirectorStatus() == AmazingDirector.DirectorStatus.Cut)
                || powerCircle.getSceneStatus() == AmazingDirector.SceneStatus.Exit) {

            powerCircle.resetToExit();
            powerCircle.cutToEnter();

            // Setting the flag here makes setTotalExtendTime and refreshListView behave as they do
            // after a completed entrance.
            animationFinished = true;
            if (listView != null) {
                listView.setTranslationY(0f);
                listView.setEnabled(true);
            }
            if (headerFrame != null) {
                ViewGroup.LayoutParams layoutParams = headerFrame.getLayoutParams();
                layoutParams.height = headerExpandedHeight;
                headerFrame.setLayoutParams(layoutParams);
            }

            if (remainTimeText != null) {
                remainTimeText.setTranslationY(0f);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.logDebug(TAG, "onPause+");

        // Listeners are removed before cancel, so cancelling here neither starts
        // RecommendationActivity nor runs the cancel handler. The launching flag is reset here.
        if (launchAnimator != null) {
            launchAnimator.removeAllListeners();
            launchAnimator.cancel();
            launching = false;
            transitionAnimator = null;
        }
    }

    @Override
    protected void onDestroy() {
        LogUtil.logDebug(TAG, "onDestroy+");

        if (powerCircle != null) {
            // The listener is cleared before release so the circle keeps no callback into this
            // activity.
            powerCircle.setOnPowerCircleListener(null);
            powerCircle.release();
        }
        if (loadTask != null) {
            // cancel(true) also requests interruption of a running load, and the reference is
            // dropped afterwards.
            loadTask.cancel(true);
            loadTask = null;
        }
        if (childClickListener != null) {
            LogUtil.logDebug(TAG, "[onDestroy] release showing dialog");
            childClickListener.releaseShowingDialog();
        }
        PromoteDialogHelper.getInstance().dismissQuickTip();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        LogUtil.logDebug(TAG, "onCreateOptionsMenu++");
        getMenuInflater().inflate(R.menu.menu_auto_start, menu);
        // Loading starts here rather than in onCreate. Each call creates and executes a new task
        // and replaces loadTask.
        runTask();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true, and other ids return the superclass result.
        boolean retValue = true;
        switch (item.getItemId()) {
            case R.id.action_set_auto_stop:
                AutoStartUtils.showScheduleDialog(this);
                break;
            case R.id.action_set_reminder_setup:
                AutoStartUtils.showReminderDialog(this);
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }

        return retValue;
    }

    public TreeMap<Integer, List<PowerPolicy>> getGroupedData() {
        return groupedData;
    }

    public void refreshListView() {
        LogUtil.logDebug(TAG, "refreshListView+");
        LogUtil.logDebug(TAG, "refreshListView+ mListDataChild:" + getGroupedData().size());

        // removeEmptyGroups runs before notifyDataSetChanged, so the list is redrawn from the
        // pruned data before its groups are expanded.
        if (adapter != null) {
            adapter.removeEmptyGroups();
            adapter.notifyDataSetChanged();
            expandListGroups();

            // Data that arrives while the entrance is still running (circle not Cut and
            // animationFinished false) slides in with the list layout animation; after that, the
            // list only updates in place.
            if (powerCircle.getDirectorStatus() != AmazingDirector.DirectorStatus.Cut
                    && !animationFinished) {
                animateListLayout();
            }
        }
    }

    private void expandListGroups() {
        LogUtil.logDebug(TAG, "setListViewExpaneded+");
        // The loop uses the adapter's current group count, so it runs after notifyDataSetChanged;
        // groups that are already open are left alone.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (!listView.isGroupExpanded(i))
                listView.expandGroup(i);
        }
    }

    private void runTask() {
        LogUtil.logDebug(TAG, "runTask+");
        loadTask = new GetPowerOptimizeAppsTask(this);
        loadTask.execute();
    }

    public void onPostExecute() {
        LogUtil.logDebug(TAG, "onPostExecute+");

        if (remainTimeText != null) {
            // Charging takes priority: when isCharging is true, the charging string is shown even
            // if remainingTime is set.
            if (isCharging) {
                remainTimeText.setText(getString(R.string.power_optimizer_head_charging));
            } else if (remainingTime != null) {
                remainTimeText.setText(
                        String.format(
                                getString(R.string.power_optimizer_head_remaining_time),
                                remainingTime));
            } else {
                LogUtil.logDebug(TAG, "Not charging and can't get time");
            }
        }

        if (powerCircle != null) {
            // Zero extend minutes stops the circle's loop, and any other value, including a
            // negative one, is passed on as the total.
            if (totalExtendTime == 0) {
                powerCircle.stopLoop();
            } else {
                powerCircle.setTotalMinutes(totalExtendTime);
            }
        }

        refreshListView();
    }

    public void setRemainingTime(String remainingTime) {
        this.remainingTime = remainingTime;
        LogUtil.logDebug(TAG, "setRemainingTime:" + this.remainingTime);
    }

    public void setIsCharging(boolean isCharging) {
        this.isCharging = isCharging;
        LogUtil.logDebug(TAG, "setIsCharging:" + this.isCharging);
    }

    /**
     * For example, 500 stores 420 and 90 stores 90; negative values are stored as given.
     */
    public void setTotalExtendTime(int time) {
        LogUtil.logDebug(TAG, "[setTotalExtendTime] time (min):" + time);
        // the extend time shown is capped at 420 minutes
        if (time > 420) {
            totalExtendTime = 420;
        } else {
            totalExtendTime = time;
        }

        LogUtil.logDebug(TAG, "setTotalExtendTime:" + totalExtendTime);

        // Before the circle finishes its entrance the value is only stored, and onComplete later
        // shows it through setStateIntoBubble; after that, the value is shown at once.
        if (animationFinished && powerCircle != null) {
            powerCircle.showTime(totalExtendTime);
            setStateIntoBubble();
        }
    }

    public void setShowRecommendationButton(boolean show) {
        showRecommendationButton = show;
    }

    /**
     * The tip appears only while the button is visible. Any exception from the dialog helper is
     * logged and swallowed, so it never escapes the show animation's end handler.
     */
    private void showRecommendationTip() {
        try {
            if (recommendationButton != null
                    && recommendationButton.getVisibility() == View.VISIBLE) {
                PowerDialogHelper.getInstance().showRecommendation(
                        this,
                        recommendationButton);
            }
        } catch (Exception e) {
            LogUtil.logException(TAG, e.getMessage(), e);
        }
    }

    /**
     * Picks one of three bubble texts. A missing or empty APPLIED group asks the user to select.
     * Applied policies with a non-zero totalExtendTime, where allExtendTimesZero(list) is false,
     * show the extended text, and anything else shows analyzing. For example, two applied policies
     * with totalExtendTime 0 still show analyzing.
     */
    private void setStateIntoBubble() {
        LogUtil.logDebug(TAG, "setStateIntoBubble+");
        List<PowerPolicy> list = getGroupedData().get(PowerPolicy.ApplyState.APPLIED.ordinal());
        if (list == null || list.size() == 0) {
            LogUtil.logDebug(TAG, "[setStateIntoBubble] select");
            powerCircle.setPowerExtendInfo(getString(R.string.power_optimizer_head_description_suggest_select));
        } else if (totalExtendTime != 0 && !PowerOptimizerUtils.allExtendTimesZero(list)) {
            LogUtil.logDebug(TAG, "[setStateIntoBubble] extended");
            powerCircle.setPowerExtendInfo(getString(R.string.power_optimizer_head_description));
        } else {
            LogUtil.logDebug(TAG, "[setStateIntoBubble] analyzing");
            powerCircle.setPowerExtendInfo(getString(R.string.power_optimizer_head_description_analyzing));
        }
    }

    private void scrollToTopThenLaunch() {
        // Disabling the list blocks touches during the transition. If the list is scrolled (first
        // visible item not 0, or its top offset), it smooth-scrolls to the top and waits for an
        // idle state at position 0 before starting the exit; otherwise the exit starts at once.
        listView.setEnabled(false);
        if (listView.getFirstVisiblePosition() != 0
                || listView.getChildAt(0).getTop() != 0) {
            listView.smoothScrollToPosition(0);
            listView.setParallaxScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    switch (scrollState) {
                        case SCROLL_STATE_FLING:
                        case SCROLL_STATE_TOUCH_SCROLL:
                            break;
                        case SCROLL_STATE_IDLE:
                            if (view.getFirstVisiblePosition() == 0) {
                                // Resets the parallax header to its unscrolled position, then
                                // removes the listener so later idle events can't start a second
                                // exit; the exit itself starts 150 ms later.
                                powerProgressLayout.setTop(0);
                                powerProgressLayout.setClipY(0);
                                listView.setParallaxScrollListener(null);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        startExitAnimation();
                                    }
                                }, 150L);
                            }
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                }
            });
        } else {
            startExitAnimation();
        }
    }

    /**
     * Pushes the list down during the exit. Each child's layout animation moves it by half the
     * list height over 400 ms, while a separate animator raises the list's translationY from 0 to
     * its full height over 350 ms after a 100 ms delay. For a 1200 px list, children shift 600 px
     * and the list ends 1200 px lower.
     */
    private void animateListIn() {
        listView.setEnabled(false);
        float height = (float) listView.getHeight();
        Animation translateAnimation =
                new TranslateAnimation(0, 0, 0, height / 2);
        translateAnimation.setInterpolator(new ExpoOutInterpolator());
        translateAnimation.setDuration(400);

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(translateAnimation);

        IndexedLayoutAnimationController controller =
                new IndexedLayoutAnimationController(animationSet);
        // A delay of 0.1 staggers children by a fraction of the duration, and order 1 equals
        // LayoutAnimationController.ORDER_REVERSE.
        controller.setDelay(0.1f);
        controller.setOrder(1);
        listView.setLayoutAnimation(controller);
        listView.startLayoutAnimation();

        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, listView.getHeight());
        valueAnimator.setDuration(350);
        valueAnimator.setStartDelay(100);
        valueAnimator.setInterpolator(new ExpoOutInterpolator());
        valueAnimator.start();

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (Integer) animation.getAnimatedValue();
                listView.setTranslationY(val);
            }
        });
    }

    /**
     * Slides every child up from one list height below to its place over 650 ms, staggered by a
     * 0.1 delay fraction in the default order; the entrance uses it, as do refreshes that arrive
     * during the entrance.
     */
    private void animateListLayout() {
        Animation translateAnimation =
                new TranslateAnimation(0, 0, listView.getHeight(), 0);
        translateAnimation.setInterpolator(new ExpoOutInterpolator());
        translateAnimation.setDuration(650);

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(translateAnimation);

        IndexedLayoutAnimationController controller =
                new IndexedLayoutAnimationController(animationSet);
        controller.setDelay(0.1f);
        listView.setLayoutAnimation(controller);
        listView.startLayoutAnimation();
    }

    /**
     * Resets and plays the circle's enter, keeps the list disabled until onComplete, and slides
     * the remaining-time text up from its measured height to 0 over 600 ms after a 600 ms delay.
     */
    private void animateEntrance() {
        animationFinished = false;
        listView.setEnabled(false);
        powerCircle.resetToEnter();
        powerCircle.playEnter();

        ObjectAnimator remainTimeAnimator = ObjectAnimator
                .ofFloat(remainTimeText,
                        "translationY",
                        remainTimeText.getMeasuredHeight(),
                        0f);
        remainTimeAnimator.setDuration(600);
        remainTimeAnimator.setStartDelay(600);
        remainTimeAnimator.setInterpolator(new ExpoOutInterpolator());
        // When the animator starts, the text is made visible and placed at its starting offset, so
        // it appears below its final spot rather than at it.
        remainTimeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                remainTimeText.setVisibility(View.VISIBLE);
                remainTimeText.setTranslationY(remainTimeText.getMeasuredHeight());
            }
        });
        remainTimeAnimator.start();

        animateListLayout();
    }

    /**
     * Four animators run together. The header shrinks from expanded to collapsed height over 500
     * ms, the button's overlay animator targets ghostButton, the remaining-time text slides down
     * by its height over 600 ms, and launchAnimator counts from 0 to 1 over 500 ms with no update
     * listener, serving as a timer. The list is pushed down by animateListIn and the circle plays
     * its exit.
     */
    private void startExitAnimation() {
        transitionAnimator = recommendationButton.createOverlayAnimator(
                this,
                ghostButton,
                null,
                null
        );
        launchAnimator = ValueAnimator.ofInt(0, 1);
        launchAnimator.setDuration(500);
        launchAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // launching is checked again before RecommendationActivity starts with
                // launch_from_landingpage set to true, and the flag is then cleared for the next
                // tap.
                if (launching) {
                    Intent intent = new Intent(PowerOptimizerActivity.this,
                            RecommendationActivity.class);
                    intent.putExtra("launch_from_landingpage", true);
                    PowerOptimizerActivity.this.startActivity(intent);
                }

                launching = false;
                transitionAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                listView.setTranslationY(0f);
                launching = false;
                transitionAnimator = null;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        headerHeightAnimator = ValueAnimator.ofInt(headerExpandedHeight, headerCollapsedHeight);
        headerHeightAnimator.setDuration(500);
        headerHeightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (headerFrame != null) {
                    ViewGroup.LayoutParams layoutParams = headerFrame.getLayoutParams();
                    // Writing the layout params on each frame re-lays out the header at the
                    // animated height.
                    layoutParams.height = (int) animation.getAnimatedValue();
                    headerFrame.setLayoutParams(layoutParams);
                }
            }
        });

        ObjectAnimator remainTimeAnimator = ObjectAnimator
                .ofFloat(remainTimeText,
                        "translationY",
                        0f,
                        remainTimeText.getMeasuredHeight());
        remainTimeAnimator.setDuration(600);
        remainTimeAnimator.setInterpolator(new ExpoOutInterpolator());

        animateListIn();

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(headerHeightAnimator,
                transitionAnimator,
                launchAnimator,
                remainTimeAnimator);
        animatorSet.start();

        powerCircle.playExit();
    }

    /**
     * When the circle reports completion, this marks the entrance finished, re-enables the list
     * and sets the bubble text. It then either shows the recommendation button with its show
     * animation followed by the tip, or makes the button INVISIBLE, which keeps its layout space,
     * depending on showRecommendationButton.
     */
    private PowerCircleView.PowerCircleListener powerCircleListener =
            new PowerCircleView.PowerCircleListener() {
                @Override
                public void onComplete() {
                    animationFinished = true;
                    listView.setEnabled(true);
                    setStateIntoBubble();

                    if (showRecommendationButton) {
                        recommendationButton.setVisibility(View.VISIBLE);
                        Animator animator = recommendationButton.getFabShowAnimation();
                        animator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                showRecommendationTip();
                            }
                        });
                        animator.start();
                    } else {
                        recommendationButton.setVisibility(View.INVISIBLE);
                    }
                }
    };

    @Override
    public TrackerProvider.TrackerWrapper getWrapper() {
        return new TrackerProvider.TrackerWrapper(ActivityNames.PowerOptimizer.name);
    }
}
