/*
 * Shows a settings dialog for one app when a child row of the power optimizer list is tapped, and
 * writes the choices back into the activity's grouped data. onChildClick passes the tapped
 * PowerPolicy to showDialog, which builds the dialog and keeps its widgets in fields. The positive
 * button then runs saveConfiguration, triggerAndUpdateData, switchDataSet and refreshList in that
 * order. Because the button handler reads the widget fields, they must belong to the most recently
 * shown dialog. The activity's grouped data, a TreeMap from state to app list, is shared state
 * that findAppInfo and switchDataSet read and change.
 */
package com.htc.pitroad.power.listener;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.htc.pitroad.R;
import com.htc.pitroad.autostart.util.AutoStartUtils;
import com.htc.pitroad.power.helper.PowerOptimizerUtils;
import com.htc.pitroad.power.model.PowerPolicy;
import com.htc.pitroad.power.ui.PowerOptimizerActivity;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class PowerOptimizerChildClickListener implements ExpandableListView.OnChildClickListener {

    private static final String TAG = "PowerOptimizerOnChildClickListener";

    /**
     * Dialog built by the latest showDialog call, kept so releaseShowingDialog can cancel it; each
     * tap replaces it and the widget fields below.
     */
    AlertDialog alertDialog;
    PowerOptimizerActivity activity = null;
    View dialogView = null;

    RelativeLayout obaLayout = null;
    CheckBox obaCheckBox = null;

    RelativeLayout ofaLayout = null;
    CheckBox ofaCheckBox = null;

    RelativeLayout cloudLayout = null;
    CheckBox cloudCheckBox = null;
    /**
     * Two-entry OBA type choice: position 0 is saved as priority 1, position 1 as priority 2.
     */
    Spinner obaSpinner = null;

    Button actionButton = null;

    public PowerOptimizerChildClickListener(PowerOptimizerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        LogUtil.logDebug(TAG, "onChildClick+");

        // Only PowerPolicy children open the dialog; any other child is ignored, yet the click is
        // still reported as handled by returning true.
        Object object = parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
        if (object instanceof PowerPolicy) {
            showDialog((PowerPolicy) object);
        }

        return true;
    }

    private void showDialog(final PowerPolicy app) {
        // A fresh view is inflated on each tap, so the widget fields are reassigned to this
        // dialog's controls.
        dialogView = View.inflate(activity, R.layout.power_optimizer_dialog, null);
        obaLayout = (RelativeLayout) dialogView.findViewById(R.id.oba_layout);
        ofaLayout = (RelativeLayout) dialogView.findViewById(R.id.ofa_layout);
        cloudLayout = (RelativeLayout) dialogView.findViewById(R.id.cloud_layout);

        LogUtil.logDebug(TAG, "app.isSupportOBA:" + app.autoKill
                + "  app.isSupportOFA:" + app.notify
                + "  app.isSupportCloud:" + app.locked);
        // Each section is shown only when the app supports it: autoKill controls OBA, notify
        // controls OFA and locked controls cloud.
        if (!app.autoKill) {
            obaLayout.setVisibility(View.GONE);
        } else {
            obaLayout.setVisibility(View.VISIBLE);
        }
        if (!app.notify) {
            ofaLayout.setVisibility(View.GONE);
        } else {
            ofaLayout.setVisibility(View.VISIBLE);
        }
        if (!app.locked) {
            cloudLayout.setVisibility(View.GONE);
        } else {
            cloudLayout.setVisibility(View.VISIBLE);
        }

        obaCheckBox = (CheckBox) dialogView.findViewById(R.id.checkbox_oba);
        if (obaCheckBox != null) {
            // setChecked runs before the listener is attached, so restoring the saved state does
            // not fire onCheckedChanged.
            obaCheckBox.setChecked(app.whitelisted);
            obaCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    LogUtil.logDebug(TAG, "OBA onCheckedChanged");
                    PowerPolicy targetApp = findAppInfo(app);
                    // Checking OBA enables the type spinner and unchecking disables it; the stored
                    // priority is looked at only to log a warning when it is negative.
                    if (isChecked) {
                        if (obaSpinner != null) {
                            obaSpinner.setEnabled(true);
                            if (targetApp.priority < 0) {
                                LogUtil.logWarning(TAG, "invalid oba type:"
                                        + targetApp.priority + ", of pkg:" + targetApp.name);
                            }
                        }
                    } else {
                        if (obaSpinner != null) {
                            obaSpinner.setEnabled(false);
                        }
                    }
                }
            });
        }

        obaSpinner = (Spinner) dialogView.findViewById(R.id.oba_spinner);
        if (obaSpinner != null) {
            // Two labels, the second filled in with the schedule day count from AutoStartUtils.
            String[] spinnerItems = getSpinnerItems();
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    activity.getApplicationContext(), R.layout.power_optimizer_spinner_listitem,
                    spinnerItems);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            obaSpinner.setAdapter(adapter);
            // The spinner starts enabled only if the OBA box starts checked, matching the checkbox
            // listener above.
            if (obaCheckBox != null) {
                obaSpinner.setEnabled(obaCheckBox.isChecked());
            }
            // Priority 1 or 2 selects position 0 or 1; any other value, such as 0 or 3, falls to
            // the last position (1), the auto stop entry.
            if ((app.priority > 0) && (app.priority <= 2)) {
                obaSpinner.setSelection(app.priority - 1);
            } else {
                // set as default, OBA type is auto stop
                obaSpinner.setSelection(spinnerItems.length - 1);
            }
            obaSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    LogUtil.logDebug(TAG, "onItemSelected++ position:"
                            + position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    LogUtil.logDebug(TAG, "onNothingSelected");
                }
            });
        }

        ofaCheckBox = (CheckBox) dialogView.findViewById(R.id.checkbox_ofa);
        if (ofaCheckBox != null) {
            ofaCheckBox.setChecked(app.forced);
            ofaCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    LogUtil.logDebug(TAG, "OFA onCheckedChanged");
                }
            });
        }

        cloudCheckBox = (CheckBox) dialogView.findViewById(R.id.checkbox_cloud);
        if (cloudCheckBox != null) {
            // The cloud box shows checked only when hits is exactly 1.
            cloudCheckBox.setChecked(app.hits == 1);
            cloudCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    LogUtil.logDebug(TAG, "Cloud onCheckedChanged");
                }
            });
        }

        alertDialog = new AlertDialog.Builder(activity)
                .setTitle(app.description)
                .setView(dialogView)
                .setPositiveButton(activity.getString(R.string.power_optimizer_dialog_positive_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface alertDialog, int which) {
                                // Order matters: widget values are copied into the stored entry
                                // first, the triggers then apply the policy, the new status is
                                // computed afterwards so switchDataSet moves the entry to the
                                // right group, and the total is recomputed last.
                                saveConfiguration(app);
                                LogUtil.logDebug(TAG, "click button");
                                triggerAndUpdateData(activity, app);
                                int groupType = PowerOptimizerUtils.getAppStatus(app);
                                switchDataSet(app, groupType);
                                activity.refreshListView();
                                refreshList(activity);
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface alertDialog) {
                        LogUtil.logDebug(TAG, "dialog onCancel");
                    }
                })
                .show();
    }

    /**
     * Adds the stored extend time of each checked option: with fixes 10, errors 5, retries 3 and
     * only OBA and cloud checked, the result is 13. It reads the checkboxes, not the support
     * flags.
     */
    private int getCurrentExtendTime(final PowerPolicy app) {
        LogUtil.logDebug(TAG, "getCurrentExtendTime++");
        int extendTime = 0;
        if (obaCheckBox != null && obaCheckBox.isChecked()) {
            extendTime += app.fixes;
        }

        if (ofaCheckBox != null && ofaCheckBox.isChecked()) {
            extendTime += app.errors;
        }

        if (cloudCheckBox != null && cloudCheckBox.isChecked()) {
            extendTime += app.retries;
        }

        return extendTime;
    }

    private void saveConfiguration(final PowerPolicy app) {
        LogUtil.logDebug(TAG, "saveConfiguration++");
        // Changes go to the entry with the same name in the grouped data, not to the tapped
        // object; findAppInfo returns null if the group holds no such entry.
        final PowerPolicy targetApp = findAppInfo(app);

        if (app.autoKill && obaCheckBox != null) {
            targetApp.whitelisted = obaCheckBox.isChecked();
            LogUtil.logDebug(TAG, "[saveConfiguration] targetApp.obaStatus:"
                    + targetApp.whitelisted);
            long endTime = System.currentTimeMillis();
            // Three-day look-back window: 3 * 24 * 3600 * 1000L = 259,200,000 ms; the L suffix
            // makes the product a long.
            long startTime = endTime - 3 * 24 * 3600 * 1000L;
            targetApp.fixes = PowerOptimizerUtils.calculateOBAExtendTime(app.name, startTime,
                    endTime);
        }

        if (app.autoKill && obaSpinner != null) {
            // Position 0 is the always-stop label and stores priority 1; position 1 stores 2, the
            // inverse of the mapping used for the initial selection.
            if (obaSpinner.getSelectedItemPosition() == 0) {
                // always stop
                targetApp.priority = 1;
            } else {
                // auto stop
                targetApp.priority = 2;
            }
            LogUtil.logDebug(TAG, "[saveConfiguration] targetApp.obaType:"
                    + targetApp.priority);
        }

        if (app.notify && ofaCheckBox != null) {
            targetApp.forced = ofaCheckBox.isChecked();
            LogUtil.logDebug(TAG, "[saveConfiguration] targetApp.ofaStatus:"
                    + targetApp.forced);
            long endTime = System.currentTimeMillis();
            long startTime = endTime - 3 * 24 * 3600 * 1000L;
            targetApp.errors = PowerOptimizerUtils.calculateOFAExtendTime(app.name, startTime,
                    endTime);
        }

        if (app.locked && cloudCheckBox != null) {
            // The cloud extend time is recalculated only when enabling; disabling leaves retries
            // as it was, and getCurrentExtendTime skips it because the box is unchecked.
            if (cloudCheckBox.isChecked()) {
                // enable cloud function
                targetApp.hits = 1;
                long endTime = System.currentTimeMillis();
                long startTime = endTime - 3 * 24 * 3600 * 1000L;
                targetApp.retries = PowerOptimizerUtils.calculateCloudExtendTime(app.name,
                        startTime, endTime);
            } else {
                // disable cloud function
                targetApp.hits = 0;
            }
            LogUtil.logDebug(TAG,
                    "[saveConfiguration] targetApp.cloudType:" + targetApp.hits);
        }

        // The total is summed after the per-option times above are refreshed, so it uses the new
        // values.
        targetApp.wakeups = getCurrentExtendTime(targetApp);
    }

    /**
     * Sends each supported option to PowerOptimizerUtils using the values on the passed policy;
     * options whose support flag is false are not triggered.
     */
    private void triggerAndUpdateData(Context context, final PowerPolicy app) {
        LogUtil.logDebug(TAG, "triggerAndUpdateData++");
        if (app.autoKill) {
            PowerOptimizerUtils.triggerOBA(app.name, app.whitelisted, app.priority);
        }
        if (app.notify) {
            PowerOptimizerUtils.triggerOFA(context, app.name, app.forced);
        }
        if (app.locked) {
            PowerOptimizerUtils.triggerCloud(app.name, app.hits);
        }
    }

    /**
     * The order must match the priority mapping: index 0 always stop, index 1 auto stop.
     */
    private String[] getSpinnerItems() {
        return new String[] {
                activity.getString(R.string.power_optimizer_dialog_oba_type_alwaystop),
                String.format(activity.getString(R.string.power_optimizer_dialog_oba_type_autostop), String.valueOf(AutoStartUtils.getScheduleDays(activity))) };
    }

    private PowerPolicy findAppInfo(final PowerPolicy targetApp) {
        List<PowerPolicy> group;
        PowerPolicy selectedItem = null;

        // Searches only the group for the app's current state and expects that group to exist;
        // returns the first entry with an equal name, or null.
        group = activity.getGroupedData().get(targetApp.getState());
        Iterator<PowerPolicy> iterator = group.iterator();

        while (iterator.hasNext()) {
            PowerPolicy sourceApp = iterator.next();
            if (sourceApp.name.equals(targetApp.name)) {
                selectedItem = sourceApp;
                break;
            }
        }

        return selectedItem;
    }

    private void refreshList(PowerOptimizerActivity activity) {
        // Recomputes the activity's total from every group of the shared data, after any move has
        // happened.
        activity.setTotalExtendTime(PowerOptimizerUtils.sumAppliedExtendTime(activity.getGroupedData()));
    }

    private void switchDataSet(final PowerPolicy selectedApp, final int newState) {
        if (activity == null || selectedApp == null) {
            return;
        }
        LogUtil.logDebug(TAG, "swithDataSet+ newType=[" + newState + "]");

        // Nothing to move if the category is unchanged
        if (newState == selectedApp.state) {
            return;
        }

        LogUtil.logDebug(TAG, "swithDataSet+ category is different");

        TreeMap<Integer, List<PowerPolicy>> groupedAppData = activity.getGroupedData();
        List<PowerPolicy> orgApps = groupedAppData.get(selectedApp.getState());
        boolean found = false;
        PowerPolicy orgApp = null;
        Iterator<PowerPolicy> iterator = orgApps.iterator();
        // Remove every matching entry; the last one is moved to the new category
        while (iterator.hasNext()) {
            PowerPolicy currentApp = iterator.next();
            LogUtil.logDebug(TAG, "orgApp.pkg=[" + currentApp.name
                    + "] selected app.pkg=[" + selectedApp.name + "]");
            if (currentApp.name.equals(selectedApp.name)) {
                iterator.remove();
                found = true;
                orgApp = currentApp;
            }
        }

        // If no entry matched, the data stays as it was and no refresh happens.
        if (!found) {
            return;
        }

        List<PowerPolicy> newApps = groupedAppData.get(selectedApp.normalizeState(newState));
        // A target group missing from the map is created and inserted, adding a new category in
        // the TreeMap's key order.
        if (newApps == null) {
            LogUtil.logDebug(TAG, "New added category");
            newApps = new ArrayList<PowerPolicy>();
            groupedAppData.put(selectedApp.normalizeState(newState), newApps);
        }

        // The state is set only after removal from the old list, so the entry is not held in both
        // lists at once.
        orgApp.setState(newState);
        LogUtil.logDebug(TAG, "New added appName=[" + orgApp.description
                + "] pkgName=[" + orgApp.name + "] groupType=[" + orgApp.state + "]");
        newApps.add(orgApp);

        // Both branches sort the target list by name, so the moved entry lands in alphabetical
        // position.
        if (orgApp.getState() == PowerPolicy.ApplyState.APPLIED.ordinal()) {
            PowerOptimizerUtils.sortAppsByName(newApps);
        } else {
            PowerOptimizerUtils.sortAppsByName(newApps);
        }

        activity.refreshListView();
    }

    /**
     * Cancel rather than dismiss, so the onCancel listener runs and nothing is saved, since saving
     * happens only in the positive button handler.
     */
    public void releaseShowingDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            LogUtil.logDebug(TAG,
                    "[releaseShowingDialog] alertDialog is showing, cancel it");
            alertDialog.cancel();
        } else {
            LogUtil.logDebug(TAG,
                    "[releaseShowingDialog] alertDialog is NOT showing, do nothing");
        }
    }

}
