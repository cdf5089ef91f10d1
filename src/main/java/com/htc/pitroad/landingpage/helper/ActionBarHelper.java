/*
 * Static helpers that color an activity's status bar and action bar and show the screen title in a
 * centered drop-down. setupActionBar drives the flow: it tints the status bar, or before Lollipop
 * inserts a colored view and content padding. It then wraps the platform ActionBar, sets its
 * background, wires the back-up button and hands the title to bindDropDown, which trims it with
 * getLastPathSegment. The theme id and the BackListener are static, so every caller shares them.
 */
package com.htc.pitroad.landingpage.helper;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.htc.lib1.cc.util.ThemeUtil;
import com.htc.lib1.cc.widget.ActionBarDropDown;
import com.htc.lib1.cc.widget.SimpleActionBarDropDown;
import com.htc.pitroad.R;
import com.htc.pitroad.util.LogUtil;

public class ActionBarHelper {

    private static int themeId = 0;
    /**
     * When non-null, every back-up button wired here calls it instead of the activity's
     * onBackPressed; it is read at click time and stays set until setBackListener(null).
     */
    private static BackListener backListener; 
    
    /**
     * Returns null after logging when context is null; otherwise wraps context in the style
     * ThemeUtil resolves for theme, then initializes it with the shared themeId.
     */
    public static ContextThemeWrapper createThemedContext(Context context, int theme) {
        ContextThemeWrapper res = null;
        boolean failed = false;
        if (null == context) {
            failed = true;
        }
        if (!failed) {
            int realTheme = resolveTheme(context, theme);
            res = new ContextThemeWrapper(context, realTheme);
            ThemeUtil.initTheme(res, themeId);
        }
        else {
            LogUtil.logInfo("HtcConfigurationSettingHelper", "create theme context fail.");
        }
        return res;
    }
    
    public static ContextThemeWrapper createThemedContext(Context context) {
        return createThemedContext(context, themeId);
    }
    
    public static int resolveTheme(Context context, int style) {
        return ThemeUtil.getThemeResId(context, style);
    }
    
    public static com.htc.lib1.cc.widget.ActionBarHelper setupActionBar(final Activity activity, boolean allowBackUp,
            boolean showTitle) {
        return setupActionBar(activity, allowBackUp, showTitle, null, 0);
    }
    
    /**
     * Returns null when the activity has no ActionBar, though the status bar is still colored.
     * Only useTxIconOnActionBar == 1 asks ThemeUtil for a themed background; any other value, or a
     * null drawable, gives a plain colorAccent background.
     */
    public static com.htc.lib1.cc.widget.ActionBarHelper setupActionBar(
            final Activity activity, boolean allowBackUp,
            boolean showTitle, String secondaryTitle, int useTxIconOnActionBar) {
        com.htc.lib1.cc.widget.ActionBarHelper actionBar = null;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.colorAccent));
        } else {
            // Older versions get a colored view plus content padding that also counts the action
            // bar height.
            addStatusBarPadding(activity, (ViewGroup) activity.getWindow().getDecorView(), true);
        }
        
        ActionBar bar = activity.getActionBar();
        boolean failed = false;
        if (null == bar) {
            failed = true;
        }
        
        if (!failed) {
            actionBar = new com.htc.lib1.cc.widget.ActionBarHelper(activity, bar);
            
            Drawable iconAB = null;
            if (useTxIconOnActionBar == 1) {
                iconAB = ThemeUtil.getThemeDrawable(activity, 2);
            }
            
            if (null == iconAB) {
                iconAB = new ColorDrawable(activity.getResources().getColor(R.color.colorAccent));
            }
            actionBar.setBackgroundDrawable(iconAB);
            
            if (allowBackUp) {
                actionBar.getContainer().setBackUpEnabled(true);
                actionBar.getContainer().setBackUpOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (backListener == null) {
                                    activity.onBackPressed();
                                }else{
                                    backListener.onBack();
                                }
                            }
                        });
            }
            // Binding only a non-empty title also keeps bindDropDown from getting null text.
            if (showTitle) {
                if (!TextUtils.isEmpty(activity.getTitle())) {
                    bindDropDown(activity, actionBar, null, activity.getTitle(), secondaryTitle);
                }
            }
        }
        
        return actionBar;
    }
    
    /**
     * Reuses dropDown or creates one in the bar's center; returns null if context or actionBar is
     * null. text must be non-null, and a null detailText leaves the secondary line as it was.
     */
    public static ActionBarDropDown bindDropDown(Context context, 
            com.htc.lib1.cc.widget.ActionBarHelper actionBar, ActionBarDropDown dropDown, 
            CharSequence text, CharSequence detailText) {
        ActionBarDropDown res = null;
        boolean failed = false;
        if (null == context) {
            failed = true;
        }
        if (null == actionBar) {
            failed = true;
        }
        if (!failed) {
            res = dropDown;
            if (null == dropDown) {
                res = new SimpleActionBarDropDown(context);
                actionBar.getContainer().addCenterView(res);
            }
            // strip all previous path, only show current screen's name
            res.setPrimaryText(getLastPathSegment(text.toString()));
            if (detailText != null) {
                res.setSecondaryText(detailText.toString());
            }
        }
        return res;
    }
    
    /**
     * Returns null for null or empty input. Only a slash after index 0 cuts: "a/b/c" gives "c",
     * "a/" gives "", but "/c" comes back unchanged.
     */
    public static String getLastPathSegment(String path) {
        boolean failed = false;
        if (TextUtils.isEmpty(path))
            failed = true;
        
        if (!failed) {
            int posLastSeg = path.lastIndexOf("/");
            if (posLastSeg > 0) {
                path = path.substring(posLastSeg + 1);
            }
        }
        return failed?null:path;
    }
    
    /**
     * The content view's top padding becomes parent's top padding plus the status bar height, plus
     * the action bar height when filledActionBar is set: 24 px and 56 px with no parent padding
     * give 80 px. Each call adds another status-bar view.
     */
    public static void addStatusBarPadding(Context context, ViewGroup parent, boolean filledActionBar){
        View statusbar = new View(context);
        FrameLayout.LayoutParams statusbarPara = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,getStatusBarHeight(context));
        statusbarPara.gravity = Gravity.TOP;
        statusbar.setLayoutParams(statusbarPara);
        statusbar.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
        statusbar.setVisibility(View.VISIBLE);
        parent.addView(statusbar);
        
        final ViewGroup decorView = parent;
        final ViewGroup contentView = (ViewGroup)decorView.findViewById(android.R.id.content);
        if (contentView != null) {
            int paddingTop = filledActionBar?(decorView.getPaddingTop()+getStatusBarHeight(context)+getActionBarHeight(context)):(decorView.getPaddingTop() + getStatusBarHeight(context));
            contentView.setPadding(contentView.getPaddingLeft(), paddingTop, contentView.getPaddingRight(), contentView.getPaddingBottom());
        }
    }
    
    /**
     * 0 when the platform has no status_bar_height dimension.
     */
    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }
    
    /**
     * If actionBarSize does not resolve, tv.data stays 0 and the result is 0.
     */
    public static int getActionBarHeight(Context context) {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        return actionBarHeight;
    }
    
    public static void setBackListener(BackListener listener){
        backListener = listener;
    }
    
    /**
     * onBack does nothing by default, so a registered subclass that does not override it leaves
     * the back-up button inert.
     */
    public static abstract class BackListener{
        public void onBack(){
        }
    }
}
