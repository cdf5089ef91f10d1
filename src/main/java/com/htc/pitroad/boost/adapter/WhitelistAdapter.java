/*
 * Lists RunningAppInfo entries as read-only rows, each with an icon and one line of text, and
 * reuses row views through a holder stored in the view tag.
 */
package com.htc.pitroad.boost.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.htc.lib1.cc.widget.HtcListItem1LineCenteredText;
import com.htc.pitroad.R;
import com.htc.pitroad.boost.model.RunningAppInfo;
import com.htc.pitroad.clean.HtcListItemColorIcon;
import com.htc.pitroad.util.AppIconLoader;

import java.util.List;

public class WhitelistAdapter extends ArrayAdapter<RunningAppInfo> {
    private LayoutInflater inflater = null;
    private Context context = null;

    public WhitelistAdapter(Context context, List<RunningAppInfo> objects) {
        super(context, R.layout.boost_whitelist_listitem, objects);
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WhitelistViewHolder vh = null;
        // Inflation and the findViewById lookups happen only for a fresh row; recycled rows take
        // their holder from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.boost_whitelist_listitem, null);
            vh = new WhitelistViewHolder();
            vh.icon = (HtcListItemColorIcon) convertView.findViewById(R.id.image);
            vh.name = (HtcListItem1LineCenteredText) convertView.findViewById(R.id.name);
            convertView.setTag(vh);
        } else {
            vh = (WhitelistViewHolder) convertView.getTag();
        }

        // The icon is always fetched through AppIconLoader with the entry's label, even when the
        // entry already carries a drawable. The text line shows packageName.
        RunningAppInfo info = getItem(position);

        AppIconLoader.loadIntoColorIcon(context, info.label, vh.icon);

        vh.name.setText(info.packageName);

        return convertView;
    }

    class WhitelistViewHolder {
        HtcListItemColorIcon icon;
        HtcListItem1LineCenteredText name;
    }
}
