package com.htc.pitroad.appminer.services;

import android.os.IInterface;
import android.os.RemoteException;
import com.htc.pitroad.autostart.object.AppAutoStartInfo;
import com.htc.pitroad.power.db.BatteryInfo;
import com.htc.pitroad.power.object.PowerOptStatus;
import com.htc.pitroad.power.object.PowerUsageAverage;
import com.htc.pitroad.power.object.PowerUsageHistory;
import java.util.List;

/**
 * Hand-written binder interface that AppInfoService serves from onBind. Clients bind with the
 * action named after this class and turn the binder into this interface through
 * AppInfoServiceStub.asInterface. Scan and app events come back through AppInfoIntegrateCallback.
 * The stub and the proxy must agree on the descriptor string and on the transaction codes below.
 */
public interface AppInfoService2 extends IInterface {
    long getAverageMemory(String pkgName) throws RemoteException;
    long getPeakMemory(String pkgName) throws RemoteException;
    long getDataUsageWithOneDay(String pkgName) throws RemoteException;
    long getDataUsageWithOneWeek(String pkgName) throws RemoteException;
    long getAppLastLaunchDate(String pkgName) throws RemoteException;
    boolean registerAppInfoCallBack(AppInfoIntegrateCallback cb) throws RemoteException;
    boolean unRegisterAppInfoCallBack(AppInfoIntegrateCallback cb) throws RemoteException;
    String[] getGameAppList() throws RemoteException;
    String[] getGameAppListByRate(double rate) throws RemoteException;
    String[] getGameAppListByCount(long count) throws RemoteException;
    void setGameTuning(String packageName, boolean status) throws RemoteException;
    int getGameTuning(String packageName) throws RemoteException;
    double getGameTuningRate(String packageName) throws RemoteException;
    long getGameTuningCount(String packageName) throws RemoteException;
    void setAppLock(String packageName, boolean status) throws RemoteException;
    double getAppLockRate(String packageName) throws RemoteException;
    long getAppLockCount(String packageName) throws RemoteException;
    long getDevicesCount(String packageName) throws RemoteException;
    String[] get3rdApps() throws RemoteException;
    String[] get3rdAppsAndVersion() throws RemoteException;
    int getNotifyMode() throws RemoteException;
    int getFirstLaunchStatus() throws RemoteException;
    int getAutoStartGuardStatus() throws RemoteException;
    void refresh() throws RemoteException;
    boolean hasUsageStatsPermission() throws RemoteException;
    boolean isFirstLaunch() throws RemoteException;
    boolean getBooleanPreference(String key, boolean defaultValue) throws RemoteException;
    int getIntPreference(String key, int defaultValue) throws RemoteException;
    long getLongPreference(String key, long defaultValue) throws RemoteException;
    String getStringPreference(String key, String defaultValue) throws RemoteException;
    void setBooleanPreference(String key, boolean value) throws RemoteException;
    void setIntPreference(String key, int value) throws RemoteException;
    List<AppAutoStartInfo> getAutoStartApps() throws RemoteException;
    AppAutoStartInfo getAutoStartInfo(String pkg) throws RemoteException;
    void setAutoStartGuard(String pkg, boolean guard, int delay) throws RemoteException;
    void setAutoStartDelay(String pkg, int delay) throws RemoteException;
    void notifyAutoStartSettingChanged(String pkg, int count) throws RemoteException;
    List<PowerUsageAverage> getPowerUsageAverageList(int flag, long start, long end) throws RemoteException;
    List<PowerUsageHistory> getPowerUsageHistoryList(int flag, String pkgName, long start, long end) throws RemoteException;
    List<BatteryInfo> getBatteryInfoList(long start, long end) throws RemoteException;
    List<PowerOptStatus> getAppOptStatusList(List<String> pkgs) throws RemoteException;
    long getFirstBatteryRecordTime() throws RemoteException;
    float getBatteryCapacity() throws RemoteException;
    int getAppPowerPolicyStatus(String pkgName) throws RemoteException;
    boolean setAppPowerPolicyStatus(String pkgName, boolean enable) throws RemoteException;
    List<String> getPowerPolicyList(int flag) throws RemoteException;
    boolean isCharging() throws RemoteException;
    void bindSmartBoostService() throws RemoteException;
    void unbindSmartBoostService() throws RemoteException;
    void bindAiSmartBoostService() throws RemoteException;
    void unbindAiSmartBoostService() throws RemoteException;

    abstract class AppInfoServiceStub extends android.os.Binder implements AppInfoService2 {

        static final String DESCRIPTOR = "com.htc.pitroad.appminer.services.AppInfoService2";

        public AppInfoServiceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static AppInfoService2 asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the same process the stub itself is returned; otherwise a proxy marshals calls.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof AppInfoService2))) {
                return ((AppInfoService2) iin);
            }
            return new ServiceProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getAverageMemory: {
                    data.enforceInterface(DESCRIPTOR);
                    String pkgName = data.readString();
                    long _result = this.getAverageMemory(pkgName);
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getPeakMemory: {
                    data.enforceInterface(DESCRIPTOR);
                    String pkgName = data.readString();
                    long _result = this.getPeakMemory(pkgName);
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getDataUsageWithOneDay: {
                    data.enforceInterface(DESCRIPTOR);
                    String pkgName = data.readString();
                    long _result = this.getDataUsageWithOneDay(pkgName);
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getDataUsageWithOneWeek: {
                    data.enforceInterface(DESCRIPTOR);
                    String pkgName = data.readString();
                    long _result = this.getDataUsageWithOneWeek(pkgName);
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getAppLastLaunchDate: {
                    data.enforceInterface(DESCRIPTOR);
                    String pkgName = data.readString();
                    long _result = this.getAppLastLaunchDate(pkgName);
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_registerAppInfoCallBack: {
                    data.enforceInterface(DESCRIPTOR);
                    AppInfoIntegrateCallback cb = AppInfoIntegrateCallback.CallbackStub.asInterface(data.readStrongBinder());
                    boolean _result = this.registerAppInfoCallBack(cb);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_unRegisterAppInfoCallBack: {
                    data.enforceInterface(DESCRIPTOR);
                    AppInfoIntegrateCallback cb = AppInfoIntegrateCallback.CallbackStub.asInterface(data.readStrongBinder());
                    boolean _result = this.unRegisterAppInfoCallBack(cb);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getGameAppList: {
                    data.enforceInterface(DESCRIPTOR);
                    String[] _result = this.getGameAppList();
                    reply.writeNoException();
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_getGameAppListByRate: {
                    data.enforceInterface(DESCRIPTOR);
                    double rate = data.readDouble();
                    String[] _result = this.getGameAppListByRate(rate);
                    reply.writeNoException();
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_getGameAppListByCount: {
                    data.enforceInterface(DESCRIPTOR);
                    long count = data.readLong();
                    String[] _result = this.getGameAppListByCount(count);
                    reply.writeNoException();
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_setGameTuning: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    boolean status = (0 != data.readInt());
                    this.setGameTuning(packageName, status);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getGameTuning: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    int _result = this.getGameTuning(packageName);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getGameTuningRate: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    double _result = this.getGameTuningRate(packageName);
                    reply.writeNoException();
                    reply.writeDouble(_result);
                    return true;
                }
                case TRANSACTION_getGameTuningCount: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    long _result = this.getGameTuningCount(packageName);
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_setAppLock: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    boolean status = (0 != data.readInt());
                    this.setAppLock(packageName, status);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getAppLockRate: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    double _result = this.getAppLockRate(packageName);
                    reply.writeNoException();
                    reply.writeDouble(_result);
                    return true;
                }
                case TRANSACTION_getAppLockCount: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    long _result = this.getAppLockCount(packageName);
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getDevicesCount: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    long _result = this.getDevicesCount(packageName);
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_get3rdApps: {
                    data.enforceInterface(DESCRIPTOR);
                    String[] _result = this.get3rdApps();
                    reply.writeNoException();
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_get3rdAppsAndVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    String[] _result = this.get3rdAppsAndVersion();
                    reply.writeNoException();
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_getNotifyMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getNotifyMode();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getFirstLaunchStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getFirstLaunchStatus();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getAutoStartGuardStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getAutoStartGuardStatus();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_refresh: {
                    data.enforceInterface(DESCRIPTOR);
                    this.refresh();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_hasUsageStatsPermission: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.hasUsageStatsPermission();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isFirstLaunch: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isFirstLaunch();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getBooleanPreference: {
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    boolean defaultValue = (0 != data.readInt());
                    boolean _result = this.getBooleanPreference(key, defaultValue);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getIntPreference: {
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    int defaultValue = data.readInt();
                    int _result = this.getIntPreference(key, defaultValue);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getLongPreference: {
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    long defaultValue = data.readLong();
                    long _result = this.getLongPreference(key, defaultValue);
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getStringPreference: {
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    String defaultValue = data.readString();
                    String _result = this.getStringPreference(key, defaultValue);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setBooleanPreference: {
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    boolean value = (0 != data.readInt());
                    this.setBooleanPreference(key, value);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setIntPreference: {
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    int value = data.readInt();
                    this.setIntPreference(key, value);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getAutoStartApps: {
                    data.enforceInterface(DESCRIPTOR);
                    List<AppAutoStartInfo> _result = this.getAutoStartApps();
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getAutoStartInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String pkg = data.readString();
                    AppAutoStartInfo _result = this.getAutoStartInfo(pkg);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_setAutoStartGuard: {
                    data.enforceInterface(DESCRIPTOR);
                    String pkg = data.readString();
                    boolean guard = (0 != data.readInt());
                    int delay = data.readInt();
                    this.setAutoStartGuard(pkg, guard, delay);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setAutoStartDelay: {
                    data.enforceInterface(DESCRIPTOR);
                    String pkg = data.readString();
                    int delay = data.readInt();
                    this.setAutoStartDelay(pkg, delay);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_notifyAutoStartSettingChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    String pkg = data.readString();
                    int count = data.readInt();
                    this.notifyAutoStartSettingChanged(pkg, count);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPowerUsageAverageList: {
                    data.enforceInterface(DESCRIPTOR);
                    int flag = data.readInt();
                    long start = data.readLong();
                    long end = data.readLong();
                    List<PowerUsageAverage> _result = this.getPowerUsageAverageList(flag, start, end);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getPowerUsageHistoryList: {
                    data.enforceInterface(DESCRIPTOR);
                    int flag = data.readInt();
                    String pkgName = data.readString();
                    long start = data.readLong();
                    long end = data.readLong();
                    List<PowerUsageHistory> _result = this.getPowerUsageHistoryList(flag, pkgName, start, end);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getBatteryInfoList: {
                    data.enforceInterface(DESCRIPTOR);
                    long start = data.readLong();
                    long end = data.readLong();
                    List<BatteryInfo> _result = this.getBatteryInfoList(start, end);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getAppOptStatusList: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> pkgs = data.createStringArrayList();
                    List<PowerOptStatus> _result = this.getAppOptStatusList(pkgs);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getFirstBatteryRecordTime: {
                    data.enforceInterface(DESCRIPTOR);
                    long _result = this.getFirstBatteryRecordTime();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getBatteryCapacity: {
                    data.enforceInterface(DESCRIPTOR);
                    float _result = this.getBatteryCapacity();
                    reply.writeNoException();
                    reply.writeFloat(_result);
                    return true;
                }
                case TRANSACTION_getAppPowerPolicyStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    String pkgName = data.readString();
                    int _result = this.getAppPowerPolicyStatus(pkgName);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setAppPowerPolicyStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    String pkgName = data.readString();
                    boolean enable = (0 != data.readInt());
                    boolean _result = this.setAppPowerPolicyStatus(pkgName, enable);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getPowerPolicyList: {
                    data.enforceInterface(DESCRIPTOR);
                    int flag = data.readInt();
                    List<String> _result = this.getPowerPolicyList(flag);
                    reply.writeNoException();
                    reply.writeStringList(_result);
                    return true;
                }
                case TRANSACTION_isCharging: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isCharging();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_bindSmartBoostService: {
                    data.enforceInterface(DESCRIPTOR);
                    this.bindSmartBoostService();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unbindSmartBoostService: {
                    data.enforceInterface(DESCRIPTOR);
                    this.unbindSmartBoostService();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_bindAiSmartBoostService: {
                    data.enforceInterface(DESCRIPTOR);
                    this.bindAiSmartBoostService();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unbindAiSmartBoostService: {
                    data.enforceInterface(DESCRIPTOR);
                    this.unbindAiSmartBoostService();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    break;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class ServiceProxy implements AppInfoService2 {
            private android.os.IBinder mRemote;

            ServiceProxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public long getAverageMemory(String pkgName) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                long _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkgName);
                    mRemote.transact(TRANSACTION_getAverageMemory, data, reply, 0);
                    reply.readException();
                    _result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public long getPeakMemory(String pkgName) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                long _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkgName);
                    mRemote.transact(TRANSACTION_getPeakMemory, data, reply, 0);
                    reply.readException();
                    _result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public long getDataUsageWithOneDay(String pkgName) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                long _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkgName);
                    mRemote.transact(TRANSACTION_getDataUsageWithOneDay, data, reply, 0);
                    reply.readException();
                    _result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public long getDataUsageWithOneWeek(String pkgName) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                long _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkgName);
                    mRemote.transact(TRANSACTION_getDataUsageWithOneWeek, data, reply, 0);
                    reply.readException();
                    _result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public long getAppLastLaunchDate(String pkgName) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                long _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkgName);
                    mRemote.transact(TRANSACTION_getAppLastLaunchDate, data, reply, 0);
                    reply.readException();
                    _result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public boolean registerAppInfoCallBack(AppInfoIntegrateCallback cb) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(TRANSACTION_registerAppInfoCallBack, data, reply, 0);
                    reply.readException();
                    _result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public boolean unRegisterAppInfoCallBack(AppInfoIntegrateCallback cb) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(TRANSACTION_unRegisterAppInfoCallBack, data, reply, 0);
                    reply.readException();
                    _result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String[] getGameAppList() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                String[] _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getGameAppList, data, reply, 0);
                    reply.readException();
                    _result = reply.createStringArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String[] getGameAppListByRate(double rate) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                String[] _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeDouble(rate);
                    mRemote.transact(TRANSACTION_getGameAppListByRate, data, reply, 0);
                    reply.readException();
                    _result = reply.createStringArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String[] getGameAppListByCount(long count) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                String[] _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(count);
                    mRemote.transact(TRANSACTION_getGameAppListByCount, data, reply, 0);
                    reply.readException();
                    _result = reply.createStringArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public void setGameTuning(String packageName, boolean status) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(status ? 1 : 0);
                    mRemote.transact(TRANSACTION_setGameTuning, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getGameTuning(String packageName) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    mRemote.transact(TRANSACTION_getGameTuning, data, reply, 0);
                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public double getGameTuningRate(String packageName) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                double _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    mRemote.transact(TRANSACTION_getGameTuningRate, data, reply, 0);
                    reply.readException();
                    _result = reply.readDouble();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public long getGameTuningCount(String packageName) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                long _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    mRemote.transact(TRANSACTION_getGameTuningCount, data, reply, 0);
                    reply.readException();
                    _result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public void setAppLock(String packageName, boolean status) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(status ? 1 : 0);
                    mRemote.transact(TRANSACTION_setAppLock, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public double getAppLockRate(String packageName) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                double _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    mRemote.transact(TRANSACTION_getAppLockRate, data, reply, 0);
                    reply.readException();
                    _result = reply.readDouble();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public long getAppLockCount(String packageName) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                long _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    mRemote.transact(TRANSACTION_getAppLockCount, data, reply, 0);
                    reply.readException();
                    _result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public long getDevicesCount(String packageName) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                long _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    mRemote.transact(TRANSACTION_getDevicesCount, data, reply, 0);
                    reply.readException();
                    _result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String[] get3rdApps() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                String[] _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_get3rdApps, data, reply, 0);
                    reply.readException();
                    _result = reply.createStringArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String[] get3rdAppsAndVersion() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                String[] _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_get3rdAppsAndVersion, data, reply, 0);
                    reply.readException();
                    _result = reply.createStringArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public int getNotifyMode() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getNotifyMode, data, reply, 0);
                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public int getFirstLaunchStatus() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getFirstLaunchStatus, data, reply, 0);
                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public int getAutoStartGuardStatus() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getAutoStartGuardStatus, data, reply, 0);
                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public void refresh() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_refresh, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean hasUsageStatsPermission() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_hasUsageStatsPermission, data, reply, 0);
                    reply.readException();
                    _result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isFirstLaunch() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isFirstLaunch, data, reply, 0);
                    reply.readException();
                    _result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public boolean getBooleanPreference(String key, boolean defaultValue) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeInt(defaultValue ? 1 : 0);
                    mRemote.transact(TRANSACTION_getBooleanPreference, data, reply, 0);
                    reply.readException();
                    _result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public int getIntPreference(String key, int defaultValue) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeInt(defaultValue);
                    mRemote.transact(TRANSACTION_getIntPreference, data, reply, 0);
                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public long getLongPreference(String key, long defaultValue) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                long _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeLong(defaultValue);
                    mRemote.transact(TRANSACTION_getLongPreference, data, reply, 0);
                    reply.readException();
                    _result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String getStringPreference(String key, String defaultValue) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeString(defaultValue);
                    mRemote.transact(TRANSACTION_getStringPreference, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public void setBooleanPreference(String key, boolean value) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeInt(value ? 1 : 0);
                    mRemote.transact(TRANSACTION_setBooleanPreference, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setIntPreference(String key, int value) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeInt(value);
                    mRemote.transact(TRANSACTION_setIntPreference, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<AppAutoStartInfo> getAutoStartApps() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                List<AppAutoStartInfo> _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getAutoStartApps, data, reply, 0);
                    reply.readException();
                    _result = reply.createTypedArrayList(AppAutoStartInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public AppAutoStartInfo getAutoStartInfo(String pkg) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                AppAutoStartInfo _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkg);
                    mRemote.transact(TRANSACTION_getAutoStartInfo, data, reply, 0);
                    reply.readException();
                    _result = (0 != reply.readInt()) ? AppAutoStartInfo.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public void setAutoStartGuard(String pkg, boolean guard, int delay) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkg);
                    data.writeInt(guard ? 1 : 0);
                    data.writeInt(delay);
                    mRemote.transact(TRANSACTION_setAutoStartGuard, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setAutoStartDelay(String pkg, int delay) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkg);
                    data.writeInt(delay);
                    mRemote.transact(TRANSACTION_setAutoStartDelay, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void notifyAutoStartSettingChanged(String pkg, int count) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkg);
                    data.writeInt(count);
                    mRemote.transact(TRANSACTION_notifyAutoStartSettingChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<PowerUsageAverage> getPowerUsageAverageList(int flag, long start, long end) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                List<PowerUsageAverage> _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(flag);
                    data.writeLong(start);
                    data.writeLong(end);
                    mRemote.transact(TRANSACTION_getPowerUsageAverageList, data, reply, 0);
                    reply.readException();
                    _result = reply.createTypedArrayList(PowerUsageAverage.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public List<PowerUsageHistory> getPowerUsageHistoryList(int flag, String pkgName, long start, long end) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                List<PowerUsageHistory> _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(flag);
                    data.writeString(pkgName);
                    data.writeLong(start);
                    data.writeLong(end);
                    mRemote.transact(TRANSACTION_getPowerUsageHistoryList, data, reply, 0);
                    reply.readException();
                    _result = reply.createTypedArrayList(PowerUsageHistory.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public List<BatteryInfo> getBatteryInfoList(long start, long end) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                List<BatteryInfo> _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(start);
                    data.writeLong(end);
                    mRemote.transact(TRANSACTION_getBatteryInfoList, data, reply, 0);
                    reply.readException();
                    _result = reply.createTypedArrayList(BatteryInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public List<PowerOptStatus> getAppOptStatusList(List<String> pkgs) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                List<PowerOptStatus> _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStringList(pkgs);
                    mRemote.transact(TRANSACTION_getAppOptStatusList, data, reply, 0);
                    reply.readException();
                    _result = reply.createTypedArrayList(PowerOptStatus.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public long getFirstBatteryRecordTime() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                long _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getFirstBatteryRecordTime, data, reply, 0);
                    reply.readException();
                    _result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public float getBatteryCapacity() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                float _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getBatteryCapacity, data, reply, 0);
                    reply.readException();
                    _result = reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public int getAppPowerPolicyStatus(String pkgName) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkgName);
                    mRemote.transact(TRANSACTION_getAppPowerPolicyStatus, data, reply, 0);
                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public boolean setAppPowerPolicyStatus(String pkgName, boolean enable) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkgName);
                    data.writeInt(enable ? 1 : 0);
                    mRemote.transact(TRANSACTION_setAppPowerPolicyStatus, data, reply, 0);
                    reply.readException();
                    _result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public List<String> getPowerPolicyList(int flag) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                List<String> _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(flag);
                    mRemote.transact(TRANSACTION_getPowerPolicyList, data, reply, 0);
                    reply.readException();
                    _result = reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isCharging() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isCharging, data, reply, 0);
                    reply.readException();
                    _result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public void bindSmartBoostService() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_bindSmartBoostService, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unbindSmartBoostService() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_unbindSmartBoostService, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void bindAiSmartBoostService() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_bindAiSmartBoostService, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unbindAiSmartBoostService() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_unbindAiSmartBoostService, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        static final int TRANSACTION_getAverageMemory = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getPeakMemory = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getDataUsageWithOneDay = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getDataUsageWithOneWeek = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getAppLastLaunchDate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_registerAppInfoCallBack = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_unRegisterAppInfoCallBack = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_getGameAppList = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getGameAppListByRate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_getGameAppListByCount = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_setGameTuning = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_getGameTuning = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_getGameTuningRate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_getGameTuningCount = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_setAppLock = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_getAppLockRate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_getAppLockCount = (android.os.IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_getDevicesCount = (android.os.IBinder.FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_get3rdApps = (android.os.IBinder.FIRST_CALL_TRANSACTION + 18);
        static final int TRANSACTION_get3rdAppsAndVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 19);
        static final int TRANSACTION_getNotifyMode = (android.os.IBinder.FIRST_CALL_TRANSACTION + 20);
        static final int TRANSACTION_getFirstLaunchStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 21);
        static final int TRANSACTION_getAutoStartGuardStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 22);
        static final int TRANSACTION_refresh = (android.os.IBinder.FIRST_CALL_TRANSACTION + 23);
        static final int TRANSACTION_hasUsageStatsPermission = (android.os.IBinder.FIRST_CALL_TRANSACTION + 24);
        static final int TRANSACTION_isFirstLaunch = (android.os.IBinder.FIRST_CALL_TRANSACTION + 25);
        static final int TRANSACTION_getBooleanPreference = (android.os.IBinder.FIRST_CALL_TRANSACTION + 26);
        static final int TRANSACTION_getIntPreference = (android.os.IBinder.FIRST_CALL_TRANSACTION + 27);
        static final int TRANSACTION_getLongPreference = (android.os.IBinder.FIRST_CALL_TRANSACTION + 28);
        static final int TRANSACTION_getStringPreference = (android.os.IBinder.FIRST_CALL_TRANSACTION + 29);
        static final int TRANSACTION_setBooleanPreference = (android.os.IBinder.FIRST_CALL_TRANSACTION + 30);
        static final int TRANSACTION_setIntPreference = (android.os.IBinder.FIRST_CALL_TRANSACTION + 31);
        static final int TRANSACTION_getAutoStartApps = (android.os.IBinder.FIRST_CALL_TRANSACTION + 32);
        static final int TRANSACTION_getAutoStartInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 33);
        static final int TRANSACTION_setAutoStartGuard = (android.os.IBinder.FIRST_CALL_TRANSACTION + 34);
        static final int TRANSACTION_setAutoStartDelay = (android.os.IBinder.FIRST_CALL_TRANSACTION + 35);
        static final int TRANSACTION_notifyAutoStartSettingChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 36);
        static final int TRANSACTION_getPowerUsageAverageList = (android.os.IBinder.FIRST_CALL_TRANSACTION + 37);
        static final int TRANSACTION_getPowerUsageHistoryList = (android.os.IBinder.FIRST_CALL_TRANSACTION + 38);
        static final int TRANSACTION_getBatteryInfoList = (android.os.IBinder.FIRST_CALL_TRANSACTION + 39);
        static final int TRANSACTION_getAppOptStatusList = (android.os.IBinder.FIRST_CALL_TRANSACTION + 40);
        static final int TRANSACTION_getFirstBatteryRecordTime = (android.os.IBinder.FIRST_CALL_TRANSACTION + 41);
        static final int TRANSACTION_getBatteryCapacity = (android.os.IBinder.FIRST_CALL_TRANSACTION + 42);
        static final int TRANSACTION_getAppPowerPolicyStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 43);
        static final int TRANSACTION_setAppPowerPolicyStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 44);
        static final int TRANSACTION_getPowerPolicyList = (android.os.IBinder.FIRST_CALL_TRANSACTION + 45);
        static final int TRANSACTION_isCharging = (android.os.IBinder.FIRST_CALL_TRANSACTION + 46);
        static final int TRANSACTION_bindSmartBoostService = (android.os.IBinder.FIRST_CALL_TRANSACTION + 47);
        static final int TRANSACTION_unbindSmartBoostService = (android.os.IBinder.FIRST_CALL_TRANSACTION + 48);
        static final int TRANSACTION_bindAiSmartBoostService = (android.os.IBinder.FIRST_CALL_TRANSACTION + 49);
        static final int TRANSACTION_unbindAiSmartBoostService = (android.os.IBinder.FIRST_CALL_TRANSACTION + 50);
    }
}
