package com.htc.pitroad.applock.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.htc.pitroad.R;
import com.htc.pitroad.applock.security.AesCipher;
import com.htc.pitroad.applock.ui.activities.PatternActivity;
import com.htc.pitroad.applock.util.AppLockLauncher;
import com.htc.pitroad.applock.util.AppLockLog;
import com.htc.pitroad.applock.util.AppLockPrefs;
import com.htc.pitroad.util.ActionBarUtil;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Forgotten pattern, Google account as the backup: the user signs in to the account chosen at
 * setup, and only when the signed-in address is that account does pattern setup start again.
 *
 * The sign-in is an OAuth authorization-code flow in a web view. The sign-in pages, the token and
 * profile addresses and the client id are settings (applock_login_* strings); by default they
 * point at this machine.
 */
public class GoogleLoginActivity extends Activity implements NetworkUtils.NetworkMonitor.ConnectivityListener {

    private static final String TAG = "GoogleLoginActivity";

    /**
     * Where the reset started. The code travels in the "verify_flow" extra, with the same values
     * as ResetPasswordActivity.ResetSource.
     */
    public enum LoginSource {
        FROM_FLOATING_WINDOW(0), FROM_PATTERN_ACTIVITY(1);

        private final int code;

        LoginSource(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Any value other than 0 maps to FROM_PATTERN_ACTIVITY.
         */
        public static LoginSource fromCode(int code) {
            return code == 0 ? FROM_FLOATING_WINDOW : FROM_PATTERN_ACTIVITY;
        }
    }

    private LoginSource source = LoginSource.FROM_PATTERN_ACTIVITY;
    private WebView webView = null;
    private LoginTask loginTask = null;
    /**
     * True after a page failed to load, so a returning network loads the sign-in page again.
     */
    private boolean pageFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            source = LoginSource.fromCode(getIntent().getIntExtra("verify_flow",
                    LoginSource.FROM_PATTERN_ACTIVITY.getCode()));
        }
        AppLockLog.logInfo("google login, source:" + source);

        ActionBarUtil.createThemeContext(this);
        setContentView(R.layout.applock_activity_google_login);
        ActionBarUtil.createActionBar(this, true, true);
        setTitle(getResources().getString(R.string.applock_menu_title_reset_pattern));

        webView = (WebView) findViewById(R.id.applock_login_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new LoginWebViewClient());

        loadSignInPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NetworkUtils.NetworkMonitor.getInstance().addListener(this);
        NetworkUtils.NetworkMonitor.getInstance().startMonitor(this, TAG);
    }

    @Override
    protected void onPause() {
        NetworkUtils.NetworkMonitor.getInstance().removeListener(this);
        NetworkUtils.NetworkMonitor.getInstance().stopMonitor(this, TAG);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (loginTask != null) {
            loginTask.cancel(true);
            loginTask = null;
        }
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConnectivityChanged(boolean connected, int networkType) {
        if (connected && pageFailed && loginTask == null) {
            loadSignInPage();
        }
    }

    private void loadSignInPage() {
        if (webView == null) {
            return;
        }

        if (!NetworkUtils.isNetworkConnected(this)) {
            AppLockLog.logWarning("google login, no network");
            pageFailed = true;
            Toast.makeText(this, getString(R.string.applock_dialog_description_no_network),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        pageFailed = false;
        final String url = Uri.parse(getString(R.string.applock_login_auth_url)).buildUpon()
                .appendQueryParameter("client_id", getString(R.string.applock_login_client_id))
                .appendQueryParameter("redirect_uri", getString(R.string.applock_login_redirect_uri))
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("scope", "email")
                .build().toString();
        webView.loadUrl(url);
    }

    /**
     * The sign-in ends on the redirect address; its "code" parameter is exchanged for the
     * signed-in address.
     */
    private boolean handleRedirect(String url) {
        final String redirectUri = getString(R.string.applock_login_redirect_uri);
        if (url == null || !url.startsWith(redirectUri)) {
            return false;
        }

        final String code = Uri.parse(url).getQueryParameter("code");
        if (code == null || code.isEmpty()) {
            AppLockLog.logError("google login, no authorization code");
            onSignInFailed();
        } else if (loginTask == null) {
            loginTask = new LoginTask();
            loginTask.execute(code);
        }
        return true;
    }

    private void onSignedIn(String email) {
        final String account = readBackupAccount();
        if (email != null && account != null && !account.isEmpty() && email.equalsIgnoreCase(account)) {
            AppLockLog.logInfo("google login, account verified");
            Toast.makeText(this, getString(R.string.applock_toast_verify_sq_succeeded),
                    Toast.LENGTH_SHORT).show();

            // From the pattern activity, setup then redirects. From the floating window, setup
            // runs in a new task with no target app and then finishes.
            if (source == LoginSource.FROM_PATTERN_ACTIVITY) {
                AppLockLauncher.launchPattern(this, PatternActivity.FlowType.SETUP_AND_REDIRECT);
            } else {
                AppLockLauncher.launchPatternForApp(this, PatternActivity.FlowType.SETUP_AND_FINISH,
                        null, Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            finish();
        } else {
            AppLockLog.logWarning("google login, not the backup account");
            Toast.makeText(this, getString(R.string.applock_toast_login_account_mismatch),
                    Toast.LENGTH_SHORT).show();
            loadSignInPage();
        }
    }

    private void onSignInFailed() {
        Toast.makeText(this, getString(R.string.applock_toast_login_failed), Toast.LENGTH_SHORT).show();
        pageFailed = true;
    }

    /**
     * The Google account chosen at setup, stored AES-encrypted as the security answer.
     */
    private String readBackupAccount() {
        try {
            return new AesCipher.Builder().build(this).decrypt(AppLockPrefs.getSqAnswer(this));
        } catch (IOException e) {
            AppLockLog.logException(e.getMessage(), e);
        }
        return null;
    }

    private class LoginWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleRedirect(url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            AppLockLog.logWarning("google login, page error:" + errorCode + ", " + description);
            pageFailed = true;
        }
    }

    /**
     * Exchanges the authorization code for a token and reads the account address with it. Null
     * when any step fails.
     */
    private class LoginTask extends AsyncTask<String, Void, String> {
        private final String tokenUrl = getString(R.string.applock_login_token_url);
        private final String profileUrl = getString(R.string.applock_login_profile_url);
        private final String clientId = getString(R.string.applock_login_client_id);
        private final String redirectUri = getString(R.string.applock_login_redirect_uri);

        @Override
        protected String doInBackground(String... params) {
            final JSONObject token = HttpUtils.requestAccessToken(tokenUrl, params[0], clientId, "",
                    redirectUri, "authorization_code");
            if (token == null) {
                return null;
            }

            final String accessToken = token.optString("access_token", null);
            if (accessToken == null || accessToken.isEmpty()) {
                return null;
            }

            final JSONObject profile = HttpUtils.fetchProfile(Uri.parse(profileUrl).buildUpon()
                    .appendQueryParameter("access_token", accessToken).build().toString());
            return profile == null ? null : profile.optString("email", null);
        }

        @Override
        protected void onPostExecute(String email) {
            loginTask = null;
            if (isFinishing()) {
                return;
            }
            if (email == null) {
                onSignInFailed();
            } else {
                onSignedIn(email);
            }
        }
    }
}
