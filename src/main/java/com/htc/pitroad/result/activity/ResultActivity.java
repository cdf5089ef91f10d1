/*
 * Shows the outcome screen after a cleanup, memory boost or power recommendation, then routes the
 * user back to where they came from. onCreate builds the views, then initIntent reads the launch
 * extras, picks one of three modes, fills the result circle and margins and attaches an ad. Ad
 * state lives in the shared AdHelper singleton: an ad already loaded is shown at once, otherwise
 * onAdLoaded shows it later, and checkAdLayout records whether it fits. The check button, the back
 * key and onBackPressed all go through goBackToLandingPage, which clears the ad and finishes the
 * activity. A system UI visibility listener rewrites static AppConfig flags and recomputes the
 * bottom margin of the check button.
 */
package com.htc.pitroad.result.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.ads.AdErrorCode;
import com.htc.ads.AdListener;
import com.htc.pitroad.R;
import com.htc.pitroad.bi.TrackerProvider;
import com.htc.pitroad.bi.activity.ActivityNames;
import com.htc.pitroad.boost.model.ProcessWeight;
import com.htc.pitroad.boost.process.RamSizeUtil;
import com.htc.pitroad.landingpage.activity.LandingPageActivity;
import com.htc.pitroad.power.helper.PowerUtil;
import com.htc.pitroad.power.ui.PowerOptimizerActivity;
import com.htc.pitroad.result.ads.AdHelper;
import com.htc.pitroad.result.widget.cardimage.CardShadowLayout;
import com.htc.pitroad.result.widget.circleresult.CircleResult;
import com.htc.pitroad.util.ActionBarUtil;
import com.htc.pitroad.util.AppConfig;
import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.widget.circlebutton.CircleButton;

import java.lang.reflect.Method;

public class ResultActivity extends Activity implements AdListener, TrackerProvider {
    /**
     * Log tag passed to every LogUtil call in this class.
     */
    private static final String TAG = "ResultActivity";

    // UI widget
    private CircleResult circleResult;
    /**
     * Full-screen background, decoded at layout time and hidden if both decode attempts run out of
     * memory.
     */
    private ImageView backgroundImage;
    private TextView batteryExtMins;
    private TextView batteryExtHours;
    private CircleButton checkButton;
    private FrameLayout adLayout;
    private FrameLayout adFrameLayout;
    private FrameLayout buttonFrameLayout;
    private FrameLayout batteryOptLayout;
    private FrameLayout cleanResultLayout;
    private FrameLayout extendedInfoLayout;
    private ImageView batteryOptChart;
    private CardShadowLayout adShadowLayout;

    /**
     * Byte counts from the launch extras; their sum feeds the result circle and both are forwarded
     * to the landing page.
     */
    private long releasedStorage = 0;
    private long releasedMemory = 0;
    /**
     * Value of the extra_from extra; initIntent finishes the activity unless it is one of the
     * three known sources.
     */
    private String fromSource = null;
    private boolean showPromoteDialog = false;
    /**
     * Minutes of extra battery time from the intent, shown as hours and minutes only in
     * recommendation mode.
     */
    private int extendedMinutes = 0;
    /**
     * Bottom margin of the check button as declared in the layout, captured once so
     * updateNavBarMargin can add the navigation bar height to it again and again without stacking.
     */
    private int bottomMarginBase = 0;

    // Flag for from recommendation.
    private boolean fromRecommendation = false;

    /**
     * Assigned nowhere in this class; showAd decides from AdHelper instead.
     */
    private boolean adReady = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Order matters: initIntent uses the views that initView looks up, so initView must run
        // first.
        super.onCreate(savedInstanceState);

        // Passing 0 for both animations turns off the window transition when this screen opens.
        overridePendingTransition(0, 0);
        setContentView(R.layout.result_activity);
        ActionBarUtil.createThemeContext(this);
        registerSystemUiListener();
        initView();
        initIntent();
        setFullScreenLayout();
    }

    /**
     * Reads the platform's navigation_bar_height dimension by name and returns 0 when the resource
     * id is 0, meaning it was not found.
     */
    private int getNavigationBarHeight() {
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Resolves actionBarSize through the app's action bar theme rather than the activity theme, so
     * the height matches the bar that ActionBarUtil creates.
     */
    private int getActionBarHeight() {
        ContextThemeWrapper themeContext = new ContextThemeWrapper(this, R.style.AppTheme_ActionBar);
        final TypedValue value = new TypedValue();
        themeContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true);
        return TypedValue.complexToDimensionPixelSize(value.data,
                themeContext.getResources().getDisplayMetrics());
    }

    /**
     * Same name lookup as the navigation bar height, but for the status bar; 0 when the dimension
     * is missing.
     */
    private int getStatusBarHeight() {
        int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? this.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Decides in two stages. When the platform config flag exists, it starts from that flag and
     * lets the system property override it ("1" forces false, "0" forces true, anything else keeps
     * the flag). If the answer is still false, either because the flag was missing or because it
     * said no, the bar is assumed present only when the device reports neither a permanent menu
     * key nor a back key.
     */
    private boolean hasNavBar() {
        boolean navBar = false;
        Resources resources = this.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id != 0) {
            navBar = resources.getBoolean(id);
            LogUtil.logDebug(TAG, "[hasNavBar] have config_showNavigationBar resource!" + ", value: " + navBar);
            String navBarOverride = getNavBarOverride();
            LogUtil.logDebug(TAG, "[hasNavBar] NavBarOverride: " + navBarOverride);
            // "qemu.hw.mainkeys" = 1 means hardware keys, so no navigation bar
            if ("1".equals(navBarOverride)) {
                navBar = false;
            } else if ("0".equals(navBarOverride)) {
                navBar = true;
            }
        }

        if (!navBar) {
            boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            LogUtil.logDebug(TAG, "[hasNavBar] previous method not checking, " +
                    "hasMenu:" + hasMenuKey + ", hasBackKey:" + hasBackKey);
            // Example: hasMenuKey false and hasBackKey false gives true; any hardware key gives
            // false.
            navBar = !(hasMenuKey || hasBackKey);
        }
        return navBar;
    }

    /**
     * Reads a system property through reflection on the hidden SystemProperties.get(String), only
     * on KitKat and later; returns null on older releases or if any step throws, which hasNavBar
     * treats as no override.
     */
    private String getNavBarOverride() {
        String navBarOverride = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Class c = Class.forName("android.os.SystemProperties");
                Method m = c.getDeclaredMethod("get", String.class);
                m.setAccessible(true);
                navBarOverride = (String) m.invoke(null, "qemu.hw.mainkeys");
            } catch (final Throwable ignored) {
            }
        }
        return navBarOverride;
    }

    /**
     * On Lollipop and later, drops the translucent bar flags and lets content draw under a
     * transparent status bar and a hidden-nav layout area. This is why the margin helpers add the
     * status bar, action bar and navigation bar heights themselves.
     */
    private void setFullScreenLayout() {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // The new flags are OR-ed into the current visibility so flags set elsewhere stay in
            // place.
            int flags = window.getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            window.getDecorView().setSystemUiVisibility(flags);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Two-pass decode: the first pass with inJustDecodeBounds only fills outWidth and outHeight,
     * and the second decodes the pixels at the sample size computed from them.
     */
    private Bitmap loadScaledBitmap(final Resources res, final int resId,
                                    final int reqWidth, final int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Returns a power of two that keeps both halved dimensions above the request. Example: a
     * 2000x1000 source for 500x250 gives halves of 1000x500; at 1 both exceed the request, so it
     * doubles to 2, and 1000/2=500 is not above 500, so it stops and the decode is 1000x500. A
     * source already within the request returns 1.
     */
    public int calculateInSampleSize(final BitmapFactory.Options options,
                                     final int reqWidth, final int reqHeight) {
        final int heightOriginal = options.outHeight;
        final int widthOriginal = options.outWidth;
        int inSampleSize = 1;
        LogUtil.logDebug(TAG, "[calculateInSampleSize] w:" + widthOriginal + ", h:" + heightOriginal +
                ", rW:" + reqWidth + ", rH:" + reqHeight);
        if (heightOriginal > reqHeight || widthOriginal > reqWidth) {
            final int halfHeight = heightOriginal / 2;
            final int halfWidth = widthOriginal / 2;
            // Both sides must still exceed the request to keep doubling, so the decoded image
            // never falls below the requested size on either axis.
            while (((halfHeight / inSampleSize) > reqHeight)
                    && ((halfWidth / inSampleSize) > reqWidth)) {
                inSampleSize *= 2;
            }
        }
        LogUtil.logDebug(TAG, "[calculateInSampleSize] sample size: " + inSampleSize);
        return inSampleSize;
    }

    /**
     * Looks up every view, wires the check button and the deferred background decode, hands the
     * views to the result circle and applies the first navigation bar margin.
     */
    private void initView() {
        circleResult = (CircleResult) findViewById(R.id.result_circle_result);
        batteryOptChart = (ImageView) findViewById(R.id.result_img_battery_opt_chart);
        batteryExtHours = (TextView) findViewById(R.id.result_text_battery_ext_hours);
        batteryExtMins = (TextView) findViewById(R.id.result_text_battery_ext_mins);
        batteryOptLayout = (FrameLayout) findViewById(R.id.result_frame_layout_battery_opt);
        cleanResultLayout = (FrameLayout) findViewById(R.id.result_frame_layout_clean_result);
        adLayout = (FrameLayout) findViewById(R.id.result_layout_ad);
        adFrameLayout = (FrameLayout) findViewById(R.id.result_frame_layout_ad);
        buttonFrameLayout = (FrameLayout) findViewById(R.id.result_frame_layout_btn);
        extendedInfoLayout = (FrameLayout) findViewById(R.id.result_frame_layout_extended_info);

        checkButton = (CircleButton) findViewById(R.id.result_btn_check);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The kept header image is deleted before leaving by this button; the back key
                // path does not do this.
                PowerUtil.deleteHeaderImage(ResultActivity.this);
                goBackToLandingPage();
            }
        });

        backgroundImage = (ImageView) findViewById(R.id.result_img_background);
        final ViewTreeObserver vto = backgroundImage.getViewTreeObserver();
        // Decoding is deferred to the first global layout because the measured width and height
        // are 0 before layout, and those sizes drive the sample size.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    // decode bitmap from resources
                    backgroundImage.setImageBitmap(loadScaledBitmap(getResources(),
                            R.drawable.pitroad_resoult_page_bg,
                            backgroundImage.getMeasuredWidth(),
                            backgroundImage.getMeasuredHeight()));
                    backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } catch (final OutOfMemoryError e) {
                    LogUtil.logException(TAG, "[initialView] load background error", e);
                    try {
                        // decode scale bitmap from resources
                        backgroundImage.setImageBitmap(loadScaledBitmap(getResources(),
                                R.drawable.pitroad_resoult_page_bg,
                                (int) Math.ceil(backgroundImage.getMeasuredWidth() / 2.0),
                                (int) Math.ceil(backgroundImage.getMeasuredHeight() / 2.0)));
                        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } catch (final OutOfMemoryError e2) {
                        // hide the background image
                        LogUtil.logException(TAG, "[initialView] try load background error", e2);
                        backgroundImage.setVisibility(View.GONE);
                    }
                }
                // The listener removes itself after the first run, so the bitmap is decoded only
                // once per activity even though later layouts occur.
                backgroundImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // shadow layout
        adShadowLayout = (CardShadowLayout) findViewById(R.id.result_layout_ad_shadow);
        // The ad card stays hidden until showAd finds an ad view.
        adShadowLayout.setVisibility(View.GONE);

        // pass the background, button, ad and extended info views
        circleResult.setViews(backgroundImage, buttonFrameLayout, adFrameLayout, extendedInfoLayout);

        // set navigation bar margin
        bottomMarginBase = ((ViewGroup.MarginLayoutParams)checkButton.getLayoutParams()).bottomMargin;
        // Must run after bottomMarginBase is captured, since it rebuilds the margin from that
        // base.
        updateNavBarMargin();
    }

    /**
     * Only on Lollipop and later, where the layout extends under the navigation bar. It adds the
     * bar height to the base margin only when a bar exists and AppConfig.enabled is false; the
     * system UI listener sets that flag when the hide-navigation bit is on. Either branch resets
     * the margin from bottomMarginBase, so repeated calls give the same result.
     */
    private void updateNavBarMargin() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // set navigation bar margin
            ViewGroup.MarginLayoutParams mlp =
                    (ViewGroup.MarginLayoutParams) checkButton.getLayoutParams();
            if (hasNavBar() && !AppConfig.enabled) {
                mlp.bottomMargin = bottomMarginBase + getNavigationBarHeight();
                LogUtil.logDebug(TAG, "[initialView] hasNavBar, height: " + getNavigationBarHeight());
                checkButton.setLayoutParams(mlp);
            } else {
                LogUtil.logDebug(TAG, "[initialView] hidden or not NavBar");
                mlp.bottomMargin = bottomMarginBase;
                checkButton.setLayoutParams(mlp);
            }
        }
    }

    /**
     * Validates the launch intent, picks the mode and fills the UI. A null intent or a null or
     * empty extra_from finishes the activity; an unknown source finishes and returns at once.
     */
    private void initIntent() {
        LogUtil.logDebug(TAG, "[initialIntent] start");
        Intent intent = getIntent();
        if (intent == null) {
            LogUtil.logDebug(TAG, "[initialIntent] intent is null");
            finish();
        } else {
            fromSource = intent.getStringExtra("extra_from");
            if (fromSource == null || fromSource.isEmpty()) {
                LogUtil.logDebug(TAG, "[initialIntent] from is empty");
                finish();
            } else {
                // Check from where and set mode.
                String contentStr = "";
                if (fromSource.equals("from_clear_junk")) {
                    // The format string gets an empty argument, so the placeholder disappears from
                    // the text.
                    contentStr = String.format(getString(R.string.landing_page_junkfiles_released_result_content), "");
                    fromRecommendation = false;
                } else if (fromSource.equals("from_phone_boost")) {
                    contentStr = String.format(getString(R.string.landing_page_boost_released_result_content), "");
                    fromRecommendation = false;
                } else if (fromSource.equals("from_recommendation")) {
                    LogUtil.logDebug(TAG, "from recommend");
                    fromRecommendation = true;
                    // Uses the bitmap PowerUtil keeps in memory when there is one; otherwise
                    // PowerUtil sets the chart image itself. onDestroy frees the kept bitmap.
                    if (PowerUtil.getKeptBitmap() == null) {
                        PowerUtil.setHeaderImage(this, batteryOptChart);
                    } else {
                        final Bitmap bmp = PowerUtil.getKeptBitmap();
                        batteryOptChart.setImageBitmap(bmp);
                    }
                } else {
                    LogUtil.logDebug(TAG, "[initialIntent] from is incorrect");
                    finish();
                    return;
                }

                // Show or Hide views from recommendation.
                if (fromRecommendation) {
                    batteryOptLayout.setVisibility(View.VISIBLE);
                    extendedInfoLayout.setVisibility(View.VISIBLE);
                    circleResult.setHideCircle(true);
                } else {
                    batteryOptLayout.setVisibility(View.GONE);
                    extendedInfoLayout.setVisibility(View.GONE);
                    circleResult.setHideCircle(false);
                }

                String title = intent.getStringExtra("extra_title");
                String subTitle = intent.getStringExtra("extra_sub_title");
                setTitle(title);
                ActionBarUtil.createActionBar(this, true, true, subTitle);

                releasedStorage = intent.getLongExtra("extra_released_storage", 0);
                releasedMemory = intent.getLongExtra("extra_released_memory", 0);
                showPromoteDialog =
                        intent.getBooleanExtra("extra_show_promote_dialog", false);

                // Get extended minutes.
                extendedMinutes = intent.getIntExtra("extra_power_extended", 0);

                LogUtil.logDebug(TAG, "[initialIntent] released bytes, memory:" + releasedMemory +
                        ", storage:" + releasedStorage + ", promote:" + showPromoteDialog +
                        ", minutes:" + extendedMinutes);

                // Storage and memory bytes are summed into one figure, which RamSizeUtil turns
                // into a score and unit name for the circle text.
                ProcessWeight weightItem = RamSizeUtil.normalizeRamSize(this, releasedMemory + releasedStorage);
                circleResult.setTexts(RamSizeUtil.formatSizeValue(weightItem.score), weightItem.name, contentStr.trim());
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // The circle gets the full display height in pixels from the default display
                // metrics.
                circleResult.setDisplayHeight(displayMetrics.heightPixels);
                // The argument is ignored inside setCircleMargins.
                setCircleMargins(false);
                // Adjust battery optimization layout by margins.
                if (fromRecommendation) {
                    adjustBatteryOptMargin();
                    showExtendedTime(extendedMinutes);
                }
                // If AdHelper already holds a loaded ad it is shown now. The listener is
                // registered right after, so an ad that finishes loading later arrives through
                // onAdLoaded.
                if (AdHelper.getInstance().isAdLoaded()) {
                    showAd();
                } else {
                    LogUtil.logDebug(TAG, "[initialIntent] ad is not ready");
                }
                AdHelper.getInstance().setListener(this);
                LogUtil.logDebug(TAG, "[initialIntent] end");
            }
        }
    }

    /**
     * Before Lollipop the circle margin is just the dimension resource. On Lollipop and later the
     * content sits under the system bars, so the margin becomes resource + action bar + status bar
     * heights, and it is applied both as the layout top margin and as the circle's own margin.
     * Does nothing once releaseCircleResult has nulled the field.
     */
    private void setCircleMargins(final boolean showTitle) {
        if (circleResult != null) {
            int margin = getResources().getDimensionPixelSize(R.dimen.result_circle_margin_ad);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                margin = getResources().getDimensionPixelSize(R.dimen.result_circle_margin_ad) + getActionBarHeight();
                final int topMargin = margin + getStatusBarHeight();
                // set on layout
                ViewGroup.MarginLayoutParams mlp =
                        (ViewGroup.MarginLayoutParams) circleResult.getLayoutParams();
                mlp.topMargin = topMargin;
                circleResult.setLayoutParams(mlp);
                margin = topMargin;
            }
            // set the circle margin
            circleResult.setCircleMargin(margin);
            circleResult.setAutoRunAnimation(true);
        }
    }

    /* Show extended usage time on battery optimization. */
    private void showExtendedTime(final int mins) {
        // Splits minutes into hours and remainder, e.g. 135 gives 2 hours and 15 minutes. A
        // negative value gives a negative remainder, e.g. -30 gives -1 and -30.
        int hours = (int) Math.floor(mins / 60.0);
        int minutes = mins % 60;
        if (batteryExtMins != null) {
            batteryExtMins.setText(String.valueOf(minutes));
        }
        if (batteryExtHours != null) {
            batteryExtHours.setText(String.valueOf(hours));
        }
    }

    /* Adjust battery optimization layout by margins. */
    private void adjustBatteryOptMargin() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int margin = getActionBarHeight();
            int topMargin = margin + getStatusBarHeight();

            ViewGroup.MarginLayoutParams mlp =
                    (ViewGroup.MarginLayoutParams) batteryOptLayout.getLayoutParams();
            mlp.topMargin = topMargin;
            batteryOptLayout.setLayoutParams(mlp);
        }
    }

    /**
     * Does nothing when AdHelper has no ad view. Otherwise it shows the shadow card, detaches the
     * shared ad view from any previous parent, marks it shown and adds it here, then lets
     * checkAdLayout decide whether the card stays visible.
     */
    private void showAd() {
        final View adView = AdHelper.getInstance().getAdView();
        if (adView != null) {
            adShadowLayout.setVisibility(View.VISIBLE);
            // remove ad view from own parent
            final ViewParent parent = adView.getParent();
            // A view may have only one parent and addView throws if it already has one, so the ad
            // view is first removed from wherever it was placed before.
            if (parent != null && parent instanceof ViewGroup) {
                final ViewGroup group = (ViewGroup) parent;
                group.removeView(adView);
            }
            AdHelper.getInstance().markAdShown();
            adLayout.addView(adView);
            checkAdLayout();
        }
    }

    private void clearAd() {
        LogUtil.logDebug(TAG, "[clearAd]");
        AdHelper.getInstance().clearAd();
    }

    /**
     * Drops the reference to the circle view so later null checks in setCircleMargins skip it.
     */
    private void releaseCircleResult() {
        if (circleResult != null) {
            circleResult = null;
        }
    }

    /**
     * Single exit path for the button, the back key and onBackPressed. It clears the ad, starts
     * the origin screen with CLEAR_TOP so activities above an existing instance are removed, and
     * finishes this one.
     */
    private void goBackToLandingPage() {
        LogUtil.logDebug(TAG, "[goBackToLandingPage]");
        clearAd();

        // Back to the power optimizer when opened from a power recommendation.
        if (fromRecommendation) {
            final Intent intent = new Intent(this, PowerOptimizerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            // The landing page gets the source and both byte counts so it can show the cleaned
            // result itself; the promote flag is passed through unchanged.
            final Intent intent = new Intent(this, LandingPageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction("com.htc.pitroad.landingpage.ACTION_SHOW_CLEANED_RESULT");
            intent.putExtra("extra_result_from", fromSource);
            intent.putExtra("extra_result_memory_bytes", releasedMemory);
            intent.putExtra("extra_result_storage_bytes", releasedStorage);
            intent.putExtra("extra_show_promote_dialog", showPromoteDialog);
            startActivity(intent);
        }

        finish();
    }

    @Override
    protected void onDestroy() {
        LogUtil.logDebug(TAG, "[onDestroy]");

        // Runs before super.onDestroy, and the kept bitmap is freed here on every exit, whatever
        // the mode.
        releaseCircleResult();
        PowerUtil.freeKeptBitmap();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key here and returning true routes it through goBackToLandingPage;
        // other keys fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LogUtil.logDebug(TAG, "[onKeyDown] key code:" + keyCode);
            goBackToLandingPage();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onBackPressed() {
        LogUtil.logDebug(TAG, "[onBackPressed]");
        goBackToLandingPage();
    }

    //listener implement
    @Override
    public void onAdLoaded() {
        LogUtil.logDebug(TAG, "[onAdLoaded]");
        showAd();
    }

    @Override
    public void onAdLoadFailed(final AdErrorCode adErrorCode) {
        LogUtil.logDebug(TAG, "[onAdLoadFailed]");
    }

    @Override
    public void onAdOpened() {
        LogUtil.logDebug(TAG, "[onAdOpened]");
    }

    @Override
    public TrackerWrapper getWrapper() {
        return new TrackerWrapper(ActivityNames.ResultPage.name);
    }

    /**
     * Status is kept in AdHelper, so a decision made once carries over between calls. When it is
     * still unknown, it waits for layout and shows the ad only if the ad's measured height fits
     * inside the frame's, for example 250 needed in a 300 frame shows it and 320 hides the card. A
     * stored hidden status hides the card at once, and a stored show leaves it visible.
     */
    private void checkAdLayout() {
        final AdHelper.AdStatus status = AdHelper.getInstance().getStatus();
        if (status == AdHelper.AdStatus.unknown) {
            final ViewTreeObserver observer = adLayout.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first so the measurement and status change
                    // happen only once.
                    adLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    final int realHeight = adFrameLayout.getMeasuredHeight();
                    final int neededHeight = adLayout.getMeasuredHeight();
                    LogUtil.logDebug(TAG, "[checkAdLayoutEnoughToShow] real: " + realHeight
                            + ", need: " + neededHeight);
                    if (neededHeight <= realHeight) {
                        AdHelper.getInstance().setStatus(AdHelper.AdStatus.show);
                    } else {
                        AdHelper.getInstance().setStatus(AdHelper.AdStatus.hidden);
                        adShadowLayout.setVisibility(View.GONE);
                    }
                }
            });
        } else if (status == AdHelper.AdStatus.hidden) {
            adShadowLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Each visibility change resets both AppConfig flags and then sets AppConfig.enabled if
     * navigation is hidden and AppConfig.logEnabled if fullscreen is set, then recomputes the
     * check button margin. It is registered in onCreate before initView, so it is in place before
     * the first margin is applied.
     */
    private void registerSystemUiListener() {
        View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int v) {
                        LogUtil.logDebug(TAG, "[onSystemUiVisibilityChange] v: " + v);
                        AppConfig.enabled = false;
                        AppConfig.logEnabled = false;
                        if ((v & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
                            AppConfig.enabled = true;
                        }
                        if ((v & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
                            AppConfig.logEnabled = true;
                        }
                        updateNavBarMargin();
                    }
                });
    }
}
