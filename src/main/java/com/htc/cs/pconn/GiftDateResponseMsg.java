/*
 * Holds a status code, a date result and three strings named activate, waiting and publish, all
 * stored as given. Because nothing is checked, any of the strings may be null. Named constants 0,
 * 10 and 11 give callers values to compare the codes with. toString prints the two ints first,
 * then the three strings.
 */
package com.htc.cs.pconn;

public final class GiftDateResponseMsg {
    
    public final static int SUCCESS        = 0;
    public final static int NOT_ACTIVATE   = 10;
    public final static int INVALID_ACTION = 11;
    
    public final String activate;
    public final String waiting;
    public final String publish;
    public final int statusCode;
    public final int dateResult;

    /**
     * Arguments come ints first, then activate, waiting and publish, which is the same order
     * toString prints them in.
     */
    public GiftDateResponseMsg(
            int statusCode, int dateResult, String activate, String waiting, String publish) {
        
        this.statusCode = statusCode;
        this.dateResult = dateResult;
        
        this.activate = activate;
        this.waiting = waiting;
        this.publish = publish;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("statusCode=").append(statusCode).append(", ");
        s.append("dateResult=").append(dateResult).append(", ");
        s.append("activate=").append(activate).append(", ");
        s.append("waiting=").append(waiting).append(", ");
        s.append("publish=").append(publish);
        return s.toString();
    }
}
