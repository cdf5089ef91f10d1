/*
 * Holds an unstable content provider client for one URI. The client is acquired on first use and
 * released after 30 seconds without use by a timer on a shared background handler thread. Insert
 * and call retry once after a dead provider by acquiring a fresh client; a second failure closes
 * the client and returns null. Public methods and the release task all lock the instance, so the
 * timed close cannot run in the middle of a call.
 */
package com.htc.BiLogClient.logging;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;

import java.util.concurrent.TimeUnit;

public class ProviderClient
{
    private static final String tag;
    
    static {
        tag = "[" + ProviderClient.class.getSimpleName() + "]";
    }

    private static final long timeoutMillis;
    static {
        timeoutMillis = TimeUnit.SECONDS.toMillis(30L);
    }

    private static HandlerThread handlerThread = null;
    private static Handler handler = null;
    /**
     * One handler thread, created on first construction, serves the release timers of every
     * instance.
     */
    private static synchronized void ensureHandler()
    {
        if (handler == null) {
            handlerThread = new HandlerThread("BiPvdHelper");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
    }
    
    private final Uri uri;
    private ContentProviderClient providerClient = null;
    private Runnable releaseTask = new Runnable()
    {
        public void run()
        {
            // Runs on the handler thread; close is synchronized, so it waits for any call in
            // progress.
            ProviderClient.this.close();
        }
    };
    
    public ProviderClient(Uri uri)
    {
        ensureHandler();
        this.uri = uri;
    }
    
    public synchronized Uri insert(Context context, ContentValues values)
        throws RemoteException
    {
        return insert(context, uri, values);
    }

    /**
     * The uri argument is the target of the insert, while the client and the log messages use the
     * URI given to the constructor. RemoteExceptions other than a dead provider reach the caller.
     */
    public synchronized Uri insert(Context context, Uri uri, ContentValues values)
        throws RemoteException
    {
        Uri result = null;

        ensureClient(context);
        
        // A null client means the URI could not be resolved to a provider.
        if (providerClient == null)
        {
            Logger.warn(tag, "Unable to resolve uri " + this.uri.toString());
            return null;
        }
        
        try
        {
            result = providerClient.insert(uri, values);
        }
        catch (DeadObjectException ex)
        {
            // Reconnect and retry
            Logger.trace(tag, "Content provider is dead for " + this.uri.toString());
            reconnect(context);
            if (providerClient == null)
            {
                Logger.warn(tag, "Unable to resolve uri " + this.uri.toString());
                return null;
            }
            try
            {
                result = providerClient.insert(uri, values);
            }
            catch (DeadObjectException e)
            {
                Logger.error(tag, "Content provider is unstable for " + this.uri.toString(), e);
                // Closing drops the failed client, so the next call acquires a new one.
                close();
            }
        }

        return result;
    }

    public synchronized Bundle call(Context context, String method, String arg, Bundle extras)
        throws RemoteException
    {
        Bundle bundle = null;
        
        ensureClient(context);
        if (providerClient == null) {
            Logger.warn(tag, "Unable to resolve uri " + uri.toString());
        } else {
            try
            {
                bundle = providerClient.call(method, arg, extras);
            }
            catch (DeadObjectException ex)
            {
                // Reconnect and retry
                Logger.trace(tag, "Content provider is dead for calling " + method + " on " + uri.toString());
                reconnect(context);
                if (providerClient == null) {
                    Logger.warn(tag, "Unable to resolve uri " + uri.toString());
                    return null;
                }
                try
                {
                    bundle = providerClient.call(method, arg, extras);
                }
                catch (DeadObjectException e)
                {
                    Logger.error(tag, "Content provider is unstable for " + uri.toString(), e);
                    close();
                }
            }
        }
        return bundle;
    }

    @SuppressWarnings("deprecation")
    public synchronized void close()
    {
        // Exceptions while closing are ignored, and the field is always cleared so ensureClient
        // acquires again next time.
        if (providerClient != null)
        {
            try
            {
                Logger.trace(tag, "Close provider client of " + uri.toString());
                if (Build.VERSION.SDK_INT >= 24) {
                    providerClient.close();
                } else {
                    providerClient.release();
                }
            }
            catch (Exception ignored)
            { /* */ }
            providerClient = null;
        }
    }

    private synchronized void scheduleRelease()
    {
        // Each use pushes the release back. For example, uses at 0 and 20 seconds close the client
        // at 50 seconds.
        handler.removeCallbacks(releaseTask);
        if (timeoutMillis > 0L) {
            handler.postDelayed(releaseTask, timeoutMillis);
        } else {
            handler.post(releaseTask);
        }
    }

    private synchronized void ensureClient(Context context)
    {
        // An existing client is reused as it is, even if its provider died since the last call;
        // dead providers are handled by the retry in insert and call.
        if (providerClient == null)
        {
            providerClient = context.getContentResolver().acquireUnstableContentProviderClient(uri);
        }
        scheduleRelease();
    }

    private synchronized void reconnect(Context context)
    {
        // Unlike ensureClient, this discards the current client before acquiring, because the
        // current one is known to be dead.
        close();
        providerClient = context.getContentResolver().acquireUnstableContentProviderClient(uri);
        scheduleRelease();
    }
}
