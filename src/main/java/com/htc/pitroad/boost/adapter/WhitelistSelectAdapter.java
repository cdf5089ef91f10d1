/*
 * Lists RunningAppInfo entries with an icon, one text line and a check box that mirrors each
 * entry's enabled flag. A tap flips the flag and redraws the list. If a WhitelistSelectListener
 * was set through setSelectionListener, the tap also reports the new state together with the
 * entry's label.
 */
package com.htc.pitroad.boost.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.htc.lib1.cc.widget.HtcListItem1LineCenteredText;
import com.htc.pitroad.R;
import com.htc.pitroad.boost.model.RunningAppInfo;
import com.htc.pitroad.clean.HtcListItemColorIcon;
import com.htc.pitroad.util.AppIconLoader;

import java.util.List;

public class WhitelistSelectAdapter extends ArrayAdapter<RunningAppInfo> {
    private LayoutInflater inflater = null;
    private Context context = null;
    /**
     * Optional: when null, taps still change the flag but no callback is made.
     */
    private WhitelistSelectListener selectionListener;

    public WhitelistSelectAdapter(Context context, List<RunningAppInfo> objects) {
        super(context, R.layout.boost_whitelist_sel_listitem, objects);
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setSelectionListener(WhitelistSelectListener listener) {
        this.selectionListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WhitelistSelViewHolder vh = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.boost_whitelist_sel_listitem, null);
            vh = new WhitelistSelViewHolder();
            vh.icon = (HtcListItemColorIcon) convertView.findViewById(R.id.image);
            vh.name = (HtcListItem1LineCenteredText) convertView.findViewById(R.id.name);
            vh.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox_sel);
            convertView.setTag(vh);
        } else {
            vh = (WhitelistSelViewHolder) convertView.getTag();
        }

        final RunningAppInfo info = getItem(position);

        AppIconLoader.loadIntoColorIcon(context, info.label, vh.icon);
        vh.name.setText(info.packageName);

        // Checked rows also enable the name view, so unchecked entries show their name in the
        // disabled state.
        if (info.enabled) {
            vh.checkBox.setChecked(true);
            vh.name.setEnabled(true);
        } else {
            vh.checkBox.setChecked(false);
            vh.name.setEnabled(false);
        }

        // Set again on every call so that a recycled row's box acts on the entry now shown, which
        // is captured as the final info.
        vh.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped before the listener is notified, so the listener receives
                // the state after the tap: for example, false when a checked box is tapped.
                info.enabled = !info.enabled;
                notifyDataSetChanged();
                if (selectionListener != null) {
                    selectionListener.onSelectionChanged(info.enabled, info.label);
                }
            }
        });
        return convertView;
    }

    class WhitelistSelViewHolder {
        HtcListItemColorIcon icon;
        HtcListItem1LineCenteredText name;
        CheckBox checkBox;
    }
}
