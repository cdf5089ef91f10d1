// Stand-in for the remote-config client's exception for a read on the main thread
// (com.htc.lib1.dm.exception.DMThreadException); the client library is not served.
package com.htc.lib1.dm.exception;

public class DMThreadException extends DMException {

    public DMThreadException(String message) {
        super(message);
    }
}
