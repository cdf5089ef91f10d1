/*
 * Holds two ints, a status code and a generate result, stored without checks. The public constants
 * 0, 1, 10 and 11 give callers named values to compare these codes with.
 */
package com.htc.cs.pconn;

public final class GenerateCodeResponseMsg {
    
    public final static int SUCCESS        = 0;
    public final static int VERIFIED       = 1;
    public final static int NOT_ACTIVATE   = 10;
    public final static int INVALID_ACTION = 11;

    public final int statusCode;
    public final int generateResult;

    public GenerateCodeResponseMsg(
            int statusCode, int generateResult) {
        
        this.statusCode = statusCode;
        this.generateResult = generateResult;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("statusCode=").append(statusCode).append(", ");
        s.append("generateResult=").append(generateResult);
        return s.toString();
    }
}
