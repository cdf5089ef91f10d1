/*
 * An ArrayAdapter over a list of AppOptInfo that draws each row as an icon, a label and a switch.
 * getView reuses recycled rows through a ViewHolder kept in the view's tag, and MainListActivity
 * reads the same holder on a tap to flip the switch. Rows for selected apps are disabled, which
 * grays them out.
 */
package com.htc.pitroad.optfgapp.ui;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.htc.lib1.cc.widget.HtcListItemSingleText;
import com.htc.pitroad.R;
import com.htc.pitroad.clean.HtcListItemColorIcon;
import com.htc.pitroad.optfgapp.model.AppOptInfo;
import com.htc.pitroad.optfgapp.util.OfaUtils;
import com.htc.pitroad.util.AppIconLoader;

import java.util.List;

public class MainListAdapter extends ArrayAdapter {
    private static final String TAG = OfaUtils.buildTag("MainListAdpater");
    /**
     * The same list instance the activity keeps in apps; a null list is tolerated by getCount and
     * getAppAt.
     */
    private List<AppOptInfo> apps;

    /**
     * Caches the row's child views so findViewById runs only once per inflated row.
     */
    class ViewHolder {
        public HtcListItemColorIcon icon;
        public HtcListItemSingleText text;
        public SwitchCompat toggle;
    }

    public MainListAdapter(Context context, List<AppOptInfo> objects) {
        super(context, 0, objects);
        apps = objects;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so getView is never asked for a position.
        if (apps == null) {
            Log.w(TAG, "[getCount] list null");
            return 0;
        } else {
            return apps.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return getAppAt(position);
    }

    public AppOptInfo getAppAt(int position) {
        if (apps == null) {
            Log.w(TAG, "[getItem] list null");
            return null;
        } else {
            return apps.get(position);
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ofa_main_list_item, null);
            holder = new ViewHolder();

            holder.icon = (HtcListItemColorIcon) convertView.findViewById(R.id.item_icon);
            holder.text = (HtcListItemSingleText) convertView.findViewById(R.id.item_text);
            holder.toggle = (SwitchCompat) convertView.findViewById(R.id.switch_compat);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // A recycled row may have been disabled for a selected app, so it is enabled again
            // before binding so the gray state does not carry over to another app.
            convertView.setEnabled(true);
        }

        AppOptInfo item = getAppAt(position);
        if (item == null) {
            Log.w(TAG, "[getView] getItem null, position = " + position);
            // The view is returned unbound, so a recycled row keeps whatever it showed before.
            return convertView;
        }
        AppIconLoader.loadIntoColorIcon(getContext(), item.getPkgName(), holder.icon);
        holder.text.setText(item.getKind());
        // Setting the switch on every bind replaces any state left over from the recycled row.
        holder.toggle.setChecked(item.getEnabled());

        // Gray out the selected item
        if (item.getSelected()) {
            convertView.setEnabled(false);
        }
        return convertView;
    }
}
