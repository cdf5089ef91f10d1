/*
 * Feeds a list of apps into rows that show each app's label, icon and an on/off switch. The
 * AppItem array is held by reference and read on every getCount, getItem and getView call, so
 * setItems changes what later redraws show. Each switch reflects its item's visible flag. The one
 * exception is when the host is GameTuningActivity and tuning is reported unsupported; then the
 * switch is hidden.
 */
package com.htc.pitroad.gametuning.ui.adapter;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListItemColorIcon;
import com.htc.pitroad.R;
import com.htc.pitroad.gametuning.engine.AppItem;
import com.htc.pitroad.gametuning.ui.GameTuningActivity;
import com.htc.pitroad.gametuning.util.GameTuningUtils;

public class AppInfoMainAdapter extends ArrayAdapter {
    private final String tag = "GT AppInfoMainAdapter";
    private AppItem[] items = null;

    private Context context = null;
    private LayoutInflater inflater = null;

    public AppInfoMainAdapter(Context context, AppItem[] appItems) {
        super(context, R.layout.gametuning_list_item, appItems);
        this.context = context;
        this.items = appItems;
        inflater = LayoutInflater.from(context);
    }

    /**
     * A null array is ignored with a warning, so the previous items stay in place. Swapping the
     * array does not notify the list here, so callers that want an immediate refresh must notify
     * the adapter themselves.
     */
    public void setItems(AppItem[] appItems) {
        if (appItems != null) {
            items = appItems;
        } else {
            Log.w(tag, "data is null");
        }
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

        // A recycled row already carries its ViewHolder as its tag, so the child lookups run only
        // when a row is freshly inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.gametuning_list_item, null);
            holder = new ViewHolder();
            holder.icon = (HtcListItemColorIcon) convertView.findViewById(R.id.image1);
            holder.text = (HtcListItem2LineText) convertView.findViewById(R.id.text1);
            holder.toggle = (SwitchCompat) convertView.findViewById(R.id.switch_on);
            holder.toggle.setVisibility(View.VISIBLE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final AppItem item = items[position];
        boolean visible = false;
        holder.text.setPrimaryText(item.getLabel());
        holder.text.setSecondaryTextVisibility(View.GONE);
        holder.icon.setColorIconImageDrawable(item.getIcon());
        holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The switch is filled for any Context other than GameTuningActivity. Inside that
        // activity, it is filled only when tuning is supported. INVISIBLE rather than GONE keeps
        // the switch's space in the row layout.
        if ((!(context instanceof GameTuningActivity) || GameTuningUtils
                .isGameTuningSupported(context))) {
            visible = items[position].isVisible();
            holder.toggle.setChecked(visible);
        } else {
            holder.toggle.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    public class ViewHolder {
        public HtcListItemColorIcon icon;
        public HtcListItem2LineText text;
        public SwitchCompat toggle;
    }
}
