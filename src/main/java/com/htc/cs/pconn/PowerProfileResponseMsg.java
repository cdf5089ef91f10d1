package com.htc.cs.pconn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A class represents power profile response data of all the apps.
 * <p>
 * The {@code statusCode} represent the status of querying power database.<br>
 * The {@code appPowerResponseList} should be an unmodifiable list.
 */
public class PowerProfileResponseMsg {
    // This class should be thread-safe.
    public final int statusCode;

    public final List<PowerProfileResponse> appPowerResponseList;

    /**
     * Constructs an instance with the specified values.
     * @param statusCode this status (for example, HTTP status code) that represents this querying.
     * @param appPowerResponseList a list of {@link PowerProfileResponse}.
     */
    public PowerProfileResponseMsg(int statusCode,
            List<PowerProfileResponse> appPowerResponseList) {
        // statusCode is stored as given, without range checks.
        this.statusCode = statusCode;

        // Make sure appPowerResponseList don't be changed outside this class
        this.appPowerResponseList = Collections
                .unmodifiableList(new ArrayList<PowerProfileResponse>(
                        appPowerResponseList));
    }

    @Override
    public String toString() {
        StringBuilder tmp = new StringBuilder();
        tmp.append("statusCode=").append(statusCode);
        tmp.append(", appPowerResponseList=").append(appPowerResponseList);
        return tmp.toString();
    }
}
