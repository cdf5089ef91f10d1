/*
 * Builds and shows the app's settings dialogs and launches a few outside activities from a
 * caller's Context. The three toggle dialogs each inflate a one-checkbox layout, seed the box from
 * a stored value through PrefsHelper, and write every toggle back through a matching PrefsHelper
 * setter at once, so their buttons only close the dialog. The update check compares a
 * server-reported version with the installed one and offers either a store link or an up-to-date
 * notice. The remaining methods route the user to system settings when offline, or hand a feedback
 * mail or a share text to other apps through intents. No state is kept apart from the lazily
 * created singleton.
 */
package com.htc.pitroad.landingpage.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.htc.pitroad.R;
import com.htc.pitroad.versioncheck.VersionUtil;

import java.util.List;

public class DialogHelper {

    private static final String TAG = DialogHelper.class.getSimpleName();
    /**
     * Created by the first getInstance call; the class has no fields besides this and TAG, so
     * every caller shares one stateless object.
     */
    private static DialogHelper instance = null;

    public static DialogHelper getInstance() {
        if(null == instance) {
            instance = new DialogHelper();
        }
        return instance;
    }

    /**
     * Shows the manage-ads toggle; the box starts checked when the key has never been stored,
     * because true is passed as the default.
     */
    public void showManageAdsDialog(final Context context){
        View layout = View.inflate(context,
                R.layout.checkbox_setting_for_dialog_no_text, null);
        CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkbox);
        checkBox.setText(context.getString(R.string.pre_manage_ads_dialog_body));
        checkBox.setChecked(PrefsHelper.getBoolean2(context,
                context.getString(R.string.pre_manage_ads_key), true));
        // Saves on every toggle rather than on OK; the write is queued on PrefsHelper's background
        // executor, so a quick re-read may briefly see the old value.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                PrefsHelper.setManageAdsEnabled(context, isChecked);
            }
        });

        AlertDialog.Builder dlg = new AlertDialog.Builder(
                context);
        dlg.setTitle(context.getString(R.string.pre_manage_ads_title));
        // Cancelable, so back or an outside tap also closes the dialog; any toggle is already
        // saved either way.
        dlg.setView(layout)
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.va_ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).show();
    }

    /**
     * Same pattern as the manage-ads dialog but for the notifications key, also defaulting to
     * checked when nothing is stored.
     */
    public void showNotificationsDialog(final Context context) {
        View layout = View.inflate(context,
                R.layout.checkbox_setting_for_dialog_no_text, null);
        CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkbox);
        checkBox.setText(context.getString(R.string.pre_notifications_dialog_body));
        checkBox.setChecked(PrefsHelper.getBoolean2(context,
                context.getString(R.string.pre_notifications_key), true));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                PrefsHelper.setNotificationsEnabled(context, isChecked);
            }
        });

        AlertDialog.Builder dlg = new AlertDialog.Builder(
                context);
        dlg.setTitle(context.getString(R.string.pre_notifications_title));
        dlg.setView(layout)
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.va_ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).show();
    }


    /**
     * Unlike the other toggles, promotions default to unchecked (false) until the user opts in.
     */
    public void showPromotionsDialog(final Context context) {
        View layout = View.inflate(context,
                R.layout.checkbox_setting_for_dialog_no_text, null);
        CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkbox);
        checkBox.setText(context.getString(R.string.pre_promotions_dialog_body));
        checkBox.setChecked(PrefsHelper.getBoolean2(context,
                context.getString(R.string.pre_promotions_key), false));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                PrefsHelper.setPromotionsEnabled(context, isChecked);
            }
        });

        AlertDialog.Builder dlg = new AlertDialog.Builder(
                context);
        dlg.setTitle(context.getString(R.string.pre_promotions_title));
        dlg.setView(layout)
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.va_ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(context.getString(R.string.va_cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        }).show();

    }

    /**
     * Uses the layout variant with text and adds a message above the checkbox; the initial state
     * comes from isHelpImproveEnabled, which defaults to false.
     */
    public void showHelpImproveDialog(final Context context) {
        View layout = View.inflate(context,
                R.layout.checkbox_setting_for_dialog_text, null);
        CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkbox);
        checkBox.setText(context.getString(R.string.pre_help_check_content));
        checkBox.setChecked(PrefsHelper.isHelpImproveEnabled(context));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Besides storing the value, setHelpImproveEnabled turns BI sending on or off
                // after its commit.
                PrefsHelper.setHelpImproveEnabled(context, isChecked);
            }
        });

        AlertDialog.Builder dlg = new AlertDialog.Builder(
                context);
        dlg.setTitle(context.getString(R.string.pre_help_improve_title));
        dlg.setMessage(context.getString(R.string.pre_help_check_content_text))
                .setView(layout)
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.va_ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).show();
    }

    /**
     * Looks for a share target whose package name contains "android.gm" and sends it an email
     * intent with the feedback address and a localized subject; when no listed package matches,
     * the method returns without starting anything.
     */
    public void sendFeedback(Context context) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        PackageManager pm = context.getPackageManager();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The wildcard type makes the query return every ACTION_SEND handler, not just mail apps,
        // so the package-name check below does the selecting.
        sendIntent.setType("*/*");

        List<ResolveInfo> activitiesList = pm.queryIntentActivities(sendIntent,
                0);
        for (ResolveInfo resolveInfo : activitiesList) {
            String packageName = resolveInfo.activityInfo.packageName;
            if (packageName.contains("android.gm")) {
                // Setting an explicit component sends the intent straight to that activity with no
                // chooser.
                emailIntent.setComponent(new ComponentName(packageName,
                        resolveInfo.activityInfo.name));
                emailIntent
                        .putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@support.example"});
                // message/rfc822 marks the intent as an email message.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                        context.getString(R.string.pre_send_feedback_title));
                context.startActivity(emailIntent);
            }
        }
    }

    /**
     * Check for update version, if need update show dialog, else show uptodate
     * dialog
     *
     * @param version latest version reported by the server, or null if unknown
     */
    public void checkForUpdate(final Context context, String version) {

        String lastVersion = version;

        // A null version only logs an error; no dialog of either kind is shown.
        if (lastVersion != null) {
            Log.i(TAG, "last version in DM server = " + lastVersion);

            PackageManager pkgmanager = context.getPackageManager();
            PackageInfo pi = null;
            try {
                // Looks up this app's own installed package to read its versionName for the
                // comparison.
                pi = pkgmanager.getPackageInfo(context.getApplicationContext()
                        .getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "current version = " + pi.versionName);
            // A result above zero takes the update path; zero or below, for example the same
            // version string on both sides, shows the up-to-date dialog.
            Integer result = VersionUtil.getInstance().compareVersions(
                    lastVersion, pi.versionName);
            if (result > 0) {
                // show a dialog which remind is there update version
                Log.i(TAG, "There is new version, popup remind dialog!");

                AlertDialog.Builder dlg = new AlertDialog.Builder(
                        context);
                dlg.setTitle(context.getString(R.string.dialog_title_update_available));
                // Not cancelable, so the user must choose Update or Later.
                dlg.setCancelable(false);
                // The server version is wrapped in angle brackets and passed as the format
                // argument of the string resource, for example "<2.1>".
                dlg.setMessage(context.getString(R.string.dialog_content_update_available, "<" + lastVersion + ">"));
                dlg.setPositiveButton(
                        context.getString(R.string.dm_app_btn_update),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Tries the store app's market URI first; if no activity can
                                // handle it, the catch opens the same details page over https
                                // instead.
                                try {
                                    context.startActivity(new Intent(
                                            Intent.ACTION_VIEW, Uri
                                            .parse("market://details?id="
                                                    + context.getApplicationContext()
                                                    .getPackageName())));
                                } catch (ActivityNotFoundException anf) {
                                    context.startActivity(new Intent(
                                            Intent.ACTION_VIEW, Uri
                                            .parse("https://play.google.com/store/apps/details?id="
                                                    + context.getApplicationContext()
                                                    .getPackageName())));
                                }
                            }
                        });
                // A null listener means Later just closes the dialog.
                dlg.setNegativeButton(context.getString(R.string.dm_app_btn_later), null);
                dlg.show();
            } else {
                Log.i(TAG, "no need update version!");
                try {
                    // Reads the installed version again for the message; any exception while
                    // reading it or building and showing the dialog is caught and printed, and
                    // then no dialog appears.
                    PackageInfo info = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(),
                                    0);
                    String currentVers = info.versionName;

                    AlertDialog.Builder dlg = new AlertDialog.Builder(context);
                    dlg.setTitle(context.getString(R.string.dialog_title_uptodate));
                    dlg.setMessage(context.getString(R.string.dialog_content_uptodate, "<" + currentVers + ">"));
                    dlg.setPositiveButton(context.getString(R.string.va_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dlg.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.e(TAG, "can't get last version from DM server!");
        }
    }

    /**
     * Offline prompt that cannot be dismissed by back or an outside tap; the settings button needs
     * the context to be an Activity, because it is cast and finished.
     */
    public void showNoNetworkDialog(final Context context){
        AlertDialog.Builder dlg = new AlertDialog.Builder(
                context);
        dlg.setCancelable(false);
        dlg.setMessage(R.string.no_network_connectivity);
        dlg.setTitle(R.string.unable_to_connect_text);
        dlg.setPositiveButton(R.string.common_setting_str,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // System settings are started first, and then the calling Activity is
                        // finished, so returning from settings does not land back on this screen.
                        context.startActivity(new Intent(
                                Settings.ACTION_SETTINGS));
                        ((Activity) context).finish();
                    }
                });
        // Cancel only closes the dialog and leaves the current Activity running.
        dlg.setNegativeButton(R.string.va_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        dlg.show();
    }

    /**
     * Shares a plain-text message through a chooser, so the user picks the target app each time.
     */
    public void shareBoost(Context context){
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // Joins the two strings with one space, for example "Try it" and "link" become "Try it
        // link".
        String msg = String.format("%s %s", context.getString(R.string.pre_share_boost_content), context.getString(R.string.pre_share_boost_url));
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.pre_share_boost)));
    }

}
