/*
 * Shows the app lock introduction screen with three suggested apps as icons, and starts the
 * pattern flow when the set-up button is tapped. onCreate reads the ranked package list from the
 * app-info database. It skips home launcher packages and apps with no resolvable launcher icon,
 * and keeps the first three that remain. If fewer than three qualify, or any of them has a score
 * that is not above zero, three bundled icons and a default description are shown instead. onClick
 * uses the intent extras saved in onCreate, and the navigation bar helpers decide how far to lift
 * the button on Lollipop and later.
 */
package com.htc.pitroad.applock.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.htc.pitroad.R;
import com.htc.pitroad.appminer.dao.AppInfoPackage;
import com.htc.pitroad.appminer.database.AppInfoDbHelper;
import com.htc.pitroad.applock.util.AppLockLauncher;
import com.htc.pitroad.applock.util.AppLockLog;
import com.htc.pitroad.applock.util.AppLockUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends Activity implements View.OnClickListener {

    /**
     * Holds a display label, a launcher icon and the server app lock rate used as the score; the
     * score is only used to check that all three picks are above zero.
     */
    class Suggestion {
        public String title;
        public Drawable icon;
        public double score;
        public Suggestion(final String t, final Drawable i, final double s) {
            title = t;
            icon = i;
            score = s;
        }
    };

    /**
     * Extras of the launching intent, or null when there is no intent; onClick reads the flow and
     * the source flags from here.
     */
    private Bundle extras = null;
    /**
     * Set to this activity in onCreate and handed to AppLockLauncher in onClick.
     */
    private Context context = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.applock_activity_intro_2);

        context = this;

		if(null != getIntent()) {
			extras = getIntent().getExtras();
		}

		// Making notification bar transparent
		configureWindow();

		((CircleView)findViewById(R.id.applock_intro_first_circle_background)).setColor(android.support.v4.content.ContextCompat.getColor(this, R.color.intro_icon_background_1));
		((CircleView)findViewById(R.id.applock_intro_second_circle_background)).setColor(android.support.v4.content.ContextCompat.getColor(this, R.color.intro_icon_background_2));
		((CircleView)findViewById(R.id.applock_intro_trd_circle_background)).setColor(android.support.v4.content.ContextCompat.getColor(this, R.color.intro_icon_background_3));

		ArrayList<Suggestion> suggestionList = new ArrayList<Suggestion>();
        List<AppInfoPackage> apps = AppInfoDbHelper.getInstance(this).getPackagesOrderDescBySuggestionRate();
        if (apps != null && !apps.isEmpty()) {
            // Home launcher packages are left out so that a launcher itself is never suggested.
            ArrayList<String> homePackages = AppLockUtils.getHomePackageList(this);
            for (AppInfoPackage app : apps) {
                if (homePackages.contains(app.getPackageName())) {
                    AppLockLog.logInfo("intro activity, ignore: " + app.getPackageName());
                    continue;
                }
                // An app whose icon cannot be resolved is dropped without counting toward three,
                // so the loop keeps scanning lower-ranked packages; if the second-ranked app has
                // no launcher activity, the fourth-ranked one can become the third suggestion.
                Drawable drawable = loadLauncherIcon(app.getPackageName());
                if (drawable != null) {
                    suggestionList.add(new Suggestion(app.getLabel(), drawable, app.getServerAppLockRate()));
                    // The layout has exactly three icon slots, so scanning stops once three
                    // suggestions are collected.
                    if (suggestionList.size() >= 3) {
                        break;
                    }
                }
            }
        }

        String descriptionTxt;
        // All three scores must be strictly above zero; for example, scores 0.8, 0.5 and 0.0 fail
        // this test and the bundled icons are used instead.
        if (suggestionList.size() >= 3 && Double.compare(suggestionList.get(0).score, 0.0) > 0
                && Double.compare(suggestionList.get(1).score, 0.0) > 0
                && Double.compare(suggestionList.get(2).score, 0.0) > 0) {
            // The description format receives the three titles in rank order.
            descriptionTxt = String.format(getResources().getString(R.string.applock_intro_description),
                    suggestionList.get(0).title, suggestionList.get(1).title, suggestionList.get(2).title);
        } else {
            AppLockLog.logInfo("intro activity, suggestions: " + suggestionList.size());
            // Real suggestions are discarded first so that a partial list is never mixed with the
            // bundled icons; either branch leaves exactly three entries.
            suggestionList.clear();
            suggestionList.add(new Suggestion("", android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.icon_launcher_albums), 0.0));
            suggestionList.add(new Suggestion("", android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.icon_launcher_mail), 0.0));
            suggestionList.add(new Suggestion("", android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.icon_launcher_messages), 0.0));
            descriptionTxt = getResources().getString(R.string.applock_intro_default_description);
        }
        AppCompatTextView tv = (AppCompatTextView)findViewById(R.id.txt_applock_intro_description);
        tv.setText(descriptionTxt);

        ImageView iv = (ImageView)findViewById(R.id.applock_intro_first_circle_icon);
        // Indexes 0 to 2 are always in range here because both branches above leave exactly three
        // suggestions.
        iv.setImageDrawable(suggestionList.get(0).icon);
        iv = (ImageView)findViewById(R.id.applock_intro_second_circle_icon);
        iv.setImageDrawable(suggestionList.get(1).icon);
        iv = (ImageView)findViewById(R.id.applock_intro_trd_circle_icon);
        iv.setImageDrawable(suggestionList.get(2).icon);

        Button button = (Button)findViewById(R.id.btn_applock_intro_set_up_button);
        button.setOnClickListener(this);

        // The short-circuit means hasNavigationBar runs only on Lollipop and later, the same
        // versions on which configureWindow lets the layout extend under the navigation bar.
        boolean nav = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && hasNavigationBar();
        if (nav) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
            // The bar height is added to the margin so that the button is not drawn underneath the
            // navigation bar; getNavBarHeight returns 0 when the platform dimension is missing,
            // which leaves the margin unchanged.
            params.bottomMargin += getNavBarHeight();
            AppLockLog.logInfo("app lock intro activity, hasNavBar, height: " + getNavBarHeight());
            button.setLayoutParams(params);
        }
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Uses the "flow" extra only when it is a PatternActivity.FlowType and falls back to
     * APP_LOCK_INIT_2 otherwise; missing boolean extras count as false.
     */
    @Override
    public void onClick(View v) {
        Object flow = null;
        boolean isFromNotification = false;
        boolean isFromLandingPage = false;
        if(null != extras) {
            flow = extras.get("flow");
            isFromNotification = extras.getBoolean("is_from_notification", false);
            isFromLandingPage = extras.getBoolean("launch_from_landingpage", false);
        }

        if(null == flow || !(flow instanceof PatternActivity.FlowType)) {
            flow = PatternActivity.FlowType.APP_LOCK_INIT_2;
        }
        AppLockLauncher.launchPatternWithFlags(context, (PatternActivity.FlowType)flow, isFromNotification, isFromLandingPage);
    }

    /**
     * On Lollipop and later, clears the translucent bar flags and adds
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, which setStatusBarColor needs to take effect; the layout
     * then runs full screen under a transparent status bar. Older versions keep the default
     * window.
     */
    private void configureWindow() {
        Window window = getWindow();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Resolves MAIN/LAUNCHER activities limited to the given package and loads the icon of the
     * first result; it returns null when there is no match or when that first result has no
     * activityInfo.
     */
    private Drawable loadLauncherIcon(final String pkgName) {
        Drawable icon = null;

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(pkgName);

        List<ResolveInfo> infoList = this.getPackageManager().queryIntentActivities(intent, 0);
        if (infoList.size() <= 0) {
            AppLockLog.logInfo("intro activity, " + pkgName + " has no launcher");
            return icon;
        } else {
            for(ResolveInfo resInfo : infoList) {
                ActivityInfo actInfo = resInfo.activityInfo;
                if (actInfo == null) {
                    AppLockLog.logError("app lock intro activity, invalid activity info");
                    // Both branches break, so only the first resolved activity is ever examined.
                    break;
                }
                icon = actInfo.loadIcon(this.getPackageManager());
                break;
            }
        }
        return icon;
    }

    /**
     * Looks up the platform dimension by name at run time; the result is 0 when the resource id is
     * not found.
     */
    private int getNavBarHeight() {
        int result = 0;
        int resourceId =
                getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Starts from the platform bool config_showNavigationBar, then lets the qemu.hw.mainkeys
     * property override it: "1" forces false, "0" forces true, and any other value or null keeps
     * the config value.
     */
    private boolean hasNavigationBar() {
        boolean hasNav = false;
        Resources resources = getResources();
        int id_config_showNavigationBar = resources.getIdentifier(
                "config_showNavigationBar", "bool", "android");
        if (id_config_showNavigationBar != 0) {
            hasNav = resources.getBoolean(id_config_showNavigationBar);
            AppLockLog.logInfo("app lock intro activity, have config_showNavigationBar resource!, value: " + hasNav);

            final String navBarOverride = readNavBarOverride();
            AppLockLog.logInfo("app lock intro activity, NavBarOverride: " + navBarOverride);
            if ("1".equals(navBarOverride)) {
                hasNav = false;
            } else if ("0".equals(navBarOverride)) {
                hasNav = true;
            }
        }
        // This check is also reached when the config resource is missing, because hasNav then
        // stays false.
        if (!hasNav) {
            // navigation bar not reported, fall back to checking hardware keys
            boolean hasMenu = ViewConfiguration.get(this).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            AppLockLog.logInfo("app lock intro activity, previous method not checking, hasMenu:" + hasMenu + ", hasBackKey:" + hasBackKey);

            // A navigation bar is assumed only when the device has neither a permanent menu key
            // nor a back key; for example, hasMenu false and hasBackKey false give true.
            hasNav = !hasMenu && !hasBackKey;
        }
        return hasNav;
    }
    /**
     * Reads the property through reflection on the hidden SystemProperties.get method; the result
     * is null below API 19 or when any reflection step throws.
     */
    private String readNavBarOverride() {
        String override = null;
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                Class c = Class.forName("android.os.SystemProperties");
                Method m = c.getDeclaredMethod("get", String.class);
                m.setAccessible(true);
                override = (String) m.invoke(null, "qemu.hw.mainkeys");
            } catch (Throwable e) {
                // Ignore
            }
        }
        return override;
    }
}
