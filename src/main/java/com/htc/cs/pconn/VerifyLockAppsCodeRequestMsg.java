package com.htc.cs.pconn;

import android.text.TextUtils;

/**
 * A class represents the lock apps verify code request data for those functions which needs verification code.
 * <p>
 * The {@code emailAddress} and {@code verifyCode} are required.
 */
public final class VerifyLockAppsCodeRequestMsg {
    //This class should be thread-safe.
    public final String emailAddress;
    public final String verifyCode;

    /**
     * Constructs an instance with the specified values.
     * @param emailAddress the email address value.
     * @param verifyCode the verify code value.
     * @throws IllegalArgumentException if any of the given required parameters ({@code emailAddress}, or {@code verifyCode}) is null or empty.
     */
    public VerifyLockAppsCodeRequestMsg(String emailAddress, String verifyCode) {
        // Both values are required; null or empty rejects.
        if (TextUtils.isEmpty(emailAddress) || TextUtils.isEmpty(verifyCode)) {
            throw new IllegalArgumentException("emailAddress or verifyCode can't be empty");
        }

        this.emailAddress = emailAddress;
        this.verifyCode = verifyCode;
    }

    @Override
    public String toString() {
        StringBuilder tmp = new StringBuilder();
        tmp.append("emailAddress=").append(this.emailAddress);
        tmp.append(", verifyCode=").append(this.verifyCode);
        return tmp.toString();
    }
}
