/*
 * Renders a list of AppListItem entries as separator, suggestion and normal rows; each
 * non-separator row shows a label, an icon and a lock switch. getView picks the row kind from the
 * item type. bindItemView reuses any tagged row view through its ViewHolder, fills in the label
 * lazily, and either shows the item's cached icon or starts a LoadIconTask. The task loads the
 * activity icon on a background thread, then on the UI thread caches it on the item and shows it,
 * or shows a fallback drawable. The item list is held by reference, and labels and icons are
 * cached on its items.
 */
package com.htc.pitroad.applock.ui.activities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem1LineCenteredText;
import com.htc.lib1.cc.widget.HtcListItemSeparator;
import com.htc.pitroad.R;
import com.htc.pitroad.applock.util.AppLockLog;
import com.htc.pitroad.clean.HtcListItemColorIcon;

import java.util.List;

/**
 * Adapter for the application list.
 */
public class AppListAdapter extends BaseAdapter {
    /**
     * Contains all the information for displaying the application list.
     */
    private final List<AppListItem> items;

    private PackageManager packageManager;

    /**
     * Resolved once in the constructor and applied to separator and suggestion rows; normal rows
     * are painted white instead.
     */
    private int backgroundColor;

    private Context context;
    /**
     * Cache of a list item view.
     */
    public class ViewHolder {
        public HtcListItem1LineCenteredText nameView;
        public HtcListItemColorIcon iconView;
        public SwitchCompat lockSwitch;
        /**
         * The icon load still pending for this row, kept so that a later bind of the recycled view
         * can cancel it.
         */
        public LoadIconTask iconTask;
    }

    public AppListAdapter(Context context, List<AppListItem> items) {
        this.context = context;
        this.items = items;
        packageManager = context.getPackageManager();
        backgroundColor = ContextCompat.getColor(context, R.color.suggestion_list_item_background);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int pos) { return pos; }

    @Override
    public boolean areAllItemsEnabled() {
        // Returns false because separator rows are disabled, as isEnabled decides per position.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        boolean enabled = true;

        // With a null or empty list every position reports enabled; otherwise only separator rows
        // are disabled, so the list ignores taps on them.
        if ((items == null) || items.isEmpty()) {
            // no application in the list
        } else {
            AppListItem item = items.get(position);
            if ((item != null) && (item.getType() == AppListItem.ItemType.SEPARATOR)) {
                enabled = false;
            }
        }

        return enabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        AppListItem data = items.get(position);
        View v;
        if (data.getType() == AppListItem.ItemType.SEPARATOR) {
            // The separator text is taken from the item's package name field.
            v = bindSeparatorView(data.getPackageName(), convertView);
            v.setBackgroundColor(backgroundColor);
        } else if (data.getType() == AppListItem.ItemType.SUGGESTION) {
            v = bindItemView(data, convertView, parent, R.layout.applock_app_htclist_suggestion_item);
            // This runs after bindItemView, which paints every row white, so it must stay after
            // that call for suggestion rows to keep the shared background.
            v.setBackgroundColor(backgroundColor);
        } else {
            v = bindItemView(data, convertView, parent, R.layout.applock_app_htclist_item);
        }

        return v;
    }

    private View inflatePackageItem(ViewGroup parent, int layoutId) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(layoutId, parent, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.nameView = (HtcListItem1LineCenteredText) v.findViewById(R.id.txt_package_name);
        viewHolder.iconView = (HtcListItemColorIcon) v.findViewById(R.id.img_icon);
        viewHolder.lockSwitch = (SwitchCompat) v.findViewById(R.id.switch_app_lock);
        v.setTag(viewHolder);
        return v;
    }

    private View bindItemView(AppListItem item, View v, ViewGroup parent, int layoutId) {
        // Any view without a tag, including a separator made by bindSeparatorView, is replaced by
        // a freshly inflated layout; any tagged view is reused as it is.
        if ((v == null) || (v.getTag() == null)) {
            v = inflatePackageItem(parent, layoutId);
        }
        ViewHolder viewHolder = (ViewHolder) v.getTag();
        if (item.getLabel() == null) {
            // The label is loaded once and cached on the item, so later binds of the same item
            // skip the package manager lookup.
            item.setLabel(item.getResolveInfo().loadLabel(context.getPackageManager()));
        }
        viewHolder.nameView.setText(item.getLabel());
        if (viewHolder.iconTask != null) {
            // A recycled view may still be loading the icon of the item it showed before;
            // cancel(false) keeps that task's onPostExecute from running, so a stale icon cannot
            // land in this row.
            viewHolder.iconTask.cancel(false);
            viewHolder.iconTask = null;
        }
        if (item.getIcon() == null) {
            LoadIconTask task = new LoadIconTask();
            viewHolder.iconTask = task;
            // The view goes in as params[0] and the item as params[1], which is the order loadIcon
            // reads them in.
            task.execute(viewHolder.iconView, item);
        } else {
            viewHolder.iconView.setColorIconImageDrawable(item.getIcon());
            viewHolder.iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        viewHolder.iconView.setVisibility(View.VISIBLE);
        viewHolder.lockSwitch.setChecked(item.isLocked());
        ((HtcListItem) v).setFirstComponentAlign(true);
        v.setBackgroundColor(Color.WHITE);
        return v;
    }

    private View bindSeparatorView(String alphabet, View v) {
        // A recycled separator is reused; any other view is replaced by a new separator.
        HtcListItemSeparator separator = (v instanceof HtcListItemSeparator) ? 
                (HtcListItemSeparator) v : new HtcListItemSeparator(context, 0, 0);
        separator.a(0, alphabet);
        return separator;
    }

    class LoadIconTask extends AsyncTask {
        private HtcListItemColorIcon iconView;
        private AppListItem item;
        @Override
        protected Object doInBackground(Object[] params) {
            return loadIcon(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            Drawable icon = (Drawable) o;
            applyIcon(icon);
        }

        /**
         * Runs on the background thread. It stores the view and item in fields for applyIcon, and
         * after logging it returns null when the package manager, item, resolve info or activity
         * info is missing.
         */
        protected Drawable loadIcon(Object... params) {
            Drawable icon = null;
            iconView = (HtcListItemColorIcon) params[0];
            if(packageManager == null) {
                AppLockLog.logError("app lock list, invalid package manager");
            } else {
                item = (AppListItem) params[1];
                if(item == null) {
                    AppLockLog.logError("app lock list, invalid app info");
                } else {
                    ResolveInfo resolveInfo = item.getResolveInfo();
                    if (resolveInfo == null) {
                        AppLockLog.logError("app lock list, invalid resolve info");
                    } else if (resolveInfo.activityInfo == null) {
                        AppLockLog.logError("app lock list, invalid activity info");
                    } else {
                        icon = item.getResolveInfo().activityInfo.loadIcon(packageManager);
                    }
                }
            }
            return icon;
        }

        protected void applyIcon(Drawable icon) {
            super.onPostExecute(icon);
            // Only a loaded icon is cached on the item; a fallback is not, so the next bind of
            // that item tries the load again.
            if (icon != null) {
                item.setIcon(icon);
            } else {
                try {
                    // Context.getDrawable exists from API 21; older releases use the Resources
                    // method instead.
                    if (Build.VERSION.SDK_INT >= 21) {
                        icon = context.getDrawable(R.raw.ic_launcher);
                    } else {
                        icon = context.getResources().getDrawable(R.raw.ic_launcher);
                    }
                } catch (Exception ex) {
                    AppLockLog.logException(ex.getMessage(), ex);
                }
            }

            iconView.setTag(icon);
            iconView.setColorIconImageDrawable(icon);
            iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }
}
