/*
 * Shows a pattern grid with a prompt line and a fingerprint icon, and implements AuthScreen for
 * the pattern lock type. onCreateView binds the views and attaches patternListener, of which only
 * onPatternDetected reacts: it rejects short credentials on screen and passes the rest to the
 * listener set through setCredentialListener. The other AuthScreen methods change the grid's mode,
 * clear it or update the prompt, and most skip their work while the views are not yet created.
 */
package com.htc.pitroad.applock.ui.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.pitroad.R;
import com.htc.pitroad.applock.security.LockType;
import com.htc.pitroad.applock.ui.pattern.PatternConverter;
import com.htc.pitroad.applock.ui.pattern.PatternView;
import com.htc.pitroad.applock.ui.pattern.PatternView.DisplayMode;
import com.htc.pitroad.applock.ui.pattern.PatternView.PatternCell;
import com.htc.pitroad.applock.ui.pattern.PatternView.PatternListener;
import com.htc.pitroad.applock.util.AppLockLog;

import java.util.List;

/**
 * Fragment that holds the pattern view.
 */
public class PatternFragment extends Fragment implements AuthScreen {


    // the prompt for the pattern view
    private TextView promptView;

    // the pattern view
    private PatternView patternView;

    // the credential listener
    private PasswordListener credentialListener = null;

    // the fingerprint icon
    private ImageView fingerprintIcon;

    // the pattern listener
    private PatternListener patternListener = new PatternListener() {

        @Override
        public void onPatternCleared() {
            // no usage
        }

        @Override
        public void onPatternStart() {
            // no usage
        }

        @Override
        public void onPatternCellAdded(List<PatternCell> pattern) {
            // no usage
        }

        @Override
        public void onPatternDetected(List<PatternCell> pattern) {
            // The cell list is turned into a string first, so the length check below counts
            // characters of that string.
            String credential = PatternConverter.patternToString(pattern);
            // patterns shorter than four cells are rejected
            if (credential != null && credential.length() < 4) {
                // The grid is marked wrong and an error prompt is shown; the credential listener
                // is not called.
                if (patternView != null) {
                    patternView.setPatternMode(DisplayMode.Wrong);
                }
                setPrompt(getActivity().getString(R.string.applock_set_pattern_error));
            } else if (credentialListener != null) {
                // A null credential skips the length check and is still delivered here.
                credentialListener.onCredentialEntered(credential);
            }
        }
    };

    @Override
    public LockType getLockType() {
        return LockType.PATTERN;
    }

    /**
     * Here savedInstanceState is the LayoutInflater and v is the saved state bundle; the layout is
     * inflated without attaching it to container.
     */
    @Override
    public View onCreateView(LayoutInflater savedInstanceState, ViewGroup container, Bundle v) {
        AppLockLog.logInfo("pattern fragment onCreateView");
        View rootView = savedInstanceState.inflate(
                R.layout.applock_fragment_pattern, container, false);
        promptView = (TextView) rootView.findViewById(R.id.txt_lock_pattern_title);
        patternView = (PatternView) rootView.findViewById(R.id.view_lock_pattern);
        patternView.setOnPatternListener(patternListener);
        fingerprintIcon = (ImageView)rootView.findViewById(R.id.applock_fingerprint_icon);
        return rootView;
    }

    @Override
    public void setStealthMode(boolean enabled) {
        // Dereferences patternView without a check, so it may only be called after onCreateView.
        patternView.setStealthMode(enabled);
    }

    public boolean isPatternComplete() {
        // Reports false before the view exists.
        return patternView != null && patternView.isPatternComplete();
    }

    public void setPrompt(String text) {
        if (promptView != null) {
            promptView.setText(text);
        }
    }

    public void setCredentialListener(PasswordListener credentialListener) {
        this.credentialListener = credentialListener;
    }

    @Override
    public void clearInput() {
        if (patternView != null) {
            patternView.clearPattern();
        }
    }

    @Override
    public void handleRedirect(int redirectId, PatternActivity.FlowType flow) {
        // The redirect reaches the view only in the VERIFY_AND_REDIRECT flow with a finished
        // pattern on the grid; every other case is ignored.
        if ((flow == PatternActivity.FlowType.VERIFY_AND_REDIRECT) && isPatternComplete() && patternView != null) {
            patternView.handleRedirect(redirectId);
        }
    }

    @Override
    public void showVerifyError() {
        // The grid shows the wrong mode and the prompt switches to the verify error text; the
        // drawn pattern is not cleared here.
        if (patternView != null) {
            patternView.setPatternMode(DisplayMode.Wrong);
        }
        setPrompt(getActivity().getString(R.string.applock_verify_pattern_error));
    }

    @Override
    public void showStepPrompt(int step, PatternActivity.FlowType flow) {
        // Step values other than these three leave both the grid and the prompt unchanged.
        switch (step) {
            case 1001: // set a new pattern, step 1
                // The first two steps clear the input so that the next drawing starts from an
                // empty grid.
                clearInput();
                // The two initial app lock flows get the descriptive prompt; all other flows get
                // the short one.
                if (flow == PatternActivity.FlowType.APP_LOCK_INIT || flow == PatternActivity.FlowType.APP_LOCK_INIT_2) {
                    setPrompt(getActivity().getResources().getString(R.string.applock_set_new_pattern_description));
                } else {
                    setPrompt(getActivity().getResources().getString(R.string.applock_set_new_pattern));
                }
                break;
            case 1002: // set a new pattern, step 2
                clearInput();
                setPrompt(getActivity().getResources().getString(R.string.applock_confirm_pattern));
                break;
            // Only changes the prompt and keeps whatever is drawn on the grid.
            case 1003:
                setPrompt(getActivity().getResources().getString(R.string.applock_draw_pattern));
                break;
        }
    }

    public void setFingerprintVisibility(int visibility) {
        if (fingerprintIcon != null) {
            fingerprintIcon.setVisibility(visibility);
        }
    }

    @Override
    public void updateFingerprintState(boolean fingerprintEnabled) {
        int fPrintVisibility;
        int promptMessageId;
        // Visibility and prompt are chosen together, so the prompt mentions the fingerprint
        // exactly when the icon is shown.
        if (fingerprintEnabled) {
            fPrintVisibility = View.VISIBLE;
            promptMessageId = R.string.applock_scan_fingerprint_or_draw_pattern;
        } else {
            fPrintVisibility = View.GONE;
            promptMessageId = R.string.applock_draw_pattern;
        }
        setFingerprintVisibility(fPrintVisibility);
        setPrompt(getResources().getString(promptMessageId));
    }
}
