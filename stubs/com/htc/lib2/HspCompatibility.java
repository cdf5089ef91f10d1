// Stand-in for the maker's HSP compatibility check (com.htc.lib2.HspCompatibility), which is not
// served. The maker's service app is absent from this device, so the check answers that it is
// not installed.
package com.htc.lib2;

import android.content.Context;

public final class HspCompatibility {

    public enum Status {
        COMPATIBLE,
        HMS_APP_UPDATE_REQUIRED,
        HMS_APP_NOT_INSTALLED
    }

    private HspCompatibility() {
    }

    public static Status getStatus(Context context) {
        return Status.HMS_APP_NOT_INSTALLED;
    }
}
