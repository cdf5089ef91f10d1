/*
 * Backs an expandable list of killed apps grouped by kill time. groupKeys gives the group order,
 * and childrenMap maps each key to the apps killed at that time. A group header shows a today
 * label for the current day; other days show the date followed by the total memory of that group's
 * apps. Child rows show the app's icon, label and formatted memory. Header and child lines fill a
 * string resource through String.format when it holds a %1$s placeholder, and otherwise append the
 * value after a space.
 */
package com.htc.pitroad.boost.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.htc.lib1.cc.widget.HtcListItem1LineCenteredText;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.pitroad.R;
import com.htc.pitroad.boost.model.AppProcessKilledInfo;
import com.htc.pitroad.boost.process.DateUtils;
import com.htc.pitroad.boost.process.RamSizeUtil;
import com.htc.pitroad.clean.HtcListItemColorIcon;
import com.htc.pitroad.util.AppIconLoader;
import com.htc.pitroad.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class KilledProcessAdapter extends BaseExpandableListAdapter {

    /**
     * Group order: each value is a kill time in milliseconds that is also the lookup key into
     * childrenMap.
     */
    private List<Long> groupKeys;
    private HashMap<Long, List<AppProcessKilledInfo>> childrenMap;
    /**
     * Dates use the default time zone and a fixed year/month/day pattern.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
    /**
     * One Calendar is shared by every getGroupView call and is reset with setTimeInMillis before
     * each use.
     */
    private Calendar c = Calendar.getInstance();
    private LayoutInflater inflater = null;
    private String childSuffix = null;
    private String headerTemplate = null;
    private String todayLabel = null;
    private Context context = null;

    public KilledProcessAdapter(Context context, List<Long> parentData, HashMap<Long, List<AppProcessKilledInfo>> childData) {
        this.inflater = LayoutInflater.from(context);
        this.todayLabel = context.getString(R.string.smart_boost_history_today);
        this.groupKeys = parentData;
        this.childrenMap = childData;
        this.childSuffix = context.getString(R.string.sb_history_child_posfix_new);
        this.headerTemplate = context.getString(R.string.sb_history_header_new);
        this.context = context;
    }

    @Override
    public int getGroupCount() {
        return groupKeys.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The primitive key is boxed back to Long for the lookup, which matches because Long
        // compares by value.
        long grpKey = groupKeys.get(groupPosition);
        List<AppProcessKilledInfo> childList =  childrenMap.get(grpKey);
        // A key with no list counts as zero children and is only logged, so the group still draws
        // with nothing under it.
        if (childList == null) {
            LogUtil.logDebug("KilledProcessExpandableListAdapter", "The grp pos=[" + groupPosition + "] and child key=[" + grpKey + "]");
        }
        return childList != null ? childList.size() : 0;

    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupKeys.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        long grpKey = groupKeys.get(groupPosition);
        // Requires a list for the key, since no null check is made here.
        return childrenMap.get(grpKey).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds reports false.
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
        ExpandableViewHolder vh = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.smartboost_listitem_group, null);

            vh = new ExpandableViewHolder();

            vh.groupHeader = (HtcListItem1LineCenteredText) convertView.findViewById(R.id.sb_history_header);

            convertView.setTag(vh);
        } else {
            vh = (ExpandableViewHolder) convertView.getTag();
        }

        long killTime = (Long) getGroup(groupPosition);

        // The shared calendar takes this group's time so that DateUtils.isSameDay and the date
        // formatter both read it.
        c.setTimeInMillis(killTime);

        String dateStr = null;
        // Today's group shows only the label. Other days show the date plus the memory summary,
        // for example "2020/01/02: <summary>".
        if (DateUtils.isSameDay(c)) {
            dateStr = todayLabel;
        } else {
            dateStr = dateFormat.format(c.getTime());
        }

        if (DateUtils.isSameDay(c)) {
            vh.groupHeader.setText(dateStr);
        } else {
            vh.groupHeader.setText(new StringBuilder(dateStr).append(": ").append(formatGroupSummary(killTime)));
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ExpandableViewHolder vh = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.smartboost_listitem_child, null);
            vh = new ExpandableViewHolder();

            vh.icon = (HtcListItemColorIcon) convertView.findViewById(R.id.image);
            vh.name = (HtcListItem2LineText) convertView.findViewById(R.id.name);

            convertView.setTag(vh);
        } else {
            vh = (ExpandableViewHolder) convertView.getTag();
        }

        AppProcessKilledInfo info = (AppProcessKilledInfo) getChild(groupPosition, childPosition);

        if (info.icon == null) {
            AppIconLoader.loadIntoColorIcon(context, info.packageName, vh.icon);
        } else {
            vh.icon.setColorIconImageDrawable(info.icon);
        }

        // The label goes on the first line, while the icon is looked up by package name.
        vh.name.setPrimaryText(info.label);

        String memFmt = RamSizeUtil.formatFileSize(context, info.memorySize);

        StringBuilder sb = null;
        // With a template such as "%1$s freed" and a size text of "12 MB", the result is "12 MB
        // freed". A template without the placeholder, such as "Freed", gets the size appended
        // after a space: "Freed 12 MB".
        if (childSuffix.contains("%1$s")) {
            sb = new StringBuilder(String.format(childSuffix, memFmt));
        } else {
            sb = new StringBuilder(childSuffix).append(" ").append(memFmt);
        }

        vh.name.setSecondaryText(sb.toString());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Sums memorySize over the group's apps. A missing list gives 0, which is still formatted and
     * placed into headerTemplate the same way as the child rows.
     */
    private String formatGroupSummary(long killTime) {
        List<AppProcessKilledInfo> childList = childrenMap.get(killTime);

        long mem = 0;
        if (childList != null) {
            for (AppProcessKilledInfo aprInfo : childList) {
                mem += aprInfo.memorySize;
            }
        }

        String memFmt = RamSizeUtil.formatFileSize(context, mem);

        StringBuffer sb = null;
        if (headerTemplate.contains("%1$s")) {
            sb = new StringBuffer(String.format(headerTemplate, memFmt));
        } else {
            sb = new StringBuffer(headerTemplate).append(" ").append(memFmt);
        }

        return sb.toString();
    }

    class ExpandableViewHolder {
        HtcListItem1LineCenteredText groupHeader;
        HtcListItemColorIcon icon;
        HtcListItem2LineText name;
    }

}
