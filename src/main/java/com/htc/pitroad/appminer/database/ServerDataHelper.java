/*
 * Keeps per-app statistics and power profiles in step between the local app-info database and a
 * remote server. Download methods query a ConnectionManager, copy the response into each
 * AppInfoPackage, then write it through AppInfoDbHelper. Upload methods turn local usage figures
 * and per-package sync flags into AppEvent records and send them with the device serial. The
 * download methods also read the static volatile flag syncEnabled, which a Timer running
 * StatusRefreshTask refreshes every 500 ms; each of them starts its own timer and cancels it
 * before returning. Version names are cut to major.minor by shrinkVersionName before they reach
 * the server.
 */
package com.htc.pitroad.appminer.database;

import android.content.Context;

import com.htc.lib.config.BuildFlags;
import com.htc.cs.pconn.AppDataRequestMsg;
import com.htc.cs.pconn.AppDataResponseMsg;
import com.htc.cs.pconn.AppEvent;
import com.htc.cs.pconn.AppEventMsg;
import com.htc.cs.pconn.ConnectionManager;
import com.htc.cs.pconn.PowerProfileRequestMsg;
import com.htc.cs.pconn.PowerProfileResponseMsg;
import com.htc.cs.pconn.PowerProfileVersionResponseMsg;
import com.htc.pitroad.appminer.appevent.ServerSyncManager.SyncStatus;
import com.htc.pitroad.appminer.appevent.UsageCalculator;
import com.htc.pitroad.appminer.dao.AppInfoPackage;
import com.htc.pitroad.gift.util.GiftUtils;
import com.htc.pitroad.power.background.PowerPolicyManager;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is the helper to sync the app data between local and server.
 * 
 */
public class ServerDataHelper {
	/**
	 * The server URL.
	 */
	private static final String serverUrl = BuildFlags.useAlternateServer ? GiftUtils.getSystemProperty("com.htc.pitroad.syncserver_alt", "https://sync-alt.example") :
		GiftUtils.getSystemProperty("com.htc.pitroad.syncserver", "https://sync.example");
	
	/**
	 * Shared by every sync method and every running StatusRefreshTask; it is written from timer
	 * threads and read by the caller's thread, so volatile makes a network change visible to the
	 * next check.
	 */
	private static volatile boolean syncEnabled = true;
	
	/**
	 * Sync data of one application from server.
	 * 
	 * @param context
	 * 			Context
	 * @param pkginfo
	 * 			AppInfoPackage
	 * @return
	 * 			The sync status.
	 */
	public static SyncStatus syncOneDataFromServer(Context context, AppInfoPackage pkginfo) {
		try {
			// A null package returns before the try body touches it, so the catch block below
			// never sees a null pkginfo.
			if (pkginfo == null) {
				return SyncStatus.INFORMATION_ERROR;
			}
			
			String strPackageName 	= pkginfo.getPackageName();
			String strVersion 		= shrinkVersionName(pkginfo.getVersion());
			if(strPackageName == null || strVersion == null) {
				return SyncStatus.INFORMATION_ERROR;
			}

			// A new connection is built per call; this method does not start a refresh timer or
			// read syncEnabled, so it is a single request with no early abort.
			ConnectionManager conn = new ConnectionManager(serverUrl, false, false);
			AppDataResponseMsg appDataResponseMsg = conn.queryAppData(context, new AppDataRequestMsg(strPackageName, strVersion));
			// On a non-success status the package is marked -1 and returned at once, so the local
			// database write at the end is skipped and none of the server fields are touched.
			if (appDataResponseMsg.statusCode != ConnectionManager.HTTP_STATUS_SUCCESS) {
				pkginfo.setQueryServerStatus(-1);
				logSyncFailure("syncOneDataFromServer", appDataResponseMsg.statusCode);
				return SyncStatus.NETWORK_ERROR;
			}
			pkginfo.setServerMemoryAverage(appDataResponseMsg.appDataResponse.aveMemory);
			pkginfo.setServerMemoryPeak(appDataResponseMsg.appDataResponse.maxMemory);
			pkginfo.setServerGameTuningCount(appDataResponseMsg.appDataResponse.gameTuningCount);
			pkginfo.setServerGameTuningDevices(appDataResponseMsg.appDataResponse.gameTuningDeviceCount);
			pkginfo.setServerAppLockCount(appDataResponseMsg.appDataResponse.lockCount);
			pkginfo.setServerAppLockDevices(appDataResponseMsg.appDataResponse.lockDeviceCount);
			pkginfo.setAppCategory(appDataResponseMsg.appDataResponse.category);
			pkginfo.setServerBackgroundPower(appDataResponseMsg.appDataResponse.backgroundPower);
			pkginfo.setServerForegroundPower(appDataResponseMsg.appDataResponse.foregroundPower);
			// Status 1 records a successful server query, while the failure paths above and in the
			// catch set -1.
			pkginfo.setQueryServerStatus(1);
			// The rates are derived from count over device count via AppInfoUtil.safeDivide rather
			// than sent by the server; for example, 30 tunings over 10 devices gives the ratio of
			// those two values.
			pkginfo.setServerGameTuningRate(AppInfoUtil.safeDivide(appDataResponseMsg.appDataResponse.gameTuningCount, appDataResponseMsg.appDataResponse.gameTuningDeviceCount));
			pkginfo.setServerAppLockRate(AppInfoUtil.safeDivide(appDataResponseMsg.appDataResponse.lockCount, appDataResponseMsg.appDataResponse.lockDeviceCount));
			
			LogUtil.logDebug("ServerDataHelper", "[syncOneDataFromServer] Category: " + appDataResponseMsg.appDataResponse.category + ", PackageName: " +  strPackageName + ", Ver: " + strVersion + ", " + appDataResponseMsg.toString());
		} catch(Exception e) {
			// Any exception, including from the connection or a response with missing parts, is
			// reported as a network error and the database is not updated.
			pkginfo.setQueryServerStatus(-1);
			e.printStackTrace();
			return SyncStatus.NETWORK_ERROR;
		}

        // Update info to the local database
		AppInfoDbHelper.getInstance(context).updatePackage(pkginfo, false);
		
		return SyncStatus.FINISH;
	}
	
	/**
	 * Sync data of all application from server.
	 * 
	 * @param context
	 * 			Context
	 * @param listAppInfo
	 * 			AppInfoPackage
	 * @return
	 * 			The sync status.
	 */
	public static SyncStatus syncAllDataFromServer(Context context, List<AppInfoPackage> listAppInfo) {
		// Set by any single failed package; the loop keeps going so the rest still sync, and the
		// flag only changes the final status.
		boolean errorFlag = false;
		
		if (listAppInfo == null) {
			LogUtil.logDebug("ServerDataHelper", "[syncAllDataFromServer] AppInfoList: is null");
			return SyncStatus.INFORMATION_ERROR;
		} 
        
        // NOTE: This is used to check network state.
        syncEnabled = NetworkHelper.isNetworkConnected(context);
        // The task runs immediately and then every 500 ms, so syncEnabled tracks connectivity
        // while the loop below runs one request per package.
        final Timer timer = new Timer();
        timer.schedule(new StatusRefreshTask(context), 0, 500);
        
		// One connection object is reused for every package in the list.
		ConnectionManager conn = new ConnectionManager(serverUrl, false, false);
		for (AppInfoPackage pkginfo : listAppInfo) {
		    // Checked before each request, so losing the network mid-batch stops the loop; the
		    // early return skips updatePackageList, leaving packages already filled in memory
		    // unsaved.
		    if (!syncEnabled) {
                timer.cancel();
	            return SyncStatus.NETWORK_ERROR;
		    }
		    
		    // Null entries and packages without name or version are skipped silently and do not
		    // set errorFlag.
		    if (pkginfo == null) {
		        continue;
		    }
		    
            String strPackageName   = pkginfo.getPackageName();
            String strVersion       = shrinkVersionName(pkginfo.getVersion());
            if(strPackageName == null || strVersion == null) {
                continue;
            }

            try {
                // A failed request only marks this package -1 and lets the loop go on to the next
                // one.
                AppDataResponseMsg appDataResponseMsg = conn.queryAppData(context, new AppDataRequestMsg(strPackageName, strVersion));
                if (appDataResponseMsg.statusCode != ConnectionManager.HTTP_STATUS_SUCCESS) {
                    logSyncFailure("syncAllDataFromServer", appDataResponseMsg.statusCode);
                    errorFlag = true;
                    pkginfo.setQueryServerStatus(-1);
                } else {
                    pkginfo.setServerMemoryAverage(appDataResponseMsg.appDataResponse.aveMemory);
	                pkginfo.setServerMemoryPeak(appDataResponseMsg.appDataResponse.maxMemory);
	                pkginfo.setServerGameTuningCount(appDataResponseMsg.appDataResponse.gameTuningCount);
	                pkginfo.setServerGameTuningDevices(appDataResponseMsg.appDataResponse.gameTuningDeviceCount);
	                pkginfo.setServerAppLockCount(appDataResponseMsg.appDataResponse.lockCount);
	                pkginfo.setServerAppLockDevices(appDataResponseMsg.appDataResponse.lockDeviceCount);
	                pkginfo.setAppCategory(appDataResponseMsg.appDataResponse.category);
	                pkginfo.setServerBackgroundPower(appDataResponseMsg.appDataResponse.backgroundPower);
	                pkginfo.setServerForegroundPower(appDataResponseMsg.appDataResponse.foregroundPower);
	                pkginfo.setQueryServerStatus(1);
	                pkginfo.setServerGameTuningRate(AppInfoUtil.safeDivide(appDataResponseMsg.appDataResponse.gameTuningCount, appDataResponseMsg.appDataResponse.gameTuningDeviceCount));
	                pkginfo.setServerAppLockRate(AppInfoUtil.safeDivide(appDataResponseMsg.appDataResponse.lockCount, appDataResponseMsg.appDataResponse.lockDeviceCount));
                }
                
                LogUtil.logDebug("ServerDataHelper", "[syncAllDataFromServer] Category: " + appDataResponseMsg.appDataResponse.category + ", PackageName: " +  strPackageName + ", Ver: " + strVersion + ", " + appDataResponseMsg.toString());
            } catch(Exception e) {
                pkginfo.setQueryServerStatus(-1);
                errorFlag = true;
                LogUtil.logException("ServerDataHelper", "[syncAllDataFromServer] PackageName = " + strPackageName + ", PackageVersion = " + strVersion, e);
            }
        }
       
        // Update info to the local database
        AppInfoDbHelper.getInstance(context).updatePackageList(listAppInfo, false);
        
		// The timer is cancelled only after the database write, so connectivity keeps being polled
		// until the whole batch is done.
		timer.cancel();
        // Even with errors the successful packages were already written above; NETWORK_ERROR only
        // tells the caller that at least one failed.
        if(errorFlag) {
        	LogUtil.logDebug("ServerDataHelper","[syncAllDataFromServer] Sync data from server has error");
        	return SyncStatus.NETWORK_ERROR;
        } else {
        	return SyncStatus.FINISH;
        }
	}
	
	/**
	 * Downloads power profiles for every known package in one request, but only when the server's
	 * profile version differs from the stored one or isOverwrite is true. The order is version
	 * query, board and support-version check, name list, network check, profile request, hand-off
	 * to PowerPolicyManager, then saving the version. Every return path cancels the timer started
	 * here.
	 */
	public static SyncStatus syncAllPowerProfileFromServer(Context context, boolean isOverwrite) {
	    syncEnabled = NetworkHelper.isNetworkConnected(context);
	    final Timer timer = new Timer();
	    timer.schedule(new StatusRefreshTask(context), 0, 500);
	    // Stays FINISH unless the profile request fails or PowerPolicyManager reports otherwise.
	    SyncStatus status = SyncStatus.FINISH;
	    
        ConnectionManager conn = new ConnectionManager(serverUrl, false, false);
        AppPreferences accessor = new AppPreferences(context);
        final String knowNowVersion;
        try {
	        PowerProfileVersionResponseMsg vmsg = conn.queryPowerProfileVersion(context);
            if (vmsg.statusCode != ConnectionManager.HTTP_STATUS_SUCCESS) {
                logSyncFailure("syncAllPowerProfileFromServer", vmsg.statusCode);
                timer.cancel();
                return SyncStatus.NETWORK_ERROR;
            }
            
            // The stored version is compared with the server's; knowNowVersion is kept so it can
            // be saved after the profiles are applied.
            final String knowLastVersion = accessor.getLastPowerProfileVersion();
            knowNowVersion = vmsg.version;
            
            LogUtil.logDebug("ServerDataHelper", "[syncAllPowerProfileFromServer] last: " + knowLastVersion + ", now: " + knowNowVersion);
            // Passing isOverwrite true forces a full download even when both versions are equal.
            if (!isOverwrite && knowLastVersion.equals(knowNowVersion)) {
                timer.cancel();
                return SyncStatus.FINISH;
            }
        } catch (Exception e) {
            LogUtil.logError("ServerDataHelper", "[syncAllPowerProfileFromServer] sync profile form server has error");
            timer.cancel();
            return SyncStatus.NETWORK_ERROR;
        }
            
        // Without a board name or with a negative support version there is nothing to request, and
        // FINISH is returned rather than an error.
        final String platform = PowerPolicyManager.getInstance().getBoardName();
        final int versionSupport = PowerPolicyManager.getInstance().getSupportVersion();
        if (platform == null || versionSupport < 0) {
            timer.cancel();
            return SyncStatus.FINISH;
        }
        
        LogUtil.logDebug("ServerDataHelper", "[syncAllPowerProfileFromServer] platform: " + platform + ", version: " + versionSupport);
        // The package list comes from the database, not from the caller, so every stored package
        // is included.
        List<AppInfoPackage> packageList = AppInfoDbHelper.getInstance().getPackageListAll();
        if (packageList == null) {
            LogUtil.logDebug("ServerDataHelper", "[syncAllPowerProfileFromServer] AppInfoPackage list null");
            timer.cancel();
            return SyncStatus.FINISH;
        }
        
        // Null packages and null names are left out, so the request may name fewer packages than
        // the database holds.
        List<String> pkgNameList = new ArrayList<String>();
        for (AppInfoPackage pkg : packageList) {
            if (pkg == null) {
                continue;
            }
            
            final String pkgName = pkg.getPackageName();
            if (pkgName == null) {
                continue;
            }
            
            pkgNameList.add(pkgName);
        }

        LogUtil.logDebug("ServerDataHelper", "[syncAllPowerProfileFromServer] pkg list: " + pkgNameList.size());
        try {
            // Checked only once, before the single request. The flag was refreshed before the
            // timer started.
            if (!syncEnabled) {
                timer.cancel();
                return SyncStatus.NETWORK_ERROR;
            }
            
            // The support version travels as a string, e.g. 3 becomes "3".
            PowerProfileRequestMsg requestMsg = new PowerProfileRequestMsg(pkgNameList, platform, String.valueOf(versionSupport));
            PowerProfileResponseMsg recvMsg = conn.queryPowerProfile(context, requestMsg);
            if (recvMsg.statusCode != ConnectionManager.HTTP_STATUS_SUCCESS) {
                logSyncFailure("syncAllPowerProfileFromServer", recvMsg.statusCode);
                status = SyncStatus.NETWORK_ERROR;
                timer.cancel();
                return status;
            }
            
            // A successful response with no list is treated as nothing to apply: FINISH is
            // returned and the stored version is not advanced.
            List responseList = recvMsg.appPowerResponseList;
            if (responseList == null) {
                LogUtil.logDebug("ServerDataHelper", "[syncAllPowerProfileFromServer] null response list");
                timer.cancel();
                return SyncStatus.FINISH;
            }
            
            LogUtil.logDebug("ServerDataHelper", "[syncAllPowerProfileFromServer] response list: " + responseList.size());
            // No network check follows, so the timer is stopped before the local hand-off.
            timer.cancel();
            // The true argument differs from the single-package path, which passes false.
            status = PowerPolicyManager.getInstance().handleSyncPowerProfileFromServer(responseList, true);
            
            // Only remember the new version when the profiles were applied.
            if (status == SyncStatus.FINISH) {
                accessor.setLastPowerProfileVersion(knowNowVersion);
            }
        } catch (Exception e) {
            timer.cancel();
            status = SyncStatus.NETWORK_ERROR;
        }
        
        return status;
	}
	
	/**
	 * Fetches the power profile of one package with the same request shape as the full sync, but
	 * with no version check and no stored version update.
	 */
	public static SyncStatus syncOnePowerProfileFromServer(Context context, AppInfoPackage pkg) {
        // Returns before the timer is created, so this path has nothing to cancel.
        if (pkg == null) {
            LogUtil.logDebug("ServerDataHelper","[syncOnePowerProfileFromServer] package name is null or empty");
            return SyncStatus.FINISH;
        }
        
        syncEnabled = NetworkHelper.isNetworkConnected(context);
        final Timer timer = new Timer();
        timer.schedule(new StatusRefreshTask(context), 0, 500);

	    SyncStatus status = SyncStatus.FINISH;
	    
        ConnectionManager conn = new ConnectionManager(serverUrl, false, false);
        final String platform = PowerPolicyManager.getInstance().getBoardName();
        final int versionSupport = PowerPolicyManager.getInstance().getSupportVersion();
        // Board and support version are checked after the timer starts, so the timer is cancelled
        // here before returning.
        if (platform == null || versionSupport < 0) {
            timer.cancel();
            LogUtil.logDebug("ServerDataHelper","[syncOnePowerProfileFromServer] platform or version info error");
            return SyncStatus.FINISH;
        }
        
        LogUtil.logDebug("ServerDataHelper","[syncOnePowerProfileFromServer] platform: " + platform + ", version: " + versionSupport);
        try {
            // syncEnabled was refreshed just above and the timer's first run fires at once, so
            // this reflects connectivity at start time.
            if (!syncEnabled) {
                timer.cancel();
                return SyncStatus.NETWORK_ERROR;
            }
            
            // The request list always holds exactly this one name, which is not checked for null
            // here.
            String pkgName = pkg.getPackageName();
            List<String> pkgNameList = new ArrayList<String>();
            pkgNameList.add(pkgName);
            
            PowerProfileRequestMsg requestMsg = new PowerProfileRequestMsg(pkgNameList, platform, String.valueOf(versionSupport));
            PowerProfileResponseMsg recvMsg = conn.queryPowerProfile(context, requestMsg);
            if (recvMsg.statusCode != ConnectionManager.HTTP_STATUS_SUCCESS) {
                logSyncFailure("syncOnePowerProfileFromServer", recvMsg.statusCode);
                status = SyncStatus.NETWORK_ERROR;
                timer.cancel();
                return status;
            }
            
            List responseList = recvMsg.appPowerResponseList;
            if (responseList == null) {
                LogUtil.logDebug("ServerDataHelper","[syncOnePowerProfileFromServer] pkg: " + pkgName + ", null response");
                timer.cancel();
                return SyncStatus.FINISH;
            }
            
            LogUtil.logDebug("ServerDataHelper","[syncOnePowerProfileFromServer] pkg: " + pkgName + ", response list: " + responseList.size());
            timer.cancel();
            // The profiles are applied only when the server returned success and a non-null list.
            status = PowerPolicyManager.getInstance().handleSyncPowerProfileFromServer(responseList, false);
        } catch (Exception e) {
            timer.cancel();
            status = SyncStatus.NETWORK_ERROR;
        }
        
        return status;
	}
	
    /**
    * Update data of one application to server.
    * 
    * @param context
    *             Context
    * @param pkginfo
    *             AppInfoPackage
    * @param isUpdateFinished
    *             True to upload the data even if no sync flag is set
    * @return
    *         The sync status.
    */
    public static SyncStatus updateOneDataToServer(Context context, AppInfoPackage pkginfo, boolean isUpdateFinished) {
        // Uploads one package's statistics; the database is written only after the server accepts
        // the data.
        if (pkginfo == null) {
            LogUtil.logDebug("ServerDataHelper","[updateOneDataToServer] AppInfoList: " + pkginfo);
            return SyncStatus.INFORMATION_ERROR;
        }
        
        // Without a valid serial the upload is skipped and reported as FINISH, so callers do not
        // retry it as a network error.
        String deviceSerial = DeviceSerialUtil.getDeviceSerial();
    
        if (!DeviceSerialUtil.isValidSerial(deviceSerial)) {
            LogUtil.logWarning("ServerDataHelper","[updateOneDataToServer] Unable to retrieve device SN, skip it");
            return SyncStatus.FINISH;
        }
            
        try {
            AppEvent appEvent                    = null;
            ArrayList<AppEvent> appEventList    = new ArrayList<AppEvent>();
            AppEventMsg sendMsg                    = null;

            String packageName      = pkginfo.getPackageName();
            String packageVersion   = pkginfo.getVersion();

            // The raw version is only checked here; createAppEvent shortens it before sending.
            if(packageName == null || packageVersion == null) {
                return SyncStatus.INFORMATION_ERROR;
            }

            // Only upload when a sync flag is set or the upload is forced.
            if (pkginfo.isSyncMemoryStatus() || pkginfo.isSyncAppLockStatus() || pkginfo.isSyncGameTuningStatus() || pkginfo.isSyncBackgroundPowerStatus() || pkginfo.isSyncForegroundPowerStatus() || isUpdateFinished) {
                // isUpdateFinished forces the call, but createAppEvent can still return null when
                // data usage is -1 and no sync flag is set.
                appEvent = createAppEvent(context, pkginfo);     
                if (appEvent != null) {
                    appEventList.add(appEvent);
                    
                    LogUtil.logDebug("ServerDataHelper","[updateOneDataToServer] " + appEvent.toString());
                }
            }
            
            // An empty list means nothing changed, so no connection is made.
            if (appEventList.isEmpty()) {
            	LogUtil.logDebug("ServerDataHelper","[updateOneDataToServer] Data are unchanged, upload finished");
                return SyncStatus.FINISH;
            }
            
            sendMsg = new AppEventMsg(appEventList);
            LogUtil.logDebug("ServerDataHelper","[updateOneDataToServer] AppEventMsg = " + sendMsg.toString());
            
            // Update info to server
            ConnectionManager conn = new ConnectionManager(serverUrl, false, false);
            // The serial goes with the message so the server can tell devices apart.
            int statusCode = conn.sendAppData(context, sendMsg, deviceSerial);
                
            // createAppEvent has already cleared the sync flags in memory, but on failure the
            // package is not written back, so the stored copy keeps its earlier flag values.
            if (statusCode != ConnectionManager.HTTP_STATUS_SUCCESS) {
                logSyncFailure("updateOneDataToServer", statusCode);
                return SyncStatus.NETWORK_ERROR;
            } else {
                LogUtil.logDebug("ServerDataHelper","[updateOneDataToServer] (Success) statusCode = " + statusCode);
                // Update info to the local database
                AppInfoDbHelper.getInstance(context).updatePackage(pkginfo, false);
            }   		
        } catch (Exception e) {
            // The exception is printed and rethrown, so unlike the download methods this one lets
            // the caller handle the failure.
            e.printStackTrace();
            // Rethrow the exception
            throw e;
        }

        // Update info to server ok, return success
        return SyncStatus.FINISH;
    }

	/**
	 * Update data of all application to server.
	 * 
	 * @param context
	 * 			Context
	 * @param listAppInfo
	 * 			AppInfoPackage
	 * @param isUpdateFinished
	 * 			True to upload the data even if no sync flag is set
	 * 
	 * @return
	 * 			The sync status.
	 */
	public static SyncStatus updateAllDataToServer(Context context, List<AppInfoPackage> listAppInfo, boolean isUpdateFinished) {
		// Batch form of updateOneDataToServer: one AppEvent per qualifying package, all sent in a
		// single message, and the whole list is written back only on success.
		if (listAppInfo == null) {
			LogUtil.logDebug("ServerDataHelper", "[updateAllDataToServer] AppInfoList is null");
			return SyncStatus.INFORMATION_ERROR;
		} 
        
        // The same serial gate as the single upload: without it nothing is sent and FINISH is
        // returned.
        String deviceSerial = DeviceSerialUtil.getDeviceSerial();
    
        if (!DeviceSerialUtil.isValidSerial(deviceSerial)) {
            LogUtil.logWarning("ServerDataHelper","[updateAllDataToServer] Unable to retrieve device SN, skip it");
            return SyncStatus.FINISH;
        }
			
		try {
			AppEvent appEvent 					= null;
			ArrayList<AppEvent> appEventList 	= new ArrayList<AppEvent>();
			AppEventMsg sendMsg 				= null;

			// Add each package to the appEventList
			for (AppInfoPackage pkginfo : listAppInfo) {
				// Only upload when a sync flag is set or the upload is forced.
				if (pkginfo.isSyncMemoryStatus() || pkginfo.isSyncAppLockStatus() || pkginfo.isSyncGameTuningStatus() || pkginfo.isSyncBackgroundPowerStatus() || pkginfo.isSyncForegroundPowerStatus() || isUpdateFinished) {
					// Each call clears that package's sync flags in memory as a side effect.
					appEvent = createAppEvent(context, pkginfo);     
					if (appEvent != null) {
						appEventList.add(appEvent);
						
						LogUtil.logDebug("ServerDataHelper", "[updateAllDataToServer] " + appEvent.toString() + ", Lock: " + appEvent.lock);
					}
				}
			}
			
			// If no package produced an event, the server is not contacted and the list is not
			// written back.
			if (appEventList.isEmpty()) {
	        	LogUtil.logDebug("ServerDataHelper", "[updateAllDataToServer] Data are unchanged, upload finished");
				return SyncStatus.FINISH;
			}
			
			sendMsg = new AppEventMsg(appEventList);
			LogUtil.logDebug("ServerDataHelper", "[updateAllDataToServer] AppEventMsg = " + sendMsg.toString());
			
			// Update info to server
			ConnectionManager conn = new ConnectionManager(serverUrl, false, false);
			// One request carries every event, so its status code decides the outcome for the
			// whole batch.
			int statusCode = conn.sendAppData(context, sendMsg, deviceSerial);
	        	
	        if (statusCode != ConnectionManager.HTTP_STATUS_SUCCESS) {
	            logSyncFailure("updateAllDataToServer", statusCode);
	            return SyncStatus.NETWORK_ERROR;
	        } else {
	        	LogUtil.logDebug("ServerDataHelper", "[updateAllDataToServer] (Success) statusCode = " + statusCode);
	        	// Update info to the local database
	        	AppInfoDbHelper.getInstance(context).updatePackageList(listAppInfo, false);
	        }   		
		} catch (Exception e) {
			// Exceptions from reading flags, building events or sending reach the caller after
			// this print.
			e.printStackTrace();
			// Rethrow the exception
			throw e;
		}

		// Update info to server ok, return success
		return SyncStatus.FINISH;
	}

	/**
	 * Create an AppEvent object.
	 * 
	 * @param context
	 * 			Context
	 * @param appInfoPackage
	 * 			AppInfoPackage
	 * @return
	 * 			AppEvent, or null if there is nothing to upload
	 */
	private static AppEvent createAppEvent(Context context, AppInfoPackage appInfoPackage) {
		// Stays null when name or version is missing, when nothing qualifies, or when building
		// fails.
		AppEvent appEvent 			= null;
		
		String packageName 			= appInfoPackage.getPackageName();
		String packageVersion 		= appInfoPackage.getVersion();
		if (packageName == null || packageVersion ==null) {
			return appEvent;
		}		
		try {
			// The event carries the shortened version, e.g. "2.3.1" is sent as "2.3".
			packageVersion = shrinkVersionName(packageVersion);
			// Peak, average memory and one-day data usage are read from UsageCalculator on every
			// call, even when the memory values end up sent as 0.
			long packageMaxMem = UsageCalculator.getPeakMemory(context, packageName);
			long packageAvgMem = UsageCalculator.getAverageMemory(context, packageName);
			long packageAvgData = UsageCalculator.getDataUsageWithOneDay(context, packageName);
		    // An event is built when one-day data usage is not -1 or when any sync flag is set;
		    // data usage itself is always sent as measured.
		    if (packageAvgData != -1 || appInfoPackage.isSyncMemoryStatus() || appInfoPackage.isSyncAppLockStatus() || appInfoPackage.isSyncGameTuningStatus() || appInfoPackage.isSyncBackgroundPowerStatus() || appInfoPackage.isSyncForegroundPowerStatus()) {
		    	LogUtil.logDebug("ServerDataHelper", 
		    			"[createAppEvent], " + 
		    			"packageName: " 						+ packageName + 
		    			", packageMaxMem: " 					+ packageMaxMem + 
		    			", packageAvgMem: " 					+ packageAvgMem + 
		    			", packageAvgData: "					+ packageAvgData +
		    			", !getSyncMemoryStatus: " 			+ !appInfoPackage.isSyncMemoryStatus() +
		    			", !getSyncAppLockStatus: " 			+ !appInfoPackage.isSyncAppLockStatus() +
		    			", !getSyncGameTuningStatus: " 		+ !appInfoPackage.isSyncGameTuningStatus() +
		    			", !getSyncBackgroundPowerStatus: " 	+ !appInfoPackage.isSyncBackgroundPowerStatus() +
		    			", !getSyncForegroundPowerStatus: " 	+ !appInfoPackage.isSyncForegroundPowerStatus());
		    			

		    	// Values whose sync flag is not set are uploaded as 0.
		    	appEvent = new AppEvent(packageName, packageVersion,
		    			appInfoPackage.isSyncMemoryStatus() 		? packageMaxMem 	: 0,
		    			appInfoPackage.isSyncMemoryStatus()		? packageAvgMem 	: 0,
		    			packageAvgData,
		    			appInfoPackage.isSyncAppLockStatus() 			? appInfoPackage.getAppLock() 		: 0,
		    			appInfoPackage.isSyncGameTuningStatus() 		? appInfoPackage.getGameTuning() 	: 0,
		    			appInfoPackage.isSyncBackgroundPowerStatus() 	? appInfoPackage.getBackgroundPower() 		: 0.0,
		    			appInfoPackage.isSyncForegroundPowerStatus() 		? appInfoPackage.getForegroundPower() 		: 0.0);

				LogUtil.logDebug("ServerDataHelper", "[createAppEvent] " + appEvent.toString() + ", Lock: " + appEvent.lock);
		    	// All five flags are cleared once the event exists, before it is sent, so a later
		    	// call will not resend these values unless the flags are set again.
		    	appInfoPackage.setSyncAppLockStatus(false);
		    	appInfoPackage.setSyncGameTuningStatus(false);
		    	appInfoPackage.setSyncMemoryStatus(false);
		    	appInfoPackage.setSyncBackgroundPowerStatus(false);
		    	appInfoPackage.setSyncForegroundPowerStatus(false);
		    }
		} catch (Exception e) {
			LogUtil.logException("ServerDataHelper","[createAppEvent] PackageName = " + packageName + ", PackageVersion = " + packageVersion, e);
			appEvent = null;
		}

		return appEvent;
	}

    /**
     * Log the error status of a sync operation.
     * 
     * @param methodName
     *             The current static method name
     * @param statusCode
     *             the error status code
     */
    private static void logSyncFailure(final String methodName, int statusCode) {
    	// The raw code is always logged first; the switch only adds a label for known codes.
    	LogUtil.logWarning("ServerDataHelper", "[" + methodName + "] (Fail) statusCode = " + statusCode);
        
        // Codes -5 to -1 get a named label; any other code, such as an HTTP status, gets only the
        // line above.
        switch (statusCode) {
            case -5:
                LogUtil.logWarning("ServerDataHelper","[" + methodName + "] (Fail) statusCode = STATUS_NO_URL");
                break;
            case -4:
                LogUtil.logWarning("ServerDataHelper","[" + methodName + "] (Fail) statusCode = STATUS_WRONG_JSON_STRING");
                break;
            case -3:
            	LogUtil.logWarning("ServerDataHelper","[" + methodName + "] (Fail) statusCode = STATUS_NO_QUERY_DATA");
                break;
            case -2:
                LogUtil.logWarning("ServerDataHelper","[" + methodName + "] (Fail) statusCode = STATUS_CONNECTION_EXCEPTION");
                break;
            case -1:
                LogUtil.logWarning("ServerDataHelper","[" + methodName + "] (Fail) statusCode = STATUS_DEFAULT");
                break;
            default:
                break;
        }
    }
    
    /**
     * Shrink the full version name to major and minor version.(e.g. 1.0.0.294463 to 1.0)
     * 
     * @return The shrunk version name
     */
    public static String shrinkVersionName(String originalVersion) {
    	// Null input is returned unchanged as null, and nothing is logged.
    	String v = originalVersion;
        if (v == null) {
        	v = null;
        } else {
        	// beforeIndex is the first dot, or -1 when there is none, so the search below then
        	// starts at index 0.
        	int beforeIndex = v.indexOf('.'), afterIndex = -1;

        	// Find the second dot.
        	afterIndex = v.indexOf('.', beforeIndex+1);
            // Two dots are present: "1.0.0.294463" has dots at 1 and 3, so substring(0, 3) gives
            // "1.0".
            if (afterIndex != -1) {
               // The original version is 1.0.0.294463 or a variant of this, extract 1.0
            	v = v.substring(0, v.indexOf('.', v.indexOf('.')+1));
            } else {
               // Find "-", e.g. in a version name like 1.0-841234
                afterIndex = v.indexOf('-', beforeIndex+1);
                // With one dot, "1.0-841234" finds '-' at 3 and gives "1.0"; with no dot, "5-beta"
                // finds '-' at 1 and gives "5".
                if (afterIndex != -1) {
                   // If a version name like 1.0-balbla is found, extract 1.0
                	v = v.substring(0, v.indexOf('-', v.indexOf('.')+1));
                }
            }
            // A name such as "1.0" or "7" that matches neither case passes through unchanged.
            LogUtil.logDebug("ServerDataHelper", "++" + "[shrinkVersionName]: " + v);
        }
        
        return v;
    }
    
    /**
     * Polls connectivity on the Timer's own thread and publishes the result in syncEnabled; it
     * holds the Context passed in until the timer is cancelled.
     */
    private static class StatusRefreshTask extends TimerTask {
        private Context context = null;
        public StatusRefreshTask(Context context){
            this.context = context;
        }
        @Override
        public void run() {
        	// Only writes the flag; ending a sync in progress is left to the loops and checks that
        	// read it.
        	syncEnabled = NetworkHelper.isNetworkConnected(context);
        }
    }
}
