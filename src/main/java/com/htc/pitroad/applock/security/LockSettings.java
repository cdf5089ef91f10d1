/*
 * Holds the chosen lock type and its password as plain mutable values, with no validation.
 */
package com.htc.pitroad.applock.security;

public class LockSettings {

    /**
     * The type starts as UNKNOWN until setType is called.
     */
    private LockType type = LockType.UNKNOWN;

    private String password = null;

    public void setPassword(final String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setType(final LockType type) {
        this.type = type;
    }

    public LockType getType() {
        return type;
    }
}
