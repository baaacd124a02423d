/*
 * The three stages a remote screen connection can be in.
 */
package com.jalrinia.vnc.constant;

public enum VncConnectState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
