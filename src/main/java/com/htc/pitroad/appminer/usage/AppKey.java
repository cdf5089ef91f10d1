/*
 * Mutable key of uid, type and package name, defaulting to zero and null.
 */
package com.htc.pitroad.appminer.usage;

public class AppKey {
    public int uid = 0;
    public int type = 0;
    public String packageName = null;
}
