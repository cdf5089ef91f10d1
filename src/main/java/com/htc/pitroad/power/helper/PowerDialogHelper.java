package com.htc.pitroad.power.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.htc.lib1.cc.widget.PopupBubbleWindow;
import com.htc.lib1.cc.widget.quicktips.QuickTipPopup;
import com.htc.pitroad.R;

   public class PowerDialogHelper {
    private static PowerDialogHelper instance = null;
    /**
     * Holds the most recently created tip. It is replaced each time showRecommendation shows a
     * new tip.
     */
    private QuickTipPopup quickTip = null;
    private boolean tipShown = false;

    private PowerDialogHelper() {

    }

    public static synchronized PowerDialogHelper getInstance() {
        if(instance == null) {
            instance = new PowerDialogHelper();
        }
        return instance;
    }

    private void createQuickTip(final Context context, String msg) {
        quickTip = new QuickTipPopup(context);
        quickTip.setCloseVisible(true);
        quickTip.setText(msg);
        quickTip.setImage((Drawable) null);
        quickTip.g(2);
        quickTip.setPosition((byte) 0);
        int quickTipThemeColor = ContextCompat.getColor(context, R.color.smartboost_quick_tips);
        quickTip.setThemeColor(quickTipThemeColor);

        quickTip.a(new PopupBubbleWindow.a_2() {
            @Override
            public void onDismiss() {
                // Dismissing the tip stores the flag, so later showRecommendation calls show
                // nothing.
                markTipDismissed(context);
            }
        });
    }

    /**
     * For first time user, it will show tip for promoting clean junk.<br>
     *     No tip will be shown when tip already dismissed.
     */
    public synchronized void showRecommendation(final Context context, View anchor) {

        boolean state =  isTipDismissed(context);
        Log.d("PowerDialogHelper", "[show] state:" + state);
        // A tip still showing on this same screen is kept; one left showing by an earlier,
        // destroyed screen does not stop a new one.
        if(!state && (quickTip == null || !quickTip.isShowing()
                || quickTip.getContentView().getContext() != context)) {
            String msg = context.getString(R.string.power_optimizer_head_recommendation_suggestion);
            createQuickTip(context, msg);
            quickTip.showAsDropDown(anchor);
        }

    }

    /**
     * Get whether the tip dismissed or not.
     */
    public boolean isTipDismissed(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("preference_power_recommendation_tip", Context.MODE_PRIVATE);
        // Defaults to false, so the tip shows until it has been dismissed once.
        boolean state = prefs.getBoolean("key_promote_clean_junk", false);
        return state;
    }

    /**
     * Mark promoting clean junk tip has dismissed.
     */
    public void  markTipDismissed(final Context context) {
        // The write runs on its own thread with commit(). An isTipDismissed call made right after
        // dismissal may still read false.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences("preference_power_recommendation_tip", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("key_promote_clean_junk", true);
                editor.commit();
            }
        }).start();

    }
}
