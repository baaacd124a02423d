/*
 * Callback for a lost session, given the device id and reason code.
 */
package com.jalrinia.vnc.model;

import com.jalrinia.vnc.constant.VncCode;

public interface VncDisconnectedListener {
    void onDisconnected(String deviceId, VncCode code);
}
