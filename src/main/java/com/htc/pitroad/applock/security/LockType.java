/*
 * Lists the lock types with numeric codes for storage and converts a code back to its type.
 */
package com.htc.pitroad.applock.security;

public enum LockType {
    // unknown type
    UNKNOWN(-1, "unknown"),

    NORMAL(0, "normal"),

    PATTERN(1, "pattern"),

    PIN(2, "pin");

    private static final String TAG = "[" + LockType.class.getSimpleName() + "]";

    private int code = -1;
    private String label = null;

    LockType(final int code, final String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    /**
     * Codes 0, 1 and 2 map to NORMAL, PATTERN and PIN. Any other code, such as 5 or -1, maps to
     * UNKNOWN. So fromCode(getCode()) returns the same constant for all four values.
     */
    public static LockType fromCode(final int code) {

        final LockType type;

        switch (code) {
            case 0:
                type = LockType.NORMAL;
                break;
            case 1:
                type = LockType.PATTERN;
                break;
            case 2:
                type = LockType.PIN;
                break;
            default:
                type = LockType.UNKNOWN;
                break;
        }

        return type;
    }
}
