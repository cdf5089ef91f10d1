// Stand-in for the remote-config client's base exception (com.htc.lib1.dm.exception.DMException);
// the client library is the maker's and is not served.
package com.htc.lib1.dm.exception;

public class DMException extends Exception {

    public DMException(String message) {
        super(message);
    }

    public DMException(String message, Throwable cause) {
        super(message, cause);
    }
}
