/*
 * Holds format patterns for cache key names, each built with a fixed DM_LIB_CACHE_ prefix and %s
 * placeholders that are filled, as with String.format, so that each argument gives its own key.
 */
package com.htc.lib1.dm.constants;

public interface CacheConstants {

    /**
     * Cache predefined formatting strings with cache keys
     */
    String APP_CONFIG_STRING_FORMAT = "DM_LIB_CACHE_APP_CONFIG_%s";
    String APP_CONFIG_META_STRING_FORMAT = "DM_LIB_CACHE_APP_CONFIG_META_%s";
    String APP_CONFIG_META_TTL_STRING_FORMAT = "DM_LIB_CACHE_APP_CONFIG_META_TTL_%s";
    /**
     * Patterns from here through LATEST_SUCCESS take two arguments:
     * String.format(RETRY_AFTER_STRING_FORMAT, "A", "B") gives "DM_LIB_CACHE_A_RETRY_AFTER_B".
     */
    String RETRY_AFTER_STRING_FORMAT = "DM_LIB_CACHE_%s_RETRY_AFTER_%s";
    String RETRY_PERIOD_STRING_FORMAT = "DM_LIB_CACHE_%s_RETRY_PERIOD_%s";
    String RETRY_FAIL_LATEST_TIME_STRING_FORMAT = "DM_LIB_CACHE_%s_RETRY_FAIL_LATEST_TIME_%s";
    String RETRY_FAIL_COUNT_STRING_FORMAT = "DM_LIB_CACHE_%s_RETRY_FAIL_COUNT_%s";
    String LATEST_INVOKE_TIME_STRING_FORMAT = "DM_LIB_CACHE_%s_LATEST_INVOKE_TIME_%s";
    String LATEST_SUCCESS_TIME_STRING_FORMAT = "DM_LIB_CACHE_%s_LATEST_SUCCESS_TIME_%s";
    String CONFIG_STATUS_STRING_FORMAT = "DM_LIB_CACHE_CONFIG_STATUS_%s";
    String CONFIG_RUNNING_TIME_STRING_FORMAT = "DM_LIB_CACHE_CONFIG_RUNNING_TIME_%s";

}
