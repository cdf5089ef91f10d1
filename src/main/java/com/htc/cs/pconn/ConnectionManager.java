package com.htc.cs.pconn;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bouncycastle.jcajce.provider.digest.SHA3;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * To manage connection with server.
 *
 */
public final class ConnectionManager {

	private static final String TAG = "pconn";

	/**
	 * 10 000 ms, that is 10 seconds, per request.
	 */
	private static final int DEFAULT_TIMEOUT = 10000;

	private static String PATH_POST_QUERY = "/app/meta/get";
	private static String PATH_POST_UPDATE = "/app/meta/update";

	private static String PATH_POST_GIFT_STATUS = "/gift/status/get";
	private static String PATH_POST_GIFT_DATE = "/gift/date/get";
	private static String PATH_POST_EMAIL_UPDATE = "/gift/email/update";
	private static String PATH_POST_CODE_UPDATE = "/gift/code/update";

	private static String PATH_POST_LOCKAPPS_CODE_GENERATE = "/lockapps/code/generate";
	private static String PATH_POST_LOCKAPPS_CODE_VERIFY = "/lockapps/code/verify";

	private static String PATH_POST_POWER_PROFILE_QUERY = "/power/profile/get";
	private static String PATH_POST_POWER_PROFILE_VERSION_QUERY = "/power/profile/version";

	public static int HTTP_STATUS_SUCCESS = 200;

	private final String mURL;
	private final int mTimeoutAtMillis;
	private final boolean mDebug;
	private final boolean mSecurityDbg;

	/**
	 * Constructor with default timeout.
	 *
	 * @param url server URL
	 * @param isDebug enable debug
	 */
	public ConnectionManager(String url, boolean isDebug, boolean isSecurityDbg) {
		// Delegates with the 10-second default timeout.
		this(url, DEFAULT_TIMEOUT, isDebug, isSecurityDbg);
	}

	/**
	 * Constructor
	 *
	 * @param url server URL
	 * @param timeoutMillis timeout in millisecond
	 * @param isDebug enable debug
	 */
	public ConnectionManager(String url, int timeoutMillis, boolean isDebug, boolean isSecurityDbg) {
		// Any string of seven or more characters passes; no further format check is made.
		if (TextUtils.isEmpty(url) || (url.length() < 7)) {
			throw new IllegalArgumentException("URL is empty or invalid");
		}

		mURL = url;
		mDebug = isDebug;
		mSecurityDbg = isSecurityDbg;
		mTimeoutAtMillis = timeoutMillis;
	}

	/**
	 * To get app-data from server.
	 *
	 * @param context the context
	 * @param requestMsg the AppDataRequestMsg object
	 * @return AppDataResponseMsg object
	 */
	public AppDataResponseMsg queryAppData(Context context, AppDataRequestMsg requestMsg) {
		if ((context == null) || (requestMsg == null)) {
			throw new IllegalArgumentException("Arguments can't be empty");
		}

		if (mDebug) {
			Log.d(TAG, "queryAppData argument: " + requestMsg.toString());
		}

		// Pre-processing: prepare query string
		String queryStr = prepareAppDataQueryString(context, requestMsg, mDebug);
		// Negative codes mark local failures and never collide with HTTP statuses: -3 for an empty
		// query string, -5 for an empty URL, -2 for no result.
		if (TextUtils.isEmpty(queryStr)) {
			return new AppDataResponseMsg(-3, null/*queryResponse*/);
		}

		// Pre-processing: prepare query URL (1 query + 1 hash code)
		String queryURL = mURL + PATH_POST_QUERY;
		// The isDebug parameter receives mSecurityDbg here, so the hash source and final URL are
		// logged only under security debugging.
		queryURL = prepareAppDataQueryURL(requestMsg, queryURL, mSecurityDbg);

		if (TextUtils.isEmpty(queryURL)) {
			return new AppDataResponseMsg(-5, null/*queryResponse*/);
		}

		// Send query to server
		HttpSender hs = new HttpSender(queryURL, mTimeoutAtMillis, mDebug);
		// No extra headers are sent; the empty array is still passed explicitly.
		HttpHeader[] headers = new HttpHeader[] {
		};

		HttpSender.HttpSenderResult result = hs.connectByPost(queryStr.getBytes(), headers/*headers*/, false/*isGzip*/, false/*isIncludeRsl*/);

		/*
		{
			"c": "tw",
			"ad": 0,
			"am": 0,
			"mm": 0,
			"lr": 0,
			"gt": 0
		}
		*/
		String country = "";
		long aveData = 0;
		long aveMemory = 0;
		long maxMemory = 0;
		long lockRate = 0;
		long gameTuning = 0;
		long numOfUser = 0;
		long numOfGame = 0;
		double backgroundPower = 0;
		double foregroundPower = 0;

		// Whenever a result exists, a response object is built even if the body is missing or not
		// JSON. Its fields then keep the defaults above, so callers must check statusCode rather
		// than expect a null response.
		if (result != null) {
			if (result.resultBytes != null) {
				JSONObject jsonObj = null;
				try {
					// The String constructor decodes with the platform default charset.
					jsonObj = new JSONObject(new String(result.resultBytes));
				} catch (JSONException e) {
					Log.e(TAG, "Fail to cast string into JSONObject", e);
				}

				if (jsonObj != null) {
					country = getString(jsonObj, "c");
					aveData = getLong(jsonObj, "ad");
					aveMemory = getLong(jsonObj, "am");
					maxMemory = getLong(jsonObj, "mm");
					lockRate = getLong(jsonObj, "lr");
					gameTuning = getLong(jsonObj, "gt");
					numOfUser = getLong(jsonObj, "nu");
					numOfGame = getLong(jsonObj, "ng");
					backgroundPower = getDouble(jsonObj, "bp");
					foregroundPower = getDouble(jsonObj, "fp");
				}
			}

			// The constructor takes maxMemory before aveMemory and aveData, the reverse of the
			// parse order above. Keep the argument order in step with AppDataResponse.
			AppDataResponse queryResponse = new AppDataResponse(country, maxMemory, aveMemory, aveData, lockRate, gameTuning,
				numOfUser, numOfGame, backgroundPower, foregroundPower);

			AppDataResponseMsg responseMsg = new AppDataResponseMsg(result.statusCode, queryResponse);
			// Logged whatever the mDebug setting, unlike the argument dump above.
			Log.d(TAG, "[queryAppData] status code: " + responseMsg.statusCode);
			return responseMsg;
		}

		// Only this path and the pre-processing failures return a null AppDataResponse.
		return new AppDataResponseMsg(-2, null/*queryResponse*/);
	}

	/**
	 * To send app-data to server.
	 *
	 * @param context the context
	 * @param appEventMsg the AppEventMsg object
	 * @param deviceSN the serial number of Android mobile device
	 * @return result in HTTP status code
	 */
	public int sendAppData(Context context, AppEventMsg appEventMsg, String deviceSN) {
		// An empty serial is rejected here, although getHashedDeviceSN itself would accept it.
		if ((context == null) || (appEventMsg == null) || TextUtils.isEmpty(deviceSN)) {
			throw new IllegalArgumentException("Arguments can't be null");
		}

		// A null event list returns -3 before any JSON is built. An empty list still sends a
		// request with an empty "meta" array.
		if (appEventMsg.unmodifiableAppEventList == null) {
			return -3;
		}

		String jsonStr = "";
		JSONObject outRoot = new JSONObject();
		String hashedSN = "";

		try {
			// Compose "meta" part
			JSONArray metaArray = new JSONArray();
			for (AppEvent event : appEventMsg.unmodifiableAppEventList) {
				JSONObject metaObj = new JSONObject();
				metaObj.put("p", event.pkgName);
				metaObj.put("v", event.pkgVersion);
				metaObj.put("mm", event.maxMemory);
				metaObj.put("am", event.aveMemory);
				metaObj.put("ad", event.aveData);
				metaObj.put("l", event.lock);
				metaObj.put("gt", event.gameTuning);
				metaObj.put("bp", event.backgroundPower);
				metaObj.put("fp", event.foregroundPower);
				metaArray.put(metaObj);
			}

			// Compose "outRoot" part without "meta"
			outRoot.put("v", "1.0");

			// Only the hash of the serial number goes into the JSON. The raw value is never sent
			// or logged here.
			hashedSN = getHashedDeviceSN(deviceSN);
			outRoot.put("id", hashedSN);
			// Sent as a JSON number here, but as decimal text in the app-data query string.
			outRoot.put("av", Build.VERSION.SDK_INT);
			// Milliseconds since the epoch, in device time.
			outRoot.put("ts", System.currentTimeMillis());
			outRoot.put("c", getCountryCode(context));
			outRoot.put("l", getLanguageCode(context));
			outRoot.put("meta", metaArray);
		} catch (JSONException e) {
			Log.e(TAG, "Fail to compose JSON", e);
		}

		jsonStr = outRoot.toString();

		if (mSecurityDbg) {
			Log.d(TAG, "hashed SN = " + hashedSN);
		}

		if (TextUtils.isEmpty(jsonStr)) {
			return -4;
		}

		// Send query to server
		String queryURL = mURL + PATH_POST_UPDATE;
		if (mSecurityDbg) {
			Log.d(TAG, "sendAppData URL: " + queryURL);
		}
		HttpSender hs = new HttpSender(queryURL, mTimeoutAtMillis, mDebug);
		HttpHeader[] headers = new HttpHeader[] {
		};
		// Only this request and queryPowerProfile gzip their body. This is also the only call that
		// passes true for isIncludeRsl.
		HttpSender.HttpSenderResult result = hs.connectByPost(jsonStr.getBytes(), headers/*headers*/, true/*isGzip*/, true/*isIncludeRsl*/);

		if (result != null) {
			Log.d(TAG, "[sendAppData] status code: " + result.statusCode);
			return result.statusCode;
		}

		return -1;
	}

	/**
	 * To query action status from gift server.
	 *
	 * @param context the context
	 * @return GiftStatusResponseMsg object
	 */
	public GiftStatusResponseMsg queryGiftStatus(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Arguments can't be empty");
		}

		String queryURL = mURL + PATH_POST_GIFT_STATUS;
		if (mSecurityDbg) {
			Log.d(TAG, "queryGiftStatus URL: " + queryURL);
		}

		// Compose string
		StringBuilder sbQuery = new StringBuilder();
		// Every gift request names its operation in an "api" form field. The LockApps requests
		// below send none.
		String apiStr = "queryGiftStatus";
		appendQueryString(sbQuery, "api", UrlUtil.encodeURL(apiStr));
		String queryStr = sbQuery.toString();

		HttpSender hs = new HttpSender(queryURL, mTimeoutAtMillis, mDebug);
		HttpHeader[] headers = new HttpHeader[] {
		};
		HttpSender.HttpSenderResult result = hs.connectByPost(queryStr.getBytes(), headers/*headers*/, false/*isGzip*/, false/*isIncludeRsl*/);

		/* {"ac": "abc" "as": 0} */
		String actionCode = "";
		// -1 stays when there is no body, the body is not JSON, or "as" is absent.
		int actionStatus = -1;

		if (result != null) {
			if (result.resultBytes != null) {
				JSONObject jsonObj = null;
				try {
					jsonObj = new JSONObject(new String(result.resultBytes));
				} catch (JSONException e) {
					Log.e(TAG, "Fail to cast string into JSONObject", e);
				}

				if (jsonObj != null) {
					actionCode = getString(jsonObj, "ac");
					actionStatus = getInt(jsonObj, "as");
				}
			}

			GiftStatusResponse queryResponse = new GiftStatusResponse(actionCode, actionStatus);
			GiftStatusResponseMsg responseMsg = new GiftStatusResponseMsg(result.statusCode, queryResponse);
			Log.d(TAG, "[queryGiftStatus] status code: " + responseMsg.statusCode);
			return responseMsg;
		}

		// -1 status with a null response means no HTTP result was obtained at all.
		return new GiftStatusResponseMsg(-1, null);
	}

	/**
	 * To query email or wait date from gift server.
	 *
	 * @param context the context
	 * @param actionCode the action code
	 * @return GiftDateResponseMsg object
	 */
	public GiftDateResponseMsg queryGiftDate(Context context, String actionCode) {
		if (context == null) {
			throw new IllegalArgumentException("Arguments can't be empty");
		}

		String queryURL = mURL + PATH_POST_GIFT_DATE;
		if (mSecurityDbg) {
			Log.d(TAG, "queryGiftDate URL: " + queryURL);
		}

		// Compose string
		StringBuilder sbQuery = new StringBuilder();
		String apiStr = "queryGiftDate";
		appendQueryString(sbQuery, "api", UrlUtil.encodeURL(apiStr));
		// If the encoded action code is empty, the "ac" pair is omitted altogether.
		appendQueryString(sbQuery, "ac", UrlUtil.encodeURL(actionCode));

		String queryStr = sbQuery.toString();

		HttpSender hs = new HttpSender(queryURL, mTimeoutAtMillis, mDebug);
		HttpHeader[] headers = new HttpHeader[] {
		};
		HttpSender.HttpSenderResult result = hs.connectByPost(queryStr.getBytes(), headers/*headers*/, false/*isGzip*/, false/*isIncludeRsl*/);

		/* {"dr": 0 "av": "" "wt": "" "pb": "07/21/2016"} */
		int dateResultCode = -1;
		String available = "";
		String wait = "";
		String purchase = "";

		if (result != null) {
			if (result.resultBytes != null) {
				JSONObject jsonObj = null;

				try {
					jsonObj = new JSONObject(new String(result.resultBytes));
				} catch (JSONException e) {
					Log.e(TAG, "Fail to cast string into JSONObject", e);
				}

				if (jsonObj != null) {
					dateResultCode = getInt(jsonObj, "dr");
					available = getString(jsonObj, "av");
					wait = getString(jsonObj, "wt");
					purchase = getString(jsonObj, "pb");
				}
			}

			GiftDateResponseMsg responseMsg
				= new GiftDateResponseMsg(result.statusCode, dateResultCode, available, wait, purchase);

			Log.d(TAG, "[queryGiftDate] status code: " + responseMsg.statusCode);
			return responseMsg;
		}

		// Unlike the other gift failures, the date failure uses empty strings, not null, for its
		// text fields.
		return new GiftDateResponseMsg(-1, -1, "", "", "");
	}

	/**
	 * To generate verification code for specific user's e-mail address.
	 *
	 * @param context the context
	 * @param requestMsg the GenerateCodeRequestMsg object
	 * @return the GenerateCodeResponseMsg object
	 */
	public GenerateCodeResponseMsg generateCodeForEmail(Context context, GenerateCodeRequestMsg requestMsg) {
		if (context == null || requestMsg == null) {
			throw new IllegalArgumentException("Arguments can't be empty");
		}

		String queryURL = mURL + PATH_POST_EMAIL_UPDATE;
		if (mSecurityDbg) {
			Log.d(TAG, "generateCodeForEmail URL: " + queryURL);
		}

		// Compose string
		StringBuilder sbQuery = new StringBuilder();
		String apiStr = "generateCodeForEmail";
		appendQueryString(sbQuery, "api", UrlUtil.encodeURL(apiStr));
		appendQueryString(sbQuery, "ac", UrlUtil.encodeURL(requestMsg.actionCode));
		appendQueryString(sbQuery, "ea", UrlUtil.encodeURL(requestMsg.emailAddress));
		// Sent as the literal text "true" or "false".
		appendQueryString(sbQuery, "rs", UrlUtil.encodeURL(Boolean.toString(requestMsg.resend)));
		appendQueryString(sbQuery, "c", UrlUtil.encodeURL(getCountryCode(context)));
		appendQueryString(sbQuery, "l", UrlUtil.encodeURL(getLanguageCode(context)));
		String queryStr = sbQuery.toString();

		HttpSender hs = new HttpSender(queryURL, mTimeoutAtMillis, mDebug);
		HttpHeader[] headers = new HttpHeader[] {
		};
		HttpSender.HttpSenderResult result = hs.connectByPost(queryStr.getBytes(), headers/*headers*/, false/*isGzip*/, false/*isIncludeRsl*/);

		/* {"gr": 0} */
		int generateResultCode = -1;

		if (result != null) {
			if (result.resultBytes != null) {
				JSONObject jsonObj = null;

				try {
					jsonObj = new JSONObject(new String(result.resultBytes));
				} catch (JSONException e) {
					Log.e(TAG, "Fail to cast string into JSONObject", e);
				}

				if (jsonObj != null) {
					generateResultCode = getInt(jsonObj, "gr");
				}
			}

			GenerateCodeResponseMsg responseMsg
				= new GenerateCodeResponseMsg(result.statusCode, generateResultCode);
			Log.d(TAG, "[generateCodeForEmail] status code: " + responseMsg.statusCode);
			return responseMsg;
		}

		return new GenerateCodeResponseMsg(-1, -1);
	}

	/**
	 * To verify verification code for specific user's e-mail address.
	 *
	 * @param context the context
	 * @param requestMsg the VerifyCodeRequestMsg object
	 * @return the VerifyCodeResponseMsg object
	 */
	public VerifyCodeResponseMsg verifyCodeForEmail(Context context, VerifyCodeRequestMsg requestMsg) {
		if (context == null || requestMsg == null) {
			throw new IllegalArgumentException("Arguments can't be empty");
		}

		String queryURL = mURL + PATH_POST_CODE_UPDATE;
		if (mSecurityDbg) {
			Log.d(TAG, "verifyCodeForEmail URL: " + queryURL);
		}

		StringBuilder sbQuery = new StringBuilder();
		String apiStr = "verifyCodeForEmail";
		appendQueryString(sbQuery, "api", UrlUtil.encodeURL(apiStr));
		appendQueryString(sbQuery, "ac", UrlUtil.encodeURL(requestMsg.actionCode));
		appendQueryString(sbQuery, "ea", UrlUtil.encodeURL(requestMsg.emailAddress));
		appendQueryString(sbQuery, "vc", UrlUtil.encodeURL(requestMsg.verifyCode));
		appendQueryString(sbQuery, "c", UrlUtil.encodeURL(getCountryCode(context)));
		appendQueryString(sbQuery, "l", UrlUtil.encodeURL(getLanguageCode(context)));
		String queryStr = sbQuery.toString();

		HttpSender hs = new HttpSender(queryURL, mTimeoutAtMillis, mDebug);
		HttpHeader[] headers = new HttpHeader[] {
		};
		HttpSender.HttpSenderResult result = hs.connectByPost(queryStr.getBytes(), headers/*headers*/, false/*isGzip*/, false/*isIncludeRsl*/);

		/* {"vr": 0} */
		int verifyResultCode = -1;

		if (result != null) {
			if (result.resultBytes != null) {
				JSONObject jsonObj = null;

				try {
					jsonObj = new JSONObject(new String(result.resultBytes));
				} catch (JSONException e) {
					Log.e(TAG, "Fail to cast string into JSONObject", e);
				}

				if (jsonObj != null) {
					verifyResultCode = getInt(jsonObj, "vr");
				}
			}

			VerifyCodeResponseMsg responseMsg
				= new VerifyCodeResponseMsg(result.statusCode, verifyResultCode);
			Log.d(TAG, "[verifyCodeForEmail] status code: " + responseMsg.statusCode);
			return responseMsg;
		}

		return new VerifyCodeResponseMsg(-1, -1);
	}

	/**
	 * To generate LockApps verification code for specific user's e-mail address.
	 *
	 * @param context the constant context
	 * @param requestMsg the GenerateLockAppsCodeRequestMsg object
	 * @return the GenerateLockAppsCodeResponseMsg object
	 */
	public GenerateLockAppsCodeResponseMsg generateLockAppsCodeForEmail(Context context, GenerateLockAppsCodeRequestMsg requestMsg) {
		if (context == null || requestMsg == null) {
			throw new IllegalArgumentException("Arguments can't be empty");
		}

		String queryURL = mURL + PATH_POST_LOCKAPPS_CODE_GENERATE;
		if (mSecurityDbg) {
			Log.d(TAG, "generateLockAppsCodeForEmail URL: " + queryURL);
		}

		// Compose string
		StringBuilder sbQuery = new StringBuilder();
		// The LockApps requests carry no action code, only the address, country and language.
		appendQueryString(sbQuery, "ea", UrlUtil.encodeURL(requestMsg.emailAddress));
		appendQueryString(sbQuery, "rs", UrlUtil.encodeURL(Boolean.toString(requestMsg.resend)));
		appendQueryString(sbQuery, "c", UrlUtil.encodeURL(getCountryCode(context)));
		appendQueryString(sbQuery, "l", UrlUtil.encodeURL(getLanguageCode(context)));
		String queryStr = sbQuery.toString();

		HttpSender hs = new HttpSender(queryURL, mTimeoutAtMillis, mDebug);
		HttpHeader[] headers = new HttpHeader[] {
		};
		HttpSender.HttpSenderResult result = hs.connectByPost(queryStr.getBytes(), headers/*headers*/, false/*isGzip*/, false/*isIncludeRsl*/);

		/* {"gr": 0} */
		int generateResultCode = -1;

		if (result != null) {
			if (result.resultBytes != null) {
				JSONObject jsonObj = null;

				try {
					jsonObj = new JSONObject(new String(result.resultBytes));
				} catch (JSONException e) {
					Log.e(TAG, "Fail to cast string into JSONObject", e);
				}

				if (jsonObj != null) {
					generateResultCode = getInt(jsonObj, "gr");
				}
			}

			GenerateLockAppsCodeResponseMsg responseMsg
				= new GenerateLockAppsCodeResponseMsg(result.statusCode, generateResultCode);
			Log.d(TAG, "[generateLockAppsCodeForEmail] status code: " + responseMsg.statusCode);
			return responseMsg;
		}

		return new GenerateLockAppsCodeResponseMsg(-1, -1);
	}

	/**
	 * To verify LockApps verification code for specific user's e-mail address.
	 *
	 * @param context the constant context
	 * @param requestMsg the VerifyLockAppsCodeRequestMsg object
	 * @return the VerifyLockAppsCodeResponseMsg object
	 */
	public VerifyLockAppsCodeResponseMsg verifyLockAppsCodeForEmail(Context context, VerifyLockAppsCodeRequestMsg requestMsg) {
		if (context == null || requestMsg == null) {
			throw new IllegalArgumentException("Arguments can't be empty");
		}

		String queryURL = mURL + PATH_POST_LOCKAPPS_CODE_VERIFY;
		if (mSecurityDbg) {
			Log.d(TAG, "verifyLockAppsCodeForEmail URL: " + queryURL);
		}

		StringBuilder sbQuery = new StringBuilder();
		appendQueryString(sbQuery, "ea", UrlUtil.encodeURL(requestMsg.emailAddress));
		appendQueryString(sbQuery, "vc", UrlUtil.encodeURL(requestMsg.verifyCode));
		appendQueryString(sbQuery, "c", UrlUtil.encodeURL(getCountryCode(context)));
		appendQueryString(sbQuery, "l", UrlUtil.encodeURL(getLanguageCode(context)));
		String queryStr = sbQuery.toString();

		HttpSender hs = new HttpSender(queryURL, mTimeoutAtMillis, mDebug);
		HttpHeader[] headers = new HttpHeader[] {
		};
		HttpSender.HttpSenderResult result = hs.connectByPost(queryStr.getBytes(), headers/*headers*/, false/*isGzip*/, false/*isIncludeRsl*/);

		/* {"vr": 0} */
		int verifyResultCode = -1;

		if (result != null) {
			if (result.resultBytes != null) {
				JSONObject jsonObj = null;

				try {
					jsonObj = new JSONObject(new String(result.resultBytes));
				} catch (JSONException e) {
					Log.e(TAG, "Fail to cast string into JSONObject", e);
				}

				if (jsonObj != null) {
					verifyResultCode = getInt(jsonObj, "vr");
				}
			}

			VerifyLockAppsCodeResponseMsg responseMsg
				= new VerifyLockAppsCodeResponseMsg(result.statusCode, verifyResultCode);
			Log.d(TAG, "[verifyLockAppsCodeForEmail] status code: " + responseMsg.statusCode);
			return responseMsg;
		}

		return new VerifyLockAppsCodeResponseMsg(-1, -1);
	}

	/**
	 * To get power profile from server.
	 *
	 * @param context the constant context
	 * @param requestMsg the PowerProfileRequestMsg object
	 * @return the PowerProfileResponseMsg object
	 */
	public PowerProfileResponseMsg queryPowerProfile(Context context, PowerProfileRequestMsg requestMsg) {
		if ((context == null) || (requestMsg == null)) {
			throw new IllegalArgumentException("Arguments can't be empty");
		}

		if (mDebug) {
			Log.d(TAG, "[queryPowerProfile] argument: " + requestMsg.toString());
		}

		String queryURL = mURL + PATH_POST_POWER_PROFILE_QUERY;
		if (mSecurityDbg) {
			Log.d(TAG, "queryPowerProfile URL: " + queryURL);
		}

		JSONObject outRoot = new JSONObject();
		try {
			// The package list becomes a JSON array under "pkgs". A failure here leaves outRoot
			// missing the later keys.
			JSONArray pkgArray = new JSONArray(requestMsg.pkgs);
			outRoot.put("pkgs", pkgArray);
			outRoot.put("plt", requestMsg.plt);
			outRoot.put("ver", requestMsg.ver);
		} catch (JSONException e) {
			Log.e(TAG, "Fail to compose JSON", e);
		}

		String jsonStr = outRoot.toString();
		if (mDebug) {
			Log.d(TAG, "[queryPowerProfile] query jsonStr: " + jsonStr);
		}

		if (TextUtils.isEmpty(jsonStr)) {
			return new PowerProfileResponseMsg(-2, null);
		}

		// Send query to server
		HttpSender hs = new HttpSender(queryURL, mTimeoutAtMillis, mDebug);
		HttpHeader[] headers = new HttpHeader[] {
		};
		HttpSender.HttpSenderResult result = hs.connectByPost(jsonStr.getBytes(), headers/*headers*/, true/*isGzip*/, false/*isIncludeRsl*/);

		List<PowerProfileResponse> profileList = new ArrayList<PowerProfileResponse>();
		/*
		{"profiles" : [
			{ "PackageName" : "123"
				"ActivityName" : "abc",
				"Platform" : "ab",
				"Project" : "pqr",
				"Sku" : "c",
				"Profile" : "12345",
				"Version" : "10",
				"AllowUserOnOff" : false
			}]
		}
		*/

		if (result != null) {
			// Power profiles are parsed strictly. A missing key or wrong type in any entry throws
			// and stops the loop. Entries already added stay in profileList and are still returned
			// with the HTTP status.
			if (result.resultBytes != null) {
				try {
					JSONObject jsonObj = new JSONObject(new String(result.resultBytes));

					if (jsonObj != null) {
						JSONArray jsonArr = jsonObj.getJSONArray("profiles");
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject profile = jsonArr.getJSONObject(i);
							String packageName = profile.getString("PackageName");
							String activityName = profile.getString("ActivityName");
							String platform = profile.getString("Platform");
							String project = profile.getString("Project");
							String sku = profile.getString("Sku");
							String profileCode = profile.getString("Profile");
							String version = profile.getString("Version");
							boolean allowOnOff = profile.getBoolean("AllowUserOnOff");

							PowerProfileResponse response = new PowerProfileResponse(packageName, activityName, platform, project,
								sku, profileCode, version, allowOnOff);
							profileList.add(response);
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, "Fail to cast string into JSONObject", e);
				}
			}

			PowerProfileResponseMsg responseMsg = new PowerProfileResponseMsg(result.statusCode, profileList);
			Log.d(TAG, "[queryPowerProfile] status code: " + responseMsg.statusCode);
			return responseMsg;
		}

		// -2 with a null list means no HTTP result. A failed parse instead yields the real status
		// and a possibly empty list.
		return new PowerProfileResponseMsg(-2, null);
	}

	public PowerProfileVersionResponseMsg queryPowerProfileVersion(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Arguments can't be empty");
		}

		String queryURL = mURL + PATH_POST_POWER_PROFILE_VERSION_QUERY;
		if (mSecurityDbg) {
			Log.d(TAG, "[queryPowerProfileVersion] URL: " + queryURL);
		}

		HttpSender hs = new HttpSender(queryURL, mTimeoutAtMillis, mDebug);
		HttpHeader[] headers = new HttpHeader[] {
		};
		// This is the only GET request, so no body is sent.
		HttpSender.HttpSenderResult result = hs.connectByGet(headers/*headers*/, false/*isGzip*/, false/*isIncludeRsl*/);

		String version = "";

		if (result != null) {
			if (result.resultBytes != null) {
				// The raw body text is taken as the version without JSON parsing.
				version = new String(result.resultBytes);
				if (mDebug) {
					Log.d(TAG, "[queryPowerProfileVersion] version: " + version);
				}
			}

			PowerProfileVersionResponseMsg responseMsg
				= new PowerProfileVersionResponseMsg(result.statusCode, version);
			Log.d(TAG, "[queryPowerProfileVersion] status code: " + result.statusCode);
			return responseMsg;
		}

		// A null version here marks no result. A result without a body gives "" instead.
		return new PowerProfileVersionResponseMsg(-2, null);
	}

	// --- Utilities ---

	/**
	 * To merge string into StringBuilder.
	 *
	 * @param sb StringBuilder object
	 * @param key key name
	 * @param value value for key
	 */
	/*package*/ static void appendQueryString(StringBuilder sb, String key, String value) {
		// A null or empty value drops the whole pair instead of sending "key=". Values must
		// already be encoded by the caller; nothing is escaped here.
		if ((sb == null) || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
			return;
		}

		// Prefix "&" only when a pair is already present, so the first pair has no separator. For
		// example, appending c=tw and then l=en gives "c=tw&l=en".
		if (!TextUtils.isEmpty(sb)) {
			sb.append("&");
		}

		sb.append(key).append("=").append(value);
	}

	/**
	 * To get locale of configuration.
	 *
	 * @param context the context
	 * @return Locale object
	 */
	/*package*/ static Locale getLocale(Context context) {
		// Stays null if the context has no resources or configuration. The callers then fall back
		// to empty codes.
		Locale locale = null;

		if (context != null) {
			Resources res = context.getResources();
			if (res != null) {
				Configuration con = res.getConfiguration();
				if (con != null) {
					locale = con.locale;
				}
			}
		}

		return locale;
	}

	/**
	 * To get country code.
	 *
	 * @param context the context
	 * @return lowercase country code
	 */
	/*package*/ static String getCountryCode(Context context) {
		if (context == null) {
			return "";
		}

		// Get country code
		Locale locale = getLocale(context);
		// getCountry() is empty for a language-only locale. The "c" pair is then omitted from form
		// queries, but sendAppData puts it into the JSON body as an empty string.
		String cc = (locale == null) ? "" : locale.getCountry();
		cc = (cc == null) ? "" : cc.toLowerCase();

		return cc;
	}

	/**
	 * To get language code.
	 *
	 * @param context the context
	 * @return lowercase language code
	 */
	/*package*/ static String getLanguageCode(Context context) {
		if (context == null) {
			return "";
		}

		// Get language code
		Locale locale = getLocale(context);
		// getLanguage() may be empty for the root locale, in which case "l" is dropped from form
		// queries.
		String lc = (locale == null) ? "" : locale.getLanguage();
		lc = (lc == null) ? "" : lc.toLowerCase();

		return lc;
	}

	/**
	 * To prepare query string for app-data request.
	 *
	 * @param context the context
	 * @param msg the AppDataRequestMsg object
	 * @param isDebug true or false to enable debug
	 * @return the query string for a request
	 */
	/*package*/ static String prepareAppDataQueryString(Context context, AppDataRequestMsg msg, boolean isDebug) {
		if ((context == null) || (msg == null)) {
			throw new IllegalArgumentException("[prepareAppDataQueryString] Arguments can't be empty");
		}

		String cc = getCountryCode(context);
		String lc = getLanguageCode(context);

		// Compose string
		StringBuilder sbQuery = new StringBuilder();
		appendQueryString(sbQuery, "c", UrlUtil.encodeURL(cc));
		appendQueryString(sbQuery, "l", UrlUtil.encodeURL(lc));
		appendQueryString(sbQuery, "av", UrlUtil.encodeURL(Integer.toString(Build.VERSION.SDK_INT)));

		String encodedStr = UrlUtil.encodeURL(msg.pkgName);
		appendQueryString(sbQuery, "pkg", encodedStr);

		// Logs only when encoding actually changed the package name.
		if (isDebug && !msg.pkgName.equals(encodedStr)) {
			Log.d(TAG, "(Encode pkgName) before: " + msg.pkgName + ", after: " + encodedStr);
		}

		encodedStr = UrlUtil.encodeURL(msg.pkgVersion);
		appendQueryString(sbQuery, "v", encodedStr);

		if (isDebug && !msg.pkgVersion.equals(encodedStr)) {
			Log.d(TAG, "(Encode pkgVersion) before: " + msg.pkgVersion + ", after: " + encodedStr);
		}

		/* Get string */
		String queryStr = sbQuery.toString();

		if (isDebug) {
			Log.d(TAG, "Query str: " + queryStr);
		}

		return queryStr;
	}

	/**
	 * To prepare query URL for app-data request.
	 *
	 * @param msg              the AppDataRequestMsg object
	 * @param oriURL           the original query URL
	 * @param isDebug true or false to enable debug
	 * @return the query URL for a request
	 */
	/*package*/ static String prepareAppDataQueryURL(AppDataRequestMsg msg, String oriURL, boolean isDebug) {
		if ((msg == null) || TextUtils.isEmpty(oriURL)) {
			throw new IllegalArgumentException("[prepareAppDataQueryURL] Arguments can't be empty");
		}

		// Check if need to take hash-code for the specified package-name and version-name
		StringBuilder sbHashCode = new StringBuilder();
		// The hash source is pkgName, "_", pkgVersion. For example, pkgName "a.b" and version "2"
		// give "a.b_2".
		sbHashCode.append(msg.pkgName).append("_").append(msg.pkgVersion);
		String hashSrc = sbHashCode.toString();
		if (isDebug) {
			Log.d(TAG, "hashcode source:" + hashSrc);
		}

		String hashCode = UrlUtil.getHashCode(hashSrc);
		String queryURL = oriURL;

		// The "?" starts the query because the path constants contain none. With an empty hash the
		// URL is returned unchanged and the request goes out without "hc".
		if (!TextUtils.isEmpty(hashCode)) {
			queryURL = oriURL + "?" + "hc" + "=" + hashCode;
			if (isDebug) {
				Log.d(TAG, "queryAppData URL: " + queryURL);
			}
		}

		return queryURL;
	}

	// --- JSONObject's utilities ---

	/**
	 * To get "int" value from JSONObject
	 *
	 * @param obj    a JSONObject object
	 * @param key    key string
	 * @return value for input key
	 */
	/*package*/ static int getInt(JSONObject obj, String key) {
		// Missing or unconvertible keys give -1 here, but 0 from getLong and getDouble. A server
		// sending -1 cannot be told apart from an absent "as", "dr", "gr" or "vr".
		if (isKeyExisted(obj, key)) {
			try {
				return obj.getInt(key);
			} catch (JSONException e) {
				Log.e(TAG, "Fail to get integer from JSONObject, key: " + key, e);
			}
		}

		return -1;
	}

	/**
	 * To get "long" value from JSONObject
	 *
	 * @param obj    a JSONObject object
	 * @param key    key string
	 * @return value for input key
	 */
	/*package*/ static long getLong(JSONObject obj, String key) {
		if (isKeyExisted(obj, key)) {
			try {
				return obj.getLong(key);
			} catch (JSONException e) {
				Log.e(TAG, "Fail to get long integer from JSONObject, key: " + key, e);
			}
		}

		return 0;
	}

	/**
	 * To get "double" value from JSONObject
	 *
	 * @param obj    a JSONObject object
	 * @param key    key string
	 * @return value for input key
	 */
	/*package*/ static double getDouble(JSONObject obj, String key) {
		if (isKeyExisted(obj, key)) {
			try {
				return obj.getDouble(key);
			} catch (JSONException e) {
				Log.e(TAG, "Fail to get double from JSONObject, key: " + key, e);
			}
		}

		return 0;
	}

	/**
	 * To get "string" value from JSONObject
	 *
	 * @param obj a JSONObject object
	 * @param key key string
	 * @return value for input key
	 */
	/*package*/ static String getString(JSONObject obj, String key) {
		// An absent key or null object gives "", never null, so response strings need no null
		// check.
		if (isKeyExisted(obj, key)) {
			try {
				return obj.getString(key);
			} catch (JSONException e) {
				Log.e(TAG, "Fail to get string from JSONObject, key: " + key, e);
			}
		}

		return "";
	}

	/**
	 * To check if the item exist or not for the specified key
	 *
	 * @param obj    a JSONObject object
	 * @param key    key string
	 * @return true if existed; false for otherwise
	 */
	private static boolean isKeyExisted(JSONObject obj, String key) {
		// Absent keys are logged at debug level whatever the mDebug setting.
		if ((obj == null) || TextUtils.isEmpty(key)) {
			return false;
		}

		boolean exist = obj.has(key);

		if (!exist) {
			Log.d(TAG, "no item for key '" + key + "'");
		}

		return exist;
	}

	/**
	 * Get the hash value (in HEX) of the input Android mobile device serial number
	 *
	 * @param deviceSN Android mobile device serial number
	 * @return the original hash value in HEX; empty string if fail to do so
	 */
	public static String getHashedDeviceSN(String deviceSN) {
		// Null gives an empty string rather than an exception.
		if (deviceSN == null) {
			return "";
		}

		byte[] hashed = null;

		// Any failure, including the UTF-8 conversion, is logged and leaves hashed null.
		try {
			SHA3.DigestSHA3 digester = new SHA3.Digest224();
			digester.update(deviceSN.getBytes("UTF-8"));
			hashed = digester.digest();
		} catch (Exception ex) {
			Log.e(TAG, "Fail to get hash code", ex);
		}

		// If hashing threw, hashed is still null and this returns an empty string, which
		// sendAppData then sends as "id".
		StringBuilder sb = new StringBuilder();

		if (hashed != null) {
			for (byte value : hashed) {
				// Mask to 0..255 before formatting so negative bytes are not sign-extended. For
				// example, byte -1 becomes 0xff and prints as "FF", while the raw value would
				// print as "FFFFFFFF". Each byte yields exactly two uppercase hex digits, so the
				// result is twice the digest length.
				sb.append(String.format("%02X", value & 0xff));
			}
		}

		return sb.toString();
	}

}
