package com.htc.pitroad.applock.ui.activities;

/**
 * Specifies the password reset method. 
 */
public enum ResetMethod {
    BIRTHDAY(1),
    GOOGLE_SSO(2);

    private int value;

    private ResetMethod(int value) {
        this.value = value;
    }

    /**
     * Obtains the reset method value.
     * 
     * @return The reset method value.
     */
    public int getValue() {
        return this.value;
    }

    /**
     * Converts from integer to ResetMethod.
     * 
     * @param value An integer indicates the ResetMethod value.
     * @return The ResetMethod type.
     */
    public static ResetMethod fromValue(int value) {
        // Any value other than 1 or 2 maps to BIRTHDAY. For example, fromValue(0) returns
        // BIRTHDAY, while fromValue(getValue()) round-trips both constants.
        ResetMethod type = BIRTHDAY;

        switch (value) {
            case 1:
                type = BIRTHDAY;
                break;

            case 2:
                type = GOOGLE_SSO;
                break;
        }

        return type;
    }
};
