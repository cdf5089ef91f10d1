/*
 * Process-wide helper that builds a two-button confirmation dialog using the Context captured when
 * the cached instance was created. On confirm it opens the app-info permission tips when
 * AppInfoNotifier reports no permission; otherwise it enables smart boost in preferences and opens
 * LandingPageActivity. In both cases the cached instance is dropped afterwards, as it is on
 * dismiss.
 */
package com.htc.pitroad.widget.dialog;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.htc.pitroad.R;
import com.htc.pitroad.appminer.appevent.AppInfoNotifier;
import com.htc.pitroad.landingpage.activity.LandingPageActivity;
import com.htc.pitroad.landingpage.helper.PrefsHelper;
import com.htc.pitroad.util.LogUtil;

public class SuggestDialogHelper {
    private static SuggestDialogHelper instance = null;
    private Context context = null;
    private SuggestDialogHelper(Context context) {
        this.context = context;
    }

    /**
     * While an instance is cached the context argument is ignored, so callers get dialogs bound to
     * the first Context until the instance is cleared.
     */
    public static SuggestDialogHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SuggestDialogHelper(context);
        }
        return instance;
    }

    /**
     * OK runs onConfirmed. The Cancel listener does nothing itself; once the dialog is dismissed
     * the cached instance is cleared, so the next getInstance binds a new Context.
     */
    public AlertDialog buildDialog(String title, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.va_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onConfirmed();
                    }
                })
                .setNegativeButton(context.getString(R.string.va_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The identity check stops a dismiss from an older dialog from discarding
                        // a helper created later with a newer Context.
                        if (instance == SuggestDialogHelper.this) {
                            clearInstance();
                        }
                    }
                })
                .create();
    }
    /**
     * Without permission the smart-boost preference stays untouched, so a later confirmation after
     * the grant takes the second branch.
     */
    private void onConfirmed() {
        if (!AppInfoNotifier.getInstance().hasPermission(context)) {
            LogUtil.logDebug("SuggestSmartBoostHelper", "Launch grant permission activity");
            AppInfoNotifier.getInstance().launchAppInfoTips(context, LandingPageActivity.class);
        } else {
            markGuideShown();

            Intent intent = new Intent();
            intent.setComponent(new ComponentName(context, LandingPageActivity.class));
            context.startActivity(intent);
        }

        // Also covers the permission branch, which never reaches markGuideShown.
        clearInstance();
    }

    private void markGuideShown() {
        PrefsHelper.setSmartBoostEnabled(context, true);
        clearInstance();
    }

    private void clearInstance(){
        instance = null;
    }
}
