package com.jalrinia.vnc.constant;

/**
 * RFB protocol versions. The versions are declared in ascending order and each value is its
 * ordinal, so the lower of two versions is found by comparing ordinals and looked up again with
 * getByValue.
 */
public enum VncProtocolVersion {
    RFB_003_003(0, "RFB 003.003\n"),
    RFB_003_007(1, "RFB 003.007\n"),
    RFB_003_008(2, "RFB 003.008\n"),
    RFB_INVALID(-1, null);

    private final int value;

    private final String text;

    VncProtocolVersion(int value, String text) {
        this.value = value;
        this.text = text;
    }

    public int getValue() {
        return value;
    }

    /**
     * The 12-byte version message, null for RFB_INVALID
     */
    public String getText() {
        return text;
    }

    public static VncProtocolVersion getByValue(Integer value) {
        if (value == null) {
            return null;
        }
        for (VncProtocolVersion version : values()) {
            if (version.value == value) {
                return version;
            }
        }
        return null;
    }
}
