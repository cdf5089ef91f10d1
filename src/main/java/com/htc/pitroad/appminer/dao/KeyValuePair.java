/*
 * Pairs a package name with a process name. DaoSession registers it with AppInfoPkgToProcsDao, and
 * both fields stay null when the no-arg constructor is used.
 */
package com.htc.pitroad.appminer.dao;

public class KeyValuePair {

    private String packageName;
    private String processName;

    public KeyValuePair() {
    }

    public KeyValuePair(String packageName, String processName) {
        this.packageName = packageName;
        this.processName = processName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }
}
