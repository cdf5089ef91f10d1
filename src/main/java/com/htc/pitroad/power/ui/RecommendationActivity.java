/*
 * Shows power-saving recommendations as a usage chart and an expandable list of apps grouped by
 * optimization type, and applies the checked ones when the user taps optimize. onCreate wires the
 * views, shows the action bar progress spinner and starts a RetrieveDataSetTask that is handed
 * this activity; onDataLoaded later fills the chart and list, while postRetry and
 * showNoAvailableData cover a retry or a load that yields nothing. The entry animation waits for
 * the first global layout so measured sizes are known. On optimize, a worker thread applies the
 * settings while the UI scrolls the list to the top and collapses it; the collapse end opens the
 * result page, and whichever of the two finishes second closes the activity through the shared
 * mShouldFinish flag.
 */
package com.htc.pitroad.power.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.LineData;
import com.htc.lib1.cc.widget.ActionBarHelper;
import com.htc.pitroad.R;
import com.htc.pitroad.bi.TrackerProvider;
import com.htc.pitroad.bi.activity.ActivityNames;
import com.htc.pitroad.landingpage.helper.AppInfoServiceHelper;
import com.htc.pitroad.landingpage.helper.PrefsHelper;
import com.htc.pitroad.optfgapp.util.OfaUtils;
import com.htc.pitroad.power.adapter.RecommendationListAdapter;
import com.htc.pitroad.power.chart.PowerDataSets;
import com.htc.pitroad.power.helper.PowerUtil;
import com.htc.pitroad.power.listener.RecommendationChildClickListener;
import com.htc.pitroad.power.model.AppPowerStat;
import com.htc.pitroad.power.model.PowerGroup;
import com.htc.pitroad.power.task.RetrieveDataSetTask;
import com.htc.pitroad.power.widget.DateStripView;
import com.htc.pitroad.power.widget.PowerChart;
import com.htc.pitroad.power.widget.PowerChartLine;
import com.htc.pitroad.result.ads.AdHelper;
import com.htc.pitroad.result.activity.ResultActivity;
import com.htc.pitroad.util.ActionBarUtil;
import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;
import com.htc.pitroad.widget.amazingui.util.DensityUtil;
import com.htc.pitroad.widget.amazingui.staff.IndexedLayoutAnimationController;
import com.htc.pitroad.widget.circlebutton.CircleButton;
import com.htc.pitroad.widget.parallaxlistview.CustomRelativeWrapper;
import com.htc.pitroad.widget.parallaxlistview.ParallaxExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * getWrapper reports this screen to TrackerProvider under ActivityNames.Recommendation.
 */
public class RecommendationActivity extends Activity implements TrackerProvider {
    /**
     * Time taken by animateListCollapse to push the list down by its full height, counted after
     * BEFORE_LIST_COLLAPSE_DELAY_MS.
     */
    private static final long LIST_COLLAPSE_ANIM_DURATION_MS = 300L;
    /**
     * Duration of each child's downward slide in animateListOut.
     */
    private static final long LIST_CHILD_EXIT_ANIM_DURATION_MS = 350L;
    private static final long BEFORE_LIST_COLLAPSE_DELAY_MS = 50L;
    /**
     * The chart header line and empty text fade in this long after the entry set starts, so the
     * fade runs from 500 ms to 1200 ms.
     */
    private static final long CHART_LINE_ALPHA_START_DELAY_MS = 500L;
    private static final long ENTER_ANIM_DATE_DURATION_MS = 700L;
    private static final long LINE_CHART_LINE_DURATION_MS = 1000L;
    /**
     * Start delay of the power line slide; with LINE_CHART_LINE_DURATION_MS it ends at 1300 ms,
     * which is also when the chart visibility animator begins.
     */
    private static final long LINE_CHART_ANIMATION_MINIMUM_DELAY_MS = 300L;
    /**
     * Kept as int because it serves both as the visibility animator's duration and as the
     * startDelayedDraw argument; the entry set therefore ends at 1300 + 2500 = 3800 ms.
     */
    private static final int LINE_CHART_DELAYDRAW_MS = 2500;
    private String mTitle;
    private String mSubTitle;
    private ActionBarHelper spinnerHelper = null;
    /**
     * Replaced wholesale by setOptimizerData when a load completes; bindChartData, updateListView
     * and getTotalSavingTime all read from it.
     */
    private PowerDataSets mOptimizerData = new PowerDataSets();
    /**
     * At most one load is referenced at a time; cancelTask clears it before runTask creates the
     * next.
     */
    private RetrieveDataSetTask mLoadTask = null;
    private CustomRelativeWrapper mHeaderWrapper = null;
    private CircleButton mOptimizeButton = null;
    private CircleButton mStopButton = null;
    private PowerChart mLineChart;
    private ParallaxExpandableListView mListView = null;
    private RecommendationListAdapter mAdapter = null;
    /**
     * This same list instance is passed to the adapter, so updateListView clears and refills it in
     * place and then notifies the adapter instead of assigning a new list.
     */
    private ArrayList<PowerGroup> mGroups = new ArrayList<PowerGroup>();
    private DateStripView mDateStripView = null;
    /**
     * Set on the first optimize tap and never reset here, so the optimize work starts at most once
     * per activity instance.
     */
    private boolean mOptimizing = false;
    /**
     * Passed to each new task before being incremented, so successive loads receive 0, 1, 2 and so
     * on.
     */
    private int mRetryCount = 0;
    private RelativeLayout mChartHeaderLine = null;
    private TextView mEmptyText = null;
    private PowerChartLine mPowerLine = null;
    private FrameLayout mListBackground = null;
    private AnimatorSet mEnterAnimatorSet = null;
    private AnimatorSet mExitAnimatorSet = null;
    /**
     * Two-sided finish handshake between the optimize thread and the collapse animation; reset to
     * false when optimizing starts and read and set only through markSideDone.
     */
    private boolean mShouldFinish = false;
    /**
     * Taken from the "FromPlace" extra and 0 when absent; the value 2 makes doOptimize reset the
     * power notification trigger count.
     */
    private int mLaunchedFrom = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logDebug("[Pw]RecommendationActivity", "onCreate+");

        initFromIntent();
        // Passing 0 for both animations turns off the default window transition, leaving the
        // custom entry animation as the only visible motion.
        overridePendingTransition(0, 0);

        setContentView(R.layout.activity_recommendation);
        mTitle = getResources().getString(R.string.title_activity_recommendation);
        mSubTitle = getResources().getString(R.string.sub_title_activity_recommendation);
        // The theme context is created before the action bar helper is built from this activity.
        ActionBarUtil.createThemeContext(this);
        setTitle(mTitle);
        spinnerHelper = ActionBarUtil.createActionBar(this, true, true, mSubTitle);
        mHeaderWrapper = (CustomRelativeWrapper) findViewById(R.id.recommendation_header);
        mOptimizeButton = (CircleButton) findViewById(R.id.BtnOptimize);
        mStopButton = (CircleButton) findViewById(R.id.BtnRecommendStop);
        mLineChart = (PowerChart) findViewById(R.id.line_chart);
        mDateStripView = (DateStripView) findViewById(R.id.date_strip_view);
        mChartHeaderLine = (RelativeLayout) findViewById(R.id.chart_header_line);
        mEmptyText = (TextView) findViewById(R.id.power_text_empty);
        mPowerLine = (PowerChartLine) findViewById(R.id.line_chart_power);
        mListBackground = (FrameLayout) findViewById(R.id.recommend_list_background);

        // Show progress at the beginning
        spinnerHelper.getContainer().setProgressVisibility(View.VISIBLE);

        // Must run after mLineChart is found, since it recolors and scales the chart's existing
        // left-axis limit lines.
        setupChartAxes();
        setupListView();

        // Run Task
        runTask();

        // The application context is used for the ad so it is not tied to this activity's context.
        AdHelper.getInstance().initAd(getApplicationContext(), AdHelper.AdPlacement.Power);
        PowerUtil.markRecommendationShown(this);
        PowerUtil.updateRecommendationState(this);
    }

    /**
     * Without extras mLaunchedFrom keeps its default of 0.
     */
    private void initFromIntent() {
        LogUtil.logDebug("[Pw]RecommendationActivity" , "init_Status+");
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        if(b != null){
            mLaunchedFrom = b.getInt("FromPlace", 0);
            LogUtil.logDebug("[Pw]RecommendationActivity" , "From=[" + mLaunchedFrom + "]");
        }
    }

    /**
     * Sets data for optimizer
     */
    public void setOptimizerData(PowerDataSets data) {
        mOptimizerData = data;
    }

    private void setupChartAxes() {
        // Each limit line on the left axis gets the separator color and a scale adjustment; with
        // no limit lines the loop does nothing.
        List<LimitLine> limitLines = mLineChart.getAxisLeft().getLimitLines();
        for (LimitLine line : limitLines) {
            line.setLineColor(ContextCompat.getColor(this, R.color.sperated_line_color));
            PowerUtil.adjustChartScale(line, this);
            LogUtil.logDebug("[Pw]RecommendationActivity", "The line width=[" + line.getLineWidth() + "] pixels");
        }
    }

    private void setupListView() {
        mListView = (ParallaxExpandableListView) findViewById(R.id.recommend_listview);
        mAdapter = new RecommendationListAdapter(this, mGroups);
        mListView.setAdapter(mAdapter);
        mListView.setOnChildClickListener(new RecommendationChildClickListener());

        // The listener removes itself on its first call, so the entry animation starts exactly
        // once and only after layout, when getMeasuredWidth returns real sizes for the off-screen
        // start positions.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                startEntryAnimation();
            }
        });
    }

    /**
     * Run task to retrieve data
     */
    private void runTask() {
        LogUtil.logDebug("[Pw]RecommendationActivity", "runTask+ mRetryCount=[" + mRetryCount + "]");
        // Cancel previous task
        cancelTask();

        mLoadTask = new RetrieveDataSetTask(this, mRetryCount);
        mLoadTask.execute();
        mRetryCount ++;
    }

    @Override
    protected void onDestroy() {
        // Cancelling the load here stops it from calling back into an activity that is being
        // destroyed.
        AdHelper.getInstance().clearAd();
        cancelTask();
        super.onDestroy();
    }

    /**
     * Only a task in the RUNNING state gets cancel(true), which may interrupt its worker thread;
     * the reference is cleared in every case.
     */
    private void cancelTask() {
        if (mLoadTask != null && mLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
            LogUtil.logDebug("[Pw]RecommendationActivity", "cancelTask");
            mLoadTask.cancel(true);
        }
        mLoadTask = null;
    }

    /**
     * Processes if inappropriate things happen
     */
    public void showNoAvailableData() {
        LogUtil.logDebug("[Pw]RecommendationActivity", "showNoAvailableData+");
        spinnerHelper.getContainer().setProgressVisibility(View.GONE);
    }

    /**
     * Posts a retry task
     */
    public void postRetry() {
        LogUtil.logDebug("[Pw]RecommendationActivity", "postRetry+");
        // Posting to the main looper makes runTask, and so AsyncTask.execute, run on the UI thread
        // whatever thread calls postRetry.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                LogUtil.logDebug("[Pw]RecommendationActivity", "run+");
                // Run data loader
                runTask();
                LogUtil.logDebug("[Pw]RecommendationActivity", "run-");
            };
        });
    }

    /**
     * Processes on post to execute
     */
    public void onDataLoaded(PowerDataSets data) {
        LogUtil.logDebug("[Pw]RecommendationActivity", "postPostExecute+");
        spinnerHelper.getContainer().setProgressVisibility(View.GONE);
        setOptimizerData(data);

        bindChartData();

        updateListView();

        startListAnimation();

    }

    /**
     * Binds data to chart
     */
    private void bindChartData() {
        // The usage chart is built before getDataSets is read, and refreshChart then adds the
        // optimizable chart and redraws.
        mOptimizerData.buildUsageChart(this);

        mLineChart.setData(new LineData(mOptimizerData.getDataSets()));
        refreshChart();
    }

    /**
     * Updates list views
     */
    private void updateListView() {
        LogUtil.logDebug("[Pw]RecommendationActivity", "updateListView+");
        // Clearing first keeps repeated loads from adding duplicate groups.
        mGroups.clear();
        Resources res = getResources();
        // Build list for BOB
        if(mOptimizerData.getBackgroundUsage().getApps()!=null &&
                mOptimizerData.getBackgroundUsage().getApps().size()>0){
            LogUtil.logDebug("[Pw]RecommendationActivity", "Have background list and size=["+mOptimizerData.getBackgroundUsage().getApps().size()+"]");
            PowerGroup group = new PowerGroup(res.getString(R.string.background_optimizer), res.getString(R.string.background_optimizer_subtitle),
                    2);
            group.setApps(mOptimizerData.getBackgroundUsage().getApps());
            mGroups.add(group);
        }

        // Build list for FOB
        if(mOptimizerData.getForegroundUsage().getApps()!=null &&
                mOptimizerData.getForegroundUsage().getApps().size()>0){
            LogUtil.logDebug("[Pw]RecommendationActivity", "Have foreground list and size=["+mOptimizerData.getForegroundUsage().getApps().size()+"]");
            PowerGroup group = new PowerGroup(res.getString(R.string.foreground_optimizer), res.getString(R.string.foreground_optimizer_subtitle),
                    1);
            group.setApps(mOptimizerData.getForegroundUsage().getApps());
            mGroups.add(group);
        }

        // Build list for Clound
        if(mOptimizerData.getCloudUsage().getApps()!=null &&
                mOptimizerData.getCloudUsage().getApps().size()>0){
            LogUtil.logDebug("[Pw]RecommendationActivity", "Have cloud list and size=["+mOptimizerData.getCloudUsage().getApps().size()+"]");
            PowerGroup group = new PowerGroup(res.getString(R.string.clound_computing_optimizer), res.getString(R.string.clound_computing_subtitle),
                    3);
            group.setApps(mOptimizerData.getCloudUsage().getApps());
            mGroups.add(group);
        }
        
        // Every group is marked hidden before the adapter is told of the change.
        for(PowerGroup group:mGroups){
            group.setHidden(true);
        }

        // The adapter is notified before expanding so getGroupCount reflects the new groups.
        mAdapter.notifyDataSetChanged();
        expandListGroups();
    }

    private void expandListGroups() {
        LogUtil.logDebug("[Pw]RecommendationActivity", "setListViewExpaneded+");
        // Expands each group that is not already expanded, so every recommendation is visible
        // without a tap.
        for (int groupPos = 0; groupPos < mAdapter.getGroupCount(); ++groupPos) {
            boolean isGroupExpanded = mListView.isGroupExpanded(groupPos);
            if (!isGroupExpanded) {
                mListView.expandGroup(groupPos);
            }
        }
    }

    /**
     * Refreshes chart for optimizable list
     */
    public void refreshChart() {
        LogUtil.logDebug("[Pw]RecommendationActivity", "refreshChart+");
        mOptimizerData.buildOptimizableChart(this);

        mLineChart.invalidate();
    }

    /**
     * Handles stop button on click
     */
    public void onStopClicked(View v) {
        LogUtil.logDebug("[Pw]RecommendationActivity", "User click stop!!");
        finish();
    }

    /**
     * Handles opt button on click
     */
    public void onOptimizeClicked(View v) {
        LogUtil.logDebug("[Pw]RecommendationActivity", "User click optimize button!!");
        mListView.setEnabled(false);
        if(!mOptimizing){
            mOptimizing = true;
            mShouldFinish = false;

            scrollListToTopThenAnimate();

            new Thread() {
                public void run() {
                    doOptimize();
                };
            }.start();
        }
    }

    /**
     * Runs on the worker thread started by onOptimizeClicked: it applies the checked apps, clears
     * the unread flag and, for launch source 2, resets the notification trigger count before
     * taking its side of the finish handshake.
     */
    private void doOptimize() {
        LogUtil.logDebug("[Pw]RecommendationActivity", "doOptimize+ mLaunchedFrom=[" + mLaunchedFrom + "]");

        applyCheckedItems();
        PrefsHelper.saveBoolean(this, "UNREAD_COUNT_FLAG", false);
        if (mLaunchedFrom == 2) {
            PowerUtil.setPowerNotificationTriggerCount(getApplicationContext(), 0);
        }

        // Whichever of the optimize thread and the collapse animation ends last finishes the activity
        if (markSideDone()) {
            finish();
        }
    }

    /**
     * Synchronized so reading and setting the flag happen as one step. If the optimize thread
     * arrives first it gets false and returns; the collapse end then gets true and finishes the
     * activity, and the reverse order works the same way.
     */
    private synchronized boolean markSideDone() {
        boolean otherDone = mShouldFinish;
        mShouldFinish = true;
        return otherDone;
    }

    /**
     * Get total time to be extended for battery life
     * Sums the saving time of the foreground, background and cloud groups,
     * capped at 420
     */
    private int getTotalSavingTime() {
        // Used only to log how long the computation took.
        long start = System.currentTimeMillis();
        int totalTime = 0;

        long startHour = mOptimizerData.getStartHourTime();
        long endHour = mOptimizerData.getCurrentHourTime();

        int foregroundPower = 0;
        int backgroundPower = 0;
        int cloundPower = 0;

        for (PowerGroup group : mGroups) {
            if (group.getPriority() == 1) {
                foregroundPower = PowerUtil.getSavingTime(1,
                        group.getApps(), startHour, endHour);
            } else if (group.getPriority() == 2) {
                backgroundPower = PowerUtil.getSavingTime(2,
                        group.getApps(), startHour, endHour);
            } else if (group.getPriority() == 3) {
                cloundPower = PowerUtil.getSavingTime(3,
                        group.getApps(), startHour, endHour);
            }
        }
        totalTime = foregroundPower + backgroundPower + cloundPower;
        LogUtil.logDebug("[Pw]RecommendationActivity", "save OFA =[" + foregroundPower + "]"
                + " OBA=[" + backgroundPower + "]"
                + " Cloud=[" + cloundPower + "]"
                + " total=[" + totalTime + "]");

        if(totalTime > 420){
            totalTime = 420;
        }

        LogUtil.logDebug("[Pw]RecommendationActivity", "refined total=[" + totalTime + "], getTotalSavingTime run time=[" + (System.currentTimeMillis()-start) + "]");
        return totalTime;
    }

    /**
     * Every app whose isEnabled returns true is optimized with its group's priority as the type;
     * unchecked apps are only logged.
     */
    private void applyCheckedItems() {
        for (int i=0; i<mGroups.size(); ++i) {
            PowerGroup group = mGroups.get(i);
            final int type = group.getPriority();
            List<AppPowerStat> apps = group.getApps();
            for (AppPowerStat stat : apps) {
                LogUtil.logDebug("[Pw]RecommendationActivity", "apply type=[" + type + "]"
                        + " pkg=[" + stat.getPackageName() + "]"
                        + " checked=[" + stat.isEnabled() + "]");

                if (stat.isEnabled()) {
                    applyOptimization(type, stat.getPackageName());
                }
            }
        }
    }

    /**
     * Type 1 turns on OFA, type 2 sets the app power setting with mode 2, and type 3 enables the
     * app through the service helper; any other type does nothing.
     */
    private void applyOptimization(final int type, final String pkg) {
        switch (type) {
            case 1: {
                OfaUtils.setOfa(getApplicationContext(), pkg, true, true);
            }
            break;

            case 2: {
                AppInfoServiceHelper.getInstance().setAppPowerSetting(pkg, true, 2);
            }
            break;

            case 3: {
                AppInfoServiceHelper.getInstance().setAppEnabled(pkg, true);
            }
            break;
        }
    }

    /**
     * Snapshots the header view's drawing cache into a new bitmap and keeps it in PowerUtil; if no
     * cache can be built it logs a warning and stores nothing.
     */
    private void keepHeaderDrawable() {
        LogUtil.logDebug("[Pw]RecommendationActivity", "keepHeaderDrawable+");
        mHeaderWrapper.buildDrawingCache();
        if (mHeaderWrapper.getDrawingCache() == null) {
            LogUtil.logWarning("[Pw]RecommendationActivity", "keepHeaderDrawable+ NULL!!!, can't generate cache!!! Please check reason why!!!");
            return;
        }
        final Bitmap keep = Bitmap.createBitmap(mHeaderWrapper.getDrawingCache());
        PowerUtil.setKeptBitmap(keep);

        // The header image is written on its own thread so the save does not run on the UI thread
        // inside the collapse end callback.
        new Thread() {
            public void run() {
                PowerUtil.saveHeaderImage(RecommendationActivity.this, keep);
            };
        }.start();
    }

    /**
     * totalTime is the value already capped by getTotalSavingTime; the result page gets it with
     * the title and subtitle.
     */
    private void startResultPage(int totalTime) {
        LogUtil.logDebug("[Pw]RecommendationActivity", "startResultPage+");
        Intent intent = new Intent(this, ResultActivity.class);
        intent.putExtra("extra_from", "from_recommendation");
        intent.putExtra("extra_title", mTitle);
        intent.putExtra("extra_sub_title", mSubTitle);
        intent.putExtra("extra_power_extended", totalTime);
        startActivity(intent);
    }

    @Override
    public TrackerWrapper getWrapper() {
        return new TrackerWrapper(ActivityNames.Recommendation.name);
    }

    /**
     * Slides the date strip and the power line in from the left, fades in the chart header line
     * and empty text, shows the chart once the line has arrived, and morphs the optimize button
     * from the stop button when the whole set ends.
     */
    private void startEntryAnimation() {
        //animate header
        ObjectAnimator mHeaderAnimator = ObjectAnimator.ofFloat(mDateStripView, "translationX",
                -mDateStripView.getMeasuredWidth(), 0f);

        mHeaderAnimator.setDuration(ENTER_ANIM_DATE_DURATION_MS);
        mHeaderAnimator.setInterpolator(new ExpoOutInterpolator());


        //animate chart line
        ObjectAnimator mChartLineAnimator = ObjectAnimator.ofFloat(mPowerLine, "translationX",
                -mHeaderWrapper.getMeasuredWidth(), 0f);

        mChartLineAnimator.setDuration(LINE_CHART_LINE_DURATION_MS);
        mChartLineAnimator.setStartDelay(LINE_CHART_ANIMATION_MINIMUM_DELAY_MS);
        mChartLineAnimator.setInterpolator(new ExpoOutInterpolator());

        //animate alpha for last update
        ValueAnimator mChartLineHeaderAlphaAnimator = ValueAnimator.ofFloat(0f, 1f);
        mChartLineHeaderAlphaAnimator.setDuration(ENTER_ANIM_DATE_DURATION_MS);
        mChartLineHeaderAlphaAnimator.setStartDelay(CHART_LINE_ALPHA_START_DELAY_MS);
        mChartLineHeaderAlphaAnimator.setInterpolator(new LinearInterpolator());
        mChartLineHeaderAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) ((ValueAnimator) animation).getAnimatedValue();
                mChartHeaderLine.setAlpha(alpha);
                mEmptyText.setAlpha(alpha);
            }
        });

        //animate visibility of linechart
        ValueAnimator mChartVisibilityAnimator = ValueAnimator.ofInt(0, 1);
        mChartVisibilityAnimator.setDuration(LINE_CHART_DELAYDRAW_MS);
        mChartVisibilityAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (mLineChart != null) {
                    mLineChart.setVisibility(View.VISIBLE);
                    mLineChart.startDelayedDraw(LINE_CHART_DELAYDRAW_MS);
                }
            }
        });


        mEnterAnimatorSet = new AnimatorSet();
        // These three start together, and the visibility animator waits until the power line
        // animator ends.
        mEnterAnimatorSet.playTogether(mChartLineAnimator, mHeaderAnimator, mChartLineHeaderAlphaAnimator);
        mEnterAnimatorSet.play(mChartLineAnimator).before(mChartVisibilityAnimator);
        mEnterAnimatorSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Start positions and zero alpha are applied at set start so the views do not
                // flash at their final place before the first frame.
                mDateStripView.setTranslationX(-mDateStripView.getMeasuredWidth());
                mDateStripView.setVisibility(View.VISIBLE);

                mPowerLine.setTranslationX(-mHeaderWrapper.getMeasuredWidth());
                mPowerLine.setVisibility(View.VISIBLE);


                mChartHeaderLine.setVisibility(View.VISIBLE);
                mChartHeaderLine.setAlpha(0f);
                mEmptyText.setVisibility(View.VISIBLE);
                mEmptyText.setAlpha(0f);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs after the visibility animator ends, about 3800 ms after the set starts.
                super.onAnimationEnd(animation);
                mOptimizeButton.createChangeAnimator(
                    mStopButton)
                    .start();

            }
        });

        mEnterAnimatorSet.start();
    }

    /**
     * Each child slides up from the list's height over 650 ms, with the start of each child
     * staggered by the controller delay.
     */
    private void startListAnimation() {
        mListView.setVisibility(View.VISIBLE);

        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, mListView.getMeasuredHeight(), 0);
        translateAnimation.setInterpolator(new ExpoOutInterpolator());
        translateAnimation.setDuration(650);

        AnimationSet set = new AnimationSet(false);
        set.addAnimation(translateAnimation);

        IndexedLayoutAnimationController mAnimationController = new IndexedLayoutAnimationController(set);
        mAnimationController.setDelay(0.1f);

        mListView.setLayoutAnimation(mAnimationController);
        mListView.startLayoutAnimation();
    }

    /**
     * After 50 ms, over 300 ms, an offset rising from 0 to the list height pushes the list down
     * and grows the background to the same height, so the background fills the space the list
     * leaves. The list height is read once when this is called.
     */
    private void animateListCollapse() {
        // Show background here
        mListBackground.setVisibility(View.VISIBLE);

        ValueAnimator mListPushAnimator = ValueAnimator.ofInt(0, mListView.getHeight());
        mListPushAnimator.setDuration(LIST_COLLAPSE_ANIM_DURATION_MS);
        mListPushAnimator.setStartDelay(BEFORE_LIST_COLLAPSE_DELAY_MS);
        mListPushAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int height = (Integer) ((ValueAnimator) animation).getAnimatedValue();
                mListView.setTranslationY(height);

                ViewGroup.LayoutParams lp = mListBackground.getLayoutParams();
                lp.height = height;
                mListBackground.setLayoutParams(lp);
            }
        });

        mListPushAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // The saving time is computed and the header captured before the result page
                // starts, and only then does this side take its turn in the finish handshake.
                super.onAnimationEnd(animation);
                int totalTime = getTotalSavingTime();
                keepHeaderDrawable();
                startResultPage(totalTime);
                if (markSideDone()) {
                    finish();
                }
            }
        });

        mListPushAnimator.start();

        // The children's own exit slide runs at the same time as the push-down.
        animateListOut();

        //Hide buttons
        mOptimizeButton.animate().translationY(mOptimizeButton.getHeight() + DensityUtil.dpToPx(getResources(), 14.0f)).setDuration(200).start();
    }

    /**
     * Each child slides down half the list's height over 350 ms, staggered like the entry
     * animation but with order set to 1.
     */
    private void animateListOut() {
        mListView.setEnabled(false);

        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, mListView.getHeight() / 2.0f);
        translateAnimation.setInterpolator(new ExpoOutInterpolator());
        translateAnimation.setDuration(LIST_CHILD_EXIT_ANIM_DURATION_MS);

        AnimationSet set = new AnimationSet(false);
        set.addAnimation(translateAnimation);

        IndexedLayoutAnimationController mAnimationController = new IndexedLayoutAnimationController(set);
        mAnimationController.setDelay(0.1f);
        mAnimationController.setOrder(1);

        mListView.setLayoutAnimation(mAnimationController);
        mListView.startLayoutAnimation();
    }

    /**
     * Collapse starts at once only when the first visible position is 0 and either there are no
     * groups or the first child's top is 0. Otherwise, for example with the first child at top
     * -40, the list scrolls smoothly to the top and the collapse waits for the scroll to settle
     * there.
     */
    private void scrollListToTopThenAnimate() {
        mListView.setEnabled(false);
        int index = mListView.getFirstVisiblePosition();

        boolean flag = false;
        if (index == 0) {
            if (mGroups.isEmpty()) {
                animateListCollapse();
            } else {
                View firstChild = mListView.getChildAt(0);
                int top = firstChild.getTop();
                if (top == 0) {
                    animateListCollapse();
                } else {
                    flag = true;
                }
            }
        } else {
            flag = true;
        }

        // Scroll back to the top first, then collapse once scrolling has stopped
        if (flag) {
            mListView.smoothScrollToPosition(0);
            mListView.setParallaxScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    switch (scrollState) {
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            // An idle state away from position 0 keeps the listener in place to
                            // wait for the next idle.
                            if (view.getFirstVisiblePosition() == 0) {
                                // The listener is removed before scheduling so a later idle cannot
                                // start a second collapse.
                                mListView.setParallaxScrollListener(null);
                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        animateListCollapse();
                                    }
                                }, 150);
                            }
                            break;
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
        }
    }
}
