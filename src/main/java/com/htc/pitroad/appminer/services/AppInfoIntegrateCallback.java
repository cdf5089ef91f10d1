/*
 * Defines the Binder callback through which a scan reports to a listener: its start, a progress
 * count, each app's info, its end, or an error code. It follows the AIDL generated layout.
 * CallbackStub is the receiving side: a subclass implements the five methods, and onTransact
 * unpacks each transaction code into a call. CallbackProxy is the sending side: it wraps a remote
 * IBinder and marshals each call into a Parcel and a blocking transact. asInterface chooses
 * between the local object and a proxy, and both sides must agree on the descriptor string and the
 * transaction numbers.
 */
package com.htc.pitroad.appminer.services;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Through a proxy, any of these calls can throw RemoteException, for example when the remote
 * process has died.
 */
public interface AppInfoIntegrateCallback extends IInterface {

    void onScanStart() throws RemoteException;

    void onProgress(int pkgCount) throws RemoteException;

    void onAppInfoUpdate(AppInformation appInfo) throws RemoteException;

    void onScanEnd() throws RemoteException;

    void onError(int resultCode) throws RemoteException;
    /**
     * A subclass implements the five callbacks, and the instance is itself a Binder that can be
     * handed to the other side.
     */
    abstract class CallbackStub extends android.os.Binder implements AppInfoIntegrateCallback {

        public CallbackStub() {
            // Registers this object under the descriptor, so queryLocalInterface in the same
            // process returns it directly.
            this.attachInterface(this, "com.htc.pitroad.appminer.services.IAppInfoServiceIntegrateCB");
        }

        /**
         * null gives null; a Binder from the same process is returned as itself and skips
         * parcelling; anything else is wrapped in a proxy.
         */
        public static AppInfoIntegrateCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface("com.htc.pitroad.appminer.services.IAppInfoServiceIntegrateCB");
            if (((iin != null) && (iin instanceof AppInfoIntegrateCallback))) {
                return ((AppInfoIntegrateCallback) iin);
            }
            return new CallbackProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }


        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's descriptor query without calling any callback.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.htc.pitroad.appminer.services.IAppInfoServiceIntegrateCB");
                    return true;
                }

                case TRANSACTION_onScanStart: {
                    // Checks the token that the proxy wrote with writeInterfaceToken; a mismatch
                    // throws SecurityException before the callback runs.
                    data.enforceInterface("com.htc.pitroad.appminer.services.IAppInfoServiceIntegrateCB");
                    this.onScanStart();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onProgress: {
                    data.enforceInterface("com.htc.pitroad.appminer.services.IAppInfoServiceIntegrateCB");
                    int pkgProgressed = data.readInt();
                    this.onProgress(pkgProgressed);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onAppInfoUpdate: {
                    data.enforceInterface("com.htc.pitroad.appminer.services.IAppInfoServiceIntegrateCB");
                    AppInformation appInfo;
                    // A leading int marks presence, 0 for null and nonzero for an object that
                    // follows, matching the 1 or 0 the proxy writes.
                    if ((0 != data.readInt())) {
                        // The parcel carries only the package name, timestamp and app name, so the
                        // rebuilt object has version "NULL" and flagged false.
                        appInfo = AppInformation.CREATOR.createFromParcel(data);
                    } else {
                        appInfo = null;
                    }
                    this.onAppInfoUpdate(appInfo);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onScanEnd: {
                    data.enforceInterface("com.htc.pitroad.appminer.services.IAppInfoServiceIntegrateCB");
                    this.onScanEnd();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onError: {
                    data.enforceInterface("com.htc.pitroad.appminer.services.IAppInfoServiceIntegrateCB");
                    int resultCode = data.readInt();
                    this.onError(resultCode);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    break;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class CallbackProxy implements AppInfoIntegrateCallback {
            private android.os.IBinder mRemote;

            CallbackProxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }


            @Override
            public void onAppInfoUpdate(AppInformation appInfo) throws android.os.RemoteException {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // throws.
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.htc.pitroad.appminer.services.IAppInfoServiceIntegrateCB");
                    if ((appInfo != null)) {
                        data .writeInt(1);
                        appInfo.writeToParcel(data, 0);
                    }
                    else {
                        data .writeInt(0);
                    }
                    // Flags 0 make a synchronous call that blocks until the remote onTransact
                    // returns; readException then rethrows any exception the remote side reported.
                    mRemote.transact(TRANSACTION_onAppInfoUpdate, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onScanStart() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.htc.pitroad.appminer.services.IAppInfoServiceIntegrateCB");
                    mRemote.transact(TRANSACTION_onScanStart, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onScanEnd() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.htc.pitroad.appminer.services.IAppInfoServiceIntegrateCB");
                    mRemote.transact(TRANSACTION_onScanEnd, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onProgress(int pkgCount) throws android.os.RemoteException {

                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.htc.pitroad.appminer.services.IAppInfoServiceIntegrateCB");
                    // Fields must be written in the order onTransact reads them.
                    data.writeInt(pkgCount);
                    mRemote.transact(TRANSACTION_onProgress, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void onError(int resultCode) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.htc.pitroad.appminer.services.IAppInfoServiceIntegrateCB");
                    data.writeInt(resultCode);
                    mRemote.transact(TRANSACTION_onError, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, for example onProgress is
         * FIRST_CALL_TRANSACTION + 3; the offset order differs from the declaration order, and
         * only these values have to match on both sides.
         */
        static final int TRANSACTION_onAppInfoUpdate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onScanStart = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onScanEnd = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onProgress = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onError = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);

    }
}
