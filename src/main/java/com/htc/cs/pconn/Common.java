/*
 * Package-private holder of the shared JSON format version string "1.0".
 */
package com.htc.cs.pconn;

final class Common {

    public static final String JSON_FORMAT_VERSION = "1.0";
}
