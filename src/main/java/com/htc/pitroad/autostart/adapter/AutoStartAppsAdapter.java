/*
 * Presents a map from integer type to lists of SavingApp as an expandable list. Each map key
 * becomes a group whose header is one of three labels read from resources in the constructor, and
 * each list entry becomes a child row showing the app's icon and label. Group positions index
 * groupKeys, a snapshot of the map's keys in ascending order. The map itself is held by reference,
 * so edits to its lists appear on the next view request, but added or removed keys appear only
 * after removeEmptyCategories rebuilds the snapshot. Row views are recycled through a ViewHolder
 * stored as the view tag.
 */
package com.htc.pitroad.autostart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.htc.lib1.cc.widget.HtcListItem1LineCenteredText;
import com.htc.pitroad.R;
import com.htc.pitroad.autostart.model.SavingApp;
import com.htc.pitroad.clean.HtcListItemColorIcon;
import com.htc.pitroad.util.AppIconLoader;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Expandable list adapter showing auto-start apps grouped by their saving type.
 * The TreeMap holds the data to display, keyed by type.
 */
public class AutoStartAppsAdapter extends BaseExpandableListAdapter {

    /**
     * Same map object the caller passed in, not a copy; removeEmptyCategories deletes entries from
     * it, so the caller sees those removals too.
     */
    private TreeMap<Integer, List<SavingApp>> childrenByType;
    /**
     * Group position i maps to groupKeys.get(i); because the source is a TreeMap key set, position
     * 0 is always the smallest type key.
     */
    private List<Integer> groupKeys;
    private LayoutInflater inflater = null;

    /**
     * The three header labels are resolved once here so getGroupTitle does no resource lookups
     * while the list scrolls.
     */
    private String autoStopLabel = null;
    private String alwaysStopLabel = null;
    private String turnOffLabel = null;
    private Context context = null;

    public AutoStartAppsAdapter(Context context, TreeMap<Integer, List<SavingApp>> chidlrenByGroup) {
        inflater = LayoutInflater.from(context);
        childrenByType = chidlrenByGroup;
        // Snapshot taken now; a key put into the map later gets no group until the snapshot is
        // rebuilt.
        groupKeys = new ArrayList<>(childrenByType.keySet());
        this.context = context;

        autoStopLabel = context.getString(R.string.autostart_type_autostop);
        alwaysStopLabel = context.getString(R.string.autostart_type_alwaystop);
        turnOffLabel = context.getString(R.string.autostart_type_turnoff_extend);
    }

    @Override
    public int getGroupCount() {
        return groupKeys.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int groupId = groupKeys.get(groupPosition);
        // The looked-up list can be null only if the key was dropped from the map while the
        // snapshot still holds it; that group then reports zero children instead of throwing.
        List<SavingApp> groupSet = childrenByType.get(groupId);

        int size;
        if (groupSet == null) {
            LogUtil.logDebug("AutoStartAppsExpandableListAdapter", "The grp pos=[" + groupPosition + "]");
            size = 0;
        } else {
            size = groupSet.size();
        }

        return size;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupKeys.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        int groupId = groupKeys.get(groupPosition);
        // The list is not checked for null; childPosition must be below the count getChildrenCount
        // reported for the same group.
        List<SavingApp> groupSet = childrenByType.get(groupId);

        return groupSet.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, so they shift when lists change; hasStableIds returns false to
        // match.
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
            // A new holder is attached only when the view is inflated; a recycled view already
            // carries its holder in the tag.
            convertView = inflater.inflate(R.layout.autostart_listitem_group, null);
            holder = new ViewHolder();
            holder.header = (HtcListItem1LineCenteredText) convertView.findViewById(R.id.autostart_header);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The group object is the Integer type key, not a position; it is unboxed and turned into
        // header text.
        int groupType = (Integer)getGroup(groupPosition);
        String text = getGroupTitle(groupType);
        holder.header.setText(text);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.autostart_listitem_child, null);
            holder = new ViewHolder();
            holder.icon = (HtcListItemColorIcon) convertView.findViewById(R.id.image);
            holder.name = (HtcListItem1LineCenteredText) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SavingApp app = (SavingApp)getChild(groupPosition, childPosition);
        // The icon is looked up by package name for every bind, since a recycled row may have
        // shown a different app.
        AppIconLoader.loadIntoColorIcon(this.context, app.packageName, holder.icon);

        holder.name.setText(app.label);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void removeEmptyCategories() {
        // Remove any category which has no child items.
        Iterator<Map.Entry<Integer, List<SavingApp>>> iter = childrenByType.entrySet().iterator();
        // Iterator.remove is used so entries can be deleted during the walk without a
        // ConcurrentModificationException.
        while (iter.hasNext()) {
            Map.Entry<Integer, List<SavingApp>> entry = iter.next();

            List<SavingApp> items = entry.getValue();
            if (items.size() == 0) {
                LogUtil.logDebug("AutoStartAppsExpandableListAdapter", "The key=[" + entry.getKey() + "] has no child.");
                iter.remove();
            }
        }

        // The key snapshot is rebuilt after the deletions so group positions and getGroupCount
        // match the map again.
        groupKeys = new ArrayList<>(childrenByType.keySet());
    }


    // -------------------------------------------------------------------------
    //   Private methods
    // -------------------------------------------------------------------------

    private String getGroupTitle(int type) {
        // Type 0 gives the turn-off label and type 1 the always-stop label; every other value, for
        // example 2 or 7, falls through to the auto-stop label.
        return (type == 0)? turnOffLabel :
                (type == 1)? alwaysStopLabel : autoStopLabel;
    }


    // -------------------------------------------------------------------------
    //   Helper classes
    // -------------------------------------------------------------------------

    class ViewHolder {
        /**
         * header is filled only for group rows; name and icon are filled only for child rows,
         * because the two layouts are inflated separately.
         */
        HtcListItem1LineCenteredText header;
        HtcListItem1LineCenteredText name;
        HtcListItemColorIcon icon;
    }

}
