/*
 * Shows a dialog for one running app and, if the user accepts, appends the app's label to the
 * boost white list kept by BoostPrefs. The white list is one string of labels, each followed by
 * '#'. After adding a label, it logs an accumulated analytics event. The event category depends on
 * whether the context is a BoostCallback, which also has the item removed from its list, or a
 * TrackerProvider. The last created dialog is held in a static field so dismissDialog can close it
 * later.
 */
package com.htc.pitroad.boost.process;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.htc.pitroad.R;
import com.htc.pitroad.bi.BiBuilders;
import com.htc.pitroad.bi.BiLogger;
import com.htc.pitroad.bi.TrackerProvider;
import com.htc.pitroad.bi.events.TypedValues;
import com.htc.pitroad.bi.events.catalog.EventCatalog;
import com.htc.pitroad.boost.model.RunningAppInfo;
import com.htc.pitroad.util.LogUtil;

public class AlertDialogHelper {

    /**
     * Only the latest dialog is kept; showing a new one replaces this reference without closing
     * the earlier dialog.
     */
    private static AlertDialog dialog;
    private static boolean initialized = false;

    /**
     * Shows the dialog that offers to add the app to the white list.
     */
    public static void showDialogWithIcon(final Context context, final RunningAppInfo appInfo) {
        LogUtil.logDebug("AlertDialogHelper", "showDialogWithIcon");
        final String title;
        final String packageName = appInfo.packageName;
        final String label = appInfo.label;

        title = String.format(context.getString(R.string.white_list_dialog_title), packageName);
        String content = String.format(context.getString(R.string.white_list_dialog_content), RamSizeUtil.formatFileSize(context,
                appInfo.lastActiveTime));

        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(content);

        builder.setPositiveButton(R.string.white_list_dialog_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String whiteList = BoostPrefs.getWhiteList(context);
                // With every entry ending in '#', splitting gives exactly the stored labels, e.g.
                // "A#B#" yields [A, B]. An empty list yields one empty string, which matches no
                // non-empty label.
                String[] apps = whiteList.split("#");
                for (String app : apps) {
                    if ((app != null) && app.contentEquals(label)) {
                        // A label that is already listed leaves the list unchanged and also skips
                        // the analytics event and the item removal.
                        return;
                    }
                }
                // Add to white list
                BoostPrefs.setWhiteList(context, new StringBuilder(whiteList).append(label).append("#").toString());
                // BoostCallback is checked first, so a context that implements both interfaces
                // logs only the BOOST event. A context that implements neither still gets the
                // white-list update but no event.
                if (context instanceof BoostCallback) {
                    BiBuilders.PrdAccumEventBuilder prdAccumEventBuilder = ((BiBuilders.PrdAccumEventBuilder) ((BiBuilders.PrdAccumEventBuilder) new BiBuilders.PrdAccumEventBuilder()
                            .setPrdCategory(EventCatalog.BoostEvents.BOOST).setAction(EventCatalog.BoostEvents.ADD_SKIPPED_APP))
                            .setLabel(new TypedValues.BaseStringValue(label))).setValueFlag("add_value_flag", new Long(1));
                    BiLogger.getInstance(context).saveAccumEvent(prdAccumEventBuilder);
                    ((BoostCallback) context).removeProcessItem(appInfo);
                } else if (context instanceof TrackerProvider) {
                    BiBuilders.PrdAccumEventBuilder prdAccumEventBuilder = ((BiBuilders.PrdAccumEventBuilder) ((BiBuilders.PrdAccumEventBuilder) new BiBuilders.PrdAccumEventBuilder()
                            .setPrdCategory(EventCatalog.SmartBoostEvents.SMART_BOOST).setAction(EventCatalog.SmartBoostEvents.ADD_SKIPPED_APP))
                            .setLabel(new TypedValues.BaseStringValue(label))).setValueFlag("add_value_flag", new Long(1));
                    BiLogger.getInstance(context).saveAccumEvent(prdAccumEventBuilder);
                }
            }
        });

        builder.setNegativeButton(R.string.white_list_dialog_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Does nothing when no dialog has been shown or the last one is already closed.
     */
    public static void dismissDialog() {
        if ((dialog != null) && dialog.isShowing()) {
            LogUtil.logDebug("AlertDialogHelper", "DismissDialog");
            dialog.dismiss();
        }
    }
}
