/*
 * Shows the screen inside ResetPasswordActivity where the user enters a verification code. The
 * confirm button is enabled only while the code field holds text, and a click on it passes the
 * code to the activity's verifyCode. Below the field is a description followed by a resend link.
 * Two TextViews carry the same text: one has a blue clickable span, the other a gray span that
 * does nothing, and only one of them is visible at a time. Clicking the blue link hides it, asks
 * the activity for a new code and posts a 30-second task on the shared handler to show the link
 * again. onPause clears that task, and cancelResendTimer and resetResendTimer clear it and show
 * the link at once.
 */
package com.htc.pitroad.applock.ui.activities;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.htc.lib1.cc.widget.HtcEditText;
import com.htc.lib1.cc.widget.HtcRimButton;
import com.htc.pitroad.R;
import com.htc.pitroad.applock.util.AppLockLog;

/**
 * VerifyEmailFragment is used for ResetPasswordActivity to enter the verification code.
 */
public class VerifyEmailFragment extends Fragment implements View.OnClickListener {

    /**
     * Field for the code; its text decides whether confirmButton is enabled, both in the watcher
     * and in onResume.
     */
    private HtcEditText emailInput = null;
    private HtcRimButton confirmButton = null;
    private TextView resendText = null;  //click to resend verification email
    private TextView resendDisabledText = null;  // display the disabled resend text
    /**
     * Holds only the delayed task that shows the resend link again, so
     * removeCallbacksAndMessages(null) clears exactly that task.
     */
    private Handler handler = new Handler();

    public VerifyEmailFragment() {
    }

    public static VerifyEmailFragment newInstance(Bundle args) {
        VerifyEmailFragment fragment = new VerifyEmailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.applock_fragment_verify_email, container, false);
        
        emailInput = (HtcEditText) rootView.findViewById(R.id.edt_verification_code);
        // This watcher is attached before confirmButton is looked up, so each branch checks for
        // null.
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only a fully empty field disables confirm. Typing "1" enables it and clearing
                // the field disables it again; a field holding only spaces still counts as text.
                if(s == null || s.toString().isEmpty()) {
                    if(confirmButton != null) {
                        confirmButton.setEnabled(false);
                    }
                }else{
                    if(confirmButton != null) {
                        confirmButton.setEnabled(true);
                    }
                }
            }
        });
        confirmButton = (HtcRimButton) rootView.findViewById(R.id.btn_confirm_email);
        confirmButton.setOnClickListener(this);
        
        //Clickable resend link.
        String resendFmt = getResources().getString(R.string.applock_resend);
        SpannableStringBuilder spannableResend = new SpannableStringBuilder(resendFmt);
        // The span covers the whole string, from 0 to its length; EXCLUSIVE_EXCLUSIVE keeps it
        // from growing over text inserted at either end.
        spannableResend.setSpan(new ResendClickableSpan(Color.BLUE), 0, resendFmt.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        //gray resend link, does nothing when clicked.
        SpannableStringBuilder spannableResendDisabled = new SpannableStringBuilder(resendFmt);
        // Uses the same span class as the blue link; its onClick ignores gray spans, so this copy
        // keeps the bold, no-underline look without acting on a click.
        spannableResendDisabled.setSpan(new ResendClickableSpan(Color.GRAY), 0, resendFmt.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        // Fills the description's format placeholder with an empty string, and the link text is
        // appended after the result.
        String descriptionFmt = String.format(
                getResources().getString(R.string.applock_resend_email_description), "");
        
        resendText = (TextView) rootView.findViewById(R.id.txt_resend_email);
        // LinkMovementMethod is what sends touches on a ClickableSpan to its onClick; the
        // transparent highlight hides the pressed-state color.
        resendText.setMovementMethod(LinkMovementMethod.getInstance());
        resendText.setText(descriptionFmt);
        resendText.append(spannableResend);
        resendText.setHighlightColor(Color.TRANSPARENT);
        // Starting state: the active link is shown and the gray copy below is hidden.
        resendText.setVisibility(View.VISIBLE);
        
        resendDisabledText = (TextView) rootView.findViewById(R.id.txt_resend_email_disabled);
        resendDisabledText.setMovementMethod(LinkMovementMethod.getInstance());
        resendDisabledText.setText(descriptionFmt);
        resendDisabledText.append(spannableResendDisabled);
        resendDisabledText.setHighlightColor(Color.TRANSPARENT);
        resendDisabledText.setVisibility(View.GONE);
        
        if (getActivity() instanceof ResetPasswordActivity) {
            ((ResetPasswordActivity) getActivity()).setTitleResId(R.string.applock_enter_your_verification_code);
        }
        
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The watcher fires only on edits, so the button state is worked out again here, e.g. for
        // text restored while the fragment was away. If emailInput is null, the else branch
        // enables the button.
        if(emailInput != null && emailInput.getText().toString().isEmpty()) {
            if(confirmButton != null ) {
                confirmButton.setEnabled(false);
            }
        }else{
            if(confirmButton != null ) {
                confirmButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onPause() {
        // Drops the pending re-show task so that it cannot run after the fragment pauses.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_confirm_email:
                if (emailInput == null) {
                    AppLockLog.logDebug("invalid edit text.");
                    break;
                }
                
                // An empty code cannot reach this point through the UI, because the button is
                // disabled while the field is empty.
                String code = emailInput.getText().toString();
                
                // Brings the active link back before verifying; a re-show task that is still
                // pending then only repeats the same change.
                showResendLink();
                
                if (getActivity() instanceof ResetPasswordActivity) {
                    ((ResetPasswordActivity) getActivity()).verifyCode(code);
                }

            // The confirm case has no break, so a confirm click also hides the keyboard here, as
            // does a click on any other view that uses this listener.
            default:
                //hide the input method 
                if (emailInput != null) {
                    // The keyboard is hidden only when the code field has focus, using that
                    // field's window token.
                    if (emailInput.isFocused()) {
                        InputMethodManager imm = 
                                (InputMethodManager) emailInput.getContext().getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
                    }
                }
                break;
        }
    }

    /**
     * Removes the pending re-show task and shows the active link at once.
     */
    protected void cancelResendTimer() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        showResendLink();
    }
    
    /**
     * Performs the same steps as cancelResendTimer: it clears the pending task and shows the
     * active link.
     */
    protected void resetResendTimer() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        showResendLink();
    }
    
    /**
     * Both views are assigned in onCreateView; before that this does nothing.
     */
    private void showResendDisabled() {
        if (resendText != null && resendDisabledText != null) {
            resendText.setVisibility(View.GONE);
            resendDisabledText.setVisibility(View.VISIBLE);
        }
    }
    
    private void showResendLink() {
        if (resendText != null && resendDisabledText != null) {
            resendText.setVisibility(View.VISIBLE);
            resendDisabledText.setVisibility(View.GONE);
        }
    }
    
    /**
     * The color given at construction decides both how the span looks and whether a click does
     * anything.
     */
    private class ResendClickableSpan extends ClickableSpan {

        private int color = Color.BLUE;

        public ResendClickableSpan(int textColor) {
            color = textColor;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The base class first applies the default link styling; the lines below then override
            // its color, underline and typeface.
            super.updateDrawState(ds);
            ds.setColor(color);
            ds.setUnderlineText(false);
            ds.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }

        @Override
        public void onClick(View widget) {
            AppLockLog.logInfo("ClickableText click");
            // Gray spans return here, which makes the disabled copy inert.
            if (color != Color.GRAY) {
                if (getActivity() instanceof ResetPasswordActivity) {
                    // Order matters: the link is disabled, its re-show is scheduled after 30000
                    // ms, and only then is the activity asked to resend, so repeated taps cannot
                    // reach requestVerificationCode while the gray copy is shown.
                    showResendDisabled();
                    // re-enable the resend link after 30 seconds
                    if (handler != null) {
                        handler.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        showResendLink();
                                    }
                                }, 30000L);
                    }
                    ((ResetPasswordActivity) getActivity()).requestVerificationCode(true);
                }
            }
        }
    }
}
