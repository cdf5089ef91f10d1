/*
 * Holds each environment's upload settings, taken from a config server and cached in a shared
 * preferences file per environment. The settings are compression, batch size and line limits,
 * upload URLs, dev app ids and version. getInstance returns one object per environment name, and
 * ensureFresh loads the cached response on first use and checks its time window. If the cache is
 * missing or stale, ensureFresh posts the environment name to the server through fetchConfig. A
 * successful fetch parses the response and persists it with the fetch time. A failed fetch wipes
 * the in-memory times, URLs and dev ids and the stored file, so the next call fetches again.
 */
package com.htc.BiLogClient.core;

import static com.htc.BiLogClient.logging.Logger.debug;
import static com.htc.BiLogClient.logging.Logger.infoRedacted;
import static com.htc.BiLogClient.logging.Logger.trace;
import static com.htc.BiLogClient.logging.Logger.warn;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.ArrayMap;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import com.htc.BiLogClient.BiLogger;
import com.htc.BiLogClient.logging.LogDebug;
import com.htc.BiLogClient.logging.LogSettings;
import com.htc.pitroad.gift.util.GiftUtils;

class RemoteConfig {

    private static final String TAG = "[" + RemoteConfig.class.getSimpleName() + "]";

    private static final int CONNECT_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(10);
    private static final int READ_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(10);

    /**
     * ArrayMap is not thread-safe, so access goes through the static synchronized getInstance.
     */
    private static ArrayMap<String, RemoteConfig> INSTANCES = new ArrayMap<>();
    private static int instanceCount = 0;

    private final String env;
    private final String prefsName;

    /**
     * updateTime is the local time of the last good fetch; expireTime is a duration in ms taken
     * from the server's seconds. Zero in either means nothing is loaded.
     */
    private long updateTime = 0;
    private long expireTime = 0;

    /**
     * These defaults hold until a config is parsed. A key missing from a response keeps the
     * previous value, except version and expire time, which fall back to 0.
     */
    private boolean compress = true;
    private int packageSize = 20480;
    private int packageLine = 20;
    private boolean screenOffOnly = true;
    private boolean wifiOnly = true;
    private boolean disableAlarm = false;

    private int version = 0;

    private ArrayMap<String, String> urls = new ArrayMap<>(3);
    private List<String> devAppIds = new ArrayList<>(10);

    static synchronized RemoteConfig getInstance(String env) {
        RemoteConfig config = INSTANCES.get(env);
        if (null == config) {
            config = new RemoteConfig(env);
            INSTANCES.put(env, config);
        }
        return config;
    }

    private RemoteConfig(String env) {
        this.env = env;
        prefsName = "com.htc.BiLogClient.config." + this.env;
    }

    boolean isCompress() {
        return compress;
    }

    int getPackageSize() {
        return packageSize;
    }

    int getPackageLine() {
        return packageLine;
    }

    /**
     * Example: a server version of 2 with BiLogger.majorVersion 3 gives true; so does any app id
     * listed in dev_app_id.
     */
    boolean isDevAppOrOutdated(String appId) {
        trace(TAG, "Version = " + version + "/" + BiLogger.majorVersion);
        return version < BiLogger.majorVersion || devAppIds.contains(appId);
    }

    /**
     * The URL is found by using the environment name itself as the key in the server's url object.
     */
    String getUrl() {
        return urls.get(env);
    }

    /**
     * The window is valid while updateTime - expireTime <= now < updateTime + expireTime. Since &&
     * binds tighter than ||, fetchConfig runs only outside it. Example: fetched at T with one hour
     * of expiry, it is valid from T - 1h to just before T + 1h, so a clock set back past T - 1h
     * also causes a fetch.
     */
    synchronized boolean ensureFresh(Context context, LogDatabase db) {
        if (0 == updateTime || 0 == expireTime) {
            try {
                SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                updateTime = prefs.getLong("updateTime", 0);
                expireTime = prefs.getLong("expireTime", 0);
                // An empty default forces a fetch when no response was stored.
                String response = prefs.getString("response", "");
                if (0 == updateTime ||
                    0 == expireTime ||
                    response.isEmpty() ||
                    !parseConfig(response)) {
                    return fetchConfig(context, db);
                }
            } catch (Exception e) {
                return fetchConfig(context, db);
            }
        }

        final long now = System.currentTimeMillis();
        return (now < (updateTime + expireTime)) &&
               (now >= (updateTime - expireTime)) ||
               fetchConfig(context, db);
    }

    /**
     * Compression, size and line limits and the other flags keep their last parsed values; only
     * times, URLs and dev ids are reset.
     */
    private synchronized void clearConfig(Context context) {
        this.updateTime = 0;
        this.expireTime = 0;
        this.urls.clear();
        this.devAppIds.clear();
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().clear().apply();
    }

    private boolean fetchConfig(Context context, LogDatabase db) {
        debug(TAG, "Try to update config");
        boolean result = false;
        Scanner scanner = null;
        HttpURLConnection connection = null;
        try {
            // The path includes this environment's current log count. The body is the environment
            // name in the platform default charset.
            connection = postRequest(
                GiftUtils.getSystemProperty("com.htc.pitroad.bi.configserver", "https://config.example") + "/init/" + db.countLogs(env) + "/",
                env.getBytes()
            );

            final int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                StringBuilder response = new StringBuilder(1024);
                scanner = new Scanner(connection.getInputStream());
                // nextLine strips line breaks, so the stored response is the lines joined
                // together.
                while (scanner.hasNextLine()) {
                    response.append(scanner.nextLine());
                }
                scanner.close();
                final String responseString = response.toString();
                // updateTime is set only after a good parse and comes from the local clock, not
                // the server.
                if (parseConfig(responseString)) {
                    updateTime = System.currentTimeMillis();
                    if (LogDebug.debugEnabled) {
                        debug(TAG, "Config will be expired at = "
                              + LogSettings.dateFormat.format(updateTime + expireTime));
                    }

                    SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                    // clear() removes any old keys before the new values are written.
                    prefs.edit()
                            .clear()
                            .putLong("updateTime", updateTime)
                            .putLong("expireTime", expireTime)
                            .putString("response", responseString)
                            .apply();
                    result = true;
                } else {
                    clearConfig(context);
                }
            } else {
                if (LogDebug.debugEnabled) {
                    debug(TAG, "response code = " + connection.getResponseCode());
                }
                clearConfig(context);
            }
        } catch (Exception e) {
            warn(TAG, "Unable to update config", e);
            clearConfig(context);
        } finally {
            if (null != scanner) {
                scanner.close();
            }
            if (null != connection) {
                connection.disconnect();
            }
        }
        return result;
    }

    private boolean parseConfig(String response) {
        infoRedacted(TAG, "config = " + response);

        try {
            JSONObject config = new JSONObject(response);
            // Missing expire_time gives 0, which leaves an empty window, so each ensureFresh
            // fetches again. Example: 86400 becomes 86,400,000 ms.
            expireTime = config.optLong("expire_time") * 1000;
            compress = config.optBoolean("compress", compress);
            packageSize = config.optInt("package_size", packageSize);
            packageLine = config.optInt("package_line", packageLine);
            screenOffOnly = config.optBoolean("screen_off_only", screenOffOnly);
            wifiOnly = config.optBoolean("wifi_only", wifiOnly);
            disableAlarm = config.optBoolean("disable_alarm", disableAlarm);
            version = config.optInt("version", 0);

            // The list is rebuilt from the response each time; empty ids are skipped.
            devAppIds.clear();
            JSONArray devAppIds = config.optJSONArray("dev_app_id");
            if (null != devAppIds) {
                final int count = devAppIds.length();
                for (int i = 0; i < count; ++i) {
                    String id = devAppIds.getString(i);
                    if (null != id && !id.isEmpty()) {
                        if (LogDebug.debugEnabled) {
                            debug(TAG, "Dev app: " + id);
                        }
                        this.devAppIds.add(id);
                    }
                }
            }

            // Without a url object this returns false after the other fields were already updated,
            // and fetchConfig then clears the config. Entries with an empty key or URL are
            // skipped.
            urls.clear();
            JSONObject endPoints = config.optJSONObject("url");
            if (null == endPoints) {
                return false;
            } else {
                Iterator<String> keyItr = endPoints.keys();
                while (keyItr.hasNext()) {
                    final String key = keyItr.next();
                    final String url = endPoints.getString(key);
                    if (!key.isEmpty() && !url.isEmpty()) {
                        infoRedacted(TAG, "env " + key + " = " + url);
                        urls.put(key, url);
                    }
                }
                return true;
            }
        } catch (Exception e) {
            warn(TAG, "Unable to parse response", e);
            return false;
        }
    }

    /**
     * The body is written with a fixed length, and the stream is closed before returning. The
     * caller reads the response code and body from the returned connection.
     */
    private HttpURLConnection postRequest(String url, byte[] content) throws IOException {
        infoRedacted(TAG, "Https post to : " + url);

        URL server = new URL(url);
        HttpURLConnection request = (HttpURLConnection) server.openConnection();
        request.setDoOutput(true);
        request.setFixedLengthStreamingMode(content.length);
        request.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        request.setConnectTimeout(CONNECT_TIMEOUT_MS);
        request.setReadTimeout(READ_TIMEOUT_MS);

        BufferedOutputStream out = new BufferedOutputStream(request.getOutputStream());
        out.write(content);
        out.close();

        return request;
    }

}
