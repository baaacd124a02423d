/*
 * Maps the server's SecurityResult number to a constant by scanning all values.
 */
package com.jalrinia.vnc.constant;

/**
 * RFB SecurityResult values (4-byte big-endian value)
 */
public enum VncSecurityResult {
    OK(0),
    FAILED(1),
    MANY_ATTEMPTS(2);

    private final int value;

    VncSecurityResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * A null input or a number outside 0 to 2, such as 5, gives null instead of throwing.
     */
    public static VncSecurityResult getByValue(Integer value) {
        if (value == null) {
            return null;
        }
        for (VncSecurityResult result : values()) {
            if (result.value == value) {
                return result;
            }
        }
        return null;
    }
}
