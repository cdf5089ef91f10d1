/*
 * Shows the send-email step of a password reset: a description naming the device account, a send
 * button, and a clickable line that calls showSecondFragment on the host. The button asks the
 * hosting ResetPasswordActivity to request a verification code; once the button handler gets past
 * that request, it records in AppLockPrefs that a reset email was requested. onResume reads that
 * flag and chooses between an enabled button with the link hidden and a disabled button with the
 * link shown, so the state outlives the screen's views.
 */
package com.htc.pitroad.applock.ui.activities;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.htc.pitroad.R;
import com.htc.pitroad.applock.util.AppLockLog;
import com.htc.pitroad.applock.util.AppLockPrefs;

public class ResetEmailFragment extends Fragment implements View.OnClickListener {

    private TextView linkView = null;
    private Button sendButton = null;

    /**
     * The arguments are attached before the fragment is added, as Fragment requires.
     */
    public static ResetEmailFragment newInstance(Bundle args) {
        ResetEmailFragment sendEmailFragment = new ResetEmailFragment();
        sendEmailFragment.setArguments(args);
        return sendEmailFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.applock_fragment_send_email, container, false);

        // Outside ResetPasswordActivity the description is formatted with no account text.
        String deviceEmail = ((getActivity() instanceof ResetPasswordActivity)
                ? ((ResetPasswordActivity)getActivity()).getDeviceAccount() : "");
        String description = getResources().getString(R.string.applock_send_email_description);
        ((TextView) view.findViewById(R.id.txt_reset_description)).setText(String.format(description, deviceEmail));
        sendButton = (Button) view.findViewById(R.id.btn_send_email);
        sendButton.setOnClickListener(this);

        String linkString = getResources().getString(R.string.applock_enter_the_verification_code);
        SpannableStringBuilder spanString = new SpannableStringBuilder(linkString);
        // The span covers the whole link string, so all of it is clickable.
        spanString.setSpan(new ResetLinkSpan(), 0, linkString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        String description2 = getResources().getString(R.string.applock_already_received_email);
        // The already-received text is formatted with no argument text, and the link is appended
        // after it.
        description2 = String.format(description2, "");
        linkView = (TextView) view.findViewById(R.id.txt_verification_code);
        // LinkMovementMethod is what makes the ClickableSpan respond to taps; the transparent
        // highlight hides the selection color when it is tapped.
        linkView.setMovementMethod(LinkMovementMethod.getInstance());
        // Clicks on the text view itself reach onClick, whose switch handles only the send button,
        // so they do nothing.
        linkView.setOnClickListener(this);
        linkView.setText(description2);
        linkView.append(spanString);
        linkView.setHighlightColor(Color.TRANSPARENT);
        if (getActivity() instanceof ResetPasswordActivity) {
            ((ResetPasswordActivity)getActivity()).setTitleResId(R.string.applock_menu_title_reset_pattern);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on each resume so that the button and link follow the stored flag rather than any
        // earlier view state.
        boolean resetPassword = AppLockPrefs.isResetPassword(getActivity());
        if (resetPassword) {
            if (sendButton != null) {
                sendButton.setEnabled(false);
            }
            if (linkView != null) {
                linkView.setVisibility(View.VISIBLE);
            }
        } else {
            if (sendButton != null) {
                sendButton.setEnabled(true);
            }
            if (linkView != null) {
                linkView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            AppLockLog.logInfo("send email, on click, invalid view");
            return;
        }
        final int id = v.getId();
        switch (id) {
            case R.id.btn_send_email:
                // Without a network no request is sent, so the flag stays unset and the button
                // enabled for a retry.
                if (getActivity() instanceof ResetPasswordActivity
                        && !((ResetPasswordActivity)getActivity()).requestVerificationCode(false))
                    break;
                // Reached when the host accepted the request or the host is not a
                // ResetPasswordActivity; the flag then keeps the button disabled on later resumes.
                AppLockPrefs.setResetPassword(getActivity(), true);
                v.setEnabled(false);
                break;
        }
    }

    /**
     * Re-enables sending without clearing the stored flag, so the next onResume disables the
     * button again while the flag is set.
     */
    protected void enableSendButton() {
        if (sendButton != null) {
            sendButton.setEnabled(true);
        }
    }

    private class ResetLinkSpan extends ClickableSpan {

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Draws the link bold and blue with no underline.
            ds.setColor(Color.BLUE);
            ds.setUnderlineText(false);
            ds.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }
        
        @Override
        public void onClick(View view) {
            if (getActivity() instanceof ResetPasswordActivity)
                ((ResetPasswordActivity)getActivity()).showSecondFragment();
        }
    }

}
