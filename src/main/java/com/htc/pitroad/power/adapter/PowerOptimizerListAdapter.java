/*
 * Feeds an expandable list from a map of integer group keys to lists of PowerPolicy items. Each
 * key gets a centered header, and each policy gets a row with an app icon, its description and,
 * when applied, an indicator and a status line. The constructor snapshots the map's keys into
 * groupKeys in the map's ascending key order, and every position-based lookup goes through that
 * snapshot into the shared map. removeEmptyGroups rebuilds the snapshot after removing entries, so
 * positions again match the map.
 */
package com.htc.pitroad.power.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.htc.lib1.cc.widget.HtcListItem1LineCenteredText;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.pitroad.R;
import com.htc.pitroad.power.helper.PowerOptimizerUtils;
import com.htc.pitroad.power.model.PowerPolicy;
import com.htc.pitroad.power.widget.HtcListItemColorIconIndicator;
import com.htc.pitroad.util.AppIconLoader;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PowerOptimizerListAdapter extends BaseExpandableListAdapter {

    private LayoutInflater inflater = null;
    private String appliedText = null;
    private String unappliedText = null;
    private Context context = null;
    /**
     * Group position n is index n here. It is a copy of the key set, so it goes stale whenever
     * dataMap's keys change until removeEmptyGroups rebuilds it.
     */
    private List<Integer> groupKeys;
    /**
     * Held by reference, not copied, so removeEmptyGroups also removes entries from the caller's
     * map.
     */
    private TreeMap<Integer, List<PowerPolicy>> dataMap;

    public PowerOptimizerListAdapter(Context context, TreeMap<Integer, List<PowerPolicy>> listData) {
        inflater = LayoutInflater.from(context);
        this.dataMap = listData;
        this.groupKeys = new ArrayList<Integer>(dataMap.keySet());
        this.context = context;
        this.appliedText = context.getString(R.string.power_optimizer_type_applied);
        this.unappliedText = context.getString(R.string.power_optimizer_type_unapplied);

        LogUtil.logDebug("PowerOptimizerExpandableListAdapter", "listDataChild size:" + listData.size());
    }

    @Override
    public int getGroupCount() {

        return groupKeys.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        // Position is mapped to a key through groupKeys; a key whose value is null counts as a
        // group with zero children rather than an error.
        int grpKey = groupKeys.get(groupPosition);
        List<PowerPolicy> dataList = this.dataMap.get(grpKey);

        int size = 0;

        if (dataList == null) {
            LogUtil.logDebug("PowerOptimizerExpandableListAdapter", "The grp pos=[" + groupPosition + "]");
            return 0;
        }
        else {
            size = dataList.size();
        }

        return size;
    }

    @Override
    public Object getGroup(int groupPosition) {

        return groupKeys.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        // No null check here; a key mapped to null reports zero children, so valid child positions
        // never reach this lookup.
        return dataMap.get(groupKeys.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {

        // Ids are plain positions and hasStableIds returns false, so an id changes when a group
        // before it is removed.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        return childPosition;
    }

    @Override
    public boolean hasStableIds() {

        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            // The holder is stored in the tag so a recycled header view skips the findViewById
            // lookup.
            convertView = inflater.inflate(R.layout.power_optimizer_listitem_group, null);
            holder = new ViewHolder();
            holder.headerText = (HtcListItem1LineCenteredText) convertView.findViewById(R.id.power_header);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        int grpKey = (Integer) getGroup(groupPosition);
        // Key 0 gets the applied title and any other key the unapplied one; e.g. keys {0, 1} give
        // an applied header, then an unapplied header.
        String title = getGroupTitle(grpKey);

        holder.headerText.setText(title);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.power_optimizer_listitem_child, null);
            holder = new ViewHolder();
            holder.indicator = (HtcListItemColorIconIndicator) convertView.findViewById(R.id.image);
            holder.nameText = (HtcListItem2LineText) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        PowerPolicy child = (PowerPolicy) getChild(groupPosition, childPosition);

        AppIconLoader.loadIntoColorIconIndicator(context, child.name, holder.indicator);
        holder.nameText.setPrimaryText(child.description);

        // The state is an int compared with the enum's ordinal, so only a value written as
        // ApplyState.APPLIED.ordinal() takes this branch.
        if (child.state == PowerPolicy.ApplyState.APPLIED.ordinal()) {
            holder.indicator.setIndicatorImageResource(R.drawable.pitroad_indicator_optimizer_s);
            holder.indicator.setIndicatorBGColor(
                    ContextCompat.getColor(context, R.color.indicator_saver_bg_color));
            holder.indicator.setIndicatorVisible(View.VISIBLE);

            // The status text is written into the policy's packageName field and read back from
            // it. A null result clears and hides the secondary line, so a recycled row shows no
            // stale status.
            child.packageName = PowerOptimizerUtils.buildAppliedStatusText(context, child);
            if (child.packageName != null) {
                holder.nameText.setSecondaryText(child.packageName);
                holder.nameText.setSecondaryTextVisibility(View.VISIBLE);
            }
            else {
                holder.nameText.setSecondaryText("");
                holder.nameText.setSecondaryTextVisibility(View.GONE);
            }
        }
        else {
            // Both parts must be hidden here, since a recycled view may come from an applied row
            // that showed them.
            holder.indicator.setIndicatorVisible(View.GONE);
            holder.nameText.setSecondaryTextVisibility(View.GONE);
        }

        holder.nameText.setSecondaryTextSingleLine(true);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Drops each map entry whose list is empty, then rebuilds groupKeys from what remains; e.g.
     * keys {0, 1} with an empty list under 1 leave one applied group. It does not call
     * notifyDataSetChanged, so the caller must refresh the list afterwards.
     */
    public void removeEmptyGroups() {

        String debug_tag = "PowerOptimizerExpandableListAdapter";

        Iterator<Map.Entry<Integer, List<PowerPolicy>>> iterator = dataMap.entrySet().iterator();
        while(iterator.hasNext()){

            Map.Entry<Integer, List<PowerPolicy>> entry = iterator.next();
            List<PowerPolicy> policyList = entry.getValue();
            if(policyList.size() == 0){
                LogUtil.logDebug(debug_tag, "The key=["+entry.getKey()+"] has no child.");
                iterator.remove();
            }
        }

        groupKeys = new ArrayList<Integer>(dataMap.keySet());
    }

    private String getGroupTitle(int grpKey) {
        return (grpKey == 0) ? appliedText : unappliedText;
    }

    class ViewHolder {

        HtcListItem1LineCenteredText headerText;

        HtcListItem2LineText nameText;

        HtcListItemColorIconIndicator indicator;
    }
}
