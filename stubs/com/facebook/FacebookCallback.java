// Stand-in for the Facebook SDK's result callback (com.facebook.FacebookCallback); the share SDK is
// an AAR outside the build.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
