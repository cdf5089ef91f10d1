/*
 * Pairs an action code with an int action status, both stored unchecked. Constants 100 through 104
 * give callers named status values to compare against.
 */
package com.htc.cs.pconn;

public final class GiftStatusResponse {
    
    public static final int STATUS_PREPARING = 100;
    public static final int STATUS_DEACTIVATE = 101;
    public static final int STATUS_ACTIVATE = 102;
    public static final int STATUS_WAITING = 103;
    public static final int STATUS_PUBLISH = 104;
    
    public final String actionCode;
    public final int actionStatus;

    public GiftStatusResponse(String actionCode, int actionStatus) {
        
        this.actionCode = actionCode;
        this.actionStatus = actionStatus;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("actionCode=").append(actionCode).append(", ");
        s.append("actionStatus=").append(actionStatus);
        return s.toString();
    }
}
