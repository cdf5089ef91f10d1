package com.htc.pitroad;

import com.htc.pitroad.application.PitroadApplication;

/**
 * The manifest's application (PitroadApplication) as the host starts it: before the app's own
 * onCreate runs, the host is set up as the device the app is made for ({@link Device}).
 * robolectric.properties names it for every run.
 */
public class HostApplication extends PitroadApplication {

    @Override
    public void onCreate() {
        Device.setUp(this);
        com.htc.pitroad.servers.Servers.start();
        super.onCreate();
    }
}
