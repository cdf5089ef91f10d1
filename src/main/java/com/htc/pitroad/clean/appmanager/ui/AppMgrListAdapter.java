/*
 * Builds the flat list of app rows for a list view, rebuilt on every notifyDataSetChanged from the
 * shared app list and the set of suggested package names. When suggestions exist, a header row
 * with their count comes first, then the suggested entries marked checked, then the rest, each
 * group sorted by the current sort type. Otherwise the whole list is sorted with no header. Rows
 * with a non-empty key render as disabled separators. Other rows show an icon, the label, a
 * sort-dependent second line and a checkbox bound to the entry's selected flag.
 */
package com.htc.pitroad.clean.appmanager.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListItemColorIcon;
import com.htc.lib1.cc.widget.HtcListItemSeparator;
import com.htc.pitroad.R;
import com.htc.pitroad.clean.CleanUtils;
import com.htc.pitroad.clean.appmanager.appdata.AppDataManager;
import com.htc.pitroad.clean.appmanager.appdata.AppEntry;
import com.htc.pitroad.util.AppIconLoader;
import com.htc.pitroad.widget.htccompat.HtcCompatListItemCheckBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.Instant;
import org.joda.time.PeriodType;

public class AppMgrListAdapter extends BaseAdapter {

    private Context context = null;
    private LayoutInflater inflater = null;

    /**
     * Null until the first notifyDataSetChanged; getCount reports 0 meanwhile, so no position is
     * requested before then.
     */
    private List<AppEntry> items = null;

    public AppMgrListAdapter(Context context) {

        super();

        this.context = context;
        this.inflater = LayoutInflater.from(context);

    }

    /**
     * Replaces items before telling observers, and overwrites the checked flag on the AppEntry
     * objects it receives from AppDataManager.
     */
    @Override
    public void notifyDataSetChanged() {

        List<AppEntry> source = AppDataManager.getAppList();

        // A null app list is treated as empty; if suggestions are still present, the result is
        // then a lone header with a count of 0.
        if (source == null) {
            source = new ArrayList<AppEntry>();

        }

        Log.d("AppMgrListAdapter", "the size of source:" + source.size());

        // Copies the shared name set, or an empty set when it is null, so the lookups below use a
        // snapshot taken at this point.
        Set<String> suggestSet = new HashSet<String> ((AppDataManager.pkgNames == null ? Collections.EMPTY_SET : AppDataManager.pkgNames));
        Log.d("AppMgrListAdapter", "the size of suggested set:" + suggestSet.size());
        for (String n : suggestSet) {
            Log.d("AppMgrListAdapter", "the suggested item:" + n);

        }

        if (suggestSet.size() == 0) {
            // display original list without suggestion header
            items = new ArrayList<AppEntry>(source);

            // clear flags
            for (AppEntry entry : items) {
                // Clearing checked removes the highlighted background left on entries by an
                // earlier pass that had suggestions.
                entry.checked = false;
            }

            AppDataManager.sortList(AppDataManager.getSortType(), items);
        } else {
            // display suggested list with suggestion header
            List<AppEntry> suggestList = new ArrayList<AppEntry>();
            List<AppEntry> restList = new ArrayList<AppEntry>(); // exclude the suggest items

            for (AppEntry appData : source) {
                Log.d("AppMgrListAdapter", "iterated appData:" + appData.packageName);
                // Membership is by package name. For example, source [a, b, c] with suggestions
                // {c, x} gives suggestList [c] and restList [a, b]; x is absent from source and is
                // ignored, so the header count is 1.
                if (suggestSet.contains(appData.packageName)) {
                    Log.d("AppMgrListAdapter", "suggested to remove:" + appData.packageName);
                    appData.checked = true;
                    suggestList.add(appData);
                } else {
                    // add to rest list
                    restList.add(appData);
                    appData.checked = false;
                }
            }

            // Each group is sorted separately, so suggested entries stay above the rest whatever
            // the sort order.
            AppDataManager.sortList(AppDataManager.getSortType(), suggestList);
            AppDataManager.sortList(AppDataManager.getSortType(), restList);

            // the sorted source
            items = new ArrayList<AppEntry>();
            // The header's count is the number of suggested entries actually found in the source,
            // and the header sits at position 0 ahead of both groups.
            items.add(new AppEntry(String.format(context.getString(R.string.appmgr_listitem_suggestion_header), suggestList.size()).toUpperCase())); // add key
            items.addAll(suggestList);
            items.addAll(restList);
        }

        Log.d("AppMgrListAdapter", "the final length of mList:" + items.size());

        // The base method is called only after items is replaced, so observers read the new list.
        super.notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemViewType(int position) {

        // Returns 0 for app rows and 1 for rows with a non-empty key, matching the two types from
        // getViewTypeCount, so a recycled view is only reused for the same kind of row.
        return TextUtils.isEmpty(items.get(position).key) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {

        return 2; // normal && key
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be clicked; app rows can.
        return TextUtils.isEmpty(items.get(position).key) ? true : false;
    }

    @Override
    public long getItemId(int position) {
        // The ID equals the position, so IDs shift whenever the list is rebuilt.
        return position;
    }


    /**
     * Stored on each row through setTag, so findViewById runs only when a row is first inflated.
     */
    public class ViewHolder {
        public HtcListItem listItem;

        public HtcListItemColorIcon colorIcon;
        public HtcListItem2LineText textView;
        public HtcCompatListItemCheckBox checkBox;
    }

    private View bindItemView(final AppEntry entry, final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // Only a freshly inflated row gets a new holder and the enlarged checkbox touch area; a
        // recycled row reuses both.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.appmgr_htc_listitem_checkbox, parent, false);

            holder = new ViewHolder();

            holder.listItem = (HtcListItem) convertView;

            holder.colorIcon = (HtcListItemColorIcon) convertView.findViewById(R.id.color_icon);
            holder.textView = (HtcListItem2LineText) convertView.findViewById(R.id.two_line_text);
            holder.checkBox = (HtcCompatListItemCheckBox) convertView.findViewById(R.id.check_box);

            CleanUtils.expandTouchArea(convertView, holder.checkBox, 40);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AppIconLoader.loadIntoColorIcon(context, entry.packageName, holder.colorIcon);

        holder.colorIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        holder.textView.setPrimaryText(entry.label);

        holder.textView.setSecondaryTextVisibility(View.VISIBLE);

        // The secondary text depends on the sort type. Type 0 shows the data size, 1 shows the
        // time since last use, and 2 hides the line. Any other value leaves the text as it was
        // last set.
        int type = AppDataManager.getSortType();
        switch (type) {
            case 0: // size
                long dataSize = entry.dataSize;

                holder.textView.setSecondaryText(CleanUtils.formatFileSize(context, dataSize));
                break;
            case 1: // last use
                // The value in cacheSize is taken as a millisecond timestamp and subtracted from
                // the current time.
                long lastUse = entry.cacheSize;
                long present = System.currentTimeMillis();
                long relativeTime = present - lastUse;

                // A zero timestamp reads as rarely used, and through the final else so does a
                // timestamp that is not before now.
                if (0 == lastUse) {
                    holder.textView.setSecondaryText(context.getString(R.string.appmgr_listitem_frequency_rarely_used));
                } else if (relativeTime > 0) {
                    if (relativeTime < DateUtils.DAY_IN_MILLIS) {
                        holder.textView.setSecondaryText(context.getString(R.string.appmgr_listitem_last_used_within_one_day));
                    } else {
                        Instant timeOfPast = new Instant(lastUse);
                        Instant timeOfNow = new Instant(present);

                        // The year-month-day period splits the elapsed time into calendar units.
                        // For example, 40 days back gives 0 years, 1 month and some days, which
                        // prints as one month ago.
                        org.joda.time.Period diff = new org.joda.time.Period(timeOfPast, timeOfNow, PeriodType.yearMonthDay());

                        int year = diff.getYears();
                        int month = diff.getMonths();
                        int day = diff.getDays();

                        // Only the largest nonzero unit is shown: years first, then months, then
                        // days.
                        if (0 != year) {
                            if (1 == year) {
                                holder.textView.setSecondaryText(context.getString(R.string.appmgr_listitem_last_used_one_year_ago));
                            } else {
                                holder.textView.setSecondaryText(String.format(
                                        context.getString(R.string.appmgr_listitem_last_used_years_ago),
                                        year));
                            }
                        } else if (0 != diff.getMonths()) {
                            if (1 == diff.getMonths()) {
                                holder.textView.setSecondaryText(context.getString(R.string.appmgr_listitem_last_used_one_month_ago));
                            } else {
                                holder.textView.setSecondaryText(String.format(
                                        context.getString(R.string.appmgr_listitem_last_used_months_ago),
                                        month));
                            }
                        } else {
                            // Anything over 24 hours but short of two whole days gives a day count
                            // of 1 and reads as one day ago; for example, 30 hours gives days = 1.
                            if (1 >= diff.getDays()) {
                                holder.textView.setSecondaryText(context.getString(R.string.appmgr_listitem_last_used_one_day_ago));
                            } else {
                                holder.textView.setSecondaryText(String.format(
                                        context.getString(R.string.appmgr_listitem_last_used_days_ago),
                                        day));
                            }
                        }
                    }
                } else {
                    holder.textView.setSecondaryText(context.getString(R.string.appmgr_listitem_frequency_rarely_used));
                }

                break;
            case 2:
                holder.textView.setSecondaryTextVisibility(View.GONE);
                break;

            default:
                break;
        }

        holder.checkBox.setChecked(entry.selected);
        // A new listener is set on every bind, so a recycled checkbox toggles the entry now shown
        // rather than the one it was first bound to.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                entry.selected = !entry.selected;
            }
        });

        holder.listItem.setFirstComponentAlign(true);
        holder.listItem.setVerticalDividerEnabled(true);

        // Suggested entries, flagged checked in notifyDataSetChanged, get the divider background.
        // Other rows are reset to transparent because the view may be recycled from a suggested
        // row.
        if (entry.checked) {
            holder.listItem.setBackgroundResource(R.drawable.section_divider_top);
        } else {
            holder.listItem.setBackgroundColor(Color.TRANSPARENT);
        }
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppEntry entry = items.get(position);

        switch (getItemViewType(position)) {
        case 0: // normal
            convertView = bindItemView(entry, position, convertView, parent);
            break;
        case 1: // group key
            // A recycled view here is always a separator, since getItemViewType keeps separators
            // apart from app rows; only its key text is set again.
            if (convertView == null) {
                convertView = new HtcListItemSeparator(context, 0, 0);
            }
            ((HtcListItemSeparator) convertView).a(0, entry.key);
            break;

        default:
            convertView = null;
            break;
        }

        return convertView;
    }
}
