/*
 * Shows the auto-start saving apps as an expandable list under an action-bar switch, and keeps the
 * switch state in preferences and in AppInfoServiceHelper. onCreate works out the starting switch
 * state from the intent extras, launch prefs and saved state, then builds the views and binds the
 * adapter to the shared groupedItems map. onCreateOptionsMenu adds the switch in a disabled state,
 * shows the progress bar and starts GetSavingAppsTask. onTaskFinished then refreshes and expands
 * the list, hides the progress bar and enables the switch. From then on, every switch change goes
 * through applySwitchState, which stores the value and swaps the battery-saver on and off layouts.
 */
package com.htc.pitroad.autostart.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.htc.lib1.cc.widget.ActionBarHelper;
import com.htc.pitroad.R;
import com.htc.pitroad.autostart.adapter.AutoStartAppsAdapter;
import com.htc.pitroad.autostart.listener.AutoStartChildClickListener;
import com.htc.pitroad.autostart.model.SavingApp;
import com.htc.pitroad.autostart.task.GetSavingAppsTask;
import com.htc.pitroad.autostart.util.AutoStartLaunchPrefs;
import com.htc.pitroad.autostart.util.AutoStartUtils;
import com.htc.pitroad.bi.TrackerProvider;
import com.htc.pitroad.bi.activity.ActivityNames;
import com.htc.pitroad.landingpage.helper.AppInfoServiceHelper;
import com.htc.pitroad.landingpage.helper.PrefsHelper;
import com.htc.pitroad.util.ActionBarUtil;
import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.widget.amazingbackground.AmazingBackground;
import com.htc.pitroad.widget.amazingbackground.LandingPageTransition;
import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;
import com.htc.pitroad.widget.amazingui.staff.IndexedLayoutAnimationController;
import com.htc.pitroad.widget.parallaxlistview.ParallaxExpandableListView;

import java.util.List;
import java.util.TreeMap;

public class AutoStartActivity extends Activity implements TrackerProvider {

    //controller to control progress
    private ActionBarHelper progressController = null;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why updateSwitch checks it before use.
     */
    private SwitchCompat  actionSwitch       = null;

    private FrameLayout container;
    private RelativeLayout batterySaverOffLayout;
    private LinearLayout batterySaverOnLayout;

    private ParallaxExpandableListView listView;
    private AmazingBackground amazingBackground;

    private AutoStartAppsAdapter adapter = null;
    /**
     * The one map instance shared with the adapter and handed out by getGroupedItems, so entries
     * added to it appear after refreshListView.
     */
    private TreeMap<Integer, List<SavingApp>> groupedItems = new TreeMap<Integer, List<SavingApp>>();

    /**
     * Kept so onDestroy can cancel a load that is still running.
     */
    private GetSavingAppsTask loadTask = null;

    //Switch checked Listener
    private CheckedListener checkedListener = new CheckedListener();

    /**
     * Starting state of the switch, set in readIntentExtras (or restored from saved state) and
     * overwritten on every switch change.
     */
    private boolean autoStartEnabled;
    /**
     * Set only in readIntentExtras' stored-preference path, and read in onCreate to decide whether
     * the rows slide in.
     */
    private boolean shouldAnimate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readIntentExtras();
        // Runs after readIntentExtras, so a saved value wins over the extras; if the key is
        // absent, the value computed from the extras is kept.
        if (savedInstanceState != null)
            autoStartEnabled = savedInstanceState.getBoolean("AutoStartEnabled", autoStartEnabled);

        setContentView(R.layout.activity_auto_start);

        //create header actionBar
        ActionBarUtil.createThemeContext(this) ;
        // Used to show the progress bar while the load runs and to hide it in onTaskFinished.
        progressController = ActionBarUtil.createActionBar(this,true,true);

        batterySaverOffLayout = (RelativeLayout) findViewById(R.id.battery_saver_off);
        batterySaverOnLayout = (LinearLayout) findViewById(R.id.battery_saver_on);

        //init the listView
        listView = (ParallaxExpandableListView) findViewById(R.id.autostart_listview);
        // The adapter reads from groupedItems directly, so the list reflects whatever that map
        // holds at the next notifyDataSetChanged.
        adapter = new AutoStartAppsAdapter(this, groupedItems);
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(new AutoStartChildClickListener(this));

        container = (FrameLayout) findViewById(R.id.autostart_activity_container);
        amazingBackground = (AmazingBackground) findViewById(R.id.autostart_activity_amazing_background);
        // Passes null as the last argument.
        LandingPageTransition.animateFromLandingPage(this, amazingBackground, container, null);

        if(shouldAnimate)
            playListAnimation(listView);
    }

    /**
     * Each row slides up from 1000 px below its place to its final position with an expo-out
     * curve, while fading from transparent to opaque, both over 700 ms.
     */
    private void playListAnimation(ParallaxExpandableListView listView){
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE,0.0f,Animation.ABSOLUTE,0.0f,
                Animation.ABSOLUTE,1000.0f,Animation.ABSOLUTE,0.0f);

        ExpoOutInterpolator interpolator = new ExpoOutInterpolator();

        translateAnimation.setInterpolator(interpolator);
        translateAnimation.setDuration(700);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(700);

        // With false, each child keeps its own interpolator: the slide uses ExpoOutInterpolator
        // and the fade uses the default one.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimation);

        IndexedLayoutAnimationController indexedLayoutAnimationController = new IndexedLayoutAnimationController(animationSet);
        // The delay is a fraction of the 700 ms duration, so the start of each row is offset by
        // 0.1 × 700 = 70 ms.
        indexedLayoutAnimationController.setDelay(0.1f);
        listView.setLayoutAnimation(indexedLayoutAnimationController);
        listView.startLayoutAnimation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_auto_start, menu);

        // Item id 2 matches neither case in onOptionsItemSelected, so a tap on it goes to the
        // default branch.
        MenuItem autoStartSwitchItem = menu.add(0, 2, 0, "");
        autoStartSwitchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        autoStartSwitchItem.setActionView(R.layout.autostart_switch);

        RelativeLayout switchLayout = (RelativeLayout)autoStartSwitchItem.getActionView();
        actionSwitch = (SwitchCompat)switchLayout.findViewById(R.id.action_switch);
        // Clearing the listener first keeps setChecked from calling applySwitchState and writing
        // the starting value to preferences before the load has finished.
        actionSwitch.setOnCheckedChangeListener(null);
        actionSwitch.setChecked(autoStartEnabled);
        // The switch stays disabled until updateSwitch enables it once the load completes.
        actionSwitch.setEnabled(false);

        //show progressbar
        progressController.getContainer().setProgressVisibility(View.VISIBLE);

        // The load starts here rather than in onCreate, so every call to onCreateOptionsMenu
        // starts a fresh GetSavingAppsTask.
        runLoadTask();

        return true;

    }

    private void runLoadTask()
    {
        LogUtil.logDebug("AutoStartActivity", "runTask+");
        loadTask = new GetSavingAppsTask(this);
        loadTask.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isHandle = true;
        switch (item.getItemId()) {

            case R.id.action_set_auto_stop:
                AutoStartUtils.showScheduleDialog(this);
                break;
            case R.id.action_set_reminder_setup:
                AutoStartUtils.showReminderDialog(this);
                break;
            default:
                // Covers the switch item and any other item, returning whatever the framework
                // reports.
                isHandle = super.onOptionsItemSelected(item);
                break;

        }
        return isHandle;
    }

    @Override
    protected void onPause() {
        //If first launched, change the state as previously launched.
        if(!AutoStartLaunchPrefs.hasLaunchedRecord(this)) {
            LogUtil.logDebug("AutoStartActivity","wrote the first launched key value");
            AutoStartLaunchPrefs.setLaunched(this,true);
        }

        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreate reads back, so the current switch state survives
        // recreation.
        outState.putBoolean("AutoStartEnabled", autoStartEnabled);
    }

    @Override
    protected void onDestroy() {
        if (loadTask != null)
        {
            // Passes true so a running load is interrupted, and clears the field so it is not
            // cancelled twice.
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onDestroy();
    }

    /**
     * Sets autoStartEnabled from the intent: FromPlace 1 or 2 gives true. With any other FromPlace
     * value, a first launch gives true, and otherwise the stored AUTOSTART_ENABLED preference is
     * used and the list animation is turned on. An intent with no extras at all also gives true.
     */
    private void readIntentExtras()
    {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            int eFrom = extras.getInt("FromPlace", 0);
            LogUtil.logDebug("AutoStartActivity", "From=[" + eFrom + "]");

            switch (eFrom) {
                case 1:
                case 2:

                    autoStartEnabled = true;
                    break;
                default:
                    //If first launched, turn switch on as true as default.
                    if(!AutoStartLaunchPrefs.isLaunched(this)) {
                        LogUtil.logDebug("AutoStartActivity", "First Launched");

                        autoStartEnabled = true;
                    }
                    //Other cases path.
                    else
                    {
                        // Defaults to false when the preference was never saved. This is the only
                        // path that reads the stored value.
                        autoStartEnabled = PrefsHelper.getBoolean2(this, "AUTOSTART_ENABLED", false);

                        shouldAnimate = true;
                        LogUtil.logDebug("AutoStartActivity", "AutoEnabled =" + autoStartEnabled);
                    }
                    break;
            }
        }
        else
        {
            LogUtil.logDebug("AutoStartActivity", "From AppInfoTipsActivity(usage permission setting ui)");
            autoStartEnabled = true;
        }
    }


    /**
     * Refreshes the list before enabling the switch, so the expanded groups are already in place
     * when the user can toggle it.
     */
    public void onTaskFinished()
    {
        LogUtil.logDebug("AutoStartActivity", "onPostExecute+");

        refreshListView();

        //hide progressbar
        progressController.getContainer().setProgressVisibility(View.GONE);
        // Enables the switch and also applies and persists the current autoStartEnabled value.
        updateSwitch();
    }

    public void refreshListView()
    {
        LogUtil.logDebug("AutoStartActivity", "refreshListView+");

        // Pruning runs before the notify, so getGroupCount in expandAllGroups counts only the
        // categories that remain.
        adapter.removeEmptyCategories();
        adapter.notifyDataSetChanged();

        expandAllGroups();
    }

    private void expandAllGroups()
    {
        LogUtil.logDebug("AutoStartActivity", "setListViewExpaneded+");

        // Expands only groups that are collapsed, so calling this again after each refresh leaves
        // open groups untouched.
        for(int i=0;i<adapter.getGroupCount();i++)
        {
            if(listView.isGroupExpanded(i) == false)
                listView.expandGroup(i);
        }
    }

    public TreeMap<Integer, List<SavingApp>> getGroupedItems() {
        return groupedItems;
    }

    private void updateSwitch()
    {
        LogUtil.logDebug("AutoStartActivity", "setSwitch+");
        // If the menu has not been created yet, nothing is enabled or saved here.
        if(actionSwitch != null) {
            actionSwitch.setEnabled(true);
            actionSwitch.setOnCheckedChangeListener(checkedListener);
            // Called directly instead of through setChecked, so the value is written to
            // preferences and the service even when the checked state does not change.
            applySwitchState(autoStartEnabled);
        }
    }

    /**
     * The single place where the switch state is persisted: to local prefs and to
     * AppInfoServiceHelper as 1 or 0. It also updates autoStartEnabled, which onSaveInstanceState
     * saves.
     */
    private void applySwitchState(boolean isChecked)
    {
        LogUtil.logDebug("AutoStartActivity", "doSwitch+ and isChecked=" + isChecked);

        //storing switch state
        PrefsHelper.saveBoolean(this, "AUTOSTART_ENABLED", isChecked);
        AppInfoServiceHelper.getInstance().setAppSetting("AUTOSTART_ENABLED", isChecked ? 1 : 0);

        autoStartEnabled = isChecked;
        // Uses INVISIBLE rather than GONE, so both layouts keep their space and exactly one of
        // them is visible.
        batterySaverOnLayout.setVisibility(autoStartEnabled ? View.VISIBLE:View.INVISIBLE);
        batterySaverOffLayout.setVisibility(autoStartEnabled ? View.INVISIBLE:View.VISIBLE);
    }

    /**
     * Attached only in updateSwitch, so user toggles reach applySwitchState only after the load
     * has finished.
     */
    class CheckedListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            applySwitchState(isChecked);
        }
    }

    @Override
    public TrackerProvider.TrackerWrapper getWrapper() {
        // Builds a new wrapper on each call, labelled with the AutoStart activity name.
        return new TrackerProvider.TrackerWrapper(ActivityNames.AutoStart.name);
    }
}
