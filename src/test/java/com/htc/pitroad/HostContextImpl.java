package com.htc.pitroad;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's service binding, Robolectric's own with one wait: a worker thread that binds while
 * no application is there (a thread left by the previous test, as the next test's app starts)
 * waits for the application first. Robolectric's bound services take their own lock and then the
 * one that creating the application holds, while the app's onCreate binds holding the second, so
 * without the wait both threads could wait for ever. On the maker's phone, each context's
 * PackageManager is the maker's ({@link MakerPackageManager}). robolectric.properties names it.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContextImpl extends ShadowContextImpl {

    @RealObject
    private Context context;

    @Implementation
    protected PackageManager getPackageManager() {
        PackageManager host = reflector(ContextImplReflector.class, context).getPackageManager();
        if (host instanceof MakerPackageManager || "none".equals(Device.enhancer())) {
            return host;
        }
        PackageManager maker = new MakerPackageManager(context, host);
        ReflectionHelpers.setField(context, "mPackageManager", maker);
        return maker;
    }

    @ForType(className = ShadowContextImpl.CLASS_NAME)
    interface ContextImplReflector {
        @Direct
        PackageManager getPackageManager();
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        for (int waited = 0; waited < 10000 && RuntimeEnvironment.application == null
                && !RuntimeEnvironment.isMainThread(); waited += 10) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        return super.bindService(service, connection, flags);
    }
}
