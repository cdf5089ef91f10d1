// Stand-in for the enhancer library's binder interface
// (com.htc.lib2.pitroadhspenhancerlib.IPitroadHSPEnhancerService), which is not served. The
// enhancer is another app, bound by util/HspBridge and appminer's EnhancerServiceManager; this
// interface holds the union of the methods they call, in the AIDL form: Stub.asInterface, a
// Proxy for a remote binder and one transaction code per method.
package com.htc.lib2.pitroadhspenhancerlib;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.pm.IPackageDataObserver;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IPitroadHSPEnhancerService extends IInterface {

    boolean isEnabled() throws RemoteException;

    void addPackage(String packageName) throws RemoteException;

    void flush() throws RemoteException;

    List<RunningAppProcessInfo> getRunningProcesses() throws RemoteException;

    void setPackageEnabled(String packageName, boolean value) throws RemoteException;

    void setPackageLocked(String packageName, boolean value) throws RemoteException;

    long getCacheSize(int type) throws RemoteException;

    boolean addPackages(List<String> names) throws RemoteException;

    void clearPackageData(List<String> names, IPackageDataObserver observer) throws RemoteException;

    boolean containsPackage(String name) throws RemoteException;

    boolean isPackageExcluded(String name) throws RemoteException;

    boolean isPackageBlocked(String packageName) throws RemoteException;

    boolean isPackageProtected(String packageName) throws RemoteException;

    boolean isPackageEnabled(String packageName) throws RemoteException;

    boolean checkPermission(int uid, String packageName) throws RemoteException;

    boolean checkPermission() throws RemoteException;

    List<PowerUsageSipper> getPowerUsageList(int type) throws RemoteException;

    void registerCallback(PitroadHspProcessObserver callback) throws RemoteException;

    void unregisterCallback(PitroadHspProcessObserver callback) throws RemoteException;

    String getDescription() throws RemoteException;

    /**
     * Service side: a binder whose transactions call the methods above.
     */
    abstract class Stub extends Binder implements IPitroadHSPEnhancerService {
        private static final String DESCRIPTOR =
                "com.htc.lib2.pitroadhspenhancerlib.IPitroadHSPEnhancerService";

        static final int TRANSACTION_isEnabled = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_addPackage = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_flush = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getRunningProcesses = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setPackageEnabled = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_setPackageLocked = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getCacheSize = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_addPackages = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_clearPackageData = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_containsPackage = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_isPackageExcluded = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_isPackageBlocked = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_isPackageProtected = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_isPackageEnabled = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_checkPackagePermission = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_checkPermission = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_getPowerUsageList = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_getDescription = IBinder.FIRST_CALL_TRANSACTION + 19;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the binder lives in this process, else a proxy; null for null.
         */
        public static IPitroadHSPEnhancerService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IPitroadHSPEnhancerService) {
                return (IPitroadHSPEnhancerService) iin;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_isEnabled || code > TRANSACTION_getDescription) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_isEnabled: {
                    boolean result = isEnabled();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_addPackage: {
                    addPackage(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_flush: {
                    flush();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getRunningProcesses: {
                    List<RunningAppProcessInfo> result = getRunningProcesses();
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_setPackageEnabled: {
                    String packageName = data.readString();
                    setPackageEnabled(packageName, data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setPackageLocked: {
                    String packageName = data.readString();
                    setPackageLocked(packageName, data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getCacheSize: {
                    long result = getCacheSize(data.readInt());
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }
                case TRANSACTION_addPackages: {
                    boolean result = addPackages(data.createStringArrayList());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_clearPackageData: {
                    List<String> names = data.createStringArrayList();
                    IPackageDataObserver observer =
                            IPackageDataObserver.Stub.asInterface(data.readStrongBinder());
                    clearPackageData(names, observer);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_containsPackage: {
                    boolean result = containsPackage(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isPackageExcluded: {
                    boolean result = isPackageExcluded(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isPackageBlocked: {
                    boolean result = isPackageBlocked(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isPackageProtected: {
                    boolean result = isPackageProtected(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isPackageEnabled: {
                    boolean result = isPackageEnabled(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_checkPackagePermission: {
                    int uid = data.readInt();
                    boolean result = checkPermission(uid, data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_checkPermission: {
                    boolean result = checkPermission();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getPowerUsageList: {
                    List<PowerUsageSipper> result = getPowerUsageList(data.readInt());
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    registerCallback(PitroadHspProcessObserver.ProcessObserverStub
                            .asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    unregisterCallback(PitroadHspProcessObserver.ProcessObserverStub
                            .asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getDescription: {
                    String result = getDescription();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side for a binder in another process: each call writes its arguments, sends the
         * method's transaction code and reads the reply.
         */
        private static class Proxy implements IPitroadHSPEnhancerService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Sends a call whose arguments are already in data and returns the reply, positioned
             * after the exception header. The caller recycles both parcels.
             */
            private void call(int code, Parcel data, Parcel reply) throws RemoteException {
                remote.transact(code, data, reply, 0);
                reply.readException();
            }

            private boolean callForBoolean(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    call(code, data, reply);
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private void callForNothing(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    call(code, data, reply);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private static Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private static Parcel start(String text) {
                Parcel data = start();
                data.writeString(text);
                return data;
            }

            @Override
            public boolean isEnabled() throws RemoteException {
                return callForBoolean(TRANSACTION_isEnabled, start());
            }

            @Override
            public void addPackage(String packageName) throws RemoteException {
                callForNothing(TRANSACTION_addPackage, start(packageName));
            }

            @Override
            public void flush() throws RemoteException {
                callForNothing(TRANSACTION_flush, start());
            }

            @Override
            public List<RunningAppProcessInfo> getRunningProcesses() throws RemoteException {
                Parcel data = start();
                Parcel reply = Parcel.obtain();
                try {
                    call(TRANSACTION_getRunningProcesses, data, reply);
                    return reply.createTypedArrayList(RunningAppProcessInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setPackageEnabled(String packageName, boolean value) throws RemoteException {
                Parcel data = start(packageName);
                data.writeInt(value ? 1 : 0);
                callForNothing(TRANSACTION_setPackageEnabled, data);
            }

            @Override
            public void setPackageLocked(String packageName, boolean value) throws RemoteException {
                Parcel data = start(packageName);
                data.writeInt(value ? 1 : 0);
                callForNothing(TRANSACTION_setPackageLocked, data);
            }

            @Override
            public long getCacheSize(int type) throws RemoteException {
                Parcel data = start();
                data.writeInt(type);
                Parcel reply = Parcel.obtain();
                try {
                    call(TRANSACTION_getCacheSize, data, reply);
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean addPackages(List<String> names) throws RemoteException {
                Parcel data = start();
                data.writeStringList(names);
                return callForBoolean(TRANSACTION_addPackages, data);
            }

            @Override
            public void clearPackageData(List<String> names, IPackageDataObserver observer)
                    throws RemoteException {
                Parcel data = start();
                data.writeStringList(names);
                data.writeStrongBinder(observer != null ? observer.asBinder() : null);
                callForNothing(TRANSACTION_clearPackageData, data);
            }

            @Override
            public boolean containsPackage(String name) throws RemoteException {
                return callForBoolean(TRANSACTION_containsPackage, start(name));
            }

            @Override
            public boolean isPackageExcluded(String name) throws RemoteException {
                return callForBoolean(TRANSACTION_isPackageExcluded, start(name));
            }

            @Override
            public boolean isPackageBlocked(String packageName) throws RemoteException {
                return callForBoolean(TRANSACTION_isPackageBlocked, start(packageName));
            }

            @Override
            public boolean isPackageProtected(String packageName) throws RemoteException {
                return callForBoolean(TRANSACTION_isPackageProtected, start(packageName));
            }

            @Override
            public boolean isPackageEnabled(String packageName) throws RemoteException {
                return callForBoolean(TRANSACTION_isPackageEnabled, start(packageName));
            }

            @Override
            public boolean checkPermission(int uid, String packageName) throws RemoteException {
                Parcel data = start();
                data.writeInt(uid);
                data.writeString(packageName);
                return callForBoolean(TRANSACTION_checkPackagePermission, data);
            }

            @Override
            public boolean checkPermission() throws RemoteException {
                return callForBoolean(TRANSACTION_checkPermission, start());
            }

            @Override
            public List<PowerUsageSipper> getPowerUsageList(int type) throws RemoteException {
                Parcel data = start();
                data.writeInt(type);
                Parcel reply = Parcel.obtain();
                try {
                    call(TRANSACTION_getPowerUsageList, data, reply);
                    return reply.createTypedArrayList(PowerUsageSipper.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(PitroadHspProcessObserver callback) throws RemoteException {
                Parcel data = start();
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                callForNothing(TRANSACTION_registerCallback, data);
            }

            @Override
            public void unregisterCallback(PitroadHspProcessObserver callback) throws RemoteException {
                Parcel data = start();
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                callForNothing(TRANSACTION_unregisterCallback, data);
            }

            @Override
            public String getDescription() throws RemoteException {
                Parcel data = start();
                Parcel reply = Parcel.obtain();
                try {
                    call(TRANSACTION_getDescription, data, reply);
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
