// Stand-in for the remote-config client's exception for an unusable app key
// (com.htc.lib1.dm.exception.DMWrongVersionKeyException); the client library is not served.
package com.htc.lib1.dm.exception;

public class DMWrongVersionKeyException extends DMException {

    public DMWrongVersionKeyException(String message) {
        super(message);
    }
}
