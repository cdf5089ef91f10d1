/*
 * Contract shared by the pattern and PIN screens: callers read the lock type and drive prompts,
 * errors, input clearing and fingerprint display, while PasswordListener receives each entered
 * credential.
 */
package com.htc.pitroad.applock.ui.activities;

import com.htc.pitroad.applock.security.LockType;

/* package */ interface AuthScreen {

    interface PasswordListener {
        void onCredentialEntered(String pattern);
    }

    LockType getLockType();

    void setStealthMode(boolean enabled);

    void handleRedirect(int redirectId, PatternActivity.FlowType flow);

    void clearInput();

    void showVerifyError();

    void showStepPrompt(int state, PatternActivity.FlowType flow);

    void updateFingerprintState(boolean fingerprintEnabled);

}
