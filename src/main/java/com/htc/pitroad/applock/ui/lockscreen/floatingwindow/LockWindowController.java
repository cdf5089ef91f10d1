/*
 * Shows a full-screen overlay lock window above other apps and asks for the saved PIN or pattern
 * before the app in front is unlocked, with optional fingerprint prompts. `initialize` must run
 * first: it stores the context, registers a fingerprint callback and builds the view tree once.
 * `showLockWindow` then loads the saved password, chooses PIN or pattern input, rebuilds the pager
 * of fingerprint, feature-graphic and ad pages and attaches the root view to the WindowManager.
 * `hideLockWindow` detaches it, frees bitmaps and dialogs, and sends a page event with the
 * session's start and end seconds. The PIN and pattern listeners compare input with the saved hash
 * and call `LockWindowManager.unlockForeground` on a match.
 */
package com.htc.pitroad.applock.ui.lockscreen.floatingwindow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;

import com.htc.device.DeviceInfo;
import com.htc.windowflags.WindowCustomFlags;
import com.htc.pitroad.R;
import com.htc.pitroad.applock.ad.AdManager;
import com.htc.pitroad.applock.dao.PasswordDao;
import com.htc.pitroad.applock.dao.PatternVisibleDao;
import com.htc.pitroad.applock.security.Hashing;
import com.htc.pitroad.applock.security.LockSettings;
import com.htc.pitroad.applock.security.LockType;
import com.htc.pitroad.applock.util.AppLockLauncher;
import com.htc.pitroad.applock.util.AppLockLog;
import com.htc.pitroad.applock.util.AppLockPrefs;
import com.htc.pitroad.applock.util.AppLockUtils;
import com.htc.pitroad.applock.util.DrawableConverter;
import com.htc.pitroad.applock.util.FingerprintUtils;
import com.htc.pitroad.applock.services.AppLockIntentService;
import com.htc.pitroad.applock.ui.activities.ResetMethod;
import com.htc.pitroad.applock.ui.lockscreen.pager.AppLockViewPager;
import com.htc.pitroad.applock.ui.lockscreen.pager.ViewListPagerAdapter;
import com.htc.pitroad.applock.ui.login.NetworkUtils;
import com.htc.pitroad.applock.ui.pattern.PatternConverter;
import com.htc.pitroad.applock.ui.pattern.PatternView;
import com.htc.pitroad.applock.ui.pin.PinCircleView;
import com.htc.pitroad.applock.ui.pin.PinKeyboard;
import com.htc.pitroad.applock.ui.pin.PinPadController;
import com.htc.pitroad.bi.BiUtils;
import com.htc.pitroad.bi.BiBuilders.PageBuilder;
import com.htc.pitroad.bi.events.TypedValues;
import com.htc.pitroad.bi.activity.ActivityNames;
import com.htc.pitroad.bi.events.catalog.EventCatalog;
import com.htc.pitroad.util.CommonUtil;
import com.htc.pitroad.util.SystemPropertyUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

/**
 * Holds one overlay view tree that is reused across show and hide cycles. `buildLockView` runs
 * once from `initialize`, and each `showLockWindow` only refreshes state and re-attaches the same
 * `floatingView`.
 */
public class LockWindowController {

    /**
     * Set only by `initialize`. Every other method reads it without a null check, so nothing else
     * may run before `initialize` succeeds.
     */
    private Context context;
    private WindowManager windowManager;
    /**
     * Root view that is added to and removed from the WindowManager. It wraps `contentView` and
     * reports back-key presses to `backKeyListener`.
     */
    private BackKeyLayout floatingView;
    private ToastView toastView;

    private PatternView patternView = null;

    /**
     * Created lazily in `showLockWindow` and set to null by `hideLockWindow` and `resetState`, so
     * the password is read from storage again on the next show.
     */
    private PasswordDao passwordManager;

    /**
     * Supplies the pattern-visible flag. It is nulled on hide and reset, so each reader recreates
     * it on demand before use.
     */
    private PatternVisibleDao appLockSettings;

    private ViewListPagerAdapter pagerAdapter;

    private ViewPager pager;

    /**
     * Exists only when fingerprint hardware is detected, otherwise null. It is added at runtime
     * without a resource id, so the menu listener matches it by identity.
     */
    private MenuItem fingerprintMenuItem;

    private MenuItem patternVisibleItem;

    private MenuItem forgetPasswordItem;

    private MenuItem resetDatabaseItem;

    private View contentView;

    private Toolbar toolbar;

    private AlertDialog fingerprintDialog;

    private AlertDialog noNetworkDialog;

    private RelativeLayout unlockDescriptionLayout;

    private TextView descriptionText;

    /**
     * Static, so each `initialize` call replaces it for every instance. The object stored here is
     * the one registered with `FingerprintController`.
     */
    private static FingerprintCallback fingerprintCallback;


    private ImageView fingerprintIcon;


    private RelativeLayout clockContainer;

    private TextClock timeClock;

    private TextClock dateClock;

    private TextClock ampmClock;


    private BackKeyLayout.BackKeyListener backKeyListener;


    private RelativeLayout adContainer;

    private View nativeAdView;

    private View additionalAdView;

    private View vendorEventAdView;

    private View fingerprintPageView;

    private View featureGraphicView;


    /**
     * Start time in seconds of the current showing. It becomes the start time of the page event
     * sent on hide.
     */
    private int sessionId = 0;

    /**
     * Number of pages added during the current `setupAdPages` run. Each page uses the incremented
     * value as its key in `pageTypes`, so keys start at 1.
     */
    private int pageCount = 0;

    /**
     * One-based index of the pager page being viewed (position + 1), matching the keys of
     * `pageTypes` and `pageDurations`.
     */
    private int currentPage = 1;

    /**
     * Zero means no page is being timed. `storeDuration` then only starts the clock instead of
     * adding elapsed time.
     */
    private long pageStartTime = 0L;

    /**
     * Page kind per one-based page index, filled as pages are added and cleared on each rebuild
     * and on hide.
     */
    private HashMap<Integer, TypedValues.StringValue> pageTypes;

    /**
     * Accumulated milliseconds per one-based page index for the current showing.
     */
    private HashMap<Integer, Long> pageDurations;


    /**
     * `Integer.MIN_VALUE` marks the margin as not yet computed. `getPageMargin` computes it once
     * and then returns the cached value.
     */
    private int pageMargin = Integer.MIN_VALUE;

    /**
     * Tells `hasEnoughHeightForPager` whether to reserve the height of an ad page or of the
     * feature-graphic page.
     */
    private boolean hasAdPage = false;


    private LinearLayout pinLayout = null;

    private PinPadController pinController = null;

    /**
     * Loaded by each `showLockWindow` before the window is attached. The PIN and pattern listeners
     * read its hash, and `setFingerprintHintVisible` reads its type.
     */
    private LockSettings savedPassword;

    /**
     * Sets up the controller once per context. It returns early on a null context and leaves every
     * field unset, so a later `showLockWindow` stops at its `floatingView` null check.
     */
    public void initialize(Context context) {
        if (context == null) {
            AppLockLog.logError("Invalid context");
            return;
        }
        this.context = context;
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        // Registers this controller's callback with the shared `FingerprintController`, so
        // authentication errors and help messages reach the toast and hint views here.
        fingerprintCallback = new FingerprintCallback();
        FingerprintController.getInstance().addCallback(fingerprintCallback);
        // Must exist before `buildLockView`, which reads `isPatternVisible` to set the pattern's
        // stealth mode and the menu check state.
        if (appLockSettings == null) {
            appLockSettings = new PatternVisibleDao(this.context);
        }
        backKeyListener = new BackKeyHandler();
        buildLockView();
    }

    /**
     * Inflates the whole lock layout once and wires its parts together. This covers the pattern
     * view, the four-digit PIN pad, the toolbar menu, the pager with its listener, and the
     * prebuilt page views for the fingerprint, feature-graphic and three ad slots. It finishes by
     * placing `contentView` inside the `floatingView` root.
     */
    private void buildLockView() {
        // Setup container layout.
        contentView = LayoutInflater.from(new ContextThemeWrapper(context, R.style.AppTheme_Dark))
                .inflate(R.layout.applock_floating_window, null);

        // apply default color
        int defaultColor = ContextCompat.getColor(context, R.color.lock_window_default_background);
        // Starting background. `applyPaletteBackground` replaces it later only when the target app
        // icon's dominant color is dark enough.
        contentView.setBackgroundColor(defaultColor);

        // configure clock
        configureClock();


        patternView = (PatternView) contentView.findViewById(R.id.view_lock_pattern);
        // Only `onPatternDetected` does work; a finished pattern is checked against the saved hash
        // there.
        patternView.setOnPatternListener(patternListener);

        int defaultPatternColor = ContextCompat.getColor(context, R.color.lock_pattern_view_default_color);
        patternView.setRegularPatternColor(defaultPatternColor);

        int errorPatternColor = ContextCompat.getColor(context, R.color.lock_pattern_view_error_color);
        patternView.setErrorPatternColor(errorPatternColor);

        // setup pin layout
        pinLayout = (LinearLayout) contentView.findViewById(R.id.view_lock_pin_layout);
        PinKeyboard pinKeyboard = (PinKeyboard) contentView.findViewById(R.id.number_keyboard);
        PinCircleView pinCircleView1 = (PinCircleView) contentView.findViewById(R.id.first_pin_digit);
        PinCircleView pinCircleView2 = (PinCircleView) contentView.findViewById(R.id.second_pin_digit);
        PinCircleView pinCircleView3 = (PinCircleView) contentView.findViewById(R.id.third_pin_digit);
        PinCircleView pinCircleView4 = (PinCircleView) contentView.findViewById(R.id.fourth_pin_digit);
        // The controller drives the four digit circles from keyboard input and reports a completed
        // entry to `pinListener`.
        pinController = new PinPadController(pinKeyboard, pinCircleView1, pinCircleView2,
                pinCircleView3, pinCircleView4);
        pinController.setPinListener(pinListener);


        fingerprintIcon = (ImageView) contentView.findViewById(R.id.applock_fingerprint_icon);
        descriptionText = (TextView) contentView.findViewById(R.id.applock_unlock_description_text);
        adContainer = (RelativeLayout) contentView.findViewById(R.id.applock_unlock_ad);
        toastView = (ToastView) contentView.findViewById(R.id.applock_toast_view);
        unlockDescriptionLayout = (RelativeLayout) contentView.findViewById(R.id.applock_unlock_description);

        floatingView = new BackKeyLayout(context);

        toolbar = (Toolbar) contentView.findViewById(R.id.my_toolbar);
        toolbar.inflateMenu(R.menu.menu_applock_floating_window_popupmenu);
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.icon_btn_menu_dark);
        toolbar.setOverflowIcon(drawable);
        // `menuItemClickListener` is a field initializer, so it is already assigned when
        // `buildLockView` runs from `initialize` after construction. The wrapper only forwards to
        // it.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return menuItemClickListener.onMenuItemClick(menuItem);
            }
        });

        Menu menu = toolbar.getMenu();
        forgetPasswordItem = menu.findItem(R.id.popupmenu_forget_password);
        patternVisibleItem = menu.findItem(R.id.popupmenu_make_pattern_visible);
        resetDatabaseItem = menu.findItem(R.id.popupmenu_reset_database);
        // The reset entry's title joins two strings with the demo-mode label in parentheses. It is
        // shown only when demo mode is on and ads are allowed.
        if (resetDatabaseItem != null) {
            String titleStr = context.getString(R.string.va_reset)
                    + " ("
                    + context.getString(R.string.demo_mode)
                    + ")";
            resetDatabaseItem.setTitle(titleStr);
            if (AppLockUtils.isDemoMode(context) && AppLockUtils.isAdAllowed()) {
                resetDatabaseItem.setVisible(true);
            } else {
                resetDatabaseItem.setVisible(false);
            }
        }

        patternVisibleItem = menu.findItem(R.id.popupmenu_make_pattern_visible);

        if (patternVisibleItem != null) {
            patternVisibleItem.setChecked(appLockSettings.isPatternVisible());
        }
        // Stealth mode is the inverse of the pattern-visible setting; a hidden pattern draws no
        // trail.
        boolean isStealthMode = !appLockSettings.isPatternVisible();
        patternView.setStealthMode(isStealthMode);
        FingerprintController fingerprintController = FingerprintController.getInstance();
        // The fingerprint toggle is added only on devices with the hardware, so on other devices
        // `fingerprintMenuItem` stays null and no toggle appears.
        if (fingerprintController.isHardwareDetected()) {
            fingerprintMenuItem = toolbar.getMenu().add(
                    context.getString(R.string.applock_menu_title_enable_fingerprint));
            fingerprintMenuItem.setCheckable(true);
        }

        // Reuses the maps if they already exist so that a repeated build starts from empty page
        // data.
        if(pageDurations == null){
            pageDurations = new HashMap<>();
        }else {
            pageDurations.clear();
        }
        if(pageTypes == null){
            pageTypes = new HashMap<>();
        }else {
            pageTypes.clear();
        }
        pager = (ViewPager) contentView.findViewById(R.id.applock_pager);
        pagerAdapter = new ViewListPagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.setOffscreenPageLimit(pagerAdapter.getCount());
        // A negative margin pulls neighbouring pages inward so they overlap the current one.
        // Together with `setClipChildren(false)` this lets the edges of adjacent pages show. For
        // example, with a 1080 px short side at density 3, the margin is 1080 − 888 − 60 = 132 and
        // the pages are pulled 132 px closer.
        pager.setPageMargin(-getPageMargin());
        pager.setClipChildren(false);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                AppLockLog.logInfo("page selected position:" + position);
                storeDuration();
                currentPage = position + 1;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Each ad source gets its own inflated copy of the same layout, so the current, previous
        // and event ads can sit on separate pager pages at once.
        nativeAdView = LayoutInflater.from(new ContextThemeWrapper(context, R.style.AppTheme_Dark))
                .inflate(R.layout.applock_pager_native_ad_layout, null);
        additionalAdView = LayoutInflater.from(new ContextThemeWrapper(context, R.style.AppTheme_Dark))
                .inflate(R.layout.applock_pager_native_ad_layout, null);
        featureGraphicView = LayoutInflater.from(new ContextThemeWrapper(context, R.style.AppTheme_Dark))
                .inflate(R.layout.applock_pager_feature_graphic_layout, null);

        vendorEventAdView = LayoutInflater.from(new ContextThemeWrapper(context, R.style.AppTheme_Dark))
                .inflate(R.layout.applock_pager_native_ad_layout, null);

        fingerprintPageView = LayoutInflater.from(new ContextThemeWrapper(context, R.style.AppTheme_Dark))
                .inflate(R.layout.applock_pager_fingerprint_layout, null);


        // place toolbar below status bar
        LinearLayout.LayoutParams toolbarParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The window is laid out in screen coordinates, so the toolbar is pushed down by the
        // status bar height to avoid being drawn under it.
        toolbarParams.setMargins(0, AppLockUtils.getStatusBarHeight(context), 0, 0);
        toolbar.setLayoutParams(toolbarParams);

        // place ViewPager below status bar and toolbar
        RelativeLayout.LayoutParams pagerParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The pager starts 64 dp below the status bar, leaving room for the toolbar above it.
        int marginFromStatusBarToPager = (int) AppLockUtils.dpToPixels(64.0F, context);
        pagerParams.setMargins(0, marginFromStatusBarToPager + AppLockUtils.getStatusBarHeight(context), 0, 0);
        pager.setLayoutParams(pagerParams);


        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        floatingView.addView(contentView, layoutParams);
    }

    // page margin
    public int getPageMargin() {
        if (pageMargin != Integer.MIN_VALUE) {
            AppLockLog.logInfo("mPageMargin:" + pageMargin);
            return pageMargin;
        }

        int displayWidth = 0;
        // This local variable shadows the field of the same name. The cached value is read and
        // written through `this.pageMargin` only.
        int pageMargin = 0;
        int pageWidth = 0;

        // In landscape the height is the short side. Using it keeps the result equal to the
        // portrait width, which matches the portrait-locked window from `createWindowParams`.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            displayWidth = context.getResources().getDisplayMetrics().widthPixels;
        } else {
            displayWidth = context.getResources().getDisplayMetrics().heightPixels;
        }
        pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                context.getResources().getDisplayMetrics());
        pageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 296,
                context.getResources().getDisplayMetrics());
        AppLockLog.logInfo("displayWidth:" + displayWidth + ", pageMargin:" + pageMargin + ", pageWidth:" + pageWidth);
        // If any input is zero the margin is cached as 0, so pages keep their normal spacing
        // instead of a meaningless offset.
        if (displayWidth == 0 || pageMargin == 0 || pageWidth == 0) {
            this.pageMargin = 0;
            return this.pageMargin;
        }

        this.pageMargin = displayWidth - pageWidth - pageMargin;

        return this.pageMargin;
    }

    /**
     * Refreshes the pattern, title and background colour for a new target app without attaching
     * the window or touching the pager, password or fingerprint state.
     */
    public void prepareLockWindow(Drawable drawable, CharSequence title) {
        // clean pattern
        resetPatternView();

        // update title
        updateTitle(title);

        // update background
        applyPaletteBackground(drawable);
    }

    /**
     * Attaches the lock window for the app described by `drawable` and `title`. The order matters.
     * The password is loaded first and aborts the show if missing. The input mode is chosen, the
     * pages and height check run before the view is attached, and timing and the session id start
     * only after the add attempt.
     */
    public void showLockWindow(Drawable drawable, CharSequence title) {
        AppLockLog.logWarning("show lock window");

        if (floatingView == null) {
            AppLockLog.logError("show lock window, invalid layout");
            return;
        }

        // setup image drawable
        setFingerPrintDrawable();

        // Recreated here because `hideLockWindow` and `resetState` set it to null.
        if (passwordManager == null) {
            passwordManager = new PasswordDao(context);
        }

        if (appLockSettings == null) {
            appLockSettings = new PatternVisibleDao(context);
        }

        if (patternVisibleItem != null) {
            patternVisibleItem.setChecked(appLockSettings.isPatternVisible());
        }

        // CAUTION: we have to ensure that password exists before we show the lock window.
        savedPassword = passwordManager.getPassword();
        // Returning here means no overlay is attached at all, so the lock is never shown without a
        // stored password to check against.
        if (savedPassword == null) {
            AppLockLog.logError("show lock window, empty password");
            return;
        }

        // A PIN lock hides the pattern view, its description and the pattern-visible menu entry.
        // Any other lock type shows the pattern input and hides the PIN pad.
        if (savedPassword.getType() == LockType.PIN) {
            if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
            }
            if (patternView != null) {
                patternView.setVisibility(View.GONE);
            }
            if (pinLayout != null) {
                pinLayout.setVisibility(View.VISIBLE);
            }
            if (patternVisibleItem != null) {
                patternVisibleItem.setVisible(false);
            }
        } else {
            if (pinLayout != null) {
                pinLayout.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
                descriptionText.setVisibility(View.VISIBLE);
            }
            if (patternView != null) {
                patternView.setVisibility(View.VISIBLE);
            }
            if (patternVisibleItem != null) {
                patternVisibleItem.setVisible(true);
            }
        }

        // Rebuilt on each show so the clock follows the current 24-hour setting and system font.
        // The clock stays hidden unless `addFeaturePage` shows it during `setupAdPages`.
        configureClock();
        setClockVisible(false);

        refreshMenuTitles();

        resetPatternView();

        updateTitle(title);

        applyPaletteBackground(drawable);

        // Must run before `updatePagerVisibility`. It sets `hasAdPage`, which picks the page
        // height used by the height check, and it may show the clock that the height check can
        // hide again.
        setupAdPages();

        // update fingerprint description
        updateFingerprintDescription(false);

        // decide to show pager or not base on pager height
        updatePagerVisibility();

        floatingView.setVisibility(View.VISIBLE);

        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
        }

        // `safeAddView` returns without adding when permission is missing or the view is already
        // attached, and then the window does not appear even though the steps above ran.
        safeAddView(windowManager, floatingView, createWindowParams());

        // Starts timing page 1. `clearSessionData` reset `currentPage` to 1 and `pageStartTime` to
        // 0 on the previous hide.
        pageStartTime = System.currentTimeMillis();

        // Set only after the add attempt. `hideLockWindow` clears it again, so back-key handling
        // is tied to a showing window.
        if (floatingView != null && backKeyListener != null) {
            floatingView.setBackKeyListener(backKeyListener);
        }
        sessionId = BiUtils.currentTimeSeconds();
    }

    /**
     * Clears any drawn cells and re-reads the visible flag, since the setting may have changed
     * while the window was hidden.
     */
    private void resetPatternView() {
        if (patternView != null) {
            patternView.clearPattern();
            patternView.setSystemUiVisibility(0);
            if (appLockSettings == null) {
                appLockSettings = new PatternVisibleDao(context);
            }
            boolean isStealthMode = !appLockSettings.isPatternVisible();
            patternView.setStealthMode(isStealthMode);
        }
    }

    /**
     * Uses the dominant colour of the app icon as background only if it is dark. The sum of the
     * red, green and blue channels must be under 570 out of a maximum of 765. For example, (200,
     * 190, 170) sums to 560 and is applied, while (200, 200, 180) sums to 580 and is skipped. When
     * skipped, the background keeps whatever colour was set before.
     */
    private void applyPaletteBackground(Drawable drawable) {
        if (drawable != null && contentView != null) {
            android.support.v7.graphics.Palette.Swatch swatch = android.support.v7.graphics.Palette.from(DrawableConverter.toBitmap(drawable))
                    .generate()
                    .getDominantSwatch();
            if (swatch != null) {
                int color = swatch.getRgb();
                // only apply dark enough colors
                if ((Color.red(color) + Color.green(color) + Color.blue(color)) < 570) {
                    contentView.setBackgroundColor(swatch.getRgb());
                }
            }
        }
    }

    /**
     * Fills the app title into the toolbar format string. The `toolbar` check only guards against
     * a failed build.
     */
    private void updateTitle(CharSequence title) {
        if (toolbar != null) {
            String titleStr =
                    String.format(context.getResources().getString(R.string.applock_action_bar_floating_window_title), title);
            toolbar.setTitle(titleStr);
        }
    }

    /**
     * Shows the pager only when `hasEnoughHeightForPager` approves. Otherwise it also hides the
     * clock and re-anchors the unlock description under the toolbar instead of under the pager.
     * `addRule` replaces the previous BELOW anchor each time.
     */
    private void updatePagerVisibility() {
        if (pager == null) {
            AppLockLog.logWarning("[check height] invalid pager");
            return;
        }

        if (!hasEnoughHeightForPager()) {
            pager.setVisibility(View.GONE);
            setClockVisible(false);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) unlockDescriptionLayout.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.applock_toolbar_actionbar);
            unlockDescriptionLayout.setLayoutParams(params);
        } else {
            pager.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) unlockDescriptionLayout.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.applock_pager);
            unlockDescriptionLayout.setLayoutParams(params);
        }
    }

    /**
     * Estimates whether the pattern still fits once a pager page is shown. The spare height is the
     * display height minus the toolbar, one page (ad or feature graphic) and the description. The
     * check passes if that fits the whole pattern layout or at least 77% of it, rounded. Any
     * missing view or context yields true, so the pager is shown by default.
     */
    private boolean hasEnoughHeightForPager() {
        if (context == null) {
            AppLockLog.logWarning("[check height] invalid context");
            return true;
        }

        if (windowManager == null) {
            AppLockLog.logWarning("[check height] invalid window manager");
            return true;
        }

        if (nativeAdView == null) {
            AppLockLog.logWarning("[check height] invalid AD layout");
            return true;
        }

        if (featureGraphicView == null) {
            AppLockLog.logWarning("[check height] invalid FG layout");
            return true;
        }

        if (unlockDescriptionLayout == null) {
            AppLockLog.logWarning("[check height] invalid description layout");
            return true;
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        int displayWidth;
        int displayHeight;
        // The window is portrait-locked, so in landscape the two metrics are swapped to measure
        // against the portrait height.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            displayWidth = displayMetrics.heightPixels;
            displayHeight = displayMetrics.widthPixels;
        } else {
            displayWidth = displayMetrics.widthPixels;
            displayHeight = displayMetrics.heightPixels;
        }
        AppLockLog.logInfo("[check height] display width=" + displayWidth);
        AppLockLog.logInfo("[check height] display height=" + displayHeight);

        LinearLayout toolbarLayout = (LinearLayout) contentView.findViewById(R.id.applock_toolbar_actionbar);
        // An UNSPECIFIED spec yields each view's natural size, independent of where it currently
        // sits in the layout.
        toolbarLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int toolbarHeight = toolbarLayout.getMeasuredHeight();
        AppLockLog.logInfo("[check height] toolbar width = " + toolbarLayout.getMeasuredWidth());
        AppLockLog.logInfo("[check height] toolbar height = " + toolbarHeight);

        nativeAdView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int adViewHeight = nativeAdView.getMeasuredHeight();
        AppLockLog.logInfo("[check height] AD width = " + nativeAdView.getMeasuredWidth());
        AppLockLog.logInfo("[check height] AD height = " + adViewHeight);

        featureGraphicView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int fgViewHeight = featureGraphicView.getMeasuredHeight();
        AppLockLog.logInfo("[check height] FG width = " + featureGraphicView.getMeasuredWidth());
        AppLockLog.logInfo("[check height] FG height = " + fgViewHeight);

        int side = (int) context.getResources().getDimension(R.dimen.margin_l);
        // The description is measured at most as wide as the display minus the side margin on both
        // sides, so its wrapped text height matches what will be drawn.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                displayWidth - side * 2, View.MeasureSpec.AT_MOST);
        unlockDescriptionLayout.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
        int descHeight = unlockDescriptionLayout.getMeasuredHeight();
        AppLockLog.logInfo("[check height] description width = " + unlockDescriptionLayout.getMeasuredWidth());
        AppLockLog.logInfo("[check height] description height = " + descHeight);


        LinearLayout patternLayout = (LinearLayout) contentView.findViewById(R.id.view_lock_pattern_layout);
        patternLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int patternHeight = patternLayout.getMeasuredHeight();
        AppLockLog.logInfo("[check height] pattern layout width = " + patternLayout.getMeasuredWidth());
        AppLockLog.logInfo("[check height] pattern layout height = " + patternHeight);

        int surplusHeight = 0;
        // With ad pages the pager needs the ad layout's height, otherwise the feature graphic's
        // height. In the alternative path a fingerprint page alone also sets `hasAdPage`.
        if (hasAdPage) {
            surplusHeight = displayHeight - toolbarHeight - adViewHeight - descHeight;
        } else {
            surplusHeight = displayHeight - toolbarHeight - fgViewHeight - descHeight;
        }
        AppLockLog.logInfo("[check height] surplusHeight = " + surplusHeight);

        // A zero pattern height means measuring gave no answer, so the pager is allowed rather
        // than hidden.
        if (patternHeight == 0) {
            AppLockLog.logInfo("[check height] invalid pattern height");
            return true;
        }

        if (surplusHeight <= 0) {
            return false;
        }

        if (surplusHeight >= patternHeight) {
            return true;
        }

        // For example, a 1920 display with a 200 toolbar, 900 ad and 150 description leaves 670.
        // Against an 800 pattern the rate is round(83.75) = 84, which passes. Against a 900
        // pattern the rate is 74, which fails.
        int rate = Math.round((float) surplusHeight / (float) patternHeight * 100);
        AppLockLog.logInfo("[check height] rate = " + rate);
        if (rate >= 77) {
            return true;
        }

        return false;
    }

    /**
     * Rebuilds the pager from empty on every show. It resets `pageCount` and `pageTypes`, removes
     * all views, fills pages by one of two paths depending on `isAdAllowed`, then notifies the
     * adapter so the pager picks up the new list.
     */
    private void setupAdPages() {
        if (pager != null) {
            pageCount = 0;
            pageTypes.clear();
            pagerAdapter.removeAllViews(pager);

            if (AppLockUtils.isAdAllowed()) {
                setupAdPagesNewPath();
            } else {
                setupAdPagesAlt();
            }

            pagerAdapter.notifyDataSetChanged();
        } else {
            AppLockLog.logError("Invalid pager");
        }
    }

    // New Path:
    // 1. Show fingerprint page. If no fingerprint page, show feature graph.
    // 2. Show AD pages.
    private void setupAdPagesNewPath() {
        boolean hasFingerprintPage = false;
        hasAdPage = false;

        if (FingerprintUtils.shouldPromptFingerprintSetup(context)) {
            addFingerprintPage();
            hasFingerprintPage = true;
        } else {
            releaseFingerprintPage();
        }

        if (!hasFingerprintPage) {
            addFeaturePage();
        }

        if (!AppLockUtils.isAdDisabled(context)) {
            boolean hasAdFetched = AdManager.getInstance().showAd(context, (RelativeLayout) nativeAdView.findViewById(R.id.applock_unlock_ad));
            if (hasAdFetched) {
                addAdPage();
                hasAdPage = true;
            }
            boolean hasPreviousAdFetched = AdManager.getInstance().showPreviousAd(context, (RelativeLayout) additionalAdView.findViewById(R.id.applock_unlock_ad));
            if (hasPreviousAdFetched) {
                addPreviousAdPage();
                hasAdPage = true;
            }
            boolean hasVendorEventLoaded = AdManager.getInstance().showEventAd(context, (RelativeLayout) vendorEventAdView.findViewById(R.id.applock_unlock_ad));
            if (hasVendorEventLoaded) {
                addVendorEventPage();
                hasAdPage = true;
            }
        }
    }

    // Alternative Path:
    // 1. Show fingerprint page, AD pages orderly.
    // 2. If no fingerprint page, no AD pages, show feature graph.
    private void setupAdPagesAlt() {
        boolean hasFingerprintPage = false;
        if (FingerprintUtils.shouldPromptFingerprintSetup(context)) {
            addFingerprintPage();
            hasFingerprintPage = true;
        } else {
            releaseFingerprintPage();
        }

        boolean hasAdShown = false;
        boolean hasPreviousAdShown = false;
        boolean hasVendorEventShown = false;
        if (!AppLockUtils.isAdDisabled(context)) {
            hasAdShown = AdManager.getInstance().showAd(context, (RelativeLayout) nativeAdView.findViewById(R.id.applock_unlock_ad));
            if (hasAdShown) {
                addAdPage();
            }
            hasPreviousAdShown = AdManager.getInstance().showPreviousAd(context, (RelativeLayout) additionalAdView.findViewById(R.id.applock_unlock_ad));
            if (hasPreviousAdShown) {
                addPreviousAdPage();
            }
            hasVendorEventShown = AdManager.getInstance().showEventAd(context, (RelativeLayout) vendorEventAdView.findViewById(R.id.applock_unlock_ad));
            if (hasVendorEventShown) {
                addVendorEventPage();
            }
        }


        if (hasFingerprintPage
                || hasAdShown
                || hasPreviousAdShown
                || hasVendorEventShown) {
            hasAdPage = true;
        } else {
            addFeaturePage();
            hasAdPage = false;
        }
    }

    /**
     * Re-inflates the page if `releaseFingerprintPage` dropped it earlier. A tap opens the
     * fingerprint setup dialog. The page type is stored under the incremented count, so the first
     * page added gets key 1.
     */
    private void addFingerprintPage() {
        AppLockLog.logWarning("update fingerprint page");
        if (fingerprintPageView == null) {
            AppLockLog.logWarning("update fingerprint page, create layout");
            fingerprintPageView = LayoutInflater.from(new ContextThemeWrapper(context, R.style.AppTheme_Dark))
                    .inflate(R.layout.applock_pager_fingerprint_layout, null);
        }

        EventDetectorLayout eventDetectorLayout = (EventDetectorLayout) fingerprintPageView.findViewById(R.id.click_event_detector);
        eventDetectorLayout.setClickable(true);
        eventDetectorLayout.setOnClickListener(new EventDetectorLayout.OnTapListener() {
            @Override
            public void onTap() {
                AppLockLog.logWarning("click fingerprint ad");
                showFingerprintDialog();
            }
        });

        TextView descriptionTextView = (TextView) fingerprintPageView.findViewById(R.id.applock_fingerprint_set_up_description);
        descriptionTextView.setText(R.string.applock_set_up_fingerprint);

        pagerAdapter.addView(fingerprintPageView);
        pageCount++;
        pageTypes.put(pageCount, EventCatalog.AdEvents.AD_APP_EVENT);
    }

    /**
     * Frees the page's container background and illustration bitmaps and removes it from the
     * pager. It then drops the reference so the next `addFingerprintPage` inflates a fresh copy.
     * Any exception is logged, leaving the page as it was.
     */
    private void releaseFingerprintPage() {
        try {
            if (fingerprintPageView != null) {
                AppLockLog.logWarning("release fingerprint page");

                ShadowRelativeLayout layout =
                        (ShadowRelativeLayout) fingerprintPageView.findViewById(R.id.applock_ad_container);
                if (layout != null) {
                    AppLockLog.logInfo("release fingerprint page, release container");
                    recycleBitmap(layout.getBackground());
                }

                ImageView imageView =
                        (ImageView) fingerprintPageView.findViewById(R.id.applock_fingerprint_image);
                if (imageView != null) {
                    AppLockLog.logInfo("release fingerprint page, release image");
                    recycleBitmap(imageView.getDrawable());
                }

                if (pager != null) {
                    AppLockLog.logInfo("release fingerprint page, remove fingerprint page from view pager");
                    pagerAdapter.removeView(pager, fingerprintPageView);
                }

                fingerprintPageView = null;
            }

        } catch (Exception e) {
            AppLockLog.logException(e.getMessage(), e);
        }
    }

    /**
     * A tap on the current ad calls `setAllowOnce(true)`, forwards the click to `AdManager` and
     * clears the latest launched package. The page is typed as a regular ad.
     */
    private void addAdPage() {

        EventDetectorLayout eventDetectorLayout = (EventDetectorLayout) nativeAdView.findViewById(R.id.click_event_detector);
        eventDetectorLayout.setClickable(true);
        eventDetectorLayout.setOnClickListener(new EventDetectorLayout.OnTapListener() {
            @Override
            public void onTap() {
                AppLockLog.logWarning("click ad");
                LockWindowManager.getInstance().setAllowOnce(true);
                AdManager.getInstance().clickCurrentAd();
                AppLockLauncher.clearLatestPackage(context);
            }
        });

        pagerAdapter.addView(nativeAdView);
        pageCount++;
        pageTypes.put(pageCount, EventCatalog.AdEvents.AD);
    }

    /**
     * Same tap handling as `addAdPage` but for the previously fetched ad in its own copy of the
     * layout.
     */
    private void addPreviousAdPage() {

        EventDetectorLayout eventDetectorLayout = (EventDetectorLayout) additionalAdView.findViewById(R.id.click_event_detector);
        eventDetectorLayout.setClickable(true);
        eventDetectorLayout.setOnClickListener(new EventDetectorLayout.OnTapListener() {
            @Override
            public void onTap() {
                AppLockLog.logWarning("click previous ad");
                LockWindowManager.getInstance().setAllowOnce(true);
                AdManager.getInstance().clickPreviousAd();
                AppLockLauncher.clearLatestPackage(context);
            }
        });

        pagerAdapter.addView(additionalAdView);
        pageCount++;
        pageTypes.put(pageCount, EventCatalog.AdEvents.AD);
    }

    /**
     * Same tap handling as the other ad pages, routed to `clickEventAd`. The page is stored under
     * its own event type for page statistics.
     */
    private void addVendorEventPage() {

        EventDetectorLayout eventDetectorLayout = (EventDetectorLayout) vendorEventAdView.findViewById(R.id.click_event_detector);
        eventDetectorLayout.setClickable(true);
        eventDetectorLayout.setOnClickListener(new EventDetectorLayout.OnTapListener() {
            @Override
            public void onTap() {
                AppLockLog.logWarning("click acme event");
                LockWindowManager.getInstance().setAllowOnce(true);
                AdManager.getInstance().clickEventAd();
                AppLockLauncher.clearLatestPackage(context);
            }
        });

        pagerAdapter.addView(vendorEventAdView);
        pageCount++;
        pageTypes.put(pageCount, EventCatalog.AdEvents.AD_HTC_EVENT);
    }

    /**
     * The feature page brings the clock back into view. The shared view is first detached from any
     * old parent, because Android throws if a view that still has a parent is added to another
     * container.
     */
    private void addFeaturePage() {
        setClockVisible(true);

        ViewParent parent = featureGraphicView.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(featureGraphicView);
        }
        pagerAdapter.addView(featureGraphicView);
        pageCount++;
        pageTypes.put(pageCount, EventCatalog.AdEvents.FEATURE_GRAPH);
    }

    /**
     * Syncs the fingerprint toggle, authentication and hint with the stored setting and enrolment.
     * Without hardware the hint is simply hidden. With fingerprints enrolled and enabled,
     * authentication starts and the hint shows only while the controller reports AUTHENTICATING. A
     * true `cancel`, as sent when the user turns the toggle off, cancels authentication.
     */
    private void updateFingerprintDescription(boolean cancel) {
        FingerprintController fingerprintController = FingerprintController.getInstance();
        if (!fingerprintController.isHardwareDetected()) {
            AppLockLog.logInfo("[update fingerprint description] device do not have fingerprint hardware");
            setFingerprintHintVisible(false);
            return;
        }

        boolean fingerprintUserEnable = AppLockPrefs.isFingerprintEnabled(context);
        boolean hasEnrolledFingerprints = fingerprintController.hasEnrolledFingerprints();
        AppLockLog.logInfo("[update fingerprint description] fingerprintUserEnable: " + fingerprintUserEnable);
        AppLockLog.logInfo("[update fingerprint description] hasEnrolledFingerprints: " + hasEnrolledFingerprints);

        if (fingerprintMenuItem != null) {
            boolean fingerprintMode = fingerprintUserEnable && hasEnrolledFingerprints;
            fingerprintMenuItem.setChecked(fingerprintMode);
        }

        if (hasEnrolledFingerprints) {
            if (fingerprintUserEnable) {
                fingerprintController.startAuthentication();
            }
            if (cancel) {
                fingerprintController.cancelAuthentication();
            }
            if (fingerprintUserEnable) {
                boolean isAuthenticating = (fingerprintController.getState() == FingerprintController.FingerprintState.AUTHENTICATING);
                setFingerprintHintVisible(isAuthenticating);
            } else {
                setFingerprintHintVisible(false);
            }
        } else {
            setFingerprintHintVisible(false);
        }
    }

    /**
     * Tears the showing down in a fixed order. It frees the fingerprint bitmaps, tells
     * `AdManager`, clears the pattern and back-key listener, and removes the view. It then
     * releases fingerprint authentication if it was in use, closes dialogs and the toast, and
     * drops the data objects. Finally it closes the page timing and sends the page event.
     */
    public void hideLockWindow() {
        AppLockLog.logWarning("close lock window");

        if (floatingView == null) {
            AppLockLog.logError("close lock window, invalid layout");
            return;
        }

        releaseFingerprintDrawable();

        AdManager.getInstance().onWindowDismissed(context);

        if (patternView != null) {
            patternView.clearPattern();
        }

        floatingView.clearBackKeyListener();

        safeRemoveView();

        boolean fingerprintUserEnable = AppLockPrefs.isFingerprintEnabled(context);
        boolean hasEnrolledFingerprints = FingerprintController.getInstance().hasEnrolledFingerprints();
        AppLockLog.logInfo("dismiss app lock, fingerprintUserEnable: " + fingerprintUserEnable);
        AppLockLog.logInfo("dismiss app lock, hasEnrolledFingerprints: " + hasEnrolledFingerprints);
        // Releases the fingerprint controller only under the same conditions in which
        // `updateFingerprintDescription` started authentication.
        if (fingerprintUserEnable && hasEnrolledFingerprints) {
            FingerprintController.getInstance().release();
        }

        dismissFingerprintDialog();

        if (toastView != null) {
            toastView.hide();
        }

        // Cleared so the next `showLockWindow` re-reads the password and pattern setting from
        // storage.
        passwordManager = null;

        appLockSettings = null;

        dismissNoNetworkDialog();

        ((AppLockViewPager) pager).resetMaxChildHeight();

        // Adds the time spent on the last page before `clearSessionData` resets the counters.
        storeDuration();

        clearSessionData();

        // send BI event
        PageBuilder builder = new PageBuilder()
                .setPageName(ActivityNames.LockWindow.name)
                .setStartTime(new TypedValues.IntValue(sessionId))
                .setEndTime(new TypedValues.IntValue(BiUtils.currentTimeSeconds()));

        AppLockUtils.sendBiEventAsync(context, builder);
    }

    /**
     * Returns page tracking to its initial state so the next show starts on page 1 with no timer
     * running.
     */
    private void clearSessionData() {
        AppLockLog.logInfo("[send duration]");
        pageDurations.clear();
        pageTypes.clear();
        currentPage = 1;
        pageStartTime = 0L;
    }

    /**
     * The first call only starts the timer. Each later call adds the elapsed milliseconds to
     * `currentPage`'s total and restarts the timer. For example, with a start of 1000 and a page
     * change at 4000, page 1 gains 3000 and the start becomes 4000.
     */
    protected void storeDuration() {
        AppLockLog.logInfo("[store duration]");

        if (pageStartTime == 0L){
            pageStartTime = System.currentTimeMillis();
        }else {
            if (pageDurations == null) {
                AppLockLog.logError("[store duration] invalid map");
                return;
            }
            if (pageDurations.containsKey(currentPage)) {
                long duration = pageDurations.get(currentPage);
                duration += System.currentTimeMillis() - pageStartTime;
                pageDurations.put(currentPage, duration);
            } else {
                long duration = System.currentTimeMillis() - pageStartTime;
                pageDurations.put(currentPage, duration);
            }
            pageStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Shows the message in the in-window toast view rather than a system toast.
     */
    private void showErrorMessage(CharSequence errorMessage) {
        if (toastView != null) {
            toastView.show(errorMessage);
        }
    }

    /**
     * Handles every toolbar menu entry and always returns true, so no click falls through to other
     * handlers.
     */
    private PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            boolean isChecked;
            switch (item.getItemId()) {

                case R.id.popupmenu_forget_password:
                    AppLockLog.logWarning("popup menu item click, forget password");
                    int sqType = AppLockPrefs.getSqType(context);
                    boolean hasNetwork = NetworkUtils.isNetworkConnected(context);
                    AppLockLog.logWarning("network available:" + hasNetwork);
                    // A `GOOGLE_SSO` reset needs the network, so without a connection a settings
                    // prompt is shown instead. Otherwise the service is started with the
                    // `launch_sq_activity` action and the lock window closes.
                    if (ResetMethod.fromValue(sqType) == ResetMethod.GOOGLE_SSO && !hasNetwork) {
                        showNoNetworkDialog();
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(context, AppLockIntentService.class);
                        intent.setAction("launch_sq_activity");
                        context.startService(intent);

                        hideLockWindow();
                        AppLockLauncher.clearLatestPackage(context);
                    }
                    break;
                case R.id.popupmenu_make_pattern_visible:
                    AppLockLog.logWarning("popup menu item click, pattern visible");
                    if (patternVisibleItem != null) {
                        // The new value is the inverse of the current check mark. The mark and
                        // stealth mode are then re-read from the stored setting, so the UI
                        // reflects what was actually saved.
                        boolean isVisible = !patternVisibleItem.isChecked();
                        appLockSettings.setPatternVisible(isVisible);
                        patternVisibleItem.setChecked(appLockSettings.isPatternVisible());
                        if (patternView != null) {
                            boolean isStealthMode = !appLockSettings.isPatternVisible();
                            patternView.setStealthMode(isStealthMode);
                        }
                    }
                    break;
                case R.id.popupmenu_reset_database:
                    AppLockLog.logWarning("popup menu item click, reset database");
                    // Clears the protected package list, starts the service with the
                    // `reset_pw_init` action and closes the window.
                    LockWindowManager.getInstance().clearProtectedPackages();
                    Intent intent = new Intent();
                    intent.setClass(context, AppLockIntentService.class);
                    intent.setAction("reset_pw_init");
                    context.startService(intent);
                    hideLockWindow();
                    break;
                default:
                    AppLockLog.logWarning("popup menu item click, unknown popup menu item");
                    // The fingerprint toggle has no resource id, so it lands in the default branch
                    // and is recognised by reference.
                    if (fingerprintMenuItem == item) {
                        isChecked = !item.isChecked();
                        AppLockLog.logWarning("popup menu item click, enable fingerprint: " + isChecked);
                        AppLockPrefs.setFingerprintEnabled(context, isChecked);
                        // Turning fingerprint on without any enrolled fingerprint opens the setup
                        // dialog.
                        if (isChecked && !FingerprintController.getInstance().hasEnrolledFingerprints()) {
                            showFingerprintDialog();
                        }
                        LockWindowManager.getInstance().setAllowOnce(false);
                        // Turning the toggle off passes `cancel = true`, which stops
                        // authentication that is already running.
                        updateFingerprintDescription(!isChecked);
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * Called with the full PIN entry. Empty input or a missing stored hash is logged and ignored.
     * A match unlocks the foreground app. A mismatch clears the pad and shows "Try again" in the
     * toast.
     */
    private PinPadController.OnPinEnteredListener pinListener = new PinPadController.OnPinEnteredListener() {
        @Override
        public void onPinEntered(String pin) {
            if (pin == null || pin.isEmpty()) {
                AppLockLog.logError("invalid pin");
                return;
            }

            // `savedPassword` is set by `showLockWindow` before the window is attached, so it is
            // present whenever the pad can be used.
            final String savedHashedPassword = savedPassword.getPassword();
            if (savedHashedPassword == null || savedHashedPassword.isEmpty()) {
                AppLockLog.logError("invalid password in SP");
                return;
            }

            if (Hashing.matches(pin, savedHashedPassword)) {
                LockWindowManager.getInstance().unlockForeground();
            } else {
                if (pinController != null) {
                    pinController.clear();
                }
                if (toastView != null) {
                    toastView.show("Try again");
                }
            }
        }
    };

    private PatternView.PatternListener patternListener = new PatternView.PatternListener() {
        @Override
        public void onPatternStart() {
        }

        @Override
        public void onPatternCleared() {
        }

        @Override
        public void onPatternCellAdded(List<PatternView.PatternCell> pattern) {
        }

        // Converts the finished pattern to its string form and checks it against the stored hash.
        // A match unlocks and shows the success status. A mismatch switches the view to the Wrong
        // display, shows the error status and replaces the description with the pattern error
        // text.
        @Override
        public void onPatternDetected(List<PatternView.PatternCell> pattern) {
            if (pattern == null) {
                AppLockLog.logError("invalid pattern");
                return;
            }
            final String savedPW = savedPassword.getPassword();
            if (savedPW == null) {
                AppLockLog.logError("invalid password in SP");
                return;
            }
            final String inputPW = PatternConverter.patternToString(pattern);
            final boolean matches = Hashing.matches(inputPW, savedPW);
            if (matches) {
                LockWindowManager.getInstance().unlockForeground();
                showPatternStatus(1);
            } else {
                setPatternMode(PatternView.DisplayMode.Wrong);
                showPatternStatus(2);
                if (descriptionText != null) {
                    descriptionText.setText(context.getString(R.string.applock_verify_pattern_error));
                }
            }
        }
    };

    // state: 1 after a matching pattern, 2 after a wrong one
    private void showPatternStatus(int state) {
        if (patternView != null && patternView.canShowStatus()) {
            patternView.showStatus(state);
        }
    }

    /**
     * Null view or null mode is logged and ignored rather than passed on.
     */
    private void setPatternMode(PatternView.DisplayMode mode) {
        if (patternView == null) {
            AppLockLog.logError("Invalid view");
            return;
        }

        if (mode == null) {
            AppLockLog.logError("Invalid params");
            return;
        }

        patternView.setPatternMode(mode);
    }

    /**
     * The back key launches the home screen as a new task. It neither unlocks nor removes the
     * overlay here.
     */
    class BackKeyHandler implements BackKeyLayout.BackKeyListener {
        @Override
        public void onBackKey() {
            AppLockLog.logInfo("handle back key event");
            Intent setIntent = new Intent();
            setIntent.setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(setIntent);
        }
    }

    /**
     * True only while the root view is attached to a window, not merely visible.
     */
    public boolean isShowing() {
        return floatingView != null && floatingView.isAttachedToWindow();
    }

    /**
     * Drops the data objects so they are recreated on the next show, and releases the PIN pad
     * controller.
     */
    public void resetState() {
        passwordManager = null;
        appLockSettings = null;

        if (pinController != null) {
            pinController.release();
        }
    }

    /**
     * Turns fingerprint authentication events into on-screen feedback. It does not unlock anything
     * itself; success is only logged here.
     */
    private class FingerprintCallback extends FingerprintManagerCompat.AuthenticationCallback {

        public FingerprintCallback() {
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            switch (errMsgId) {
                // A cancel error is only logged, since cancelling is part of normal operation in
                // `updateFingerprintDescription`.
                case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
                    AppLockLog.logWarning("onAuthenticationError - errorCode: " + errMsgId + "  errString: " + errString);
                    break;
                // Lockout and every other error hide the fingerprint hint and show the system's
                // error text.
                case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
                    AppLockLog.logWarning("onAuthenticationError - errorCode: " + errMsgId + "  errString: " + errString);
                    setFingerprintHintVisible(false);
                    showErrorMessage(errString);
                    break;
                default:
                    AppLockLog.logWarning("onAuthenticationError - errorCode: " + errMsgId + "  errString: " + errString);
                    setFingerprintHintVisible(false);
                    showErrorMessage(errString);
                    break;
            }
        }

        @Override
        public void onAuthenticationFailed() {
            AppLockLog.logWarning("onAuthenticationFailed");
            showErrorMessage(context.getString(R.string.applock_fingerprint_auth_fail_2));
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            AppLockLog.logWarning("onAuthenticationHelp - helpCode: " + helpMsgId + "  helpString: " + helpString);
            // Help code 9004 is logged but not shown; every other help message goes to the toast.
            if (helpMsgId != 9004) {
                showErrorMessage(helpString);
            }
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            AppLockLog.logWarning("onAuthenticationSucceeded - result: " + result);
        }

    }

    /**
     * Toggles the fingerprint icon and swaps the description between the pattern-only and
     * fingerprint-or-pattern texts. For a PIN lock the icon always stays hidden.
     */
    private void setFingerprintHintVisible(boolean isVisible) {
        int visibility = View.GONE;
        int descriptionId = R.string.applock_draw_pattern;
        if (isVisible) {
            visibility = View.VISIBLE;
            descriptionId = R.string.applock_scan_fingerprint_or_draw_pattern;
        }

        if (savedPassword != null && savedPassword.getType() == LockType.PIN) {
            fingerprintIcon.setVisibility(View.GONE);
        } else {
            fingerprintIcon.setVisibility(visibility);
        }
        descriptionText.setText(descriptionId);
    }

    private void dismissFingerprintDialog() {
        if (fingerprintDialog != null) {
            fingerprintDialog.dismiss();
            fingerprintDialog = null;
        }
    }

    /**
     * Replaces any open setup dialog with a new one. It is built on the themed application context
     * because no activity hosts this window. Its positive button sets the launch-delayed flag on
     * `FingerprintController`.
     */
    private void showFingerprintDialog() {
        dismissFingerprintDialog();

        fingerprintDialog = FingerprintUtils.createFingerprintSetupDialog(
                new ContextThemeWrapper(context.getApplicationContext(), R.style.AppTheme_ActionBar),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppLockLog.logWarning("launch fingerprint setting");
                        FingerprintController.getInstance().setLaunchDelayed(true);
                    }
                },
                null
        );

        if (fingerprintDialog != null) {
            // The dialog has no activity window token, so it gets the same overlay window type as
            // the lock window to be able to appear over it.
            fingerprintDialog.getWindow().setType(getWindowType());
            fingerprintDialog.show();
        } else {
            AppLockLog.logError("invalid finger print dialog");
        }
    }

    private void dismissNoNetworkDialog() {
        if (noNetworkDialog != null) {
            noNetworkDialog.dismiss();
            noNetworkDialog = null;
        }
    }

    /**
     * Replaces any open dialog. Its positive button opens system Settings in a new cleared task.
     * Cancel, back and outside touches only dismiss.
     */
    private void showNoNetworkDialog() {
        dismissNoNetworkDialog();

        final Context dialogContext = new ContextThemeWrapper(context.getApplicationContext(),
                R.style.AppTheme_ActionBar);
        noNetworkDialog = new AlertDialog.Builder(dialogContext)
                .setTitle(R.string.applock_dialog_title_no_network)
                .setMessage(R.string.applock_dialog_description_no_network)
                .setPositiveButton(R.string.applock_string_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        dialogContext.startActivity(intent);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(R.string.applock_string_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }).setCancelable(true).create();

        if (noNetworkDialog != null) {
            noNetworkDialog.getWindow().setType(getWindowType());
            noNetworkDialog.show();
        } else {
            AppLockLog.logError("invalid no network dialog");
        }
    }

    /**
     * Picks the overlay window type for the platform level. From O the app overlay type is
     * required. On M through N without overlay permission it falls back to the toast type.
     * Otherwise the system alert type is used.
     */
    private int getWindowType() {
        int type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(context)) {
                    type = WindowManager.LayoutParams.TYPE_TOAST;
                }
            }
        }
        AppLockLog.logInfo("get window type:" + type);
        return type;
    }

    /**
     * Full-screen, translucent, hardware-accelerated window anchored at the top-left and forced to
     * portrait. `FLAG_LAYOUT_IN_SCREEN` is why the toolbar and pager margins add the status bar
     * height.
     */
    private WindowManager.LayoutParams createWindowParams() {
        int type = getWindowType();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.START | Gravity.TOP;
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        params.x = 0;
        params.y = 0;

        params.setTitle("Floating Controls");

        return params;
    }

    /**
     * Adds the view only if the manager, view and params exist, the view is not yet attached and,
     * from M on, overlay permission is granted. Each guard logs and returns quietly.
     */
    private void safeAddView(WindowManager wm, View view, ViewGroup.LayoutParams viewParams) {
        if (wm == null) {
            AppLockLog.logError("window manager is invalid.");
            return;
        }

        if (view == null) {
            AppLockLog.logError("view is invalid.");
            return;
        }

        if (viewParams == null) {
            AppLockLog.logError("params is invalid.");
            return;
        }

        if (view.isAttachedToWindow()) {
            AppLockLog.logWarning("view has attached to window.");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            AppLockLog.logError("[safeWindowAdd] without draw overlays permission, return.");
            return;
        }

        try {
            view.setSystemUiVisibility(0);
            if (DeviceInfo.supportsCustomFlags()) {
                try {
                    // Applies custom flag 256 where the device reports support. A missing field
                    // only logs and the add continues.
                    WindowCustomFlags.addCustomFlags((WindowManager.LayoutParams) viewParams, 256);
                    AppLockLog.logInfo("addCustomFlags ok.");
                } catch (NoSuchFieldException e) {
                    AppLockLog.logException("addCustomFlags failed.", e);
                }
            }

            AppLockLog.logInfo("view added:" + view);

            // Cancels the delayed trim that `safeRemoveView` schedules, right before the view is
            // shown again.
            CommonUtil.cancelDelayedTrim();
            // Any exception from `addView`, such as a rejected window token or type, is caught
            // below and only logged.
            wm.addView(view, viewParams);

        } catch (Exception e) {
            AppLockLog.logException("add view fail:" + view, e);
        }
    }

    /**
     * Hides the content, empties `adContainer` and removes the root view synchronously if it is
     * attached. It then schedules the delayed trim that the next `safeAddView` cancels. Failures
     * are logged.
     */
    private void safeRemoveView() {
        if (floatingView == null) {
            AppLockLog.logError("Invalid root view");
            return;
        }

        if (windowManager == null) {
            AppLockLog.logError("Invalid window manager");
            return;
        }

        if (this.contentView != null) {
            this.contentView.setVisibility(View.GONE);
        }

        try {
            if (adContainer != null) {
                adContainer.removeAllViews();
            }

            if (floatingView.isAttachedToWindow()) {
                AppLockLog.logInfo("view removed:" + floatingView);
                floatingView.setVisibility(View.GONE);
                windowManager.removeViewImmediate(floatingView);
            }

            CommonUtil.scheduleDelayedTrim();
        } catch (Exception e) {
            AppLockLog.logException("remove view fail:" + floatingView, e);
        }
    }

    /**
     * Sets the clock's font, the date position and the 12- or 24-hour formats. It looks up the
     * three clocks again each call and does nothing before `contentView` exists.
     */
    private void configureClock() {

        if (this.contentView == null) {
            return;
        }

        AppLockLog.logInfo("[modifyClockLayoutAndFormat]+");

        timeClock = (TextClock) this.contentView.findViewById(R.id.applock_clock_time);
        ampmClock = (TextClock) this.contentView.findViewById(R.id.applock_clock_ampm);
        dateClock = (TextClock) this.contentView.findViewById(R.id.applock_clock_date);

        Typeface lightTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
        Typeface italicLightTypeface = Typeface.create("sans-serif-light", Typeface.ITALIC);

        String defaultValue = "default";
        // The reference value is the absolute `hashCode` of the literal plus one, as a string,
        // compared without regard to case with the system font property.
        String defaultHashCode = Integer.toString(Math.abs(defaultValue.hashCode()) + 1);

        String flipFontHashCode = SystemPropertyUtil.getSystemProperty("persist.sys.flipfont_hashcode");
        // Any non-blank font property different from that reference gets the upright light face.
        // An unset, blank or matching one gets the italic light face.
        if (flipFontHashCode != null && flipFontHashCode.trim().length() > 0 && !defaultHashCode.equalsIgnoreCase(flipFontHashCode)) {
            timeClock.setTypeface(lightTypeface);
            AppLockLog.logInfo("[modifyClockLayoutAndFormat] Remove italic style. get font hash:"
                    + flipFontHashCode + ", default hash:" + defaultHashCode);
        } else {
            timeClock.setTypeface(italicLightTypeface);
            AppLockLog.logInfo("[modifyClockLayoutAndFormat] Use default style.");
        }

        timeClock.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int mTextClock_time_text_baseline = timeClock.getBaseline();
        int margin = (int) context.getResources().getDimension(R.dimen.margin_m);
        if (mTextClock_time_text_baseline > 0 && margin > 0) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dateClock.getLayoutParams();
            params.removeRule(RelativeLayout.BELOW);
            // Places the date below the time's text baseline plus the medium margin and 6 px,
            // instead of below the whole time view. It applies only when both values are positive.
            params.setMargins(0, mTextClock_time_text_baseline + margin + 6, 0, 0);
            dateClock.setLayoutParams(params);
        } else {
            AppLockLog.logError("[modifyClockLayoutAndFormat]mTextClock_time_text_baseline:" + mTextClock_time_text_baseline);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // `setLetterSpacing` is called through reflection on the date and AM/PM clocks. A
                // missing method or failed call is logged and spacing is left unchanged.
                Method method = TextClock.class.getMethod("setLetterSpacing", float.class);
                method.invoke(dateClock, 0.15f);
                method.invoke(ampmClock, 0.15f);
            } catch (NoSuchMethodException e) {
                AppLockLog.logException("NoSuchMethodException of setLetterSpacing.", e);
            } catch (Exception e) {
                AppLockLog.logException("Invoke setLetterSpacing failed.", e);
            }
        } else {
            AppLockLog.logError("Android version > 21, skip setLetterSpacing.");
        }

        // With 24-hour mode on, the time uses "H:mm" and the AM/PM clock is hidden. Otherwise the
        // time uses "h:mm" and the AM/PM clock shows "aa".
        if (ampmClock.is24HourModeEnabled()) {
            timeClock.setFormat12Hour(null);
            timeClock.setFormat24Hour("H:mm");
            ampmClock.setFormat12Hour(null);
            ampmClock.setFormat24Hour(null);
            ampmClock.setVisibility(View.GONE);
        } else {
            timeClock.setFormat12Hour("h:mm");
            timeClock.setFormat24Hour(null);
            ampmClock.setFormat12Hour("aa");
            ampmClock.setFormat24Hour(null);
            ampmClock.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the container on each call and shows or hides the whole clock block. It does
     * nothing before the view is built.
     */
    private void setClockVisible(boolean bVisible) {
        if (this.contentView == null) {
            return;
        }

        clockContainer = (RelativeLayout) this.contentView.findViewById(R.id.applock_clock_container);
        if (bVisible) {
            clockContainer.setVisibility(View.VISIBLE);
        } else {
            clockContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Recycles only bitmap-backed drawables whose bitmap is not already recycled, so a second call
     * on the same drawable does nothing.
     */
    private void recycleBitmap(Drawable drawable) {
        AppLockLog.logInfo("[recycleBitmap]+");
        if (drawable != null && drawable instanceof BitmapDrawable) {
            Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
            if (bmp != null && !bmp.isRecycled()) {
                AppLockLog.logInfo("[recycleBitmap] recycle bmp");
                bmp.recycle();
            }
        }
    }

    /**
     * Loads a fresh copy of the illustration and makes the image visible. It does nothing when the
     * page view has been released.
     */
    private void setFingerPrintDrawable() {
        AppLockLog.logInfo("[setFingerPrintDrawable]+");

        if (fingerprintPageView != null) {
            ImageView imageView = (ImageView) fingerprintPageView.findViewById(R.id.applock_fingerprint_image);
            if (imageView != null) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.pitroad_set_up_fingerprint, opts);
                imageView.setImageBitmap(bmp);
                imageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Recycles the shadow background and the illustration and clears them. The image is handled
     * only while visible and is then set INVISIBLE, which prevents a second recycle on the next
     * hide until `setFingerPrintDrawable` makes it visible again. Failures are logged separately
     * for each part.
     */
    private void releaseFingerprintDrawable() {
        AppLockLog.logInfo("[releaseFingerprintDrawable]+");

        if (fingerprintPageView != null) {
            ShadowRelativeLayout shadowLayout =
                    (ShadowRelativeLayout) fingerprintPageView.findViewById(R.id.applock_ad_container);
            if (shadowLayout != null) {
                try {
                    recycleBitmap(shadowLayout.getBackground());
                    shadowLayout.setBackgroundResource(0);
                } catch (Exception e) {
                    AppLockLog.logError("[releaseFingerprintDrawable] recycle shadow failed");
                }
            }

            try {
                ImageView image =
                        (ImageView) fingerprintPageView.findViewById(R.id.applock_fingerprint_image);
                if (image != null && image.getVisibility() == View.VISIBLE) {
                    recycleBitmap(image.getDrawable());
                    image.setBackgroundResource(0);
                    image.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                AppLockLog.logError("[releaseFingerprintDrawable] recycle fingerprint failed");
            }
        }
    }

    /**
     * Re-reads every menu title from resources on each show, including the composed demo-mode
     * reset title.
     */
    private void refreshMenuTitles() {
        if (forgetPasswordItem != null) {
            forgetPasswordItem.setTitle(R.string.applock_menu_title_forget_password);
        }

        if (patternVisibleItem != null) {
            patternVisibleItem.setTitle(R.string.applock_menu_title_hide_draw_pattern);
        }

        if (fingerprintMenuItem != null) {
            fingerprintMenuItem.setTitle(R.string.applock_menu_title_enable_fingerprint);
        }

        if (resetDatabaseItem != null) {
            String titleStr = context.getString(R.string.va_reset)
                    + " ("
                    + context.getString(R.string.demo_mode)
                    + ")";
            resetDatabaseItem.setTitle(titleStr);
        }
    }
}
