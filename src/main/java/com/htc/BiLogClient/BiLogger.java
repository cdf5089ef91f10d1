/*
 * Builds JSON log records and hands them to LogQueue. A one-time static init stores the
 * application context, log version and package name, all shared by every instance. Each instance
 * collects caller data for one category through addData. send then adds device and app metadata,
 * checks the size, and posts the record. Sending before init only logs an error.
 */
package com.htc.BiLogClient;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.htc.BiLogClient.logging.DeviceUtils;
import com.htc.BiLogClient.logging.FileFlags;
import com.htc.BiLogClient.logging.LogDebug;
import com.htc.BiLogClient.logging.LogSettings;
import com.htc.BiLogClient.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class BiLogger {

  /**
   * SN Hashing Type
   */
  public static enum HashType {

    /**
     * No hash
     */
    NONE,

    /**
     * SHA3 224bit
     */
    SHA3_224;
  }

   public static int majorVersion;
  
  // Major version: the first run of digits in the library version string.
  static {
    // Trace for "v19.08": 'v' is skipped, '1' sets the start to 1, '9' sets the end to 2, and '.'
    // stops the loop, giving 19; with no digits at all the value is 99.
    final String versionName = "v19.08";
    int majorVersionPos = -1;
    int majorVersionEnd = -1;
    for (int i = 0, n = versionName.length(); i < n; ++i) {
      final char c = versionName.charAt(i);
      if (Character.isDigit(c)) {
        if (majorVersionPos < 0) {
          majorVersionPos = i;
        }
        majorVersionEnd = i;
      } else if (majorVersionPos > 0) {
        break;
      }
    }
    if (majorVersionPos >= 0) {
      majorVersion = Integer.valueOf(versionName
          .substring(majorVersionPos, majorVersionEnd + 1));
    } else {
      majorVersion = 99;
    }
  }

  private static final String TAG = "["+ BiLogger.class.getSimpleName() +"]" ;
  private static String environment = "default";
  private static Context appContext = null;
  private static boolean initialized = false;
  private static int logVersion;
  private static String packageName;
  private static HashType hashType = HashType.NONE;
  private String category = null;
  private long timestamp = -1;
  private JSONObject data = new JSONObject();
  private String appId;

  /**
   * Set user agreement / opt-out
   * @param context
   * @param agreed True: user agrees to BI log. False: opts out.
   */
  public static void setUserAgreement(Context context, boolean agreed) {
    // The flag is written, and the queue flushed, only when the stored value differs from the
    // requested one.
    final boolean prevfAgreed = FileFlags.isFlagSet(context,
            LogSettings.biFlag);

    if (prevfAgreed != agreed) {
      FileFlags.setFlag(context, LogSettings.biFlag, agreed);
      LogQueue.flush();
    }
  }
  
  /**
   * Only the first call with a non-null context sets the context, version and package. Later calls
   * update the user agreement and keep the first version, warning if a different one is given.
   */
  public static void init(Context context, int logVersion, boolean bUserAgreement) {
	  if (context == null) {
	      Logger.error(TAG, "Cannot init BiLogger with null context.");
	      return;
	    } else if (!initialized) {
	      Logger.debug(TAG, "init");
	      appContext = context.getApplicationContext();
	      if (appContext == null) {
	        appContext = context;
	      }
	      BiLogger.logVersion = logVersion;
	      packageName = appContext.getPackageName();
	      LogQueue.init(appContext, bUserAgreement);
	    } else {
	      LogQueue.updateUserAgreement(bUserAgreement);
	      if (logVersion != BiLogger.logVersion) {
	        // The Throwable is never thrown; it only carries the caller's stack into the warning.
	        Throwable e = new Throwable();
	        Logger.warn(TAG,
	                "Try to change log version from " + BiLogger.logVersion + " to "
	                        + logVersion,
	                e);
	      }
	    }
	    initialized = true;
  }
  
  /**
   * Initialize the BI Logger Library.
   * @param context
   * @param logVersion the log format version.
   */
  public static void init(Context context, int logVersion) {
   // Defaults the user agreement to true.
   init(context, logVersion, true);
  }
  
  /**
   * Set the log environment.
   * @param environment the environment name.
   */
  public static void setEnvironment(String environment) {
    Logger.debug(TAG, "setEnvironment(" + environment + ")");
    // Null or empty names are rejected, and the previous environment stays in effect.
    if (!TextUtils.isEmpty(environment)) {
      BiLogger.environment = environment;
    } else {
      Logger.error(TAG, "Environment string cannot be null or zero length.");
    }
  }

  /**
   * Set the SN hashing type. The default value is NONE.
   * @param type the type to use.
   * @return the current type before setting.
   */
  public static HashType setHashType(HashType type) {
    final HashType prev = hashType;
    hashType = type;
    return prev;
  }
  
  private BiLogger(String tag) {
	  category = tag;
	  // appId is copied from packageName at construction, so an instance created before init keeps
	  // a null appId.
	  appId = packageName; 
  }
  private static boolean isInitialized() {
	  return initialized;
  }
  
  public static BiLogger create(String category){
	 return new BiLogger(category);
  }
  
  public BiLogger addData(String key, Object value) {
	  try {
	      // JSONObject.put can throw, for example on a null key; the error is logged and the pair
	      // is dropped, keeping the builder chain intact.
	      this.data.put(key, value);
	    } catch (JSONException e) {
	      Logger.error(TAG, "JSON exception at addData()", e);
	    }
	    return this;
  }
  /**
   * Send the BI log.
   */
  public void send() {
    doSend(false, false);
  }
  /**
   * Returns quietly, with only a log line, when not initialized, when BI logging is disabled, or
   * when no serial number can be read.
   */
  private void doSend(boolean isAppDiag, boolean noMetaData) {
	    if (!BiLogger.isInitialized()) {
	      Logger.error(TAG, "send: Not initialized yet.");
	    } else if (!DeviceUtils.isBiEnabled(appContext)) {
	      Logger.trace(TAG, "send: Not enabled");
	    } else {
	      final String serialNumber = DeviceUtils.getDeviceSerial();
	      if (serialNumber == null) {
	        if (LogDebug.debugEnabled) {
	          Logger.warn(TAG, "Unable to read SN");
	        }
	      } else {
	        try {
	          if (!noMetaData) {
	            data.put("category", category);
	            // A negative timestamp, the initial value, means the current time in whole
	            // seconds.
	            data.put("timestamp", timestamp >= 0 ? timestamp : System.currentTimeMillis() / 1000);
	          }
	          // These metadata keys overwrite any caller data added under the same names, such as
	          // "version" or "model".
	          data.put("version", logVersion);
	          if (isAppDiag) {
	            data.put("app_id", "error_log");
	          } else {
	            data.put("app_id", appId);
	          } 
	          data.put("environment", environment);
	          data.put("serial_num", hashSerialNumber(hashType, serialNumber));
	          data.put("manufacturer", Build.MANUFACTURER);
	          data.put("locale", appContext.getResources().getConfiguration().locale.toString());
	          data.put("sdk_int", Build.VERSION.SDK_INT);
	          data.put("model", Build.MODEL);
	          data.put("device", Build.DEVICE);
	          data.put("android_id", Settings.Secure.getString(
	                  appContext.getContentResolver(),
	                  Settings.Secure.ANDROID_ID));
	          data.put("app_version", appContext
	                  .getPackageManager()
	                  .getPackageInfo(appContext.getPackageName(), 0)
	                  .versionName);

	        } catch (Exception e) {
	          // Any failure while collecting metadata, such as a missing package entry, aborts the
	          // send without posting.
	          Logger.error(TAG, "Failed to send log", e);
	          return;
	        }

	        // Limits are in characters of the JSON string: 60000 for diagnostic logs, 102400 for
	        // apps flagged as producing huge logs, and 20000 otherwise. For example, a
	        // 25000-character record from an ordinary app is only warned about.
	        final int maxLogSize = isAppDiag
	            ? 60000
	            : (DeviceUtils.isHugeLogApp(appContext) ? 100 * 1024 : 20000);
	        final String logStr = data.toString();
	        if (logStr.length() > maxLogSize) {
	            Logger
	                .warn(TAG, "Log size exceeds limitation: " + logStr.length() + " >= " + maxLogSize);
	        } else {
	          Logger.debug(TAG, "Send BI log");
	          // The environment name is passed as the queue's category argument.
	          LogQueue.post(environment, logStr);
	        }
	      }
	    }
  }
  
  private static String hashSerialNumber(HashType type, String sn) {
    if (type == HashType.NONE) {
      // With no hashing the serial is returned as is, and a null serial becomes an empty string.
      return sn != null ? sn : "";
    }
    String hashedSn = null;
    switch (type) {
      case SHA3_224:
        hashedSn = DeviceUtils.hashHex(sn);
        break;
      default:
        hashedSn = sn != null ? sn : "";
        break;
    }
    // Only hashing types reach this line, which logs the raw serial next to its hash.
    Logger.infoRedacted(TAG, type.name() + ":" + (sn != null ? "\"" + sn + "\"" : "null")
            + " >> \"" + hashedSn + "\"");
    return hashedSn;
  }
}
