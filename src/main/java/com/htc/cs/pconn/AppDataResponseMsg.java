/*
 * Pairs a status code with an AppDataResponse payload, neither checked; toString embeds the
 * payload's own string, or "null" when the payload is absent.
 */
package com.htc.cs.pconn;

public final class AppDataResponseMsg {
    
    public final AppDataResponse  appDataResponse;
    public final int              statusCode;

    public AppDataResponseMsg(int statusCode, AppDataResponse appDataResponse) {
        this.statusCode = statusCode;
        this.appDataResponse = appDataResponse;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("statusCode=").append(statusCode).append(", ");
        s.append("appDataResponse=").append(appDataResponse);
        return s.toString();
    }
}
