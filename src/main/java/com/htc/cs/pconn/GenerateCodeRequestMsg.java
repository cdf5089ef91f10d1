/*
 * Immutable request holding an action code, an email address and a resend flag. The constructor
 * throws IllegalArgumentException when either string is null or empty, and toString prints all
 * three as key=value pairs.
 */
package com.htc.cs.pconn;

import android.text.TextUtils;

public final class GenerateCodeRequestMsg {

    public final String actionCode;
    public final String emailAddress;
    /**
     * Primitive boolean, so it always has a value and needs no check.
     */
    public final boolean resend;

    public GenerateCodeRequestMsg(String actionCode, String emailAddress, boolean resend) {

        if (TextUtils.isEmpty(actionCode) ||
                TextUtils.isEmpty(emailAddress)) {
            throw new IllegalArgumentException("emailAddress or resend can't be empty");
        }

        this.actionCode = actionCode;
        this.emailAddress = emailAddress;
        this.resend = resend;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("actionCode=").append(actionCode).append(", ");
        s.append("emailAddress=").append(emailAddress).append(", ");
        s.append("resend=").append(resend);
        return s.toString();
    }

}
