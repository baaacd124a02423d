package com.jalrinia.vnc.model;

import android.graphics.Bitmap;

import com.jalrinia.vnc.constant.VncCode;

public interface VncFrameListener {
    /**
     * Called on the thread that read the frame; bitmap is null unless code is SUCCESS
     */
    void onResult(VncCode code, Bitmap bitmap);
}
