package com.jalrinia.vnc.model;

import lombok.Builder;
import lombok.Data;

/**
 * The frame buffer size and pixel format the server sends in ServerInit. The pixel format is
 * changed before each frame request (24 bits per pixel) and sent back in SetPixelFormat.
 */
@Data
@Builder
public class ServerSetting {
    private int width;

    private int height;

    private int bitPerPixel;

    private int depth;

    private int isBigEndian;

    private int isTrueColor;

    private int redMax;

    private int greenMax;

    private int blueMax;

    private int redShift;

    private int greenShift;

    private int blueShift;
}
