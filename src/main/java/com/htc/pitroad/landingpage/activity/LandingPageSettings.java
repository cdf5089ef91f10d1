/*
 * Hosts the settings screen, swapping a settings fragment and an about fragment inside one
 * container and keeping the action-bar title in step with whichever one is shown. onCreate builds
 * both fragments, gives the settings fragment the preference click handler, restores the last
 * index and adds the matching fragment. Clicks and back presses then replace one fragment with the
 * other. The static fragmentIndex records which fragment is showing so onSaveInstanceState can
 * store it. onResume re-syncs the smart boost switch from the permission state and the stored
 * preference, using smartBoostPending to finish a switch-on that was started before the permission
 * page opened.
 */
package com.htc.pitroad.landingpage.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.FrameLayout;

import com.htc.lib1.cc.d.d;
import com.htc.lib1.cc.widget.SimpleActionBarDropDown;
import com.htc.pitroad.R;
import com.htc.pitroad.appminer.appevent.AppInfoNotifier;
import com.htc.pitroad.bi.TrackerProvider;
import com.htc.pitroad.bi.activity.ActivityNames;
import com.htc.pitroad.bi.events.TypedValues;
import com.htc.pitroad.clean.appmanager.ui.AppMgrThemeColors;
import com.htc.pitroad.landingpage.helper.ActionBarHelper;
import com.htc.pitroad.landingpage.helper.PrefsHelper;
import com.htc.pitroad.landingpage.widget.preferences.AboutFragment;
import com.htc.pitroad.landingpage.widget.preferences.SettingsFragment;
import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.widget.amazingbackground.AmazingBackground;
import com.htc.pitroad.widget.amazingbackground.LandingPageTransition;

public class LandingPageSettings extends Activity implements TrackerProvider {
    private final static String TAG = LandingPageSettings.class.getSimpleName();

    private SettingsFragment settingsFragment;
    private AboutFragment aboutFragment;
    private FrameLayout fragmentContainer;
    private com.htc.lib1.cc.widget.ActionBarHelper actionBar;
    private AmazingBackground amazingBackground;
    /**
     * Static, so every instance of this activity shares it. 0 means the settings fragment and 1
     * the about fragment, matching showFragment.
     */
    private static int fragmentIndex = 0;
    /**
     * Set when a smart boost click had to send the user to the permission tips page. onResume
     * turns the switch on and clears the flag once permission is granted.
     */
    private boolean smartBoostPending = false;

    /**
     * Registered in onResume and cleared in onPause, so the action bar's back button acts like the
     * back key only while this activity is in front.
     */
    ActionBarHelper.BackListener backListener = new ActionBarHelper.BackListener() {
        @Override
        public void onBack() {
            onBackPressed();
        }
    };

    SettingsFragment.PreferenceClickHandler preferenceClickListener = new SettingsFragment.PreferenceClickHandler() {
        @Override
        public boolean handlePreferenceClick(Preference preference) {
            // Returns false for a null preference and for a smart boost click without permission.
            // Every other click, the about entry included, falls through to the else branch and
            // returns true.
            boolean b = false;
            if (preference != null) {
                if (getString(R.string.pre_about_key).equals(preference.getKey())) {
                    try {
                        getFragmentManager().beginTransaction()
                                .replace(fragmentContainer.getId(), aboutFragment).commit();
                        setFragmentIndex(1);
                        setAboutTitle();
                    } catch (Exception e) {
                        LogUtil.logException(TAG, "[mBoostPreferenceClickListener]change to about boost+ fragment failed.", e);
                    }
                }

                // Without the permission the switch change is not accepted. The tips page is
                // launched instead, and the pending flag lets onResume finish the switch-on when
                // the user comes back.
                if (getString(R.string.pre_smartboost_key).equals(preference.getKey())
                        && !AppInfoNotifier.getInstance().hasPermission(getBaseContext())) {
                    AppInfoNotifier.getInstance().launchAppInfoTips(getBaseContext(), LandingPageSettings.class);
                    smartBoostPending = true;
                } else {
                    b = true;
                }
            }
            return b;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.landingpage_setting2);
        // If this block fails, actionBar stays null, and both title setters then skip their work.
        try {
            d.a(AppMgrThemeColors.getInstance(getApplicationContext()));
            ActionBarHelper.createThemedContext(this);
            actionBar = ActionBarHelper.setupActionBar(this, true, true);
        } catch (Exception e) {
            LogUtil.logException(TAG, "HtcConfigurationSettingHelper failed.", e);
        }

        settingsFragment = new SettingsFragment();
        aboutFragment = new AboutFragment();
        // Despite its name, this call hands the click handler to the settings fragment.
        settingsFragment.setAboutFragment(preferenceClickListener);
        fragmentContainer = (FrameLayout) findViewById(R.id.landingpage_setting_container);
        amazingBackground = (AmazingBackground) findViewById(R.id.landingpage_setting_amazing_background);

        LandingPageTransition.animateFromLandingPage(this, amazingBackground, fragmentContainer, null);
        int idx = restoreIndex(savedInstanceState);
        showFragment(idx);
    }

    @Override
    public void onBackPressed() {
        // Back from the about page returns to settings; back from settings closes the activity.
        if (aboutFragment.isVisible()) {
            try {
                getFragmentManager().beginTransaction().replace(fragmentContainer.getId(), settingsFragment).commit();
                setFragmentIndex(0);
                setSettingsTitle();
            } catch (Exception e) {
                LogUtil.logException(TAG,"[onBackPressed]change to setting fragment failed",e);
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActionBarHelper.setBackListener(backListener);

        // Runs only while settings is showing, because only that fragment carries the smart boost
        // switch.
        if (settingsFragment.isVisible()) {
            // Re-check the permission after returning from the page opened by the smart boost switch.
            if (smartBoostPending && AppInfoNotifier.getInstance().hasPermission(getBaseContext())) {
                settingsFragment.setSmartBoostChecked(true);
                smartBoostPending = false;
            } else if (AppInfoNotifier.getInstance().hasPermission(this)
                    && PrefsHelper.getBoolean2(getBaseContext(), getString(R.string.pre_smartboost_key), false)) {
                // Reached when no switch-on is pending. The switch is on only if permission is
                // held and the stored preference, which defaults to false when absent, is true.
                settingsFragment.setSmartBoostChecked(true);
            } else {
                settingsFragment.setSmartBoostChecked(false);
            }
        }
    }

    @Override
    protected void onPause() {
        // Clears the shared back listener so it does not call into this activity while it is
        // paused.
        ActionBarHelper.setBackListener((ActionBarHelper.BackListener) null);
        super.onPause();
    }

    @Override
    public TrackerWrapper getWrapper() {
        TypedValues.StringValue pageName = ActivityNames.LandingPageSettings2.name;
        return new TrackerWrapper(pageName);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if ( outState != null ) {
            // The key must match the one read in restoreIndex.
            outState.putInt("LatestFragmentIndex", fragmentIndex);
        }
    }

    private void setFragmentIndex(int index){
        fragmentIndex = index;
    }

    /**
     * Reads the saved index, which is 0 when there is no bundle or no key. Removes any fragment
     * the framework restored into the container, so the add in showFragment does not stack a
     * second fragment on top of it.
     */
    private int restoreIndex(Bundle savedInstanceState){
        int idx = 0;
        if ( savedInstanceState != null ) {
            idx = savedInstanceState.getInt("LatestFragmentIndex");

            Fragment container = getFragmentManager().findFragmentById(R.id.landingpage_setting_container);
            if (container != null) {
                getFragmentManager().beginTransaction().remove(container).commit();
            }
        }

        return idx;
    }

    /**
     * Any index other than 1 falls back to settings, so a bad saved value still shows a usable
     * screen. Uses add rather than replace, relying on restoreIndex having emptied the container.
     */
    private void showFragment(int index){
        LogUtil.logDebug(TAG, "index:"+index);
        if (index == 0) {
            getFragmentManager().beginTransaction().add(fragmentContainer.getId(), settingsFragment).commit();
            setSettingsTitle();
            setFragmentIndex(0);
        }else if (index == 1) {
            getFragmentManager().beginTransaction().add(fragmentContainer.getId(), aboutFragment).commit();
            setAboutTitle();
            setFragmentIndex(1);
        } else {
            getFragmentManager().beginTransaction().add(fragmentContainer.getId(), settingsFragment).commit();
            setSettingsTitle();
            setFragmentIndex(0);
        }
    }

    private void setSettingsTitle(){
        if (actionBar != null) {
            SimpleActionBarDropDown e = new  SimpleActionBarDropDown(getApplicationContext());
            // Drops the action bar's center view at index 1 before adding the new title view, so
            // each title change swaps that view instead of piling up views.
            actionBar.getContainer().removeViewAt(1);
            actionBar.getContainer().addCenterView(e);
            e.setPrimaryText(getTitle().toString());
        }
    }

    private void setAboutTitle(){
        if (actionBar != null) {
            String cat = getString(R.string.pre_category_legal);
            // Keeps the first character, lowercases the rest and appends a space and the app name:
            // a category string "ABC" becomes "Abc " followed by the app name. The category string
            // must be non-empty, or substring throws.
            String str =cat.substring(0, 1) + cat.substring(1).toLowerCase() +
                    " " + getString(R.string.app_name);
            SimpleActionBarDropDown e = new  SimpleActionBarDropDown(getApplicationContext());
            actionBar.getContainer().removeViewAt(1);
            actionBar.getContainer().addCenterView(e);
            e.setPrimaryText(str);
        }
    }

}
