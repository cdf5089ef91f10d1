/*
 * Applies font scale and a layered theme before the window is built, then keeps the activity in
 * step with theme changes by recreating it. onCreate runs initFontScale and initTheme ahead of
 * super.onCreate and then registers one observer for four theme types. Theme callbacks go through
 * onThemeChanged into requestRecreate. requestRecreate either posts recreateRunnable to the decor
 * view's next animation frame or, while the activity is paused, defers it to onResume through
 * recreateOnResume. Subclasses may opt into an accent-colored status bar strip behind the content
 * through hasWindowBackground.
 */
package com.htc.pitroad.widget.legalconsent.theme;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.WindowManager;

import com.htc.lib1.cc.util.HtcThemeUtil;
import com.htc.lib1.cc.widget.ActionBarOverlay;
import com.htc.lib2.util.FontScaleUtil;
import com.htc.pitroad.R;
import com.htc.pitroad.util.ActionBarUtil;
import com.htc.pitroad.util.LogUtil;

/**
 * Base activity that applies the HTC font scale and theme before the window is built, and
 * recreates itself when a watched theme type changes. Subclasses supply a style overlay through
 * getThemeOverlayResId.
 */
public abstract class BaseThemeActivity extends Activity {

    private static final String logTag = BaseThemeActivity.class.getSimpleName();
    
    /**
     * Holds the configuration font scale read after FontScaleUtil runs; it stays 0 if that call
     * throws.
     */
    private float fontScale = 0;
    private int themeId = -1;
    
    protected boolean reinitRequested = false;
    /**
     * Set by onPause and cleared by onResume, so requestRecreate knows whether to post the
     * recreate now or leave it to onResume.
     */
    protected boolean paused = false;
    protected boolean recreateOnResume = false;
    protected ActionBarOverlay actionBarOverlay = null;
    
    /**
     * One observer instance is shared by all four registrations, so the same object can be
     * unregistered in onDestroy.
     */
    private HtcThemeUtil.ThemeChangeObserver themeChangeListener;
    /**
     * themeResetPending builds up with |= across requests, so a single pending recreate still
     * resets the theme if any request asked for it. The runnable clears both flags before
     * recreating.
     */
    private boolean recreatePending, themeResetPending;
    /**
     * Two-layer background built in setupWindowBackground: layer 0 is the accent color and layer 1
     * is the original decor background pushed down by the status bar height. It stays null unless
     * hasWindowBackground returns true.
     */
    private LayerDrawable windowBackground;
    private ColorDrawable statusBarBackground;
    
    private ColorDrawable cachedColorDrawable = null;
    private Drawable cachedThemeDrawable = null;
    private Drawable cachedAppIcon = null;
    
    /**
     * The same instance is always posted, so requestRecreate can remove an earlier post and
     * several theme events collapse into one recreate. The theme cache is reset and the theme
     * reloaded only when some request asked for a reset.
     */
    Runnable recreateRunnable = new Runnable() {
        
            @Override
            public void run() {
            LogUtil.logDebug(logTag, "recreate: " + BaseThemeActivity.this + themeResetPending + recreatePending);
            
            if (themeResetPending) {
                ThemeHelper.resetCache();
                HtcThemeUtil.reloadTheme(BaseThemeActivity.this, 4);
            }
            recreatePending = false;
            themeResetPending = false;
    
            recreate();
        }
    };
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Font scale and theme are applied before super.onCreate so the window and its decor are
        // created with them in place.
        initFontScale();
        initTheme();

        LogUtil.logDebug(logTag, "onCreate");
        super.onCreate(savedInstanceState);

        // The observer must exist before registration, because registerThemeListeners passes this
        // field.
        createThemeListener();
        registerThemeListeners();

        // Runs after super.onCreate because it reads the decor view's existing background.
        setupWindowBackground();
    }
    
    /**
     * Example: with a status bar height of 24px, layer 1 is inset 24px from the top, so the accent
     * color shows only in that strip above the normal background.
     */
    protected void setupWindowBackground() {
        if (hasWindowBackground()) {
            statusBarBackground = new ColorDrawable(ThemeHelper.getAccentColor(this));

            Drawable defaultBackground = getWindow().getDecorView().getBackground();
            Drawable[] d = new Drawable[] { statusBarBackground, defaultBackground };
            windowBackground = new LayerDrawable(d);
            windowBackground.setLayerInset(1, 0, getResources().getDimensionPixelSize(R.dimen.status_bar_height), 0, 0);
            getWindow().setBackgroundDrawable(windowBackground);
            // Layer 0 holds the status bar background and is swapped by id later
            windowBackground.setId(0, 161);
            // Applies the orientation-dependent inset and drawable at once, rather than waiting
            // for a later call.
            updateStatusBarInset(getResources().getConfiguration().orientation);
        }
    }
    
    /**
     * Acts only when the window has FLAG_TRANSLUCENT_STATUS and requires windowBackground to have
     * been built by setupWindowBackground. Layer 0 gets a bottom inset of screen height minus
     * status bar height. Example: heightPixels 1920 and a 72px status bar give a bottom inset of
     * 1848, leaving a 72px band at the top.
     */
    protected void updateStatusBarInset(int newOrientation) {
        boolean translucentStatusBar = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) == WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (translucentStatusBar) {
            int statusBarHeight = getResources().getDimensionPixelSize(R.dimen.status_bar_height);
            windowBackground.setLayerInset(0, 0, 0, 0, getResources().getDisplayMetrics().heightPixels - statusBarHeight);
            
            Drawable iconDrawable = ThemeHelper.getIconDrawable(this);
            // If the theme supplies no drawable, layer 0 keeps what it already held, which is the
            // accent color at first.
            if (iconDrawable != null) {
                if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Use solid color for statusbar background in landscape orientation
                    windowBackground.setDrawableByLayerId(161, statusBarBackground);
                } else {
                    // In portrait, the theme drawable fills the status bar band.
                    windowBackground.setDrawableByLayerId(161, iconDrawable);
                }
            }
        }
    }
    
    /**
     * A failure is logged and swallowed, so the activity still starts with the default scale and
     * fontScale stays 0.
     */
    private void initFontScale(){
        try {
            FontScaleUtil.applyHtcFontscale(this);
            fontScale = getResources().getConfiguration().fontScale;
        } catch (Exception e) {
            LogUtil.logDebug(logTag, "applyHtcFontscale failed" + e);
        }
        LogUtil.logDebug(logTag, "initFontScale: " + fontScale);
        
    }
    /**
     * Order matters. The base style is set first, and ThemeHelper's cache is cleared so its
     * getters read fresh values. The library theme is initialized next. The subclass overlay comes
     * last with force set to true, so its attributes override those already applied. Any exception
     * is logged and creation continues with whatever theme state was reached.
     */
    private void initTheme() {
        try {
            setTheme(R.style.HtcDeviceDefault);
            
            ThemeHelper.resetCache();
            HtcThemeUtil.initHtcTheme(this, 0);
            
            if (shouldUseHtcTheme())
                ActionBarUtil.createThemeContext(this);
            
            int resId = getThemeOverlayResId();
            // A zero id means the subclass adds no overlay.
            if (resId != 0) {
                getTheme().applyStyle(resId, true);
            }
            
            LogUtil.logDebug(logTag, "initTheme: " + themeId + "+" + resId);
        } catch (Exception e) {
            LogUtil.logDebug(logTag, "getHtcThemeId failed: " + e);
        }
    }
    
    @Override
    protected void onResume() {
        LogUtil.logDebug(logTag, "onResume");
        super.onResume();
        paused = false;

        // A recreate requested while paused runs here, posted to the next animation frame rather
        // than called inline.
        if (recreateOnResume) {
            LogUtil.logDebug(logTag, "recreate resume");
            recreateOnResume = false;
            getWindow().getDecorView().postOnAnimation(recreateRunnable);
        }
    }
    
    @Override
    protected void onPause() {
        LogUtil.logDebug(logTag, "onPause");
        super.onPause();
        paused = true;
    }
    
    @Override
    protected void onDestroy() {
        LogUtil.logDebug(logTag, "onDestroy");
        super.onDestroy();

        // Unregistering stops the library from calling onThemeChanged on this destroyed activity.
        unregisterThemeListeners();
        
        // Release cached drawables
        cachedColorDrawable = null;
        cachedThemeDrawable = null;
        cachedAppIcon = null;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtil.logDebug(logTag, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        
        // Font scale and theme configuration are reapplied for the new configuration. A failure in
        // the font step is only logged and does not stop applyConfiguration.
        try {
            FontScaleUtil.applyHtcFontscale(this);
        } catch (Exception e) {
            LogUtil.logDebug(logTag, "applyHtcFontscale failed:" + e);
        }
        HtcThemeUtil.applyConfiguration(this);
    }

    private void createThemeListener() {
        themeChangeListener = new HtcThemeUtil.ThemeChangeObserver() {
            @Override
            public void onThemeChange(int i) {
                BaseThemeActivity.this.onThemeChanged(i);
            }
        };
    }
    
    /**
     * Removes any earlier post of recreateRunnable first, so repeated calls produce one recreate.
     * Example: onThemeChanged(1) followed by onThemeChanged(2) while resumed leaves one posted
     * runnable with themeResetPending true.
     */
    protected void requestRecreate(boolean resetTheme, boolean immediate) {
        LogUtil.logDebug(logTag, "recreate: " + this + resetTheme + immediate);
        getWindow().getDecorView().removeCallbacks(recreateRunnable);
        
        themeResetPending |= resetTheme;
        if (paused) {
            LogUtil.logDebug(logTag, "recreate pause");
            recreateOnResume = true;
        } else {
            getWindow().getDecorView().postOnAnimation(recreateRunnable);
        }
    }

    /**
     * Type 3 is observed too, but onThemeChanged sends it to the default branch, which does
     * nothing.
     */
    private void registerThemeListeners() {
        HtcThemeUtil.registerThemeChangeObserver(this, 0, themeChangeListener);
        HtcThemeUtil.registerThemeChangeObserver(this, 1, themeChangeListener);
        HtcThemeUtil.registerThemeChangeObserver(this, 3, themeChangeListener);
        HtcThemeUtil.registerThemeChangeObserver(this, 2, themeChangeListener);
    }

    private void unregisterThemeListeners() {
        HtcThemeUtil.unregisterThemeChangeObserver(0, themeChangeListener);
        HtcThemeUtil.unregisterThemeChangeObserver(1, themeChangeListener);
        HtcThemeUtil.unregisterThemeChangeObserver(3, themeChangeListener);
        HtcThemeUtil.unregisterThemeChangeObserver(2, themeChangeListener);
    }
    
    /**
     * Types 0 and 1 recreate with a theme reset. Type 2 recreates without a reset, and only when
     * shouldUseHtcTheme is true. Any other type is ignored. Subclasses may override this to react
     * differently.
     */
    protected void onThemeChanged(int themeType) {
        switch (themeType) {
            case 0:
                requestRecreate(true, true);
                break;
            case 1:
                requestRecreate(true, false);
                break;
            case 2:
                if (shouldUseHtcTheme())
                    requestRecreate(false, true);
                break;
            default:
                break;
        }
    }
    
    /**
     * Consulted by initTheme for the themed context and by onThemeChanged for type 2.
     */
    protected boolean shouldUseHtcTheme() {
        return true;
    }

    /**
     * Return a style resource to layer over the base theme, or 0 for none.
     */
    protected abstract int getThemeOverlayResId();
    
    /**
     * With the default false, the window background is left untouched; return true to get the
     * accent-colored status bar layer.
     */
    protected boolean hasWindowBackground() {
        return false;
    }
}
