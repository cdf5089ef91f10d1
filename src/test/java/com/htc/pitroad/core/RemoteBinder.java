package com.htc.pitroad.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A binder as a client in another process sees it: it hands out no local interface, so every call
 * is marshalled through a Parcel and reaches the target's onTransact.
 */
final class RemoteBinder extends Binder {

    private final IBinder target;

    RemoteBinder(IBinder target) {
        this.target = target;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return target.transact(code, data, reply, flags);
    }
}
