/*
 * Reads whitelist configuration from a DmSession as JSON strings and turns it into a version
 * number, an update flag and a list of AppOptInfo entries. initialize must run first; until then
 * each getter logs and returns its failure value (-1, false or an empty list). getListVersion and
 * getUpdateEnabled parse the same value, the one stored under strOFAWhiteListEnabled, reading its
 * "ver" and "enabled" fields. getList parses the value under strOFAWhiteList, whose "list" object
 * maps package names to integer resolutions. Parse errors are caught and turned into the failure
 * value instead of propagating.
 */
package com.htc.pitroad.optfgapp.data.whitelist.server;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.htc.pitroad.optfgapp.model.AppOptInfo;
import com.htc.pitroad.optfgapp.util.OfaUtils;
import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.versioncheck.DmSession;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DmServerClient implements ListServer {
    private final String tag = OfaUtils.buildTag("DmServer");
    private LogUtil logger;
    private DmSession configManager;
    /**
     * Expected shape, as read by getList: {"list":{"pkg.one":720,"pkg.two":0}}.
     */
    private final String keyWhiteList = "strOFAWhiteList";
    private final String keyWhiteListDebug = "strOFAWhiteListDebug";
    /**
     * Expected shape, as read by the two getters: {"ver":3,"enabled":1}.
     */
    private final String keyWhiteListEnabled = "strOFAWhiteListEnabled";
    private final String keyWhiteListEnabledDebug = "strOFAWhiteListEnabledDebug";
    private final String keyEnabled = "enabled";
    private final String keyList = "list";
    private final String keyVer = "ver";

    @Override
    public void initialize(Context context) {
        // The session is created only once; later calls keep it even if another context is passed.
        // The cast requires the application context to be an Application.
        if (configManager == null) {
            configManager = new DmSession((Application) context.getApplicationContext());
        }
    }

    /**
     * Return DM server list version
     *
     * @return Return -1 if error occurred.
     */
    @Override
    public int getListVersion() {
        int version = -1;
        if (configManager == null) {
            logger.logDebug(tag, "[getListVersion] not init.");
            return version;
        }

        String jsonString = configManager.getValue(keyWhiteListEnabled);
        // An absent or empty value counts as a failure and yields -1.
        if (jsonString == null || TextUtils.isEmpty(jsonString)) {
            logger.logWarning(tag, "[getListVersion] not valid");
            return version;
        }

        logger.logDebug(tag, "[getListVersion] value = " + jsonString);
        try {
            // A top-level array or primitive fails the cast to JsonObject, and that exception is
            // caught below.
            JsonObject optFgAppInfo = (JsonObject) new JsonParser().parse(jsonString);
            JsonElement optFgAppEnabled = optFgAppInfo.get(keyVer);
            // If "ver" is missing, get returns null and the next call throws, which is caught.
            // Gson also parses a string number, so {"ver":"7"} gives 7.
            version = optFgAppEnabled.getAsInt();
        } catch (Exception e) {
            logger.logWarning(tag, "[getListVersion] parse failed = " + e);
            return -1;
        }

        logger.logDebug(tag, "[getListVersion] version = " + version);
        return version;
    }

    /**
     * Return if DM server list update is enabled
     *
     * @return false if disabled or error occurred
     */
    @Override
    public boolean getUpdateEnabled() {
        boolean isUpdateEnabled = false;
        if (configManager == null) {
            logger.logDebug(tag, "[getIsUpdateEnabled] not init.");
            return isUpdateEnabled;
        }

        String jsonString = configManager.getValue(keyWhiteListEnabled);
        logger.logDebug(tag, "[getIsUpdateEnabled] value = " + jsonString);

        if (jsonString == null || TextUtils.isEmpty(jsonString)) {
            logger.logWarning(tag, "[getIsUpdateEnabled] not valid");
            return isUpdateEnabled;
        }

        int enabled = 0;
        try {
            JsonObject optFgAppInfo = (JsonObject) new JsonParser().parse(jsonString);
            JsonElement optFgAppEnabled = optFgAppInfo.get(keyEnabled);
            // Any non-zero number enables updates, so {"enabled":2} gives true and {"enabled":0}
            // gives false. A missing field throws, is caught, and gives false.
            enabled = optFgAppEnabled.getAsInt();
        } catch (Exception e) {
            logger.logWarning(tag, "[getIsUpdateEnabled] parse failed = " + e);
            return isUpdateEnabled;
        }

        logger.logDebug(tag, "[getIsUpdateEnabled] enabled = " + enabled);
        isUpdateEnabled = enabled != 0;
        return isUpdateEnabled;
    }

    /**
     * Return DM server list
     *
     * @return empty list if error occurred
     */
    @Override
    public List<AppOptInfo> getList() {
        // The method never returns null; every failure path returns this list empty.
        List<AppOptInfo> temp = new LinkedList<>();
        if (configManager == null) {
            logger.logDebug(tag, "[getList] not init.");
            return temp;
        }

        String jsonString = configManager.getValue(keyWhiteList);
        if (jsonString == null || TextUtils.isEmpty(jsonString)) {
            logger.logWarning(tag, "[getList] not valid");
            return temp;
        }

        logger.logDebug(tag, "[getList] value = " + jsonString);
        try {
            JsonObject optFgAppInfo = (JsonObject) new JsonParser().parse(jsonString);
            // A missing "list" yields null, so entrySet throws; a non-object value fails the cast.
            // Either way the catch below runs.
            JsonObject whiteList = optFgAppInfo.getAsJsonObject(keyList);
            // A bad entry ends the loop and the entries already added are dropped, so an empty
            // list comes back.
            for (Map.Entry<String, JsonElement> entry : whiteList.entrySet()) {
                String pkg = entry.getKey();
                // For example, "pkg.one":720 becomes AppOptInfo("pkg.one", 720). A non-numeric
                // value throws here.
                int res = entry.getValue().getAsInt();

                logger.logDebug(tag, "[getList] pkg = " + pkg);
                logger.logDebug(tag, "[getList] res = " + res);
                temp.add(new AppOptInfo(pkg, res));
            }
        } catch (Exception e) {
            logger.logWarning(tag, "[getList] parse failed = " + e);
            temp.clear();
        }

        return temp;
    }
}
