/*
 * Pairs a status code with a GiftStatusResponse payload, neither checked; toString embeds the
 * payload's own string, or "null" when the payload is absent.
 */
package com.htc.cs.pconn;

public final class GiftStatusResponseMsg {
    
    public final GiftStatusResponse  giftStatusResponse;
    public final int                 statusCode;

    public GiftStatusResponseMsg(int statusCode, GiftStatusResponse giftStatusResponse) {
        this.statusCode = statusCode;
        this.giftStatusResponse = giftStatusResponse;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("statusCode=").append(statusCode).append(", ");
        s.append("giftStatusResponse=").append(giftStatusResponse);
        return s.toString();
    }
}
