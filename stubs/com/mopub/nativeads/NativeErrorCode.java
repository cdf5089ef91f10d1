// Stand-in for the MoPub native SDK's failure codes (com.mopub.nativeads.NativeErrorCode); the
// MoPub SDK is not served by Maven Central.
package com.mopub.nativeads;

public enum NativeErrorCode {
    EMPTY_AD_RESPONSE,
    CONNECTION_ERROR,
    NETWORK_TIMEOUT,
    NETWORK_NO_FILL
}
