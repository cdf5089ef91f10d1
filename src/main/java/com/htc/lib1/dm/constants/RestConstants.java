package com.htc.lib1.dm.constants;

public interface RestConstants {

    /**
     * The HTTP header value for gzip encoding.
     */
    String ACCEPT_ENCODING_GZIP = "gzip";

    /**
     * The device credential version number.
     */
    String DEVICE_CREDENTIAL_VERSION_2 = "2";

    /**
     * The media type for app configs.
     */
    String MEDIA_TYPE_APP_CONFIGS_V2 = "application/vnd.htc.dm.app-configs-v2+json";

    /**
     * The media type for a single app config.
     */
    String MEDIA_TYPE_APP_CONFIG = "application/vnd.htc.dm.app-config+json";

    /**
     * The media type for the device manifest.
     */
    String MEDIA_TYPE_DEVICE_MANIFEST_V2 = "application/vnd.htc.dm.device-manifest-v2+json";

    /**
     * The URI's variable name of platform.
     */
    String URI_PLATFORM_VAR = "{platform}";

    /**
     * The platform constant of Android type.
     */
    String URI_PLATFORM_ANDROID = "and";
}
