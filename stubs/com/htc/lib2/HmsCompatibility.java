// Stand-in for the maker's HMS compatibility check (com.htc.lib2.HmsCompatibility), which is not
// served. The maker's service app is absent from this device, so the check answers that it is
// not installed.
package com.htc.lib2;

import android.content.Context;

public final class HmsCompatibility {

    public enum Status {
        COMPATIBLE,
        HMS_APP_UPDATE_REQUIRED,
        HMS_APP_NOT_INSTALLED
    }

    private HmsCompatibility() {
    }

    public static Status check(Context context) {
        return Status.HMS_APP_NOT_INSTALLED;
    }
}
