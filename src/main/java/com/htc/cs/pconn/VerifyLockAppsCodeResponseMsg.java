package com.htc.cs.pconn;

/**
 * A class represents result of server verification.
 * <p>
 * The {@code statusCode} represent the status of server response.<br>
 * The {@code verifyResult} should be one of {@code PASS}, {@code FAIL} or {@code EXPIRE}. 
 */
public final class VerifyLockAppsCodeResponseMsg {
    // This class should be thread-safe.
    public final int statusCode;
    public static final int PASS = 0;
    public static final int FAIL = 1;
    /**
     * verifyResult is expected to be 0, 1 or 2.
     */
    public static final int EXPIRE = 2;
    public final int verifyResult;

    /**
     * Neither value is checked against these constants.
     */
    public VerifyLockAppsCodeResponseMsg(int statusCode, int verifyResult) {
        this.statusCode = statusCode;
        this.verifyResult = verifyResult;
    }

    @Override
    public String toString() {
        StringBuilder tmp = new StringBuilder();
        tmp.append("statusCode=").append(this.statusCode);
        tmp.append(", verifyResult=").append(this.verifyResult);
        return tmp.toString();
    }
}
