/*
 * Displays the processes that smart boost killed and the memory they freed, grouped by calendar
 * day. onCreate wires the views, shows a zero amount and plays an entrance animation. Creating the
 * options menu then starts LoadHistoryTask. On a worker thread, that task reads the controller's
 * cache and refills historyDates and processesByDate, which are the same list and map the adapter
 * was built with. applyResult runs on the UI thread: it picks the empty or list layout, sets the
 * radar and weekly texts, and finally calls updateViews so the smart boost state read from the
 * intent decides what stays visible.
 */
package com.htc.pitroad.boost.ui;

import android.animation.ValueAnimator;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.lib1.cc.widget.PopupBubbleWindow;
import com.htc.lib1.cc.widget.ActionBarHelper;
import com.htc.lib1.cc.widget.quicktips.QuickTipPopup;
import com.htc.pitroad.R;
import com.htc.pitroad.bi.activity.ActivityNames;
import com.htc.pitroad.boost.adapter.KilledProcessAdapter;
import com.htc.pitroad.boost.model.AppProcessKilledInfo;
import com.htc.pitroad.boost.model.ProcessWeight;
import com.htc.pitroad.boost.process.BoostAppUtil;
import com.htc.pitroad.boost.process.BoostPrefs;
import com.htc.pitroad.boost.process.DateUtils;
import com.htc.pitroad.boost.process.DateUtils.TimeRange;
import com.htc.pitroad.boost.process.RamSizeUtil;
import com.htc.pitroad.boost.service.SmartBoostController;
import com.htc.pitroad.util.ActionBarUtil;
import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;
import com.htc.pitroad.widget.amazingui.staff.IndexedLayoutAnimationController;
import com.htc.pitroad.widget.parallaxlistview.CustomRelativeWrapper;
import com.htc.pitroad.widget.parallaxlistview.ParallaxExpandableListView;
import com.htc.pitroad.widget.parallaxlistview.ParallaxScrollView;
import com.htc.pitroad.widget.scanningpanel.RadarDotPanel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SmartBoostSettingActivity extends BoostBaseActivity {
    private static final String TAG = "SmartBoostSettingActivity";
    private ParallaxExpandableListView historyList = null;
    private RadarDotPanel radarPanel = null;
    private ParallaxScrollView noHistoryView = null;
    private CustomRelativeWrapper progressLayout = null;
    private ImageView scanBackground = null;
    private KilledProcessAdapter historyAdapter = null;
    /**
     * Group keys, one per calendar day, each the killedAt of that day's earliest entry; sorted
     * newest first after a load. historyAdapter holds this same list, so it is cleared and
     * refilled, never replaced.
     */
    private List<Long> historyDates = new ArrayList();
    /**
     * Maps each key in historyDates to that day's entries, largest memorySize first; also held by
     * historyAdapter.
     */
    private HashMap<Long, List<AppProcessKilledInfo>> processesByDate = new HashMap();
    private ActionBarHelper actionBarHelper = null;
    /**
     * Kept so onDestroy can cancel a load that is still running.
     */
    private LoadHistoryTask loadTask = null;
    private TextView monthlyAmountText = null;
    private TextView suggestionText = null;
    /**
     * Total memorySize from the last load: -1 until a load finishes, 0 when there is no history.
     * updateHistoryVisibility shows the list only when this is above zero.
     */
    private long totalReleased = -1;
    private ValueAnimator scaleAnimator = null;
    private ValueAnimator alphaAnimator = null;
    private ValueAnimator translateAnimator = null;
    private QuickTipPopup quickTips;
    /**
     * Stays false unless readIntentState sets it; controls whether the radar scans and whether the
     * history list can show.
     */
    private boolean smartBoostEnabled;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only reads the intent, so it can run before the layout is set; updateViews later depends
        // on the flag it sets.
        readIntentState();
        // Passing 0 for both resources turns off the window transition, leaving startAnimations to
        // provide the entrance.
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_smart_boost_setting);
        ActionBarUtil.createThemeContext(this);
        actionBarHelper = ActionBarUtil.createActionBar(this, true, true);
        initQuickTips();
        this.noHistoryView = (ParallaxScrollView) findViewById(R.id.no_history_textView);
        this.progressLayout = (CustomRelativeWrapper) findViewById(R.id.progressLayout);
        this.historyList = (ParallaxExpandableListView) findViewById(R.id.history_listview);
        // The list stays hidden until applyResult knows whether there is history to show.
        this.historyAdapter = new KilledProcessAdapter(this, this.historyDates, this.processesByDate);
        this.historyList.setAdapter(this.historyAdapter);
        this.historyList.setVisibility(View.GONE);
        this.radarPanel = (RadarDotPanel) findViewById(R.id.smartBoostPanel);
        this.radarPanel.setBottomText(getString(R.string.sb_radarpanel_bottom_title));
        // Shows the normalized zero value with its unit until applyResult replaces it with the
        // loaded period amount.
        ProcessWeight bestSize = RamSizeUtil.normalizeRamSize(this, 0);
        this.radarPanel.setMainText(RamSizeUtil.formatSizeValue(bestSize.score));
        this.radarPanel.setSuffixText(bestSize.name);
        this.scanBackground = (ImageView) findViewById(R.id.smartBoostScanBG);
        this.monthlyAmountText = (TextView) findViewById(R.id.sb_monthly_amounted);
        this.suggestionText = (TextView) findViewById(R.id.text_show_suggestion_msg);
        // Runs before any history is loaded, so the entrance always animates the empty layout.
        startAnimations();
    }

    /**
     * Plays three animations together: the radar panel and scan background grow from a quarter
     * size to full over 1000 ms, and the monthly text and no-history view fade in while the scan
     * background fades out. The no-history view also slides up from one own height below its place
     * over 700 ms. Each animator is kept in a field so cancelAnimations can stop it.
     */
    private void startAnimations() {
        radarPanel.slideTextOut();
        scaleAnimator = ValueAnimator.ofFloat(0.25f, 1);
        scaleAnimator.setDuration(1000);
        scaleAnimator.setInterpolator(new ExpoOutInterpolator());
        scaleAnimator.start();
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = ((Float) (animation.getAnimatedValue())).floatValue();
                radarPanel.setScaleX(scale);
                radarPanel.setScaleY(scale);
                scanBackground.setScaleX(scale);
                scanBackground.setScaleY(scale);
            }
        });
        alphaAnimator = ValueAnimator.ofFloat(0, 1);
        alphaAnimator.setDuration(1000);
        alphaAnimator.start();
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = ((Float) (animation.getAnimatedValue())).floatValue();
                monthlyAmountText.setAlpha(progress);
                noHistoryView.setAlpha(progress);
                // Mirrors the fade-in: at progress 0.3 the text is at alpha 0.3 and the background
                // at 0.7.
                scanBackground.setAlpha(1 - progress);
            }
        });
        // Nothing is laid out yet during onCreate, so the view is measured with unspecified size
        // to learn its natural height for the slide distance.
        noHistoryView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = noHistoryView.getMeasuredHeight();
        // Runs from the measured height, for example 600 px, down to 0, so the view starts one
        // full height below its final place.
        translateAnimator = ValueAnimator.ofFloat(height, 0);
        translateAnimator.setDuration(700);
        translateAnimator.setInterpolator(new ExpoOutInterpolator());
        translateAnimator.start();
        translateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                noHistoryView.setTranslationY(((Float) (animation.getAnimatedValue())).floatValue());
            }
        });
    }

    /**
     * For each animator: cancel it, drop its listeners so no further updates reach the views, and
     * clear the field. Null fields are skipped, so a second call does nothing.
     */
    private void cancelAnimations() {
        if (null != translateAnimator) {
            translateAnimator.cancel();
            translateAnimator.removeAllUpdateListeners();
            translateAnimator.removeAllListeners();
            translateAnimator = null;
        }
        if (null != scaleAnimator) {
            scaleAnimator.cancel();
            scaleAnimator.removeAllUpdateListeners();
            scaleAnimator.removeAllListeners();
            scaleAnimator = null;
        }
        if (null != alphaAnimator) {
            alphaAnimator.cancel();
            alphaAnimator.removeAllUpdateListeners();
            alphaAnimator.removeAllListeners();
            alphaAnimator = null;
        }
    }

    @Override
    protected void onDestroy() {
        // cancel(true) may interrupt the worker. loadHistory checks isCancelled between steps, and
        // a cancelled AsyncTask does not call onPostExecute, so applyResult never runs.
        if (null != loadTask) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // quickTips is created in onCreate, so it exists here even if it was never shown.
        quickTips.dismiss();
        cancelAnimations();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The action bar progress indicator stays visible until applyResult hides it.
        actionBarHelper.getContainer().setProgressVisibility(View.VISIBLE);
        // Each call creates a new LoadHistoryTask and overwrites loadTask with it.
        startLoading();
        return true;
    }

    private void startLoading() {
        loadTask = new LoadHistoryTask();
        loadTask.execute();
    }

    /**
     * Three cases: extras with FromLandingPage true take isSmartBoostEnabled from the extras;
     * extras without that flag leave smartBoostEnabled false; no extras at all set it true.
     */
    private void readIntentState() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            boolean isFromLanding = bundle.getBoolean("FromLandingPage");
            if (isFromLanding) {
                this.smartBoostEnabled = bundle.getBoolean("isSmartBoostEnabled");
                LogUtil.logDebug(TAG, "FromLanding=" + isFromLanding + " isSB=" + this.smartBoostEnabled);
            }
        } else {
            // if bundle is null, that means this activity was start from User Usage.
            LogUtil.logDebug(TAG, "SB was called from user usage activity.");
            this.smartBoostEnabled = true;
        }
        LogUtil.logDebug(TAG, "initSB_Status- =" + this.smartBoostEnabled);
    }

    /**
     * Builds the popup once. applyResult shows it only while BoostPrefs.isShowQuickTips is true,
     * and dismissing it sets that preference to false, so it is not shown on later loads.
     */
    private void initQuickTips() {
        quickTips = new QuickTipPopup(SmartBoostSettingActivity.this);
        quickTips.setCloseVisible(true);
        quickTips.setText(this.getString(R.string.sub_title_activity_smart_boost));
        quickTips.setImage((Drawable) null);
        quickTips.g(2);
        quickTips.setPosition((byte) 0);
        quickTips.setThemeColor(getResources().getColor(R.color.smartboost_quick_tips));
        quickTips.a(new PopupBubbleWindow.a_2() {

            @Override
            public void onDismiss() {
                BoostPrefs.setShowQuickTips(SmartBoostSettingActivity.this, false);
            }
        });
    }

    /**
     * Called last in applyResult so the smart boost flag can override the layout the load result
     * chose, for example hiding the history list when smart boost is off.
     */
    private void updateViews(boolean isSmartBoosting) {
        updateRadarPanel(isSmartBoosting);
        updateHistoryVisibility(isSmartBoosting);
    }

    /**
     * Scanning and the monthly total show only while smart boost is on. INVISIBLE keeps the text's
     * space, so the panel layout does not shift when it is hidden.
     */
    private void updateRadarPanel(boolean isSmartBoosting) {
        if (null == this.radarPanel) {
            LogUtil.logDebug(TAG, "mRadarDotPanel is null");
        } else {
            if (isSmartBoosting) {
                this.radarPanel.startScanning();
                if (null != monthlyAmountText)
                    monthlyAmountText.setVisibility(View.VISIBLE);
            } else {
                this.radarPanel.stopScanning();
                if (null != monthlyAmountText)
                    monthlyAmountText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Three outcomes: on with totalReleased above zero shows the list; on with nothing released,
     * or before a load when it is -1, shows the no-history view with the new-history message; off
     * shows the no-history view with the switched-off message, whatever the history holds.
     */
    private void updateHistoryVisibility(boolean isSmartBoosting) {
        if (isSmartBoosting) {
            if (this.totalReleased > 0) {
                this.noHistoryView.setVisibility(View.GONE);
                this.historyList.setVisibility(View.VISIBLE);
            } else {
                this.historyList.setVisibility(View.GONE);
                this.noHistoryView.setVisibility(View.VISIBLE);
                this.suggestionText.setText(R.string.sb_no_history_new);
            }
        } else {
            this.historyList.setVisibility(View.GONE);
            this.noHistoryView.setVisibility(View.VISIBLE);
            this.suggestionText.setText(R.string.sb_switch_off_msg);
        }
    }

    /**
     * Runs loadHistory on a worker thread and applyResult on the UI thread. The TimeRange carries
     * totalSize, summed over every cached entry, and periodSize, summed over entries that
     * DateUtils.isSameDay accepts.
     */
    private class LoadHistoryTask extends AsyncTask<Void, Void, TimeRange> {
        @Override
        protected void onPostExecute(TimeRange timeRagne) {
            applyResult(timeRagne);
        }

        @Override
        protected TimeRange doInBackground(Void... params) {
            return loadHistory(params);
        }

        protected TimeRange loadHistory(Void... params) {
            // Starts at zero, so a missing or empty cache returns totalSize 0 and applyResult
            // shows the empty layout.
            TimeRange results = new TimeRange(0, 0);
            try {
                ArrayList<AppProcessKilledInfo> infoList = SmartBoostController.getInstance().getCache();
                if (null == infoList || infoList.isEmpty())
                    return results;
                // Cleared only once the cache is known to hold entries; these are the adapter's
                // own collections, filled here off the UI thread.
                historyDates.clear();
                processesByDate.clear();
                final PackageManager pm = getPackageManager();
                ArrayList<AppProcessKilledInfo> curAppList = new ArrayList<AppProcessKilledInfo>();
                long curDatatime = 0;
                long preDatatime = 0;
                Calendar cdCurData = Calendar.getInstance();
                Calendar cdPreData = Calendar.getInstance();
                // A cancelled task's result never reaches onPostExecute, so the value returned on
                // cancellation is not applied.
                if (isCancelled())
                    return new TimeRange(-1, 0);
                // Ascending killedAt keeps entries from the same day next to each other, which
                // the grouping below depends on.
                Collections.sort(infoList, new Comparator<AppProcessKilledInfo>() {
                    public int compare(AppProcessKilledInfo arg0, AppProcessKilledInfo arg1) {
                        return arg0.killedAt > arg1.killedAt ? 1 : (arg0.killedAt == arg1.killedAt) ? 0 : -1;
                    }
                });
                int size = infoList.size();
                for (int i = 0; i < size; i++) {
                    if (isCancelled())
                        return new TimeRange(-1, 0);
                    AppProcessKilledInfo one = infoList.get(i);
                    // Every entry adds to totalSize, including those merged into an existing row
                    // below.
                    results.totalSize += one.memorySize;
                    curDatatime = one.killedAt;
                    cdCurData.setTimeInMillis(curDatatime);
                    // Only entries that DateUtils.isSameDay accepts for this timestamp add to
                    // periodSize, which becomes the radar panel's main number.
                    if (DateUtils.isSameDay(cdCurData)) {
                        results.periodSize += one.memorySize;
                    }
                    // preDatatime starts at 0, so the first entry always opens a group. After
                    // that, a group ends when the calendar day differs from the group's first
                    // entry.
                    cdPreData.setTimeInMillis(preDatatime);
                    // A new calendar day starts a new group of entries.
                    boolean isSameDate = cdCurData.get(Calendar.YEAR) == cdPreData.get(Calendar.YEAR)
                            && cdCurData.get(Calendar.DAY_OF_YEAR) == cdPreData.get(Calendar.DAY_OF_YEAR);
                    // Worked case, kills at day 1 10:00, day 1 15:00 and day 2 09:00: the first
                    // opens day 1 with key 10:00, the second joins it, and the third stores the
                    // day 1 list under 10:00, starts a new list and adds key day 2 09:00.
                    if (!isSameDate || 0 == preDatatime) {
                        if (!curAppList.isEmpty()) {
                            // The finished day's list goes under that day's first timestamp, the
                            // same value already added to historyDates.
                            processesByDate.put(preDatatime, curAppList);
                            curAppList = new ArrayList<AppProcessKilledInfo>();
                        }
                        preDatatime = curDatatime;
                        historyDates.add(curDatatime);
                    }
                    // No later entry will trigger the store above, so the last entry is merged and
                    // the current list stored here before the loop stops. A one-entry cache takes
                    // both branches on its only pass.
                    if (size - 1 == i) {
                        // When mergeIntoExisting returns false, the entry is new for this day and
                        // is added as its own row after its label is looked up.
                        boolean isAppExtsit = BoostAppUtil.mergeIntoExisting(curAppList, one);
                        if (!isAppExtsit) {
                            try {
                                // On success the icon is cleared and the label comes from the
                                // installed app. On NameNotFoundException the stored label is kept
                                // and the launcher drawable becomes the icon.
                                ApplicationInfo appInfo = pm.getApplicationInfo(one.packageName, 0);
                                one.icon = null;
                                one.label = appInfo.loadLabel(pm).toString();
                            } catch (PackageManager.NameNotFoundException e) {
                                LogUtil.logError(TAG,
                                        "Not found related package to use the default icon and orignal app name !");
                                one.icon = getResources().getDrawable(R.raw.ic_launcher);
                            }
                            curAppList.add(one);
                        }
                        processesByDate.put(preDatatime, curAppList);
                        break;
                    }
                    // Same handling as the last-entry branch, applied to every earlier entry.
                    boolean isAppExtsit = BoostAppUtil.mergeIntoExisting(curAppList, one);
                    if (!isAppExtsit) {
                        try {
                            ApplicationInfo appInfo = pm.getApplicationInfo(one.packageName, 0);
                            one.icon = null;
                            one.label = appInfo.loadLabel(pm).toString();
                        } catch (PackageManager.NameNotFoundException e) {
                            LogUtil.logError(TAG,
                                    "Not found related package to use the default icon and orignal app name !");
                            one.icon = getResources().getDrawable(R.raw.ic_launcher);
                        }
                        curAppList.add(one);
                    }
                }
                // Because we find the date from old data to new data we need to reverse it.
                if (isCancelled())
                    return new TimeRange(-1, 0);
                // Returns 1 when the first value is smaller, so the order is newest first and
                // group 0 is the latest day.
                Collections.sort(historyDates, new Comparator<Long>() {
                    public int compare(Long arg0, Long arg1) {
                        return arg0.longValue() < arg1.longValue() ? 1 : (arg0.equals(arg1)) ? 0 : -1;
                    }
                });
                // Sorting the apps under date by release size.
                if (isCancelled())
                    return new TimeRange(-1, 0);
                // Sorting each day's list in place also reorders what the adapter shows, because
                // the map holds the same list objects.
                Collection<List<AppProcessKilledInfo>> collections = processesByDate.values();
                for (List<AppProcessKilledInfo> killedInfos : collections) {
                    // Within each day, the largest memorySize comes first.
                    Collections.sort(killedInfos, new Comparator<AppProcessKilledInfo>() {
                        public int compare(AppProcessKilledInfo arg0, AppProcessKilledInfo arg1) {
                            return arg0.memorySize < arg1.memorySize ? 1 : (arg0.memorySize == arg1.memorySize) ? 0 : -1;
                        }
                    });
                }
            } catch (Exception e) {
                // Any failure zeroes both sums, so applyResult falls back to the empty layout even
                // if the collections hold partial data.
                LogUtil.logException(TAG, "Neglect no-need check exception!", e);
                results.periodSize = 0;
                results.totalSize = 0;
            }
            return results;
        }

        @SuppressWarnings("deprecation")
        protected void applyResult(TimeRange range) {
            try {
                // Zero comes from an empty cache or a failed load.
                if (0 == range.totalSize) {
                    // In the empty case, the placeholder and progressLayout are paired on the
                    // no-history view. In the list case, each view gets only one of them.
                    noHistoryView.setParallaxViewPair(createHeaderPlaceholder(), progressLayout);
                    ProcessWeight bestSize = RamSizeUtil.normalizeRamSize(SmartBoostSettingActivity.this, 0);
                    radarPanel.setMainText(RamSizeUtil.formatSizeValue(bestSize.score));
                    radarPanel.setSuffixText(bestSize.name);
                    setWeeklyText(monthlyAmountText, 0);
                    noHistoryView.setVisibility(View.VISIBLE);
                    historyList.setVisibility(View.GONE);
                    totalReleased = 0;
                } else {
                    // The radar shows periodSize, while the weekly text below shows totalSize.
                    ProcessWeight bestSize = RamSizeUtil.normalizeRamSize(SmartBoostSettingActivity.this, range.periodSize);
                    noHistoryView.setParallaxView(createHeaderPlaceholder());
                    noHistoryView.setVisibility(View.GONE);
                    historyList.setVisibility(View.VISIBLE);
                    historyList.setParallaxView(progressLayout);
                    radarPanel.setMainText(RamSizeUtil.formatSizeValue(bestSize.score));
                    radarPanel.setSuffixText(bestSize.name);
                    setWeeklyText(monthlyAmountText, range.totalSize);
                    // Set before updateViews so updateHistoryVisibility sees the loaded total.
                    totalReleased = range.totalSize;
                    historyAdapter.notifyDataSetChanged();
                    // The list is measured with unspecified size to get the slide distance: each
                    // row starts one list height lower and rises over 700 ms, with a 0.1 delay
                    // setting between rows.
                    historyList.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    int height = historyList.getMeasuredHeight();
                    Animation animation = new TranslateAnimation(0, 0, height, 0);
                    animation.setInterpolator(new ExpoOutInterpolator());
                    animation.setDuration(700);
                    IndexedLayoutAnimationController controller = new IndexedLayoutAnimationController(animation);
                    controller.setDelay(0.1f);
                    historyList.setLayoutAnimation(controller);
                    historyList.startLayoutAnimation();
                    // Expands the newest day's group without animation, if it is not already open.
                    if (!historyDates.isEmpty() && !historyList.isGroupExpanded(0)) {
                        historyList.expandGroup(0, false);
                    }
                }
                actionBarHelper.getContainer().setProgressVisibility(View.GONE);
                // Runs after the layout choice above, so the smart boost flag can still hide the
                // list.
                updateViews(smartBoostEnabled);
                if (BoostPrefs.isShowQuickTips(SmartBoostSettingActivity.this)) {
                    quickTips.showAsDropDown(actionBarHelper.getContainer().findViewById(R.id.primary));
                }
            } catch (Exception e) {
                // Exceptions are logged and not rethrown, so the screen keeps whatever state it
                // reached.
                LogUtil.logException(TAG, "Neglect no-need check exception in UI thread!", e);
            }
        }
    }

    /**
     * Returns an empty transparent RelativeLayout whose height equals progressLayout's measured
     * natural height, handed to the parallax views as their header view.
     */
    private View createHeaderPlaceholder() {
        progressLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        RelativeLayout layouts = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.height = progressLayout.getMeasuredHeight();
        layouts.setLayoutParams(params);
        layouts.setBackgroundColor(Color.TRANSPARENT);
        return layouts;
    }

    /**
     * Fills the sb_weekly_total template with one size string. A positive size uses
     * formatFileSize; zero or less uses the normalized zero value followed by its unit name, the
     * same text the radar shows before loading. A missing TextView is logged and skipped.
     */
    private void setWeeklyText(TextView textView, long size) {
        if (null == textView) {
            LogUtil.logDebug(TAG, "Can't find the sb_monthly_amounted");
            return;
        }
        String template = getString(R.string.sb_weekly_total);
        String ramSize = null;
        if (size > 0) {
            ramSize = RamSizeUtil.formatFileSize(this, size);
        } else {
            ProcessWeight bestSize = RamSizeUtil.normalizeRamSize(this, 0);
            ramSize = RamSizeUtil.formatSizeValue(bestSize.score) + bestSize.name;
        }
        LogUtil.logDebug(TAG, "setWeeklyText ramStr=" + ramSize);
        textView.setText(String.format(template, ramSize));
    }

    /**
     * Supplies the ActivityNames entry for this screen to the tracker wrapper.
     */
    @Override
    public TrackerWrapper getWrapper() {
        return new TrackerWrapper(ActivityNames.SmartBoostSetting.name);
    }
}
