/*
 * Shows a legal page (terms of service, privacy policy, or a gift terms link taken from the
 * intent) in a WebView inside a dialog, over a transparent activity. onCreate first checks
 * connectivity and offers a settings dialog when offline. Otherwise the intent action picks a
 * UrlType, the dialog and progressDialog are built and shown, and the page URL is composed from
 * the type's base URL, a country site derived from the device locale, and the type's path. The
 * WebViewClient dismisses progressDialog when the page finishes and swaps in an error text on
 * failure. Cancelling the dialog finishes the activity, and the action-mode background follows
 * orientation changes.
 */
package com.htc.pitroad.widget.legalconsent;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.lib1.cc.app.c;
import com.htc.lib1.cc.widget.h;
import com.htc.pitroad.R;
import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.widget.legalconsent.theme.BaseThemeActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LegalConsentActivity extends BaseThemeActivity {
    private static final String TAG = "LegalConsentActivity";

    /**
     * Intent actions that onCreate maps to TermOfService and HTCPrivacy; the gift mode uses the
     * enum constant's name as its action instead.
     */
    private static final String ACTION_TERM_OF_SERVICE = "com.htc.launcher.action.TERM_OF_SERVICE";
    private static final String ACTION_PRIVACY_POLICY = "com.htc.launcher.action.PRIVACY_POLICY";
    /**
     * The full URL loaded into the WebView. It is set at the end of onCreate, and
     * shouldOverrideUrlLoading only logs it.
     */
    private String url;
    /**
     * Set from the inflated layout in onCreate. It stays null when the device is offline or the
     * action is unsupported, which is why onStop and onDestroy check it.
     */
    private WebView webView;

    /**
     * Stored by the dialog's action-mode callback. Together with portraitBackground it gates
     * updateActionModeBackground.
     */
    private ActionMode actionMode = null;
    private ColorDrawable landscapeBackground;
    private Drawable portraitBackground;

    /**
     * Each legal page type with an id, a base URL and a path appended after the country site.
     * GiftTermOfService has empty parts because onCreate replaces its base URL with the intent's
     * link.
     */
    public enum UrlType {
        LearnMore(2001, "https://www.company.example/", "/terms/learn-more/?text"), TermOfService(2002,
                "https://eula.legal.example/documents/boost/", ""), HTCPrivacy(2003,
                "https://www.company.example/", "/terms/privacy/?text"), GiftTermOfService(2004,
                "", "");

        private int id;
        private String baseUrl;
        private String path;
        /**
         * Id-keyed lookups filled once from every constant in the static block. They hold the base
         * URL as it was at class initialisation, so a later setBaseUrl does not change
         * idToBaseUrl.
         */
        private static final SparseArray<String> idToBaseUrl = new SparseArray<String>();
        private static final SparseArray<String> idToPath = new SparseArray<String>();
        static {
            UrlType[] urls = UrlType.values();
            for (UrlType url : urls) {
                idToBaseUrl.put(url.getId(), url.getBaseUrl());
                idToPath.put(url.getId(), url.getPath());
            }
        }

        UrlType(int id, String baseUrl, String path) {
            this.id = id;
            this.baseUrl = baseUrl;
            this.path = path;
        }

        public int getId() {
            return id;
        }

        /**
         * Changes the shared enum constant itself, so the new value stays on GiftTermOfService for
         * later reads in the same process.
         */
        private void setBaseUrl(String baseUrl){
            this.baseUrl = baseUrl;
        }
        
        public String getBaseUrl() {
            return baseUrl;
        }

        public String getPath() {
            return path;
        }
    }

    /**
     * The value of the LaunchedBy extra that switches the activity and its dialogs to immersive
     * full-screen UI.
     */
    private static final String OOBE_LAUNCHED_BY = "LaunchedByOOBE";
    private static final String LAUNCHED_BY = "LaunchedBy";

    /**
     * Keys are a lowercase language, or language_country; values are the site segments inserted
     * into the URL. getCountrySite2 tries the pair first and then the language alone.
     */
    private static final Map<String, String> COUNTRY_SITES;
    static {
        COUNTRY_SITES = new HashMap<String, String>();
        COUNTRY_SITES.put("ar", "mea-sa");
        COUNTRY_SITES.put("bg", "bg");
        COUNTRY_SITES.put("cs", "cz");
        COUNTRY_SITES.put("da", "dk");
        COUNTRY_SITES.put("de", "de");
        COUNTRY_SITES.put("de_at", "at");
        COUNTRY_SITES.put("de_ch", "ch-de");
        COUNTRY_SITES.put("el", "gr");
        COUNTRY_SITES.put("el_cy", "cy");
        COUNTRY_SITES.put("en", "us");
        COUNTRY_SITES.put("en_au", "au");
        COUNTRY_SITES.put("en_ca", "ca");
        COUNTRY_SITES.put("en_gb", "uk");
        COUNTRY_SITES.put("en_hk", "hk-en");
        COUNTRY_SITES.put("en_id", "sea");
        COUNTRY_SITES.put("en_ie", "ie");
        COUNTRY_SITES.put("en_in", "in");
        COUNTRY_SITES.put("en_nz", "nz");
        COUNTRY_SITES.put("en_us", "us");
        COUNTRY_SITES.put("es", "es");
        COUNTRY_SITES.put("es_bz", "latam");
        COUNTRY_SITES.put("et", "ee");
        COUNTRY_SITES.put("fi", "fi");
        COUNTRY_SITES.put("fr", "fr");
        COUNTRY_SITES.put("fr_be", "be-fr");
        COUNTRY_SITES.put("fr_ca", "ca-fr");
        COUNTRY_SITES.put("fr_ch", "ch-fr");
        COUNTRY_SITES.put("fr_lu", "lu");
        COUNTRY_SITES.put("fr_sa", "mea-fr");
        COUNTRY_SITES.put("hr", "hr");
        COUNTRY_SITES.put("hu", "hu");
        COUNTRY_SITES.put("in", "id");
        COUNTRY_SITES.put("it", "it");
        COUNTRY_SITES.put("it_ch", "ch-it");
        COUNTRY_SITES.put("ja", "jp");
        COUNTRY_SITES.put("ky", "kz");
        COUNTRY_SITES.put("ko_kr", "kr");
        COUNTRY_SITES.put("lt", "lt");
        COUNTRY_SITES.put("lv", "lv");
        COUNTRY_SITES.put("mt", "mt");
        COUNTRY_SITES.put("my", "mm");
        COUNTRY_SITES.put("nl", "nl");
        COUNTRY_SITES.put("nl_be", "be-nl");
        COUNTRY_SITES.put("no", "no");
        COUNTRY_SITES.put("pl", "pl");
        COUNTRY_SITES.put("pt", "pt");
        COUNTRY_SITES.put("pt_br", "br");
        COUNTRY_SITES.put("ro", "ro");
        COUNTRY_SITES.put("ru", "ru");
        COUNTRY_SITES.put("sk", "sk");
        COUNTRY_SITES.put("sl", "si");
        COUNTRY_SITES.put("sr", "rs");
        COUNTRY_SITES.put("sv", "se");
        COUNTRY_SITES.put("th", "th");
        COUNTRY_SITES.put("tr", "tr");
        COUNTRY_SITES.put("uk", "ua");
        COUNTRY_SITES.put("vi", "vn");
        COUNTRY_SITES.put("zh_cn", "cn");
        COUNTRY_SITES.put("zh_hk", "hk-tc");
        COUNTRY_SITES.put("zh_tw", "tw");
    }

    /**
     * The dialog cannot be cancelled, so the user must pick a button. Both buttons finish the
     * activity, and the positive one opens system settings first. The context must be an Activity
     * for the casts to succeed.
     */
    public void showNoNetworkDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme_ActionBar));
        builder.setCancelable(false);
        builder.setMessage(R.string.no_network_connectivity);
        builder.setTitle(R.string.unable_to_connect_text);
        builder.setPositiveButton(R.string.common_setting_str, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                context.startActivity(new Intent(Settings.ACTION_SETTINGS));
                ((Activity)context).finish();
            }
        });
        builder.setNegativeButton(R.string.va_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                ((Activity)context).finish();
            }
        });
        builder.show();
    }

    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.logDebug(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        ConnectivityManager connectivityManager = (ConnectivityManager) this
                .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        // A failure while querying connectivity is logged and then handled the same as having no
        // network.
        try {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        } catch (Exception e) {
            LogUtil.logException(TAG, e.getMessage(), e);
        }

        // When offline, only the settings dialog is shown and no WebView is built, so webView
        // stays null.
        if (networkInfo == null || !networkInfo.isConnected()) {
            LogUtil.logDebug(TAG, "Network is not connected");

            showNoNetworkDialog(this);

        } else {
            UrlType mode = null;
            String action = null;
            LogUtil.logDebug(TAG, "Network is connected");
            action = getIntent().getAction();
            String dialogTitle = null;
            // The action selects the mode and the dialog title. Any other action leaves mode null,
            // and the activity finishes below.
            if (ACTION_TERM_OF_SERVICE.equals(action)) {
                mode = UrlType.TermOfService;
                dialogTitle = getString(R.string.consent_tos_txt);
            } else if (ACTION_PRIVACY_POLICY.equals(action)) {
                mode = UrlType.HTCPrivacy;
                dialogTitle = getString(R.string.consent_htcprivacy_txt);
            } else if(UrlType.GiftTermOfService.name().equals(action)) {
                Uri data = getIntent().getData();
                // Only http or https links with a host are accepted; anything else finishes the
                // activity before any view is built.
                if (!isWebUri(data)) {
                    LogUtil.logWarning(TAG, "GiftTermOfService mode, unsupported link");
                    finish();
                    return;
                }
                mode = UrlType.GiftTermOfService;
                // The intent link becomes the base URL, and the country site is appended to it
                // further down.
                mode.setBaseUrl(data.toString());
                LogUtil.logDebug(TAG, "GiftTermOfService mode,link:"+getIntent().getDataString().toString());
                dialogTitle =  getString(R.string.consent_tos_txt);
            }

            LogUtil.logDebug(TAG, "action: " + action + "mode: " + mode);
            if (mode == null) {
                LogUtil.logWarning(TAG, "unsupported action");
                finish();
                return;
            }
            // Read after the gift override, so in that mode baseUrl holds the intent link. Both
            // values are final so that the WebViewClient can use them.
            final String baseUrl = mode.getBaseUrl();
            final String path = mode.getPath();

            LayoutInflater inflater = getLayoutInflater();

            final RelativeLayout layout = (RelativeLayout) inflater.inflate(
                    R.layout.specific_layout_legal_consent_page, null);
            webView = (WebView) layout.findViewById(R.id.webview_content);

            final com.htc.lib1.cc.app.b progressDialog = new com.htc.lib1.cc.app.b(this);
            progressDialog.a(getString(R.string.please_wait_text));
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(false);

            webView.setWebViewClient(new WebViewClient() {

                public void onReceivedError(WebView view, int errorCode, String description,
                        String failingUrl) {
                    LogUtil.logDebug(TAG,
                            "onReceivedError(), errorCode=" + errorCode + ", description="
                                    + description + "failingUrl=" + failingUrl);

                    // On a load error the WebView is hidden and the error text names a fallback
                    // address. That address is always built with the us segment, as baseUrl + us +
                    // path.
                    webView.setVisibility(View.GONE);

                    TextView text = (TextView) layout.findViewById(R.id.text_error);
                    if (text != null) {
                        text.setText(getString(R.string.webpage_not_available_text)
                                + "\n\n"
                                + String.format(
                                        getString(R.string.webpage_not_available_message),
                                        baseUrl + "us" + path));
                        text.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    LogUtil.logDebug(TAG, "shouldOverrideUrlLoading(), m_Url=" + LegalConsentActivity.this.url + "url="
                            + url);
                    if (LegalConsentActivity.this.url != null && LegalConsentActivity.this.url.equals(url)) {
                    }
                    // Links are never followed inside the WebView.
                    return true;
                }

                // Dismisses progressDialog when any page finishes loading.
                public void onPageFinished(WebView view, String url) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            });

            h.a_2 dialogBuilder = new h.a_2(this);
            dialogBuilder.a(dialogTitle);
            dialogBuilder.a(layout);
            // The OK button cancels the dialog, and the onCancel listener below finishes the
            // activity.
            dialogBuilder.b(R.string.va_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            dialogBuilder.a(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            final h dialog = dialogBuilder.a();
            // Stores the action mode, builds a landscape colour drawable and a portrait drawable
            // from theme values, applies the landscape one, and then corrects it for the current
            // orientation.
            dialog.a(new c() {
                @Override
                public void a(ActionMode mode) {
                    LogUtil.logDebug(TAG, "onActionModeStarted");
                    actionMode = mode;
                    int toolbarColor = com.htc.lib1.cc.util.ThemeUtil.getThemeColor(LegalConsentActivity.this, 8);
                    landscapeBackground = new ColorDrawable(toolbarColor);
                    portraitBackground = com.htc.lib1.cc.util.ThemeUtil.getThemeDrawable(LegalConsentActivity.this, 2);
                    com.htc.lib1.cc.d.a_2.a(LegalConsentActivity.this,
                            actionMode, landscapeBackground);
                    updateActionModeBackground(getResources().getConfiguration().orientation);
                }
            });
            // Both dialogs are shown before the page starts loading at the end of onCreate.
            dialog.show();
            progressDialog.show();

            // A missing or empty LaunchedBy extra, or any other value, leaves the normal UI in
            // place.
            boolean launchedByOOBE = false;
            Intent intent = getIntent();
            if (intent != null) {
                String launchedBy = intent.getStringExtra(LAUNCHED_BY);
                if (TextUtils.isEmpty(launchedBy)) {
                    LogUtil.logDebug(TAG, "launchedByOOBE empty");
                } else if (launchedBy.equals(OOBE_LAUNCHED_BY)) {
                    LogUtil.logInfo(TAG, "launchedByOOBE");
                    launchedByOOBE = true;
                }
            }

            // When launched by setup, navigation is hidden in immersive mode for the activity and
            // for both dialogs, because each dialog has its own window.
            if (launchedByOOBE) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | 0x00000800);
                applyFullscreenUi(dialog);
                applyFullscreenUi(progressDialog);
            }

            // Make the activity and its dialogs transparent.
            makeWindowTransparent(this);

            makeDialogTransparent(dialog);
            makeDialogTransparent(progressDialog);

            // Country site from the locale: a de_AT device gives at, and a de_LI device falls back
            // to the language entry, de.
            String countrySite = getCountrySite2(getApplicationContext(), false);
            // The terms modes use base + site with no path. Other modes add the path and map kr to
            // us; for example, privacy on en_GB gives baseUrl + uk + path.
            if (mode == UrlType.TermOfService || mode == UrlType.GiftTermOfService) {
                url = baseUrl + countrySite;
            } else {
                url = baseUrl + (countrySite.equals("kr") ? "us" : countrySite) + path;
            }
            LogUtil.logDebug(TAG, "url=" + url);
            this.webView.loadUrl(url);
        }
    }

    /**
     * Returns true only for http or https URIs with a non-empty host; null returns false.
     */
    private static boolean isWebUri(Uri uri) {
        if (uri == null || TextUtils.isEmpty(uri.getHost())) {
            return false;
        }
        String scheme = uri.getScheme();
        return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
    }

    /**
     * Applies the same immersive flags as the activity to a dialog's own window, skipping a null
     * dialog, window or decor view.
     */
    private void applyFullscreenUi(Dialog dialog) {
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                View decor = window.getDecorView();
                if (decor != null) {
                    decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                            | 0x00000800);
                }
            }
        }
    }

    /**
     * Clears the window and action bar backgrounds, sharing one transparent ColorDrawable between
     * them.
     */
    private void makeWindowTransparent(Activity activity) {
        if (activity != null) {
            ColorDrawable transparent = new ColorDrawable(Color.TRANSPARENT);
            Window window = activity.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(transparent);
            }

            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(transparent);
            }
        }
    }

    /**
     * The dialog counterpart of makeWindowTransparent, with the same null checks.
     */
    private void makeDialogTransparent(Dialog dialog) {
        if (dialog != null) {
            ColorDrawable transparent = new ColorDrawable(Color.TRANSPARENT);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(transparent);
            }

            ActionBar actionBar = dialog.getActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(transparent);
            }
        }
    }

    /**
     * Returns a site segment for the current locale, or us when nothing matches. With isKorea true
     * it returns language_COUNTRY, for example ko_KR, without consulting the map. Traces: fr_CH
     * hits ch-fr directly; fr_MC misses the pair and falls back to fr; an unknown language gives
     * us.
     */
    public static String getCountrySite2(Context context, boolean isKorea) {
        String countrySite = "us";

        try {
            String locate = context.getResources().getConfiguration().locale.getLanguage()
                    .toLowerCase(Locale.ENGLISH);
            String countryCode = context.getResources().getConfiguration().locale.getCountry()
                    .toLowerCase(Locale.ENGLISH);
            // An empty country gives a key like en_, which misses the pair lookup and falls
            // through to the language alone.
            String locale = locate + "_" + countryCode;
            LogUtil.logDebug(TAG, "locale=" + locale);
            countrySite = "us";
            if (isKorea) {
                countrySite = locate + "_" + countryCode.toUpperCase();
                return countrySite;
            } else {
                countrySite = COUNTRY_SITES.get(locale);
                if (countrySite == null) {
                    countrySite = COUNTRY_SITES.get(locate);
                    if (countrySite == null) {
                        countrySite = "us";
                    }
                }
                LogUtil.logDebug(TAG, "countrySite=" + countrySite);
            }
        } catch (Exception e) {
            // An exception leaves whatever value was held at that point, which is us unless the
            // map lookup had already succeeded.
            LogUtil.logWarning(TAG, "Exception in getCountrySite()");
        }

        return countrySite;
    }

    @Override
    protected  void onStop() {
        LogUtil.logDebug(TAG, "onStop");
        super.onStop();
        // webView is null when onCreate exited early.
        if (webView != null) {
            webView.stopLoading();
        }
    }

    @Override
    protected void onDestroy() {
        LogUtil.logDebug(TAG, "onDestroy");
        super.onDestroy();
        if (webView != null) {
            // The WebView is released after the activity's own teardown.
            webView.destroy();
        }
    }

    @Override
    public void onResume() {
        LogUtil.logDebug(TAG, "onResume()");
        super.onResume();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtil.logDebug(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // Called only when the activity receives configuration changes instead of being recreated;
        // it keeps the action-mode background in step with the new orientation.
        updateActionModeBackground(newConfig.orientation);
    }

    /**
     * Does nothing until the action-mode callback has stored a mode and a portrait drawable.
     * Landscape uses the colour drawable, and any other orientation uses the portrait drawable.
     */
    private void updateActionModeBackground(int orientation) {
        if (actionMode != null && portraitBackground != null) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                com.htc.lib1.cc.d.a_2.a(LegalConsentActivity.this,
                        actionMode, landscapeBackground);
            } else {
                com.htc.lib1.cc.d.a_2.a(LegalConsentActivity.this,
                         actionMode, portraitBackground);  
            }            
        }
    }
    
    @Override
    protected boolean hasWindowBackground() {
        return true;
    }

    @Override
    protected int getThemeOverlayResId() {
        return 0;
    }
}
