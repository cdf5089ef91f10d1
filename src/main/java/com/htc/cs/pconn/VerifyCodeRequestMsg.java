package com.htc.cs.pconn;

import android.text.TextUtils;

/**
 * A class represents the request data for actions
 * which use email address and verification code to verify.
 * <p>
 * The {@code actionCode} is required.<br>
 * The {@code emailAddress} is required.<br>
 * The {@code verifyCode} is required.
 */
public final class VerifyCodeRequestMsg {
    //This class should be thread-safe.
    public final String actionCode;
    public final String emailAddress;
    public final String verifyCode;

    /**
     * Constructs an instance with the specified values.
     * @param actionCode the action code value.
     * @param emailAddress the email address value.
     * @param verifyCode the verify code value.
     * @throws IllegalArgumentException if any of the given required parameters ({@code actionCode}, {@code emailAddress} or {@code verifyCode}) is null or empty.
     */
    public VerifyCodeRequestMsg(String actionCode, String emailAddress, String verifyCode) {
        // All three values are required; null or empty rejects.
        if (TextUtils.isEmpty(actionCode) || TextUtils.isEmpty(emailAddress)
                || TextUtils.isEmpty(verifyCode)) {
            throw new IllegalArgumentException("emailAddress or verifyCode can't be empty");
        }

        this.actionCode = actionCode;
        this.emailAddress = emailAddress;
        this.verifyCode = verifyCode;
    }

    @Override
    public String toString() {
        StringBuilder tmp = new StringBuilder();
        tmp.append("actionCode=").append(this.actionCode);
        tmp.append(", emailAddress=").append(this.emailAddress);
        tmp.append(", verifyCode=").append(this.verifyCode);

        return tmp.toString();
    }
}
