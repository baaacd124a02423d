package com.jalrinia.vnc.constant;

/**
 * Bits of the Hextile sub-encoding byte that starts each tile
 */
public enum HexTileSubEncodingMask {
    RAW(1),
    BACKGROUND_SPEC(2),
    FOREGROUND_SPEC(4),
    ANY_SUB_RECT(8),
    SUB_RECTANGLES_COLOR(16);

    private final int value;

    HexTileSubEncodingMask(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
