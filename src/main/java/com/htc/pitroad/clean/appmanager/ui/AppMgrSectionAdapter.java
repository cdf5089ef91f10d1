/*
 * Shows two sections, running entries and then resolved ones, each read from AppCleanManager and
 * headed by its own separator row. A section with no entries adds no rows at all, not even its
 * separator, so positions are worked out from the section sizes on every call. Entry rows show an
 * icon, the entry summary and a count line that picks a singular or plural string.
 */
package com.htc.pitroad.clean.appmanager.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListItemColorIcon;
import com.htc.lib1.cc.widget.HtcListItemSeparator;
import com.htc.pitroad.R;
import com.htc.pitroad.clean.appmanager.appdata.AppCleanManager;
import com.htc.pitroad.clean.appmanager.appdata.AppSummary;
import com.htc.pitroad.util.AppIconLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class AppMgrSectionAdapter extends BaseAdapter {

    private Context context = null;
    private AppMgrListActivity activity = null;
    private LayoutInflater inflater = null;

    public AppMgrSectionAdapter(Context context, AppMgrListActivity activity) {
        this.context = context;
        this.activity = activity;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // The sum of both sections, separators included. For example, 3 running and 2 resolved
        // entries give 4 + 3 = 7 rows, and two empty sections give 0.
        int total = 0;

        total += getFirstSectionSize();
        total += getSecondSectionSize();

        return total;
    }

    @Override
    public Object getItem(int position) {

        if (isSeparatorPosition(position)) {
            return null;
        }

        // Indexes skip the separators. With 3 running entries, positions 1–3 map to running
        // indexes 0–2, position 4 is the second separator, and position 5 maps to resolved index 5
        // - 4 - 1 = 0. When the first section is empty its size is 0, so position 1 maps to
        // resolved index 0.
        if (position < getFirstSectionSize()) {
            return AppCleanManager.getCleanEntries().get(position - 1);
        } else {
            return AppCleanManager.getJunkEntries().get(position - getFirstSectionSize() - 1);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FrameLayout itemView = null;

        // convertView is not reused; a new separator or entry view is built on each call.
        if (isSeparatorPosition(position)) {
            HtcListItemSeparator settingSeperator = null;

            Constructor<HtcListItemSeparator> cons = null;
            try {
                // The three-argument separator constructor is looked up by reflection, and the
                // one-argument constructor is used only when that lookup fails.
                cons = HtcListItemSeparator.class.getConstructor(Context.class, int.class, int.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            if (cons != null) {
                try {
                    settingSeperator = cons.newInstance(context, 0, 0);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            } else {
                settingSeperator = new HtcListItemSeparator(context);
            }

            // Position 0 gets the running title only when the first section exists; every other
            // separator gets the resolved title, including the one at position 0 when there are no
            // running entries.
            if (position == 0 && getFirstSectionSize() > 0) {
                settingSeperator.a(0, context.getString(R.string.appmgr_powerbotics_running));
            } else {
                settingSeperator.a(0, context.getString(R.string.appmgr_powerbotics_resolved));
            }
            itemView = settingSeperator;

        } else {
            AppSummary entry = (AppSummary) getItem(position);

            if (entry != null) {
                itemView = (HtcListItem) inflater.inflate(R.layout.appmgr_htc_listitem_child, null);

                // set icon
                HtcListItemColorIcon colorIcon = (HtcListItemColorIcon) itemView.findViewById(R.id.color_icon);
                AppIconLoader.loadIntoColorIcon(context, entry.title, colorIcon);
                colorIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

                // set title and description
                HtcListItem2LineText twoLineText = (HtcListItem2LineText) itemView.findViewById(R.id.two_line_text);
                twoLineText.setPrimaryText(entry.summary);
                // A totalSize of 1 or less uses the singular string; for example, 3 gives "3"
                // followed by the plural string.
                if (entry.totalSize > 1) {
                    twoLineText.setSecondaryText(String.format("%d", entry.totalSize) + " " + context.getString(R.string.appmgr_powerbotics_message_many));
                } else {
                    twoLineText.setSecondaryText(String.format("%d", entry.totalSize) + " " + context.getString(R.string.appmgr_powerbotics_message_one));
                }

            }
        }

        return itemView;
    }

    private boolean isSeparatorPosition(int position) {
        // With an empty first section both checks point at position 0, so the lone separator sits
        // there.
        return ((position == 0) || (position == getFirstSectionSize()));
    }

    // include separator
    private int getFirstSectionSize() {
        // A null or empty list counts as 0 rows; otherwise the size is the entry count plus one
        // for the separator.
        return (AppCleanManager.getCleanEntries() == null || AppCleanManager.getCleanEntries().size() <= 0) ?
                        0 : AppCleanManager.getCleanEntries().size() + 1;
    }

    // include separator
    private int getSecondSectionSize() {
        return (AppCleanManager.getJunkEntries() == null || AppCleanManager.getJunkEntries().size() <= 0) ?
                        0 : AppCleanManager.getJunkEntries().size() + 1;
    }
}
