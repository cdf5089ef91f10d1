/*
 * Handles taps on child rows of the auto-start list. The tapped SavingApp gets a single-choice
 * dialog with its current display type preselected. Choosing a different option moves the app
 * between the activity's grouped lists, stores the new type through AppInfoServiceHelper, re-sorts
 * the destination list and refreshes the activity's list. The chosen dialog index is given
 * unchanged to SavingApp's toSavedType and setSavedType.
 */
package com.htc.pitroad.autostart.listener;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.htc.pitroad.R;
import com.htc.pitroad.autostart.model.SavingApp;
import com.htc.pitroad.autostart.util.AutoStartUtils;
import com.htc.pitroad.autostart.ui.AutoStartActivity;
import com.htc.pitroad.landingpage.helper.AppInfoServiceHelper;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class AutoStartChildClickListener implements ExpandableListView.OnChildClickListener {

    /**
     * Source of the grouped data and of the list refresh; when it is null, switchCategory does
     * nothing.
     */
    AutoStartActivity activity = null;

    public AutoStartChildClickListener(AutoStartActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent,
                                View v,
                                int groupPosition,
                                int childPosition,
                                long id) {

        LogUtil.logDebug("AutoStartAppsOnChildClickListener", "onChildClick+");
        ExpandableListAdapter adapter = parent.getExpandableListAdapter();

        Object target = adapter.getChild(groupPosition, childPosition);
        // Children that are not SavingApp are ignored. The method still returns true, so the click
        // counts as handled in every case.
        if (target instanceof SavingApp) {
            SavingApp app = (SavingApp)target;
            showTypeDialog(app);
        }

        return true;
    }


    // -------------------------------------------------------------------------
    //   Private methods
    // -------------------------------------------------------------------------

    private void showTypeDialog(final SavingApp app) {

        // Days shown in the auto-stop option label.
        int days = AutoStartUtils.getScheduleDays(this.activity);
        // The auto-stop option label embeds the current schedule length in days.
        String extend = String.format(this.activity.getString(R.string.autostart_type_autostop_extend), days);
        // The array order fixes the meaning of the dialog index: 0 always-stop, 1 auto-stop, 2
        // turn-off.
        String []items = {
                this.activity.getString(R.string.autostart_type_alwaystop),
                extend,
                this.activity.getString(R.string.autostart_type_turnoff_extend)};
        AlertDialog.Builder b = new AlertDialog.Builder(
                this.activity);
        b.setTitle(app.label)
                .setSingleChoiceItems(items, app.getDisplayType(),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                // Picking the option that is already selected only closes the
                                // dialog, with no data change.
                                if (which != app.getDisplayType()) {
                                    switchCategory(app, which);
                                }
                                dialog.dismiss();
                            }
                        }).show();
    }

    private void switchCategory(SavingApp app, int newType) {
        if (this.activity == null || app == null) {
            return;
        }

        LogUtil.logDebug("AutoStartAppsOnChildClickListener", "swithDataSet+ newType=["+newType+"]");

        TreeMap<Integer, List<SavingApp>> dataset = this.activity.getGroupedItems();

        // Check and remove the app from original map(data set)
        List<SavingApp> origList = dataset.get(app.getSavedType());
        // Every entry with the tapped package name is removed from the original list; orgApp keeps
        // the last match, and nothing moves when there is no match.
        boolean found = false;
        SavingApp orgApp = null;

        Iterator<SavingApp> iter = origList.iterator();
        while (iter.hasNext()) {
            SavingApp orgAppTmp = iter.next();
            LogUtil.logDebug("AutoStartAppsOnChildClickListener",  "orgApp.pkg=["+orgAppTmp.packageName+"] selected app.pkg=["+app.packageName+"]");
            if (orgAppTmp.packageName.equals(app.packageName)) {
                found = true;

                orgApp = orgAppTmp;

                // Remove from here
                iter.remove();
            }
        }

        int newAppType = newType;

        // If found it matches original data set.
        if (found) {
            // Add to new type
            List<SavingApp> dest = dataset.get(app.toSavedType(newAppType));

            // The destination list is created on first use, so moving an app into an empty
            // category adds a new key to the activity's map.
            if (dest == null) {
                LogUtil.logDebug("AutoStartAppsOnChildClickListener", "New added category");
                dest = new ArrayList<>();
                dataset.put(app.toSavedType(newAppType), dest);
            }

            // The type is set before the helper call below, because that call sends
            // orgApp.savedType to AppInfoServiceHelper.
            orgApp.setSavedType(newAppType);
            LogUtil.logDebug("AutoStartAppsOnChildClickListener", "New added appName=[" + orgApp.label + "] pkgName=[" + orgApp.packageName + "] savingtype=[" + orgApp.savedType + "]");

            AppInfoServiceHelper.getInstance().setAppAutoStart(orgApp.packageName, orgApp.savedType);

            // 3. Add the organ app to target list
            dest.add(orgApp);

            // 4. Sort the target list
            AutoStartUtils.sortByLabel(dest);

            // 5. Notify data set changed
            this.activity.refreshListView();
        }
    }

}
