/*
 * Builds the main settings screen from an XML preference resource in the same named preferences
 * file as the About screen. When the device has fingerprint hardware, it adds a fingerprint
 * checkbox under the app-lock category. It then removes any categories left empty and attaches
 * listeners. Several listeners log analytics events through BiLogger, while the about click and
 * the smart-boost click go to a PreferenceClickHandler the host sets with setAboutFragment.
 * onCreate must run setupPreferences first, because onResume reads the fingerprintHelper it
 * assigns.
 */
package com.htc.pitroad.landingpage.widget.preferences;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.htc.pitroad.R;
import com.htc.pitroad.applock.util.AppLockPrefs;
import com.htc.pitroad.applock.util.FingerprintUtils;
import com.htc.pitroad.appminer.appevent.AppInfoNotifier;
import com.htc.pitroad.bi.BiBuilders;
import com.htc.pitroad.bi.BiLogger;
import com.htc.pitroad.bi.events.TypedValues;
import com.htc.pitroad.bi.events.catalog.NotificationEvents;
import com.htc.pitroad.bi.events.catalog.ScheduleEvents;
import com.htc.pitroad.landingpage.helper.DialogHelper;
import com.htc.pitroad.landingpage.helper.PrefsHelper;
import com.htc.pitroad.widget.settings.PitroadCheckBoxPreference;
import com.htc.pitroad.widget.settings.PitroadListPreference;
import com.htc.pitroad.widget.settings.PitroadPreference;

import java.util.ArrayList;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Assigned in setupPreferences; read in onResume and in the fingerprint change listener.
     */
    private FingerprintManagerCompat fingerprintHelper;
    /**
     * At most one setup dialog is kept; dismissDialog closes it before a new one is shown and
     * again in onDestroy.
     */
    private AlertDialog confirmDialog;
    /**
     * Stays null when there is no fingerprint hardware or no category matches the app-lock key,
     * which is why onResume checks it.
     */
    private PitroadCheckBoxPreference fingerprintPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName("com.htc.pitroad_settings_preferences");
        addPreferencesFromResource(R.xml.settings_preference);
        setupPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        if (root != null) {
            ListView lv = (ListView) root.findViewById(android.R.id.list);
            lv.setPadding(0, 0, 0, 0);
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (fingerprintHelper.isHardwareDetected() && fingerprintPreference != null) {
            // The checkbox can only be used once app lock has been initialized.
            fingerprintPreference.setEnabled(AppLockPrefs.isInitialized(getActivity()));
            // Checked only when the stored flag is on and fingerprints are enrolled, so a stored
            // true with no enrollments shows as unchecked.
            fingerprintPreference.setChecked(AppLockPrefs.isFingerprintEnabled(getActivity())
                    && FingerprintUtils.hasEnrolledFingerprints(fingerprintHelper));
            fingerprintPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    if (o instanceof Boolean) {
                        boolean fpEnabled = (Boolean) o;
                        // The requested value is stored as is, while the box reflects enrollment.
                        // Enabling with no enrolled fingerprints stores true, leaves the box
                        // unchecked and opens the setup dialog.
                        AppLockPrefs.setFingerprintEnabled(getActivity(), fpEnabled);
                        fingerprintPreference.setChecked(fpEnabled
                                && FingerprintUtils.hasEnrolledFingerprints(fingerprintHelper));
                        if (fpEnabled && !FingerprintUtils.hasEnrolledFingerprints(fingerprintHelper)) {
                            showConfirmDialog();
                        }
                    }
                    // False stops the framework from applying the new value itself, since the
                    // lines above already set both storage and display.
                    return false;
                }
            });
        }
    }


    /**
     * Abstract base whose default returns false, so a host overrides only what it needs.
     */
    public abstract static class PreferenceClickHandler {
        public boolean handlePreferenceClick(Preference preference) {
            return false;
        }
    }

    /**
     * Null until the host calls setAboutFragment; the about click checks for that, and the
     * smart-boost click calls it directly.
     */
    private PreferenceClickHandler aboutFragment;
    public void setAboutFragment(PreferenceClickHandler aboutFragment) {
        this.aboutFragment = aboutFragment;
    }

    @Override
    public void onDestroy() {
        // Closes any open setup dialog before the fragment is torn down, so no window outlives it.
        dismissDialog();
        super.onDestroy();
    }

    private void dismissDialog() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    private void showConfirmDialog() {
        // Dismissing first keeps repeated enable attempts from stacking dialogs.
        dismissDialog();
        confirmDialog = FingerprintUtils.createDefaultFingerprintSetupDialog(getActivity());
        confirmDialog.show();
    }

    /**
     * Lets the host update both the checkbox and the stored smart-boost flag; nothing happens if
     * the key is absent from the screen.
     */
    public void setSmartBoostChecked(boolean enabled) {
        CheckBoxPreference pre = (CheckBoxPreference) findPreference(getString(R.string.pre_smartboost_key));
        if (pre != null) {
            pre.setChecked(enabled);
            PrefsHelper.setSmartBoostEnabled(getActivity(), enabled);
        }
    }

    private void setupPreferences() {
        fingerprintHelper = FingerprintManagerCompat.from(getActivity());
        if (fingerprintHelper.isHardwareDetected()) {
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            // Scans only top-level entries and stops at the first category whose key matches the
            // app-lock key.
            for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
                Preference preference = preferenceScreen.getPreference(i);
                if (getString(R.string.pre_category_lockapps_key).equals(preference.getKey())) {
                    if (preference instanceof PreferenceCategory) {
                        // No key is set on this checkbox; its checked state is filled from
                        // AppLockPrefs in onResume.
                        fingerprintPreference = new PitroadCheckBoxPreference(preferenceScreen.getContext());
                        fingerprintPreference.setTitle(getString(R.string.pre_applock_fingerprint_scanner_title));
                        fingerprintPreference.setSummary(getString(R.string.pre_applock_fingerprint_scanner_summary));
                        ((PreferenceCategory) preference).addPreference(fingerprintPreference);
                        break;
                    }

                }
            }
        }

        // remove categories that ended up without any preference
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // The list is created only when an empty category is found. Removal waits until after the
        // scan because removing by index inside the loop shifts entries. With empty categories at
        // 1 and 2, removing 1 moves the other to 1 while i moves to 2, so it would be skipped.
        ArrayList<Preference> emptyPreferenceCategoryItem = null;
        for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
            Preference preference = preferenceScreen.getPreference(i);
            if (preference instanceof PreferenceCategory) {
                if (((PreferenceCategory) preference).getPreferenceCount() <= 0) {
                    if (emptyPreferenceCategoryItem == null) {
                        emptyPreferenceCategoryItem = new ArrayList<Preference>();
                    }
                    emptyPreferenceCategoryItem.add(preference);
                }
            }
        }

        if (emptyPreferenceCategoryItem != null) {

            for (Preference preference : emptyPreferenceCategoryItem) {
                preferenceScreen.removePreference(preference);
            }
        }


        PitroadPreference pre;
        //pre_about_key
        pre = (PitroadPreference) findPreference(getString(R.string.pre_about_key));
        if (pre != null) {
            pre.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The click is forwarded only if a handler has been set, and it reports
                    // handled either way.
                    if (aboutFragment != null) {
                        aboutFragment.handlePreferenceClick(preference);
                    }
                    return true;
                }
            });

            String aboutTitle = getString(R.string.pre_category_legal);
            // Keeps the first character of the category string and lowercases the rest before
            // adding the app name, e.g. "ABOUT" and app name "X" give "About X".
            pre.setTitle(aboutTitle.substring(0, 1) + aboutTitle.substring(1).toLowerCase() + " " + getString(R.string.app_name));
        }

        //pre_share_boost_key
        pre = (PitroadPreference) findPreference(getString(R.string.pre_share_boost_key));
        if (pre != null) {
            pre.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    DialogHelper.getInstance().shareBoost(getActivity());
                    BiBuilders.PrdAccumEventBuilder event = ((BiBuilders.PrdAccumEventBuilder) new BiBuilders.PrdAccumEventBuilder()
                            .setPrdCategory(NotificationEvents.SettingsEvents.SETTINGS)
                            .setAction(NotificationEvents.SettingsEvents.SHARE_BOOST))
                            .setValueFlag("add_value_flag", new Long(1L));
                    BiLogger.getInstance(getActivity()).saveAccumEvent(event);

                    return true;
                }
            });
        }

        //pre_junk_key
        ((PitroadListPreference) findPreference(getString(R.string.pre_junk_key))).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The list's entry values arrive as strings and must be numeric; a non-numeric
                // value throws NumberFormatException here.
                Long value = Long.parseLong((String) o);

                BiBuilders.PeriodicalOptionsBuilder event = new BiBuilders.PeriodicalOptionsBuilder()
                        .setCategoryType(ScheduleEvents.SettingsJunkEvents.SETTINGS)
                        .setAction(ScheduleEvents.SettingsJunkEvents.JUNK_SIZE)
                        .setLabel(new TypedValues.BaseStringValue(String.valueOf(value)));
                BiLogger.getInstance(getActivity()).saveOptionsEvent(event);
                // True lets the framework persist the chosen list value after logging.
                return true;
            }
        });

        //pre_use_key
        ((PitroadListPreference) findPreference(getString(R.string.pre_use_key))).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                Long value = Long.parseLong((String) o);

                BiBuilders.PeriodicalOptionsBuilder event = new BiBuilders.PeriodicalOptionsBuilder()
                        .setCategoryType(ScheduleEvents.SettingsJunkEvents.SETTINGS)
                        .setAction(ScheduleEvents.SettingsJunkEvents.APP_NOT_USED_DAY)
                        .setLabel(new TypedValues.BaseStringValue(String.valueOf(value)));
                BiLogger.getInstance(getActivity()).saveOptionsEvent(event);
                return true;
            }
        });



        //pre_smartboost_key
        CheckBoxPreference cb_pre = (CheckBoxPreference) findPreference(getString(R.string.pre_smartboost_key));
        if (cb_pre != null) {
            // The initial state comes from stored preferences, with false when nothing has been
            // saved yet.
            cb_pre.setChecked(PrefsHelper.getBoolean2(getActivity(), getString(R.string.pre_smartboost_key), false));
            cb_pre.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The handler's return value decides whether the click counts as handled; the
                    // base handler returns false.
                    return aboutFragment.handlePreferenceClick(preference);
                }
            });
            cb_pre.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    if (o instanceof Boolean) {
                        boolean checked = (Boolean) o;
                        // The stored and shown value is true only when checked and AppInfoNotifier
                        // reports permission. Checking the box without permission stores false and
                        // leaves it unchecked.
                        PrefsHelper.setSmartBoostEnabled(getActivity(), checked && AppInfoNotifier.getInstance().hasPermission(getActivity()));
                        ((CheckBoxPreference) preference).setChecked(checked && AppInfoNotifier.getInstance().hasPermission(getActivity()));
                    }
                    // False because the value was already stored and applied above, so the
                    // framework must not persist the raw new value.
                    return false;
                }
            });
        }

    }


}
