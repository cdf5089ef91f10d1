// Stand-in for the Facebook SDK's entry point (com.facebook.FacebookSdk); the share SDK is an AAR
// outside the build. It keeps the application context it is initialized with.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
