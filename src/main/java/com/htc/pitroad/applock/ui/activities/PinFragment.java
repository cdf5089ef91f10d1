/*
 * Shows a PIN keypad with four digit circles, a title line and a fingerprint icon, and implements
 * AuthScreen for the PIN lock type. onCreateView hands the keypad and circles to a
 * PinPadController, whose entered PINs go through pinListener to the listener set with
 * setCredentialListener. Prompts are fixed English strings, and stealth mode and redirects have no
 * effect here.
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
import com.htc.pitroad.applock.ui.pin.PinCircleView;
import com.htc.pitroad.applock.ui.pin.PinKeyboard;
import com.htc.pitroad.applock.ui.pin.PinPadController;
import com.htc.pitroad.applock.ui.pin.PinPadController.OnPinEnteredListener;
import com.htc.pitroad.applock.util.AppLockLog;

/**
 * Fragment that holds the pin view.
 */
public class PinFragment extends Fragment implements AuthScreen {

    // the prompt for the pin view
    private TextView titleView = null;

    // the credential listener
    private PasswordListener credentialListener = null;

    // the pin controller
    private PinPadController pinController = null;

    // the fingerprint icon
    private ImageView fingerprintIcon;

    @Override
    public LockType getLockType() {
        return LockType.PIN;
    }

    // the pin listener
    private OnPinEnteredListener pinListener = new OnPinEnteredListener() {
        @Override
        public void onPinEntered(String credential) {
            // Entered PINs are dropped while no credential listener is set.
            if (credentialListener != null) {
                credentialListener.onCredentialEntered(credential);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater savedInstanceState, ViewGroup container, Bundle v) {
        AppLockLog.logInfo("pin fragment onCreateView");
        // Here savedInstanceState is the LayoutInflater and v is the saved state bundle.
        View rootView = savedInstanceState.inflate(
                R.layout.applock_fragment_pin, container, false);
        titleView = (TextView) rootView.findViewById(R.id.pin_title);
        PinKeyboard pinKeyboard = (PinKeyboard) rootView.findViewById(R.id.number_keyboard);
        PinCircleView first = (PinCircleView) rootView.findViewById(R.id.first_pin_digit);
        PinCircleView second = (PinCircleView) rootView.findViewById(R.id.second_pin_digit);
        PinCircleView third = (PinCircleView) rootView.findViewById(R.id.third_pin_digit);
        PinCircleView fourth = (PinCircleView) rootView.findViewById(R.id.fourth_pin_digit);

        // A new controller is made on each view inflation and replaces any earlier one, so
        // clearInput acts on the current keypad.
        pinController = new PinPadController(pinKeyboard, first, second, third, fourth);
        pinController.setPinListener(pinListener);
        fingerprintIcon = (ImageView)rootView.findViewById(R.id.applock_fingerprint_icon);
        return rootView;
    }

    @Override
    public void setStealthMode(boolean enabled) {
        // This is not supported with PIN
    }

    /**
     * Redirects are ignored for PIN, whatever the flow.
     */
    @Override
    public void handleRedirect(int redirectId, PatternActivity.FlowType flow) {
        // no usage
    }

    public void setPrompt(String text) {
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    public void setCredentialListener(PasswordListener credentialListener) {
        this.credentialListener = credentialListener;
    }

    @Override
    public void clearInput() {
        // Does nothing before onCreateView has created the controller.
        if (pinController != null) {
            pinController.clear();
        }
    }

    @Override
    public void showVerifyError() {
        // need to use resource string
        String message = "Try again";
        // The error text is set before the entry is cleared; unlike the pattern screen, this
        // screen clears the input on every verify error.
        setPrompt(message);
        clearInput();
    }

    @Override
    public void showStepPrompt(int step, PatternActivity.FlowType flow) {
        // need to use resource strings
        String message = null;
        // Step values other than the three below leave the prompt as it is.
        switch (step) {
            case 1001: // set a new pin, step 1
                clearInput();
                message = "Enter an unlock PIN to protect the apps you select";
                setPrompt(message);
                break;
            case 1002: // set a new pin, step 2
                clearInput();
                message = "Enter PIN again to confirm";
                setPrompt(message);
                break;
            // Shows the same text as the second step but does not clear the entered digits.
            case 1003:
                message = "Enter PIN again to confirm";
                setPrompt(message);
                break;
        }
    }

    /**
     * Takes a View visibility constant and is ignored before onCreateView.
     */
    public void setFingerprintVisibility(int visibility) {
        if (fingerprintIcon != null) {
            fingerprintIcon.setVisibility(visibility);
        }
    }

    @Override
    public void updateFingerprintState(boolean fingerprintEnabled) {
        int fPrintVisibility;
        String message;
        // The prompt is picked together with the icon visibility, so the fingerprint is mentioned
        // only while the icon shows.
        if (fingerprintEnabled) {
            fPrintVisibility = View.VISIBLE;
            message = "Scan fingerprint or enter PIN to unlock";
        } else {
            fPrintVisibility = View.GONE;
            message = "Enter PIN to unlock";

        }
        setFingerprintVisibility(fPrintVisibility);
        setPrompt(message);
    }
}
