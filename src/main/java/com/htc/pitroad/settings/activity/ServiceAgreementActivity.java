/*
 * Shows a first-run consent screen. It first writes false defaults for three settings through a
 * content provider. It then lays out a title, a legal text with tappable links and two opt-in
 * checkboxes. On Continue it writes the checkbox states and an agreement-shown flag, opens the
 * landing page and finishes. Pre-draw listeners re-anchor each checkbox row by how many lines its
 * text wraps to, and they share one pass counter. On API 21 and up the window draws under the
 * system bars, so when a navigation bar is detected the body's bottom margin grows by that bar's
 * height.
 */
package com.htc.pitroad.settings.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.lib1.cc.d.d;
import com.htc.pitroad.R;
import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.util.NotificationUtil;
import com.htc.pitroad.clean.appmanager.ui.AppMgrThemeColors;
import com.htc.pitroad.landingpage.activity.LandingPageActivity;
import com.htc.pitroad.landingpage.helper.ActionBarHelper;
import com.htc.pitroad.widget.legalconsent.LegalConsentActivity;

import java.lang.reflect.Method;

public class ServiceAgreementActivity extends Activity {
    private static final String TAG = ServiceAgreementActivity.class.getSimpleName();

    private AppCompatTextView titleTextView;
    private AppCompatTextView legalTextView;

    private AppCompatButton continueButton;
    private AppCompatCheckBox promotionsCheckBox;
    private AppCompatTextView promotionsTextView;

    private AppCompatCheckBox personalDataCheckBox;
    private AppCompatTextView personalDataTextView;

    private LinearLayout bodyLayout;

    /**
     * Both link listeners are assigned in onCreate before initUrlLabel runs. The link spans read
     * these fields when tapped, and a null field makes the tap do nothing.
     */
    private View.OnClickListener termsClickListener = null;
    private View.OnClickListener privacyClickListener = null;

    // counter for adjust layout during onPreDraw(), will be remove the callback
    // when reach max count.
    private int layoutAdjustCount = 0;
    /**
     * Both pre-draw listeners read and increment the single layoutAdjustCount, so this limit
     * covers their passes combined. A listener removes itself on its first pre-draw after the
     * count has passed 3, that is, once the count has reached 4.
     */
    private final int maxLayoutPasses = 3;

    private ConsentListener consentListener = null;
    public interface ConsentListener {
    }

    private PreferenceListener preferenceListener = null;
    public interface PreferenceListener {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.logDebug(TAG, "onCreate+");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_agreement);

        ActionBarHelper.createThemedContext(this);
        d.a(AppMgrThemeColors.getInstance(getApplicationContext()));

        // Runs on every creation, so recreating this screen resets the promotions, help-improve
        // and agreement-shown values to false until Continue writes them again.
        setDefaultPreferences();
        NotificationUtil.cancelNotification(this);

        titleTextView = (AppCompatTextView) findViewById(R.id.service_agreement_title_textview);
        legalTextView = (AppCompatTextView) findViewById(R.id.service_agreement_legal_textview);
        continueButton = (AppCompatButton) findViewById(R.id.service_agreement_continue_button);
        promotionsCheckBox = (AppCompatCheckBox) findViewById(R.id.promotions_checkbox);
        promotionsTextView = (AppCompatTextView) findViewById(R.id.promotions_textview);
        personalDataCheckBox = (AppCompatCheckBox) findViewById(R.id.personal_data_checkbox);
        personalDataTextView = (AppCompatTextView) findViewById(R.id.personal_data_textview);
        bodyLayout = (LinearLayout) findViewById(R.id.service_agreement_body_layout);

        String strAppName = getString(R.string.app_name);
        // toUpperCase() without an argument uses the device's default locale.
        titleTextView.setText(strAppName.toUpperCase());

        // Both listeners are registered before the first draw, so they can read the wrapped line
        // count once the text views are measured.
        adjustPromotionLayout();
        adjustPersonalDataLayout();

        consentListener = new ConsentListener() {
        };
        preferenceListener = new PreferenceListener() {
        };

        promotionsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        personalDataCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox states are read at tap time, so the stored values match what the
                // user sees. The agreement-shown key is set to true only after both choices are
                // written.
                boolean bPromotions = promotionsCheckBox.isChecked();
                LogUtil.logDebug(TAG, "bPromotions:" + bPromotions );
                boolean bPersonalData = personalDataCheckBox.isChecked();
                LogUtil.logDebug(TAG, "bPersonalData:" + bPersonalData);
                updateSettingsPreference(getString(R.string.pre_promotions_key), bPromotions);
                // The help-improve key takes the personal-data checkbox's state.
                updateSettingsPreference(getString(R.string.pre_help_improve_key), bPersonalData);
                updateSettingsPreference(getString(R.string.pre_show_Agreement_key), true);

                // apply() stores the flag in memory at once, so the landing page started next
                // reads it; the disk write runs in the background.
                setLaunchFlag();
                // Comes last because it finishes this activity, after all the preference writes
                // and the launch flag.
                startLandingpage();
            }
        });


        privacyClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both link listeners start the same explicit activity, restricted to this
                // package. Only the action string differs (privacy policy here, terms below), so
                // the target can tell the two requests apart.
                Intent intentPP = new Intent(ServiceAgreementActivity.this, LegalConsentActivity.class);
                intentPP.setAction("com.htc.launcher.action.PRIVACY_POLICY");
                intentPP.addCategory(Intent.CATEGORY_DEFAULT);
                intentPP.setPackage(getPackageName());
                ServiceAgreementActivity.this.startActivity(intentPP);
            }
        };
        termsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentToS = new Intent(ServiceAgreementActivity.this, LegalConsentActivity.class);
                intentToS.setAction("com.htc.launcher.action.TERM_OF_SERVICE");
                intentToS.addCategory(Intent.CATEGORY_DEFAULT);
                intentToS.setPackage(getPackageName());
                ServiceAgreementActivity.this.startActivity(intentToS);
            }
        };

        initUrlLabel(this);

        // setTransparentStatusBar below lets the layout extend under the navigation bar on API 21
        // and up. The body's bottom margin therefore grows by the bar height to keep the Continue
        // button clear of it; for example, a 48 dp bar at 3x density adds 144 px.
        if ((android.os.Build.VERSION.SDK_INT >= 21) && hasNavBar()) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) bodyLayout.getLayoutParams();
            lp.bottomMargin += getNavBarHeight();
            LogUtil.logDebug(TAG, "[initialView] hasNavBar, height: " + getNavBarHeight());
            bodyLayout.setLayoutParams(lp);
        }

        setTransparentStatusBar();
    }

    private void setDefaultPreferences() {
        updateSettingsPreference(getString(R.string.pre_promotions_key), false);
        updateSettingsPreference(getString(R.string.pre_help_improve_key), false);
        updateSettingsPreference(getString(R.string.pre_show_Agreement_key), false);
    }

    private void initUrlLabel(Context context) {
        LogUtil.logDebug(TAG, "initUrlLabel+");

        Resources res = context.getResources();
        String strLegal = res.getString(R.string.service_agreement_legal);
        // Html.fromHtml turns the anchors in the string resource into URLSpans, which the loop
        // below replaces with click spans.
        Spanned spannedLegal = Html.fromHtml(strLegal, null, null);

        SpannableStringBuilder ssb = new SpannableStringBuilder(spannedLegal);
        // getSpans returns a fixed array, so adding and removing spans inside the loop does not
        // disturb the iteration.
        URLSpan[] urls = ssb.getSpans(0, ssb.length(), URLSpan.class);
        for (final URLSpan span : urls) {
            final int start = ssb.getSpanStart(span);
            final int end = ssb.getSpanEnd(span);
            ClickableSpan clickSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    String strUrl = span.getURL().toString();
                    // Routing is by substring, and "tos" is tested first. A URL containing both
                    // words opens the terms request, and a URL containing neither does nothing.
                    if (strUrl.contains("tos")) {
                        if (termsClickListener != null) {
                            termsClickListener.onClick(widget);
                        }
                    } else if (strUrl.contains("policy")) {
                        if (privacyClickListener != null) {
                            privacyClickListener.onClick(widget);
                        }
                    }
                }
                @Override
                public void updateDrawState(TextPaint ds) {
                    // Paints link text a fixed blue with no underline instead of the theme's link
                    // style.
                    ds.setColor(Color.rgb(0,102,204));
                    ds.setUnderlineText(false);
                }
            };
            ssb.setSpan(clickSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The URLSpan must go because it is itself a ClickableSpan. Left in place, the
            // movement method's span lookup could return it first and open the raw URL instead of
            // routing the tap through the listeners.
            ssb.removeSpan(span);
        }
        legalTextView.setText(ssb);
        // With 0 before and 0 after, the movement method looks up spans only at the touched
        // offset.
        legalTextView.setMovementMethod(new SpanClickMovementMethod(0, 0));
    }

    private void updateSettingsPreference(String key, Object value) {
        LogUtil.logDebug(TAG, "updateSettingsPreference+");
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("content");
        builder.authority("com.htc.pitroad.settings.SettingsProvider.authority");
        builder.appendPath("set_preference");
        Uri uri = builder.build();

        ContentValues cv = new ContentValues();
        if (value instanceof Boolean) {
            cv.put(key, (Boolean) value);
        } else if (value instanceof String) {
            cv.put(key, (String) value);
        } else {
            LogUtil.logError(TAG, "[updateSettingsPreference] value is invalid format, skip");
            return;
        }

        try {
            // No selection or arguments are passed, so the provider receives only the URI and the
            // values.
            getContentResolver().update(uri, cv, null, null);
        } catch (Exception e) {
            LogUtil.logException(TAG, "[updateSettingsPreference] update fail.", e);
        }
    }

    // set launch flag in the promote dialog preferences.
    private void setLaunchFlag() {
        LogUtil.logDebug(TAG, "setLaunchFlag+");
        SharedPreferences prmoteDialogSP = getSharedPreferences("preference_promote_dialog",
            Context.MODE_PRIVATE);
        // This flag goes to a private SharedPreferences file, not through the settings provider
        // that updateSettingsPreference uses.
        prmoteDialogSP.edit().putBoolean("key_promote_wizard_showed", true).apply();
    }

    private void startLandingpage() {
        LogUtil.logDebug(TAG, "startLandingpage+");

        // start landing page
        Intent intentLanding = new Intent(this, LandingPageActivity.class);
        // CLEAR_TOP brings an existing landing page in this task to the front and closes the
        // activities above it. finish then drops this screen so Back does not return to it.
        intentLanding.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentLanding);
        // finish current activity
        this.finish();
    }

    private void setTransparentStatusBar() {
        Window window = this.getWindow();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // The translucent flags are cleared first because setStatusBarColor has no effect
            // while translucent status is set. The layout flags then let content draw under both
            // the status and navigation bars while keeping the insets stable.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            int systemUiVisibility = window.getDecorView().getSystemUiVisibility();
            window.getDecorView().setSystemUiVisibility(systemUiVisibility | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Reads the qemu.hw.mainkeys system property by reflection on the hidden SystemProperties.get.
     * It returns null below API 19 or if any step throws, and hasNavBar treats null as no
     * override.
     */
    private String getNavBarOverride() {
        String NavigationBarOverride = null;
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            try {
                Class c = Class.forName("android.os.SystemProperties");
                Method m = c.getDeclaredMethod("get", String.class);
                m.setAccessible(true);
                NavigationBarOverride = (String) m.invoke(null, "qemu.hw.mainkeys");
            } catch (Throwable e) {
            }
        }

        return NavigationBarOverride;
    }

    /**
     * getIdentifier returns 0 when the platform has no such dimension, so the result is 0 pixels
     * rather than an exception.
     */
    private int getNavBarHeight() {
        Resources res = getResources();
        int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return res.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Starts from the platform's config_showNavigationBar value. The property can override it: "1"
     * forces false, "0" forces true, and anything else, including null, keeps the config value. If
     * the answer is still false, a hardware-key check follows.
     */
    private boolean hasNavBar() {
        boolean hasNav = false;
        Resources res = getResources();
        int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (resourceId != 0) {
            hasNav = res.getBoolean(resourceId);
            LogUtil.logDebug(TAG, "[hasNavBar] have config_showNavigationBar resource!, value: " + hasNav);

            // check override flag
            String sNavBarOverride = getNavBarOverride();
            LogUtil.logDebug(TAG, "[hasNavBar] NavBarOverride: " + sNavBarOverride);
            if ("1".equals(sNavBarOverride)) {
                hasNav = false;
            } else if ("0".equals(sNavBarOverride)) {
                hasNav = true;
            }
        }

        if (!hasNav) {
            boolean hasMenu = ViewConfiguration.get(this).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            LogUtil.logDebug(TAG, "[hasNavBar] previous method not checking, hasMenu:" + hasMenu
                + ", hasBackKey:" + hasBackKey);
            // A bar is assumed only when the device reports neither a permanent menu key nor a
            // back key. So a device whose config says false but which has no hardware keys still
            // returns true.
            hasNav = (hasMenu || hasBackKey) ? false : true;

        }
        return hasNav;
    }

    private void adjustPromotionLayout() {
        ViewTreeObserver vto = promotionsTextView.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnPreDrawListener(new OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // reach max count, will not adjust layout anymore!
                    if (layoutAdjustCount > maxLayoutPasses) {
                        promotionsTextView.getViewTreeObserver().removeOnPreDrawListener(this);
                        LogUtil.logDebug(TAG, "remove callback to stop onPreDraw()");
                    } else {
                        // onPreDraw will be triggered again during layout reassigned
                        int nLines = promotionsTextView.getLineCount();
                        LogUtil.logDebug(TAG, "promotions lineCount:" + nLines);
                        RelativeLayout.LayoutParams rlLp = null;
                        // When the text wraps onto several lines, the checkbox and text are pinned
                        // to the row's top so the box lines up with the first line. A single line
                        // centres both vertically instead.
                        if (nLines > 1) {
                            rlLp = (RelativeLayout.LayoutParams) promotionsCheckBox.getLayoutParams();
                            rlLp.removeRule(RelativeLayout.CENTER_VERTICAL);
                            rlLp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                            promotionsCheckBox.setLayoutParams(rlLp);// set layout parameters

                            rlLp = (RelativeLayout.LayoutParams) promotionsTextView.getLayoutParams();
                            rlLp.removeRule(RelativeLayout.CENTER_VERTICAL);
                            rlLp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                            promotionsTextView.setLayoutParams(rlLp);// set layout parameters
                        } else if (nLines == 1) {
                            rlLp = (RelativeLayout.LayoutParams) promotionsCheckBox.getLayoutParams();
                            rlLp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                            rlLp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                            promotionsCheckBox.setLayoutParams(rlLp);// set layout parameters

                            rlLp = (RelativeLayout.LayoutParams) promotionsTextView.getLayoutParams();
                            rlLp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                            rlLp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                            promotionsTextView.setLayoutParams(rlLp);// set layout parameters
                        } else {
                            LogUtil.logWarning(TAG, "Not match lines conditions, skip to adjust promotion list item layout.");
                        }

                        layoutAdjustCount++;
                    }

                    // Returning true lets every frame draw, including the one on which the
                    // listener removed itself.
                    return true;
                }
            });
        }
    }

    /**
     * Makes the same pre-draw adjustment as adjustPromotionLayout, for the personal-data row. It
     * shares layoutAdjustCount, so the passes taken here count against the promotion row's limit
     * too.
     */
    private void adjustPersonalDataLayout() {
        ViewTreeObserver vto = personalDataTextView.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnPreDrawListener(new OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // reach max count, will not adjust layout anymore!
                    if (layoutAdjustCount > maxLayoutPasses) {
                        personalDataTextView.getViewTreeObserver().removeOnPreDrawListener(this);
                        LogUtil.logDebug(TAG, "remove callback to stop onPreDraw()");
                    } else {
                        // onPreDraw will be triggered again during layout reassigned
                        int nLines = personalDataTextView.getLineCount();
                        LogUtil.logDebug(TAG, "PersonalData lineCount:" + nLines);
                        RelativeLayout.LayoutParams rlLp = null;
                        if (nLines > 1) {
                            rlLp = (RelativeLayout.LayoutParams) personalDataCheckBox.getLayoutParams();
                            rlLp.removeRule(RelativeLayout.CENTER_VERTICAL);
                            rlLp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                            personalDataCheckBox.setLayoutParams(rlLp);// set layout parameters

                            rlLp = (RelativeLayout.LayoutParams) personalDataTextView.getLayoutParams();
                            rlLp.removeRule(RelativeLayout.CENTER_VERTICAL);
                            rlLp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                            personalDataTextView.setLayoutParams(rlLp);// set layout parameters
                        } else if (nLines == 1) {
                            rlLp = (RelativeLayout.LayoutParams) personalDataCheckBox.getLayoutParams();
                            rlLp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                            rlLp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                            personalDataCheckBox.setLayoutParams(rlLp);// set layout parameters

                            rlLp = (RelativeLayout.LayoutParams) personalDataTextView.getLayoutParams();
                            rlLp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                            rlLp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                            personalDataTextView.setLayoutParams(rlLp);// set layout parameters
                        } else {
                            LogUtil.logWarning(TAG, "Not match lines conditions, skip to adjust PersonalData list item layout.");
                        }

                        layoutAdjustCount++;
                    }

                    return true;
                }
            });
        }
    }

    /**
     * Touch handler for the legal text: it clicks the ClickableSpan under the finger and otherwise
     * keeps the scrolling behaviour. beforeLength and afterLength widen the span lookup around the
     * touched character offset.
     */
    private static class SpanClickMovementMethod extends ScrollingMovementMethod {
        private final int beforeLength;
        private final int afterLength;

        SpanClickMovementMethod(int before, int after) {
            beforeLength = before;
            afterLength = after;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            final int action = event.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                // Converts view coordinates to layout coordinates by subtracting padding and
                // adding scroll. For example, a touch at x 130 with 30 px left padding and scrollX
                // 0 gives x 100, which is then mapped to a line and a character offset.
                int x = (int) event.getX();
                int y = (int) event.getY();
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
                x += widget.getScrollX();
                y += widget.getScrollY();
                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                // With both widths at 0, the lookup range collapses to the touched offset itself.
                ClickableSpan[] link = buffer.getSpans(off - beforeLength, off + afterLength, ClickableSpan.class);
                if (link.length != 0) {
                    // Down highlights the link text as a selection and Up fires the click, so a
                    // press shows feedback before the action. The event is consumed in both cases.
                    if (action == MotionEvent.ACTION_UP) {
                        link[0].onClick(widget);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer, buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));
                    }
                    return true;
                } else {
                    // A press that lands off every link clears any highlight left by an earlier
                    // Down on a link.
                    Selection.removeSelection(buffer);
                }
            }
            // Move events, and Down or Up not on a link, fall through to the scrolling behaviour.
            return super.onTouchEvent(widget, buffer, event);
        }
    }
}
