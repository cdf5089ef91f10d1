/*
 * Backs a selectable, searchable list of apps in which each row shows a label, icon and checkbox.
 * The constructor copies every incoming AppItem into a fresh object. It keeps that array as the
 * shown items and a second array, allItems, as the full set the filter searches. Filtering runs in
 * two steps: performFiltering collects matching labels from allItems, then publishResults rebuilds
 * items from the AppItem objects whose labels contain those labels and asks the list to redraw.
 * Both arrays hold the same objects, so a flag changed on a shown item is still seen after the
 * filter changes.
 */
package com.htc.pitroad.gametuning.ui.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;

import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListItemColorIcon;
import com.htc.pitroad.R;
import com.htc.pitroad.gametuning.engine.AppItem;
import com.htc.pitroad.gametuning.ui.AddGameActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AppInfoSelectAdapter extends ArrayAdapter {
    private final String tag = "GT AppInfoSelAdapter";
    /**
     * This field is static, so one array is shared by every instance of the adapter. Each
     * constructor call and each published filter result replaces it.
     */
    private static AppItem[] items = null;
    private  AppItem[] allItems = null;

    private Context context = null;
    private LayoutInflater inflater = null;

    public AppInfoSelectAdapter(Context context, List<AppItem> list) {
        super(context, R.layout.gametuning_list_item, list);
        this.context = context;
        items = list.toArray(new AppItem[list.size()]);
        AppItem[] tempArray = items;
        items = new AppItem[tempArray.length];
        int i = 0;
        for (AppItem item : tempArray) {
            // The copy passes false as the fourth argument and keeps icon, package name, label,
            // visible, enabled and priority from the source item. Setting flags on these copies
            // therefore leaves the caller's items unchanged.
            items[i] = new AppItem(item.getIcon(), item.getPackageName(), item.getLabel(), false,
                    item.isVisible(), item.isEnabled(), item.getPriority());
            i++;
        }
        // clone gives a new array holding the same AppItem references, so filtering can replace
        // items without losing the full list.
        allItems = items.clone();
        inflater = LayoutInflater.from(context);
    }

    /**
     * Returns the currently shown array itself. After filtering this is the filtered subset, so
     * positions from the list view index into it directly.
     */
    public AppItem[] getItems() {
        return items == null ? null : items;
    }

    public Object getItem(int position) {
        return getAppInfo(position);
    }

    public int getCount() {
        return items == null ? 0 : items.length;
    }

    public AppItem getAppInfo(int position) {
        return items == null ? null : items[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.gametuning_list_item, null);
            holder = new ViewHolder();
            holder.icon = (HtcListItemColorIcon) convertView.findViewById(R.id.image1);
            holder.text = (HtcListItem2LineText) convertView.findViewById(R.id.text1);
            holder.checkbox = (AppCompatCheckBox) convertView.findViewById(R.id.checkbox);
            holder.checkbox.setVisibility(View.VISIBLE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final AppItem item = getAppInfo(position);
        holder.text.setPrimaryText(item.getLabel());
        holder.text.setSecondaryTextVisibility(View.GONE);
        holder.icon.setColorIconImageDrawable(item.getIcon());
        holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // The checkbox state comes from the item's visible flag, so a click has to write that flag
        // back for the state to survive row recycling.
        holder.checkbox.setChecked(items[position].isVisible());
        // Only inside AddGameActivity, an item whose enabled flag is true gets its label, icon and
        // checkbox disabled. It also shows the gametuning_unavailable_optimization string as a
        // secondary line. In other contexts rows are never dimmed.
        if (context instanceof AddGameActivity) {
            boolean visible = items[position].isEnabled();
            holder.text.setEnabled(!visible);
            holder.icon.setEnabled(!visible);
            holder.checkbox.setEnabled(!visible);
            if (visible) {
                holder.text.setSecondaryText(R.string.gametuning_unavailable_optimization);
                holder.text.setSecondaryTextVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    public class ViewHolder {
        public HtcListItemColorIcon icon;
        public HtcListItem2LineText text;
        public AppCompatCheckBox checkbox;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String tmp;
                Log.w(tag, " performFiltering  constraint = " + constraint);
                // Matching is case-insensitive. For a typed "ra", the label "Racer" lowers to
                // "racer", which contains "ra", so the original "Racer" is stored as a match.
                tmp = constraint.toString().toLowerCase();
                FilterResults filterResults = new FilterResults();
                final int dataLength = allItems.length;
                ArrayList<String> arrayFilter = new ArrayList<String>(dataLength);

                for (int i = 0; i < dataLength; ++i) {
                    AppItem item = allItems[i];
                    if (item.getLabel().toLowerCase().contains(tmp)) {
                        arrayFilter.add(item.getLabel());
                    }
                }

                filterResults.values = arrayFilter;
                filterResults.count = arrayFilter.size();
                Log.w(tag, " results.count = " + filterResults.count);

                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                Log.w(tag, " publishResults  constraint = " + constraint + " results = " + results
                        + " result.size = " + results.count);
                // An empty match sets items to null, which getCount turns into an empty list
                // rather than falling back to allItems.
                if (results.count > 0) {
                    ArrayList<String> result = new ArrayList<String>(results.count);
                    result.addAll((ArrayList<String>) results.values);
                    AppItem[] tempItems = allItems.clone();
                    items = null;
                    @SuppressWarnings("rawtypes")
                    LinkedList tmp = new LinkedList();
                    // For each matched label, every item whose label contains it (case-sensitive)
                    // is added once, in allItems order.
                    for (int i = 0; i < result.size(); i++) {
                        for (AppItem temp : tempItems) {
                            if (temp.getLabel().contains(result.get(i)) && !tmp.contains(temp)) {
                                tmp.add(temp);
                            }
                        }
                    }
                    items = (AppItem[]) tmp.toArray(new AppItem[tmp.size()]);
                    tmp.clear();
                    notifyDataSetChanged();

                } else {
                    items = null;
                    notifyDataSetChanged();
                }
                Log.w(tag, " publishResults  filter mData = " + items);
            }

        };
    }
}
