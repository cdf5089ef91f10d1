/*
 * Builds themed contexts and the custom ActionBarHelper-based action bar for an activity, and adds
 * manual status-bar padding on older platforms. The main createActionBar overload pads the decor
 * view before Lollipop, wraps the platform ActionBar, sets its background and back-up handler, and
 * can place a drop down that shows the activity title. The drop-down text is cut to its last path
 * segment by getFileName. The height helpers read platform and theme dimensions that
 * addStatusBarPadding uses to push the content view down.
 */
package com.htc.pitroad.util;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.htc.lib1.cc.util.ThemeUtil;
import com.htc.lib1.cc.widget.ActionBarDropDown;
import com.htc.pitroad.R;

/**
 * Utility class for supporting ActionBar and system bar layout.
 *
 */
public class ActionBarUtil {
    private static final String TAG = "[" + ActionBarUtil.class.getSimpleName() + "]";

    /**
     * Default theme id used by the one-argument createThemeContext and passed to
     * ThemeUtil.initTheme; it starts at 0 and nothing in this class changes it.
     */
    private static int themeId = 0;

    /**
     * Returns null for a null context; otherwise resolves the requested id through ThemeUtil to a
     * theme resource, wraps the context in that theme, and initializes the wrapper with ThemeUtil
     * before handing it back.
     */
    public static ContextThemeWrapper createThemeContext(Context context, int themeId) {
        ContextThemeWrapper contextWrapper = null;
        if (context == null) {
            Log.i(TAG, "create theme context fail.");
            return contextWrapper;
        }

        int resolvedTheme =  resolveTheme(context, themeId);
        contextWrapper = new ContextThemeWrapper(context, resolvedTheme);

        ThemeUtil.initTheme(contextWrapper, ActionBarUtil.themeId);
        return contextWrapper;
    }

    public static ContextThemeWrapper createThemeContext(Context context) {
        return createThemeContext(context, ActionBarUtil.themeId);
    }

    public static int resolveTheme(Context context, int themeId) {
        return ThemeUtil.getThemeResId(context, themeId);
    }

    /**
     * Shortcut with no secondary title and icon type 0, so the background is always the accent
     * colour.
     */
    public static com.htc.lib1.cc.widget.ActionBarHelper createActionBar(Activity activity,
                boolean showbackup, boolean showDropdown) {
        return ActionBarUtil.createActionBar(activity, showbackup, showDropdown, null, 0);
    }

    /**
     * Same as the full overload with showIconType 0.
     */
    public static com.htc.lib1.cc.widget.ActionBarHelper createActionBar(Activity activity,
                boolean showbackup, boolean showDropdown, String secondaryTitle) {
        return ActionBarUtil.createActionBar(activity, showbackup, showDropdown, secondaryTitle, 0);
    }

    public static com.htc.lib1.cc.widget.ActionBarHelper createActionBar(Activity activity,
                final boolean showbackup, boolean showDropdown, String secondaryTitle,
                int showIconType) {
        // Before Lollipop the decor view gets a coloured status-bar strip and the content view is
        // pushed down by the status-bar plus action-bar height. This happens before the null
        // action bar check, so the padding stays even when null is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ActionBarUtil.addStatusBarPadding(activity, (ViewGroup)activity.getWindow().getDecorView(), true);
        }

        com.htc.lib1.cc.widget.ActionBarHelper actionbar = null;
        ActionBar bar = activity.getActionBar();
        // Activities whose theme has no platform action bar get null, and callers must handle it.
        if (bar == null) {
            return null;
        }

        actionbar = new com.htc.lib1.cc.widget.ActionBarHelper(activity, bar);

        Drawable background = null;
        // Only icon type 1 asks the theme for a drawable; when that lookup yields null, or for any
        // other type, the accent colour is used instead.
        if (showIconType == 1) {
            background = ThemeUtil.getThemeDrawable(activity, 2);
        }
        if (background == null) {
            background = new ColorDrawable(activity.getResources().getColor(R.color.colorAccent));
        }
        actionbar.setBackgroundDrawable(background);

        // The back-up button just forwards to the activity's normal back handling.
        if (showbackup) {
            actionbar.getContainer().setBackUpEnabled(true);
            actionbar.getContainer().setBackUpOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackPressed();
                }
            });
        }

        if (showDropdown) {
            // No drop down is created for an empty or null title. Otherwise the title is shown
            // through getFileName, so a title such as "a/b/c.txt" appears as "c.txt".
            if (!TextUtils.isEmpty(activity.getTitle())) {
                createDropDown(activity, actionbar, null, activity.getTitle(), secondaryTitle);
            }
        }

        return actionbar;
    }

    /**
     * Sets the texts of the given drop down, creating and adding one to the action bar if it is null.
     *
     * @return the drop down, or null if context or action bar is null
     */
    public static ActionBarDropDown createDropDown(Context context, com.htc.lib1.cc.widget.ActionBarHelper actionbar,
            ActionBarDropDown dropdown, CharSequence primary, CharSequence secondary) {

        // A new SimpleActionBarDropDown is created and added to the centre of the container only
        // when none is passed in. Passing back the returned drop down updates its texts without
        // adding a second view.
        ActionBarDropDown drop = null;
        if (context == null || actionbar == null) {
            return drop;
        }
        if (dropdown == null) {
            drop = new com.htc.lib1.cc.widget.SimpleActionBarDropDown(context);
            actionbar.getContainer().addCenterView(drop);
        } else {
            drop = dropdown;
        }
        // An empty primary text becomes null through getFileName. The secondary text is left
        // unchanged when secondary is null.
        String title = getFileName(primary.toString());
        drop.setPrimaryText(title);
        if (secondary != null) {
            drop.setSecondaryText(secondary.toString());
        }
        return drop;
    }

    /**
     * Returns the part after the last '/', or the whole path if there is none.
     */
    public static String getFileName(String path) {

        if (TextUtils.isEmpty(path)) {
            return null;
        }

        String fileName = null;
        // Returns null for a null or empty path.
        int idx = path.lastIndexOf("/");
        // The check is idx > 0, so a path whose only slash is at index 0, such as "/a", is
        // returned whole. A trailing slash, as in "a/", yields "".
        if (idx > 0) {
            fileName = path.substring(idx + 1);
        } else {
            fileName = path;
        }

        return fileName;
    }

    /**
     * Adds a status bar padding view to the root view and pushes the content view down.
     *
     * @param context
     * @param rootView
     */
    public static void addStatusBarPadding(Context context, ViewGroup rootView, boolean withActionBar) {
        // A full-width view as tall as the status bar, tinted with the primary colour, is added to
        // the root with TOP gravity. The root's android.R.id.content child then gets its top
        // padding replaced, and its other padding is kept.
        View paddingView = new View(context);

        android.widget.FrameLayout.LayoutParams paddingParams = new FrameLayout.LayoutParams
                (android.widget.FrameLayout.LayoutParams.MATCH_PARENT, getStatusBarHeight(context));
        paddingParams.gravity = Gravity.TOP;

        paddingView.setLayoutParams(paddingParams);
        paddingView.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
        paddingView.setVisibility(View.VISIBLE);

        rootView.addView(paddingView);

        ViewGroup contentView = (ViewGroup) rootView.findViewById(
                android.R.id.content);
        if (contentView != null) {
            int paddingTop;
            if (withActionBar) {
                // The new top padding is based on the root's top padding, not the content view's.
                // For example, a root top padding of 0, a 24 px status bar and a 56 px action bar
                // give 80 px.
                paddingTop = rootView.getPaddingTop() + getStatusBarHeight(context) + getActionBarHeight(context);
            } else {
                paddingTop = rootView.getPaddingTop() + getStatusBarHeight(context);
            }

            contentView.setPadding(contentView.getPaddingLeft(),
                    paddingTop,
                    contentView.getPaddingRight(),
                    contentView.getPaddingBottom());
        }
    }

    public static int getStatusBarHeight(Context context) {
        int height = 0;

        // Looks up the platform "status_bar_height" dimension by name and returns 0 when the
        // platform has no such resource.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            height = context.getResources().getDimensionPixelSize(resId);
        }
        return height;
    }

    public static int getActionBarHeight(Context context) {
        // The height comes from actionBarSize as resolved in the app's AppTheme_ActionBar style,
        // not the caller's theme, and is converted from its complex unit to pixels with the
        // display metrics.
        ContextThemeWrapper theme = new ContextThemeWrapper(context, R.style.AppTheme_ActionBar);
        TypedValue value = new TypedValue();
        theme.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true);

        return TypedValue.complexToDimensionPixelSize(value.data, theme.getResources().getDisplayMetrics());
    }

    public static int getNavigationBarHeight(Context context) {
        ContextThemeWrapper theme = new ContextThemeWrapper(context, R.style.AppTheme_ActionBar);
        int height = 0;

        // Uses the same lookup as getStatusBarHeight with the platform "navigation_bar_height"
        // dimension, and returns 0 when it is absent.
        int resId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resId > 0) {
            height = context.getResources().getDimensionPixelSize(resId);
        }
        return height;
    }
}
