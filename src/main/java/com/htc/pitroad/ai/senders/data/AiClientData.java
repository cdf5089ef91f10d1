/*
 * Builds an analytics event payload and renders it as JSON with Gson. A Builder fills one
 * AiClientData instance: an event name plus a list of optional entries, each a small object
 * holding a single string field. toJson serializes only the inner BasicData, so its field names
 * and the entries' field names become the JSON keys.
 */
package com.htc.pitroad.ai.senders.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.htc.pitroad.util.LogUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class AiClientData extends BaseData {

    private static LogUtil DebugLog;
    private static final String TAG = "Ai AiClientData";

    /**
     * Fixed event-name codes meant for setEventName. The EventNames annotation below has SOURCE
     * retention, so it is not kept in class files.
     */
    public static final String EVENT_NAME_POWER_OPTIMIZATION_PLAN = "app_bs_bo_e6ee8_01";
    public static final String EVENT_NAME_RARELY_USED_APPS = "app_bs_ra_018ed_01";
    public static final String EVENT_NAME_LOW_STORAGE = "app_bs_ls_07f58_01";
    public static final String EVENT_NAME_ENABLE_SMART_BOOST = "app_bs_es_45cd7_01";

    @Retention(RetentionPolicy.SOURCE)
    public @interface EventNames {
    }

    private Gson mGson = new GsonBuilder().create();
    private BasicData mBasicData = new BasicData();

    @Override
    public String toJson() {
        // Gson writes event_name and data_optional, and each entry adds its own key. For example:
        // {"event_name":"x","data_optional":[{"free_storage_level":"2"}]}. Gson skips null fields
        // by default, so an unset event name yields no event_name key.
        return mGson.toJson(mBasicData);
    }

    public static class Builder {

        /**
         * Each Builder owns one instance, and create returns that same object. Setters called
         * after create therefore still change the object already handed out.
         */
        private final AiClientData mAiClientData = new AiClientData();

        public Builder setEventName(String eventName) {
            mAiClientData.mBasicData.event_name = eventName;
            return this;
        }

        /**
         * Every call appends a new entry rather than replacing an earlier one. Two calls give two
         * free_storage_level objects in data_optional.
         */
        public Builder setFreeStorageLevel(String freeStorageLevel) {
            DataOptionalFreeStorageLevel dataOptionalFreeStorageLevel =
                    new DataOptionalFreeStorageLevel(freeStorageLevel);
            mAiClientData.mBasicData.addDataOptional(dataOptionalFreeStorageLevel);
            return this;
        }

        public Builder setNotUsedDays(String notUsedDays) {
            DataOptionalNotUsedDays dataOptionalNotUsedDays = new DataOptionalNotUsedDays(notUsedDays);
            mAiClientData.mBasicData.addDataOptional(dataOptionalNotUsedDays);
            return this;
        }

        public AiClientData create() {
            return mAiClientData;
        }
    }


    private static class BasicData {

        String event_name;
        List<DataOptional> data_optional = new ArrayList<>();

        public BasicData() {
        }

        public void addDataOptional(DataOptional dataOptional) {
            if (data_optional == null) {
                data_optional = new ArrayList<>();
            }
            data_optional.add(dataOptional);
        }
    }

    private interface DataOptional {
    }

    private static class DataOptionalFreeStorageLevel implements DataOptional {

        String free_storage_level;

        public DataOptionalFreeStorageLevel(String freeStorageLevel) {
            this.free_storage_level = freeStorageLevel;
        }
    }

    private static class DataOptionalNotUsedDays implements DataOptional {

        String not_used_days;

        public DataOptionalNotUsedDays(String notUsedDays) {
            this.not_used_days = notUsedDays;
        }
    }
}
