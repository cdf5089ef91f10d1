/*
 * Immutable request holding an email address and a resend flag. A null or empty address raises
 * IllegalArgumentException before any field is set, and toString prints both fields.
 */
package com.htc.cs.pconn;

import android.text.TextUtils;

public final class GenerateLockAppsCodeRequestMsg {
    
    public final String emailAddress;
    public final boolean resend;

    public GenerateLockAppsCodeRequestMsg(String emailAddress, boolean resend) {

        if (TextUtils.isEmpty(emailAddress)) {
            throw new IllegalArgumentException("emailAddress can't be empty");
        }

        this.emailAddress = emailAddress;
        this.resend = resend;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("emailAddress=").append(emailAddress).append(", ");
        s.append("resend=").append(resend);
        return s.toString();
    }

}
