/*
 * Maps the security type numbers a server offers to constants by a linear scan.
 */
package com.jalrinia.vnc.constant;

/**
 * RFB security types as the server sends them (4-byte big-endian value)
 */
public enum VncSecurityType {
    INVALID(0),
    NONE(1),
    VNC_AUTH(2);

    private final int value;

    VncSecurityType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Null or an unlisted type, such as 16, gives null, so a null result marks a missing or
     * unknown type.
     */
    public static VncSecurityType getByValue(Integer value) {
        if (value == null) {
            return null;
        }
        for (VncSecurityType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
