// Stand-in for the Facebook SDK's error type (com.facebook.FacebookException); the share SDK is an
// AAR outside the build.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
