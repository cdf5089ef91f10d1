/*
 * Builds the About settings screen from an XML preference resource and wires each known preference
 * key to a click action. The values are stored in the named shared-preferences file that
 * SettingsFragment also uses. Most actions hand off to the DialogHelper singleton, and the two
 * legal entries start LegalConsentActivity with an action string. The update entry first checks
 * connectivity, then runs a background version lookup. That lookup shows and dismisses the
 * progress dialog created in onCreate, so update checks rely on onCreate having run first.
 */
package com.htc.pitroad.landingpage.widget.preferences;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.htc.ads.AdsConfig;
import com.htc.pitroad.R;
import com.htc.pitroad.versioncheck.VersionUtil;
import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.landingpage.helper.DialogHelper;
import com.htc.pitroad.widget.legalconsent.LegalConsentActivity;
import com.htc.pitroad.widget.settings.PitroadPreference;

public class AboutFragment extends PreferenceFragment {
    /**
     * Tag passed to LogUtil when the network lookup fails or no network is connected.
     */
    private final static String logTag = AboutFragment.class.getSimpleName();

    /**
     * Shared between onCreate, which creates it, and the update task's onPreExecute and onResult,
     * which show and dismiss it.
     */
    private ProgressDialog progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file name must be set before addPreferencesFromResource so the inflated preferences
        // read and persist their values in that file rather than the default one.
        getPreferenceManager().setSharedPreferencesName("com.htc.pitroad_settings_preferences");
        addPreferencesFromResource(R.xml.settings_preference_about_boost);
        // One dialog is made per fragment instance and reused for every update check.
        progressDialog = new ProgressDialog(getActivity());
        // Runs after inflation because findPreference only finds preferences already added from
        // the resource.
        initPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        if (root != null) {
            ListView lv = (ListView) root.findViewById(android.R.id.list);
            // Removes the default padding of the list that PreferenceFragment puts under
            // android.R.id.list, so the rows span the full width.
            lv.setPadding(0, 0, 0, 0);
        }
        return root;
    }


    /**
     * Each block looks up a preference by its key string, casts it to PitroadPreference and skips
     * it when the key is absent from the XML. The single variable pre is reused for every block.
     */
    private void initPreferences() {
        //pre_update_key
        PitroadPreference pre = (PitroadPreference) findPreference(getString(R.string.pre_update_key));
        if (pre != null) {
            pre.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = null;
                    try {
                        // If the lookup throws, netInfo stays null and the click falls through to
                        // the no-network dialog below.
                        netInfo = cm.getActiveNetworkInfo();
                    } catch (Exception e) {
                        LogUtil.logException(logTag, e.getMessage(), e);
                    }

                    // An update check needs an active network that reports connected; a present
                    // but disconnected network shows the same dialog as none.
                    if ((netInfo != null) && netInfo.isConnected()) {
                        checkForUpdates();
                    } else {
                        LogUtil.logDebug(logTag, "Network is not connected");

                        DialogHelper.getInstance().showNoNetworkDialog(getActivity());
                    }
                    return true;
                }
            });
            try {
                // Appends the installed version to the title, e.g. "Software update" and "2.1"
                // give "Software update 2.1"; if the package lookup throws, the title from the XML
                // stays.
                String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                pre.setTitle(getStringRes(R.string.pre_software_update_title) + " " + versionName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //pre_help_improve_key
        pre = (PitroadPreference) findPreference(getString(R.string.pre_help_improve_key));
        if (pre != null) {
            pre.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    DialogHelper.getInstance().showHelpImproveDialog(getActivity());
                    // Returning false leaves the click unmarked as handled, unlike the other
                    // entries.
                    return false;
                }
            });
        }

        //consent_tos_key
        pre = (PitroadPreference) findPreference(getString(R.string.consent_tos_key));
        if (pre != null) {
            pre.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Both legal entries open the same activity; only the action string passed
                    // here tells them apart.
                    startLegalActivity("com.htc.launcher.action.TERM_OF_SERVICE");
                    return true;
                }
            });
        }

        //consent_htcprivacy_key
        pre = (PitroadPreference) findPreference(getString(R.string.consent_htcprivacy_key));
        if (pre != null) {
            pre.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startLegalActivity("com.htc.launcher.action.PRIVACY_POLICY");
                    return true;
                }
            });
        }


        //pre_send_feedback_key
        pre = (PitroadPreference) findPreference(getString(R.string.pre_send_feedback_key));
        if (pre != null) {
            pre.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    DialogHelper.getInstance().sendFeedback(getActivity());
                    return true;
                }
            });
        }

        //pre_manage_ads_key
        pre = (PitroadPreference) findPreference(getString(R.string.pre_manage_ads_key));
        if (pre != null) {
            // When ads are disabled the entry is removed from the screen instead of getting a
            // listener.
            if (AdsConfig.isAdsEnabled()) {
                pre.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        DialogHelper.getInstance().showManageAdsDialog(getActivity());
                        return true;
                    }
                });
            } else {
                getPreferenceScreen().removePreference(pre);
            }
        }


        //pre_notifications_key
        pre = (PitroadPreference) findPreference(getString(R.string.pre_notifications_key));
        if (pre != null) {
            pre.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    DialogHelper.getInstance().showNotificationsDialog(getActivity());
                    return true;
                }
            });
    }

        //pre_promotions_key
        pre = (PitroadPreference) findPreference(getString(R.string.pre_promotions_key));
        if (pre != null) {
            pre.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    DialogHelper.getInstance().showPromotionsDialog(getActivity());
                    return true;
                }
            });
        }
    }

    /**
     * Resolves through the activity, so it needs the fragment to be attached.
     */
    private String getStringRes(int resourceId) {
        return getActivity().getString(resourceId);
    }

    /**
     * Runs the version lookup on an AsyncTask: onPreExecute shows the dialog on the UI thread,
     * doInBackground fetches off the main thread, and onPostExecute passes the result to onResult.
     */
    private void checkForUpdates() {

        AsyncTask<Object, Object, String> task = new AsyncTask<Object, Object, String>() {
            @Override
            protected String doInBackground(Object... objects) {
                String lastVersion = null;
                try {
                    long start = System.currentTimeMillis();
                    // Any exception during the lookup ends in the catch below, which returns null;
                    // that null reaches DialogHelper.checkForUpdate.
                    lastVersion = VersionUtil.getInstance().getLastVersion(getActivity().getApplication());
                    long end = System.currentTimeMillis();

                    // keep the progress dialog visible for at least one second
                    while (end - start < 1000) {
                        // Busy-waits for the remainder, e.g. a lookup taking 300 ms spins about
                        // 700 ms more, while one taking 1500 ms returns at once.
                        end = System.currentTimeMillis();
                    }

                } catch (Exception e) {
                    lastVersion = null;
                }
                return lastVersion;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (progressDialog != null) {
                    progressDialog.setMessage(getString(R.string.dialog_content_checking));
                    // Not cancelable, so the back key cannot close the dialog while the task is
                    // still running.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            }

            @Override
            protected void onPostExecute(String resultString) {
                onResult(resultString);
            }

            // Dismisses the dialog only if it is still showing. The result goes to DialogHelper
            // only while the fragment still has an activity that is not finishing, because the
            // task can finish after the user has left.
            protected void onResult(String version) {
                super.onPostExecute(version);
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                if (getActivity() != null && !getActivity().isFinishing()) {
                    DialogHelper.getInstance().checkForUpdate(getActivity(), version);
                }
            }
        };
        task.execute();
    }

    private void startLegalActivity(String action) {
        Intent intent = new Intent(getActivity(), LegalConsentActivity.class);
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getActivity().getPackageName());
        getActivity().startActivity(intent);
    }
}
