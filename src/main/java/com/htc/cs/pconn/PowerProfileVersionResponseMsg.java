package com.htc.cs.pconn;

/**
 * A class represents power profile version response data.
 * <p>
 * The {@code statusCode} represent the status of querying power version.<br>
 * The {@code version} represent the current database version.<br>
 */
public class PowerProfileVersionResponseMsg {
    // This class should be thread-safe.
    public final int statusCode;
    public final String version;

    /**
     * Constructs an instance with the specified values.
     * @param statusCode this status (for example, HTTP status code) that represents this querying.
     * @param version indicates current power profile database version
     */
    public PowerProfileVersionResponseMsg(int statusCode, String version) {
        this.statusCode = statusCode;
        this.version = version;
    }

    @Override
    public String toString() {
        StringBuilder tmp = new StringBuilder();
        tmp.append("statusCode=").append(this.statusCode);
        tmp.append(", version=").append(this.version);
        return tmp.toString();
    }
}
