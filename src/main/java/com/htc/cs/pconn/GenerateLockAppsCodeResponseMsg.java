/*
 * Pairs a status code with a generate result, both stored without checks. SUCCESS (0) and VERIFIED
 * (1) give callers named values to compare with; they match the first two constants of
 * GenerateCodeResponseMsg.
 */
package com.htc.cs.pconn;

public final class GenerateLockAppsCodeResponseMsg {
    
    public final static int SUCCESS  = 0;
    public final static int VERIFIED = 1;
    
    public final int statusCode;
    public final int generateResult;

    public GenerateLockAppsCodeResponseMsg(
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
