/*
 * Shows a fixed sequence of quick-tip bubbles, one per entry in promoteKeys, each anchored to a
 * caller-supplied view, and keeps promotion flags in the preference_promote_dialog
 * SharedPreferences. Callers set per-tip permissions with setAllowed and anchor views with
 * setBlocks, then call show, which picks the tip at showedId - 1. Dismissing a tip records it as
 * seen, saves the id and calls show for the next tip. The same preference file holds flags for a
 * wizard and a junk-cleaning promotion, and createPromoteDialog builds a dialog that opens the
 * settings screen.
 */
package com.htc.pitroad.landingpage.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.htc.lib1.cc.widget.PopupBubbleWindow;
import com.htc.lib1.cc.widget.quicktips.QuickTipPopup;
import com.htc.pitroad.R;
import com.htc.pitroad.landingpage.activity.LandingPageSettings;
import com.htc.pitroad.settings.activity.ServiceAgreementActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PromoteDialogHelper {
    
    /**
     * Seen-flag keys per tip; index i pairs with contentResIds[i], and the array length sets how
     * many tips hasNextPromote allows.
     */
    private static final String[] promoteKeys = {
        "key_promote_optimize_background_apps",
        "key_promote_optimize_foreground_apps"
    };
    
    private final int[] contentResIds = { 
            R.string.promote_battery_saver_content, 
            R.string.optimize_foreground_apps_promote 
    };
    
    private PromoteDialogHelper() {
    }

    public static synchronized PromoteDialogHelper getInstance() {
        if (sInstance == null) {
            sInstance = new PromoteDialogHelper();
        }
        return sInstance;
    }
    
    private static PromoteDialogHelper sInstance;
    private QuickTipPopup quickTips = null;
    private WeakReference<Context> tipContext = null;
    /**
     * 1-based id of the current tip, so showedId - 1 indexes the arrays; on the first show it is
     * loaded as the stored id plus one.
     */
    private int showedId = 0;
    private int lastTipId = 0;
    /**
     * Only ever cleared: once any tip is skipped, later dismissals stop saving showedId for the
     * rest of the instance's life, while seen flags are still written.
     */
    private boolean shouldRecord = true;
    private boolean initialized = false;
    private List<WeakReference<View>> blocks = null;
    private boolean[] allowed = null;
    
    
    private void showQuickTip(final Context context, String content) {
        quickTips = new QuickTipPopup(context);
        tipContext = new WeakReference<Context>(context);
        quickTips.setCloseVisible(true);
        quickTips.setText(content);
        quickTips.setImage((Drawable) null);
        quickTips.g(1);
        quickTips.setPosition((byte) 0);
        quickTips.setThemeColor(ContextCompat.getColor(context, R.color.smartboost_quick_tips));
        quickTips.a(new PopupBubbleWindow.a_2() {
            @Override
            public void onDismiss() {
                // On dismissal the tip is marked seen, its 1-based id is stored (the
                // post-increment saves the old value, then advances showedId), and the next tip is
                // shown. With showedId 1, index 0 is flagged, 1 is stored, and show runs with
                // showedId 2.
                recordPromoteShown(context, showedId - 1);
                saveShowedId(context, showedId++);
                show(context);
            }
        });
    }

    /**
     * Null or empty input keeps the previous settings; entry i permits tip i.
     */
    public void setAllowed(boolean ... allows) {
        if (null == allows || allows.length == 0)
            return;
        allowed = new boolean[allows.length];
        allowed = allows.clone();
    }
    
    /**
     * Anchor views in tip order, held weakly so a destroyed view is not used; null or empty input
     * keeps the previous list.
     */
    public void setBlocks(View ... blocks) {
        if (null == blocks || blocks.length == 0) {
            return;
        }
        this.blocks = new ArrayList<WeakReference<View>>();
        for (View v : blocks) {
            this.blocks.add(new WeakReference<View>(v));
        }
    }
    
    /**
     * Does nothing until setBlocks has been called, and stops once showedId passes the number of
     * tips. A disallowed or already-seen tip is skipped by advancing showedId and recursing, which
     * ends after at most promoteKeys.length steps.
     */
    public synchronized void show(Context context) {
        if (!initialized) {
            initialized = true;
            showedId = getShowedId(context) + 1;
        }
        
        if(blocks == null) {
            Log.d("PromoteDialogHelper", "[show] block is null!");
            return;
        }
        
        // if all promote showed, just return;
        if (!hasNextPromote()) {
            Log.d("PromoteDialogHelper", "[show] not next have showed the promote!");
            return;
        }
        
        int curId = showedId - 1;
        // check if this promote allowed
        if (allowed == null || allowed.length <= curId || (allowed[curId] && !isPromoteShown(context, curId))) {

            // create quick tip if first time show
            if (quickTips == null || lastTipId != showedId || tipContext.get() != context) {
                // A new tip is built only when the id or context changed, so repeated show() calls
                // re-anchor the same tip.
                Log.d("PromoteDialogHelper", "[show] initial quick tips, id=" + showedId);
                showQuickTip(context, context.getString(contentResIds[curId]));
                lastTipId = showedId;
            }
        
            // find wanted view for the promote
            if (curId < this.blocks.size() && this.blocks.get(curId) != null) {
                View dest = this.blocks.get(curId).get();
                // A collected anchor view leaves the tip built but unshown, with no log.
                if (dest != null) {
                    quickTips.showAsDropDown(dest);
                }
            } else {
                Log.d("PromoteDialogHelper", "[show] no block can show tips, index="+curId+", block length="+this.blocks.size());
            }
        } else {
            Log.d("PromoteDialogHelper", "[show] not allowed this quick tips, id="+showedId);
            shouldRecord = false;
            showedId++;
            show(context);
        }
    }
    
    public void dismissQuickTip() {
        if (quickTips != null) {
            quickTips.dismiss();
        }
    }
    
    public boolean isQuickTipShowing() {
        return quickTips == null?false:quickTips.isShowing();
    }


    /**************************************************
     * 
     * 
     *    record
     * 
     * 
     **************************************************/
    private void recordPromoteShown(final Context context, final int id) {
        // Out-of-range ids are ignored; the flag is committed on a new thread, so it is written
        // after this method returns.
        if (id >= promoteKeys.length) {
            Log.d("PromoteDialogHelper", "[recordPromoteDialogShowed] id overflow bound, id="+id);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = context.getSharedPreferences("preference_promote_dialog",Context.MODE_PRIVATE);
                sp.edit().putBoolean(promoteKeys[id], true).commit();
            }
        }).start();
    }
    
    private boolean isPromoteShown(Context context, int id) {
        if (id >= promoteKeys.length) {
            Log.d("PromoteDialogHelper", "[getPromoteDialogShowed] id overflow bound, id="+id);
            return true;
        }
        SharedPreferences sp = context.getSharedPreferences("preference_promote_dialog",Context.MODE_PRIVATE);
        boolean recorded = sp.getBoolean(promoteKeys[id], false);
        return recorded;
    }
    
    
    /**
     * The stored id is what the next process reads in show to resume at the following tip.
     */
    private void saveShowedId(final Context context, final int id) {
        if (shouldRecord) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences sp = context.getSharedPreferences("preference_promote_dialog", Context.MODE_PRIVATE);
                    sp.edit().putInt("key_promote_dialog_showed_id", id).commit();
                }
            }).start();
        }
    }
    
    private int getShowedId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("preference_promote_dialog", Context.MODE_PRIVATE);
        int showedId = sp.getInt("key_promote_dialog_showed_id", 0);
        return showedId;
    }
    
    
    /**************************************************
     * 
     * 
     *    promote demand
     * 
     * 
     **************************************************/

    private boolean hasNextPromote() {
        // Only now and end decide the result: with two keys, showedId 1 and 2 have a tip and 3
        // ends the sequence.
        final int start = 1;
        final int end = promoteKeys.length;
        int now = showedId;
        
        Log.d("PromoteDialogHelper", "[checkHaveToShowNextPromote] start:"+start+", now:"+now+", end:"+end);
        
        return now <= end;
    }
    
    public boolean isWizardNotShown(Context context) {
        SharedPreferences sp = context.getSharedPreferences("preference_promote_dialog",Context.MODE_PRIVATE);
        boolean recorded = sp.getBoolean("key_promote_wizard_showed", false);
        return !recorded;
    }
    

    public void openServiceAgreement(Context context) {
        Intent intent = new Intent(context,  ServiceAgreementActivity.class);
        context.startActivity(intent);
    }

    /**
     * Read side of the junk-cleaning flag that markCleanJunkPromoted sets on a background thread.
     */
    public boolean isCleanJunkPromoted(Context context) {
        SharedPreferences sp = context.getSharedPreferences("preference_promote_dialog",Context.MODE_PRIVATE);
        boolean recorded = sp.getBoolean("key_promote_clean_junk", false);
        return recorded;
    }
    
    public void markCleanJunkPromoted(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = context.getSharedPreferences("preference_promote_dialog",Context.MODE_PRIVATE);
                sp.edit().putBoolean("key_promote_clean_junk", true).commit();
            }
        }).start();
    }
    
    /**
     * The dialog is only built, not shown; the positive button opens LandingPageSettings and the
     * negative one just closes the dialog.
     */
    public AlertDialog createPromoteDialog(final Context context, String title, String message, String positiveButtonText, String negativeButtonText) {
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(context, LandingPageSettings.class);
                        context.startActivity(intent);
                    }
                }).setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).create();
        return dialog;
    }
}
