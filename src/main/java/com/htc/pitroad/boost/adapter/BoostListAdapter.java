/*
 * Shows RunningAppInfo entries in a list, with an icon, two lines of text and a check box on each
 * row, and reuses row views through a holder kept in the view tag. setCheckable decides whether
 * the user may toggle the boxes, and setListener registers the callback. A tap flips the entry's
 * enabled flag, redraws the list and reports the entry's lastActiveTime to the listener: positive
 * when the entry became enabled and negative when it became disabled.
 */
package com.htc.pitroad.boost.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.pitroad.R;
import com.htc.pitroad.boost.model.RunningAppInfo;
import com.htc.pitroad.boost.process.RamSizeUtil;
import com.htc.pitroad.clean.HtcListItemColorIcon;
import com.htc.pitroad.util.AppIconLoader;

import java.util.List;

public class BoostListAdapter extends ArrayAdapter<RunningAppInfo> {
    private LayoutInflater inflater = null;
    private Context context = null;
    private boolean checkable = false;
    private BoostCheckListener listener;

    public BoostListAdapter(Context context, List<RunningAppInfo> objects) {
        super(context, R.layout.boost_listitem, objects);
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setListener(BoostCheckListener listener) {
        this.listener = listener;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    /**
     * A new row is inflated only when no view is offered for reuse. A reused row keeps its holder
     * in the tag, so the findViewById lookups happen once per row view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BoostViewHolder vh = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.boost_listitem, null);
            ((HtcListItem)convertView).setVerticalDividerEnabled(true);
            vh = new BoostViewHolder();
            vh.icon = (HtcListItemColorIcon) convertView.findViewById(R.id.image);
            vh.name = (HtcListItem2LineText) convertView.findViewById(R.id.name);
            vh.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox_clean);
            convertView.setTag(vh);
        } else {
            vh = (BoostViewHolder) convertView.getTag();
        }

        final RunningAppInfo info = getItem(position);

        if (info.icon == null) {
            AppIconLoader.loadIntoColorIcon(context, info.label, vh.icon);
        } else {
            vh.icon.setColorIconImageDrawable(info.icon);
        }

        vh.name.setPrimaryText(info.packageName);

        // A zero or negative time leaves the second line empty instead of showing a formatted
        // value.
        if (info.lastActiveTime > 0) {
            vh.name.setSecondaryText(RamSizeUtil.formatFileSize(context, info.lastActiveTime));
        } else {
            vh.name.setSecondaryText("");
        }

        if (info.enabled) {
            vh.checkBox.setChecked(true);
            vh.name.setEnabled(true);
        } else {
            vh.checkBox.setChecked(false);
            vh.name.setEnabled(false);
        }

        vh.checkBox.setEnabled(this.checkable);

        // The click listener is set again on every bind because a recycled row would otherwise
        // keep the listener for the entry it showed before.
        vh.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                info.enabled = !info.enabled;
                notifyDataSetChanged();

                // Determine acctime and enable condition
                long acctime = info.lastActiveTime;
                // The sign carries the new state. With lastActiveTime 5000, unchecking sends -5000
                // and checking sends 5000. A time of 0 sends 0 in both directions.
                if (!info.enabled) {
                    acctime *= -1;
                }

                // notify listener
                if (listener != null) {
                    listener.onItemChecked(acctime);
                }
            }
        });
        return convertView;
    }

    class BoostViewHolder {
        HtcListItemColorIcon icon;
        HtcListItem2LineText name;
        CheckBox checkBox;
    }

}
