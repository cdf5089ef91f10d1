// Stand-in for the remote-config client's exception for a config store that can't be read
// (com.htc.lib1.dm.exception.DMCacheException); the client library is not served.
package com.htc.lib1.dm.exception;

public class DMCacheException extends DMException {

    public DMCacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
