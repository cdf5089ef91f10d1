// Stand-in for the Facebook share SDK's sharer (com.facebook.share.Sharer); the share SDK is an AAR
// outside the build.
package com.facebook.share;

public interface Sharer {

    /**
     * The outcome of a share.
     */
    final class Result {
        Result() {
        }
    }
}
