/*
 * Maps RFB encoding numbers to the two encodings the app handles, and back again.
 */
package com.jalrinia.vnc.constant;

/**
 * RFB rectangle encodings the app asks for
 */
public enum EncodingType {
    RAW(0),
    HEX_TILE(5);

    private final int value;

    EncodingType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans the constants in turn; any other number, such as 7, gives null.
     */
    public static EncodingType getByValue(int value) {
        for (EncodingType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
