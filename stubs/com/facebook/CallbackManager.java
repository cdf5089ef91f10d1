// Stand-in for the Facebook SDK's callback registry (com.facebook.CallbackManager); the share SDK is
// an AAR outside the build. With no service to hear from, it has nothing to route: the share
// dialog keeps the callback registered with it.
package com.facebook;

public interface CallbackManager {

    class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}
