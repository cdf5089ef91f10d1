/*
 * Calls a remote lock-apps code service, either to generate a code for an email or to verify one.
 * Each call builds a new ConnectionManager on the shared base URL and returns the response message
 * unchanged. The base URL comes from a system property lookup that is given a default value.
 */
package com.htc.pitroad.applock.util;

import android.content.Context;

import com.htc.cs.pconn.ConnectionManager;
import com.htc.cs.pconn.GenerateLockAppsCodeRequestMsg;
import com.htc.cs.pconn.GenerateLockAppsCodeResponseMsg;
import com.htc.cs.pconn.VerifyLockAppsCodeRequestMsg;
import com.htc.cs.pconn.VerifyLockAppsCodeResponseMsg;
import com.htc.lib.build.BuildFlags;
import com.htc.pitroad.gift.util.GiftUtils;

public class LockCodeClient {
    /**
     * Resolved once at class load: debug ROMs read the alternate property name and other builds
     * read the regular one. A property changed later takes effect only after the process restarts.
     */
    private static final String baseUrl = BuildFlags.isDebugRom ? GiftUtils.getSystemProperty("com.htc.pitroad.lockcodeserver_alt", "https://lockcode-alt.example") : GiftUtils.getSystemProperty("com.htc.pitroad.lockcodeserver", "https://lockcode.example");
    private static final com.google.gson.Gson gson = new com.google.gson.Gson();

    public static GenerateLockAppsCodeResponseMsg generateLockAppsCode(Context context,
                                                                       GenerateLockAppsCodeRequestMsg requestMsg) {
        GenerateLockAppsCodeResponseMsg responseMsg = null;
        // A new ConnectionManager is built for every request. Whatever it returns, including null,
        // is passed back without checks.
        responseMsg = new ConnectionManager(baseUrl, false, false).generateLockAppsCodeForEmail(
                context,
                requestMsg);

        return responseMsg;
    }

    public static VerifyLockAppsCodeResponseMsg verifyLockAppsCode(Context context,
                                                                   VerifyLockAppsCodeRequestMsg requestMsg) {
        VerifyLockAppsCodeResponseMsg responseMsg = null;
        // Same pattern as generateLockAppsCode, but with the verify request and response types.
        responseMsg = new ConnectionManager(baseUrl, false, false).verifyLockAppsCodeForEmail(context,
                                                                                              requestMsg);

        return responseMsg;
    }

}
