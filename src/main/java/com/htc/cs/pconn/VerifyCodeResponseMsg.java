package com.htc.cs.pconn;

/**
 * A class represents result of server verification.
 * <p>
 * The {@code statusCode} represent the status of server response.<br>
 * The {@code verifyResult} should be one of {@code PASS}, {@code FAIL}, {@code NOT_ACTIVATE} or {@code INVALID_ACTION}. 
 */
public final class VerifyCodeResponseMsg {
    //This class should be thread-safe.
    public final int statusCode;
    /**
     * Values are not consecutive: 0, 1, 10, 11.
     */
    public static final int PASS = 0;
    public static final int FAIL = 1;
    public static final int NOT_ACTIVATE = 10;
    public static final int INVALID_ACTION = 11;
    public final int verifyResult;

    /**
     * verifyResult is stored as given and not checked against the constants.
     */
    public VerifyCodeResponseMsg(int statusCode, int verifyResult) {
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
