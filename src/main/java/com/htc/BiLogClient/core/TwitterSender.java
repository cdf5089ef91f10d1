/*
 * Sends queued log events to Twitter's partner event endpoint using app-only OAuth2.
 * saveCredentials stores the Base64 "key:secret" under the "tid" preference, which hasCredentials
 * checks and fetchBearerToken reads. fetchBearerToken trades it for a bearer token through a
 * client_credentials request. packEvents and packSingleEvent read up to 20 or 1 records from
 * LogDatabase and wrap their content in {"events":[...]} as a LogBatch, which also keeps the
 * records. postEvent then posts those bytes with the token and returns the HTTP status, so
 * credentials must be saved before a token can be fetched, and a token is needed before posting.
 */
package com.htc.BiLogClient.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import com.htc.BiLogClient.core.LogFlusher.LogBatch;
import com.htc.BiLogClient.core.LogDatabase.LogRecord;
import com.htc.BiLogClient.logging.LogDebug;
import com.htc.BiLogClient.logging.Logger;
import com.htc.BiLogClient.logging.SharedPrefs;

public class TwitterSender {
	private static final String TAG = "[" + TwitterSender.class.getSimpleName() + "]";
	/**
	 * Both requests share these limits: 15000 ms to connect and 10000 ms to read.
	 */
	private static final int connectTimeoutMillis = (int)TimeUnit.SECONDS.toMillis(15);
	private static final int readTimeoutMillis = (int)TimeUnit.SECONDS.toMillis(10);

	/**
	 * The launcher package always counts as a debug package; the two test packages count only
	 * while LogDebug.debugEnabled is true.
	 */
	public static boolean isDebugPackage(Context context) {
		String packageName = context.getPackageName();
		if (LogDebug.debugEnabled == true && ("com.htc.testapp".equals(packageName) || "com.htc.CSBIClientDemo".equals(packageName))) {
			return true;
		} else if ("com.htc.launcher".equals(packageName)) {
			return true;
		}
		return false;
	}
	
	// Stores "key:secret" in Base64, sent later as Basic authorization for the bearer token request.
	static void saveCredentials(Context context, String consumerKey, String consumerSecret) {
		// NO_WRAP keeps the Base64 text on one line so it can be used directly as a header value;
		// getBytes uses the platform default charset.
		String tid = android.util.Base64.encodeToString((consumerKey+":"+consumerSecret).getBytes(), android.util.Base64.NO_WRAP);
		SharedPrefs.getPrefs(context).edit().putString("tid", tid).apply();
	}
	
	/**
	 * True only when a non-empty "tid" value is stored, whatever its contents.
	 */
	static boolean hasCredentials(Context context) {
		String id = SharedPrefs.getPrefs(context).getString("tid", null);
		return !TextUtils.isEmpty(id);
	}
	
	static LogBatch packEvents(LogDatabase db) {
		LogBatch batch = null;
		// At most 20 records go into one batch; an empty list yields null, meaning there is
		// nothing to send. Two records with content {"a":1} and {"b":2} pack to
		// {"events":[{"a":1},{"b":2}]}.
		List<LogRecord> events = db.getTwitterEvents(20);
		if (events.isEmpty()) {
			return null;
		}
		
		String text = joinEvents(events);
		Logger.trace(TAG, "Packed content = " + text);
		
		batch = new LogBatch();
		batch.data = text.getBytes();
		batch.ids = events;
		
		return batch;
	}
	
	static LogBatch packSingleEvent(LogDatabase db) {
		LogBatch batch = null;
		// A null or empty result from the database leaves batch null, which is what the method
		// returns.
		List<LogRecord> events = db.getTwitterEvents(1);
		if (events != null && !events.isEmpty()) {
			StringBuilder sb = new StringBuilder("{\"events\":[");
			
			sb.append(events.get(0).content);
			
			String text = sb.append("]}").toString();
			Logger.trace(TAG, "Packed content = " + text);
			
			batch = new LogBatch();
			batch.data = text.getBytes();
			batch.ids = events;
		}
		
		return batch;
	}
	
	static String fetchBearerToken(Context context) {
		Scanner sc = null;

		String tid = SharedPrefs.getPrefs(context).getString("tid", null);
		if (TextUtils.isEmpty(tid)) {
			Logger.debug(TAG, "Twitter API key/secret is not set, unable to send event.");
			return null;
		}
		
		try {
			String content = new String("grant_type=client_credentials");
			
			URL twitterUrl = new URL("https://api.twitter.com/oauth2/token");
			HttpURLConnection request = (HttpURLConnection)twitterUrl.openConnection();
			request.setRequestMethod("POST");
			request.setDoOutput(true);
			// The declared fixed length is the byte count of the form body, which must equal the
			// number of bytes written below.
			request.setFixedLengthStreamingMode(content.getBytes().length);
			// The stored Base64 string is sent unchanged as Basic credentials.
			request.setRequestProperty("Authorization", "Basic "+tid);
			request.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			request.setConnectTimeout(connectTimeoutMillis);
			request.setReadTimeout(readTimeoutMillis);
			
			BufferedOutputStream bos = new BufferedOutputStream(request.getOutputStream());
			bos.write(content.getBytes());
			bos.close();
			
			// Any status other than 200 is logged and falls through to return null.
			if (request.getResponseCode() == HttpURLConnection.HTTP_OK) {
				StringBuilder sb = new StringBuilder(1024);
				sc = new Scanner(request.getInputStream());
				// Lines are joined without separators, which leaves the JSON body intact.
				while (sc.hasNextLine()) {
					sb.append(sc.nextLine());
				}
				sc.close();
				
				String response = sb.toString();
				Logger.infoRedacted(TAG, "response length = " + response.length());
				
				JSONObject json = new JSONObject(response);
				// optString yields an empty string when "access_token" is absent; that value is
				// logged but still returned, so callers see "" rather than null in that case.
				String token = json.optString("access_token");
				if (TextUtils.isEmpty(token)) {
					Logger.debug(TAG, "Retrieved invalid twitter token."); 
				}
				return token;
			} else {
				Logger.debug(TAG, "Fail to get Bearer Token from Twitter, response code = " + request.getResponseCode());
			}
		} catch (Exception e) {
			// Network, stream and JSON errors all end here and produce null.
			Logger.error(TAG, "Exception happen when requesting bearer token.", e);
		} finally {
			if (sc != null) {
				sc.close();
			}
		}

		return null;
	}
	
	static int postEvent(String token, byte[] data) {
		// -1 is returned when an IOException happens before a status code is read.
		int responseCode = -1;
		
		try {
			URL twitterUrl = new URL("https://api.twitter.com/1.1/jot/partner_event");
			HttpURLConnection request = (HttpURLConnection)twitterUrl.openConnection();
			request.setRequestMethod("POST");
			request.setDoOutput(true);
			// The fixed length is data.length, matching the single write below.
			request.setFixedLengthStreamingMode(data.length);
			request.setRequestProperty("Authorization", "Bearer "+token);
			request.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			request.setConnectTimeout(connectTimeoutMillis);
			request.setReadTimeout(readTimeoutMillis);
			
			BufferedOutputStream bos = new BufferedOutputStream(request.getOutputStream());
			bos.write(data);
			bos.close();
			
			responseCode = request.getResponseCode();
			request.disconnect();
		} catch (IOException e) {
			Logger.error(TAG, "Exception happen when sending twitter event.", e);
		}
		
		return responseCode;
	}
	
	/**
	 * Separates records with a comma only between elements and appends each content verbatim, so
	 * the result is valid JSON only when every content is itself a JSON value.
	 */
	private static String joinEvents(List<LogRecord> events) {
		StringBuffer sb = new StringBuffer("{\"events\":[");

		boolean isFirst = true;
		Logger.debug(TAG, "Pack events : " + events.size());
		
		for (LogRecord event : events) {
			if (isFirst) {
				isFirst = false;
			} else {
				sb.append(",");
			}
			
			sb.append(event.content);
		}
		
		sb.append("]}");
		return sb.toString();
	}
}
