/*
 * Email registration page. The field is prefilled from the stored gift or from the device's first
 * Google account, and continue asks the gift server to send a verification code to that address.
 * The request runs on a background thread while the activity shows a loading indicator. Its
 * response decides whether to store the email and open the verification page, mark the gift as
 * expired, or show an error dialog. An email equal to the stored one skips the request and goes
 * straight to verification.
 */
package com.htc.pitroad.gift.page;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.htc.cs.pconn.GenerateCodeRequestMsg;
import com.htc.cs.pconn.GenerateCodeResponseMsg;
import com.htc.pitroad.R;
import com.htc.pitroad.gift.GiftConfig;
import com.htc.pitroad.gift.GiftServerAdapter;
import com.htc.pitroad.gift.activity.GiftMainActivity;
import com.htc.pitroad.gift.util.GiftUtils;
import com.htc.pitroad.gift.widget.EmailAutoCompleteEditText;

import java.net.HttpURLConnection;

public class RegisterEmailFragment extends BasePageFragment {
    private EmailAutoCompleteEditText emailField = null;
    private Button continueButton = null;

    @Override
    public int getTitleRes() {
        return R.string.gift_register_mail_page_title;
    }
    
    @Override
    protected View createContentView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gift_register_email_page, container, false);
        
        emailField = (EmailAutoCompleteEditText) view.findViewById(R.id.register_email);
        // Each edit re-validates the address, so the button tracks the current text.
        emailField.addTextChangedListener(new GiftUtils.EmptyTextWatcher() {
            public void afterTextChanged(Editable s) {
                refreshContinueButton();
            }});
        
        continueButton = (Button) view.findViewById(R.id.btnContinue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final GiftMainActivity activity = (GiftMainActivity) getActivity();
                // TextUtils.equals compares contents, so the Editable matches the stored String
                // when they hold the same characters. A null stored email never matches.
                if (TextUtils.equals(gift.getEmail(), emailField.getText())) { // already sent verification code, no need to send again.
                    navigateTo(VerifyCodeFragment.class);
                } else {
                    if (GiftUtils.isNetworkConnected(getActivity())) {
                        // Read on the UI thread before the task starts, since doInBackground must
                        // not touch views.
                        final String email = emailField.getText().toString();
                        // Started on the thread pool executor, so it runs beside other AsyncTasks
                        // instead of waiting in the default serial queue.
                        new AsyncTask<Void, Void, GenerateCodeResponseMsg>() {
                            @Override
                            protected void onPreExecute() {
                                activity.showLoading();
                            }
                            
                            @Override
                            protected GenerateCodeResponseMsg doInBackground(Void... params) {
                                GenerateCodeRequestMsg generateCodeReq = new GenerateCodeRequestMsg(
                                        GiftConfig.giftName, email, false);
                                return GiftServerAdapter.generateCode(activity, generateCodeReq);
                            }
                            
                            @Override
                            protected void onPostExecute(GenerateCodeResponseMsg resp) {
                                handleGenerateResult(resp);
                            }
                            
                            protected void handleGenerateResult(GenerateCodeResponseMsg resp) {
                                Log.d("RegisterEmailFragment", "register email response:" + resp);
                                activity.hideLoading();
                                // A null response or any status other than HTTP 200 shows the web
                                // error dialog. With a 200 status, generateResult values other
                                // than 0, 1, 10 and 11 only hide the loading indicator.
                                if (null != resp && HttpURLConnection.HTTP_OK == resp.statusCode) {
                                    switch(resp.generateResult) {
                                    case 0:
                                    case 1: // acts as same as success and do not re-send code
                                        GiftUtils.showCheckMailToast(activity);
                                        if (0 == resp.generateResult) {
                                            // Only result 0 stamps the resend time. It uses
                                            // elapsedRealtime, which wall-clock changes do not
                                            // affect; result 1 keeps the earlier stamp.
                                            VerifyCodeFragment.lastResendTime = SystemClock.elapsedRealtime();
                                        }
                                        // The email is stored only after the server accepts it,
                                        // which the equality check on continue relies on.
                                        gift.setEmail(emailField.getText().toString()).flushAsync();
                                        navigateTo(VerifyCodeFragment.class);
                                        break;
                                    case 10:
                                    case 11:
                                        // Results 10 and 11 set status 101 and show the expired
                                        // dialog; the page does not change.
                                        gift.setStatus(101).flushAsync();
                                        GiftUtils.showGiftExpiredDialog(activity);
                                        break;
                                    }
                                    
                                } else {
                                    GiftUtils.showGiftWebErrorDialog(activity);
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        GiftUtils.showNoNetworkDialog(RegisterEmailFragment.this.getActivity());
                    }
                }
            }});
        
        return view;
    }
    
    @Override
    protected void bindGift() {
        Context context = null;
        if (null != this.getActivity()){
            context = (Context)this.getActivity().getApplication();
        }
        // A stored email takes priority. Otherwise the first com.google account is used, and only
        // when GET_ACCOUNTS is granted at runtime.
        if (!TextUtils.isEmpty(gift.getEmail())) {
            emailField.setText(gift.getEmail());
        } else {
            if (null != context && ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                Account[] list = AccountManager.get(context).getAccountsByType("com.google");
                if (list.length != 0) {
                    emailField.setText(list[0].name);
                }
            }
        }
        // Also needed when no text is set here, because only setText triggers the watcher.
        refreshContinueButton();
    }
    
    private void refreshContinueButton() {
        // Also requires a bound gift, because the click handler reads and writes it.
        continueButton.setEnabled(null != gift && emailField.isEmailValid());
    }
}
