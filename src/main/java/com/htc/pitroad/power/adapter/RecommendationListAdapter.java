/*
 * Feeds an expandable list of PowerGroup entries, each with its AppPowerStat apps as children and
 * every row carrying a checkbox. A group's checkbox mirrors the group's hidden flag, and a child's
 * mirrors the app's enabled flag. Clicking either one updates the model objects directly and keeps
 * the two levels consistent. It then asks the owning RecommendationActivity to redraw its chart
 * when the group is one of the first two, and calls notifyDataSetChanged so every visible checkbox
 * is rebound from the model. The list is held by reference, so the activity sees the flag changes.
 */
package com.htc.pitroad.power.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;

import com.htc.lib1.cc.widget.HtcListItem1LineCenteredText;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.pitroad.R;
import com.htc.pitroad.clean.HtcListItemColorIcon;
import com.htc.pitroad.power.model.AppPowerStat;
import com.htc.pitroad.power.model.PowerGroup;
import com.htc.pitroad.power.ui.RecommendationActivity;
import com.htc.pitroad.util.AppIconLoader;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class RecommendationListAdapter extends BaseExpandableListAdapter {

    private RecommendationActivity activity = null;
    private Context appContext = null;
    private LayoutInflater inflater = null;
    /**
     * When null, getGroupCount reports zero groups, so the list never asks for children of a
     * missing dataset.
     */
    private List<PowerGroup> items = null;

    public RecommendationListAdapter(RecommendationActivity activity, ArrayList<PowerGroup> items) {

        super();

        this.activity = activity;
        // The application context is kept for icon loading, while the activity itself serves the
        // inflater and the chart refresh callback.
        appContext = activity.getApplicationContext();
        this.items = items;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getGroupCount() {

        if (items == null) {
            LogUtil.logWarning("[Pw]RecommendationExpandableListAdapter", "dataset has no data, please check it.");
            return 0;
        }
        return items.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // No null check; getGroupCount returns 0 for a null list, so valid group positions exist
        // only when items is set.
        return items.get(groupPosition).getApps().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        if (items == null) {
            LogUtil.logWarning("[Pw]RecommendationExpandableListAdapter", "dataset has no data, please check it.");
            return null;
        }
        return items.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return items.get(groupPosition).getApps().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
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
        RecommendationHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.recommendation_listitem_group, null);

            holder = new RecommendationHolder();
            holder.subtitleText = (HtcListItem2LineText)convertView.findViewById(R.id.recommend_group_txt);
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.group_checkbox);
            convertView.setTag(holder);
        } else {
            holder = (RecommendationHolder) convertView.getTag();
        }

        String name = items.get(groupPosition).getName();
        String title = items.get(groupPosition).getTitle();
        holder.subtitleText.setPrimaryText(name);
        holder.subtitleText.setSecondaryText(title);

        // The hidden flag serves as the group's all-checked state; updateGroupChecked sets it true
        // only when every app is enabled.
        holder.checkBox.setChecked(items.get(groupPosition).isHidden());

        final PowerGroup powerGroup = items.get(groupPosition);
        // Positions 0 and 1 trigger a chart refresh on click; position 2 and later only redraw the
        // list.
        final boolean isTopGroup = groupPosition < 2 ? true : false;
        // The listener is set again on every bind because views are recycled; it captures this
        // row's group and replaces a listener left from another position.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is taken from the model, not the checkbox, and pushed to every
                // child, so a group click checks or unchecks all its apps at once.
                boolean isChecked = !powerGroup.isHidden();
                powerGroup.setHidden(isChecked);
                setChildrenChecked(powerGroup, isChecked);
                if(isTopGroup) {
                    activity.refreshChart();
                }

                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        RecommendationHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.recommendation_listitem_child, null);

            holder = new RecommendationHolder();
            holder.icon = (HtcListItemColorIcon)convertView.findViewById(R.id.image);
            holder.titleText = (HtcListItem1LineCenteredText)convertView.findViewById(R.id.name);
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.check_box);
            convertView.setTag(holder);
        } else {
            holder = (RecommendationHolder) convertView.getTag();
        }

        final AppPowerStat child = (AppPowerStat) getChild(groupPosition, childPosition);

        AppIconLoader.loadIntoColorIcon(appContext, child.getPackageName(), holder.icon);
        String label = child.getLabel();
        holder.titleText.setText(label);

        holder.checkBox.setChecked(child.isEnabled());

        final PowerGroup parentGroup = items.get(groupPosition);
        final boolean isTopGroup = groupPosition < 2 ? true : false;

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling one app recomputes the group flag from all its apps; e.g. with three
                // apps enabled, unchecking one turns the group box off.
                boolean isChecked = !child.isEnabled();
                child.setEnabled(isChecked);
                updateGroupChecked(parentGroup);
                if(isTopGroup) {
                    activity.refreshChart();
                }
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private void setChildrenChecked(PowerGroup powerGroup, boolean isChecked) {
        for (AppPowerStat child : powerGroup.getApps()) {
            child.setEnabled(isChecked);
        }
    }

    private void updateGroupChecked(PowerGroup powerGroup) {
        // Starts true, so a group with no apps counts as fully checked; the loop stops at the
        // first disabled app.
        boolean isChecked = true;
        for (AppPowerStat child : powerGroup.getApps()) {
            if (!child.isEnabled()) {
                isChecked = false;
                break;
            }
        }

        powerGroup.setHidden(isChecked);
    }

    /**
     * One holder class serves both row types: group rows fill subtitleText and checkBox, and child
     * rows fill icon, titleText and checkBox.
     */
    class RecommendationHolder {
        HtcListItemColorIcon icon;
        HtcListItem1LineCenteredText titleText;
        HtcListItem2LineText subtitleText;
        CheckBox checkBox;
    }
}
