/*
 * Defines a Binder callback interface through which process updates (pid, uid, an optional state
 * and an optional RunningAppProcessInfo) are delivered, possibly across processes.
 * ProcessObserverStub is the receiving side: subclasses implement the two callbacks, and
 * onTransact decodes incoming parcels and calls them. ProcessObserverProxy is the sending side: it
 * writes the same fields into a parcel and transacts with code 1 for onProcessUpdate or 2 for
 * onProcessUpdateWithState. Both sides must keep the same field order: interface token, pid, uid,
 * state (code 2 only), then a 1/0 presence flag followed by the info when the flag is 1.
 */
package com.htc.lib2.pitroadhspenhancerlib;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * ProcessObserver interface.
 */
public interface PitroadHspProcessObserver extends IInterface {
    /**
     * notify process updated with action type
     * @param pid process id
     * @param uid: user id
     * @param state state type
     * @param info process info
     */
    void onProcessUpdateWithState(int pid, int uid, int state, RunningAppProcessInfo info)
            throws RemoteException;
    /**
     * notify process updated
     * @param pid: process id
     * @param uid: user id
     * @param info: process info
     */
    void onProcessUpdate(int pid, int uid, RunningAppProcessInfo info)
            throws RemoteException;

    /**
     * default implement of ProcessObserverStub.
     */
    abstract class ProcessObserverStub extends Binder implements PitroadHspProcessObserver {
        /**
         * constructor of ProcessObserverStub.
         */
        public ProcessObserverStub() {
            // Registers this object under the descriptor so that queryLocalInterface in the same
            // process returns it directly instead of a proxy.
            attachInterface(this, "com.htc.lib2.pitroadhspenhancerlib.IPitroadHSPProcessObserver");
        }

        /**
         * convert IBinder to IInterface
         *
         * @param binder : binder
         */
        public static PitroadHspProcessObserver asInterface(IBinder binder) {
            // A null binder yields null rather than a proxy around nothing.
            if (binder == null) {
                return null;
            } else {
                IInterface iin = binder.queryLocalInterface("com.htc.lib2.pitroadhspenhancerlib.IPitroadHSPProcessObserver");
                // In the owning process the local stub is returned and calls become plain Java
                // calls; from another process the binder is wrapped in a proxy that marshals each
                // call.
                return (iin != null && iin instanceof PitroadHspProcessObserver)  ? (PitroadHspProcessObserver) iin : new ProcessObserverProxy(binder);
            }
        }

        /**
         * get binder
         */
        public android.os.IBinder asBinder() {
            // The stub is itself the Binder, so it is handed out as-is.
            return this;
        }

        /**
         * handle incoming transaction
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean result = true;
            // Codes 1 and 2 match the codes the proxy passes to transact; the read order in each
            // case must mirror the proxy's write order exactly.
            switch (code) {
                case 1: {
                    // Checks the token written by writeInterfaceToken; a parcel that carries
                    // another descriptor is rejected before any field is read.
                    data.enforceInterface("com.htc.lib2.pitroadhspenhancerlib.IPitroadHSPProcessObserver");
                    int pid = data.readInt();
                    int uid =  data.readInt();
                    RunningAppProcessInfo info = null;
                    // The int is the presence flag: 0 means the sender passed null, so info stays
                    // null and no parcelable is read.
                    if (data.readInt() != 0) {
                        info = RunningAppProcessInfo.CREATOR.createFromParcel(data);
                    }
                    this.onProcessUpdate(pid, uid, info);
                    // Marks success so the caller's readException returns normally.
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.htc.lib2.pitroadhspenhancerlib.IPitroadHSPProcessObserver");
                    int pid = data.readInt();
                    int uid =  data.readInt();
                    int state =  data.readInt();
                    RunningAppProcessInfo info = null;
                    if (data.readInt() != 0) {
                        info = RunningAppProcessInfo.CREATOR.createFromParcel(data);
                    }
                    this.onProcessUpdateWithState(pid, uid, state, info);
                    reply.writeNoException();
                    break;
                }
                // Answers a descriptor query by writing the interface name into the reply.
                case 1598968902: {
                    reply.writeString("com.htc.lib2.pitroadhspenhancerlib.IPitroadHSPProcessObserver");
                    return true;
                }
                default: {
                    // Unknown codes fall through to Binder's default handling, whose return value
                    // is passed back.
                    result = super.onTransact(code, data, reply, flags);
                    break;
                }
            }
            return result;
        }

        /**
         * Client-side implementation that turns each callback into a transaction on the remote
         * binder.
         */
        private static class ProcessObserverProxy implements PitroadHspProcessObserver  {
            private IBinder remote;
            ProcessObserverProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onProcessUpdate(int pid, int uid, RunningAppProcessInfo info) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.htc.lib2.pitroadhspenhancerlib.IPitroadHSPProcessObserver");
                    data.writeInt(pid);
                    data.writeInt(uid);
                    if (info != null) {
                        data.writeInt(1);
                        info.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // Flags 0 makes the call synchronous: it waits until the remote onTransact
                    // returns, and readException then rethrows any exception the remote wrote into
                    // the reply.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    // Parcels come from a pool, so both are returned in finally even when transact
                    // or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onProcessUpdateWithState(int pid, int uid, int state, RunningAppProcessInfo info) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.htc.lib2.pitroadhspenhancerlib.IPitroadHSPProcessObserver");
                    data.writeInt(pid);
                    data.writeInt(uid);
                    // State goes between uid and the presence flag, matching the read order of
                    // case 2 in onTransact.
                    data.writeInt(state);
                    if (info != null) {
                        data.writeInt(1);
                        info.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
