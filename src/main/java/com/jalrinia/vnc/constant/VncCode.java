package com.jalrinia.vnc.constant;

/**
 * Result codes of the remote screen session: connecting, handshakes, frames and disconnects.
 */
public enum VncCode {
    SUCCESS,
    CONNECT_FAIL,
    EMPTY_SESSION_INFO,
    PROTOCOL_HANDSHAKE_ERROR,
    SECURITY_HANDSHAKE_ERROR,
    AUTH_TYPE_NOT_SUPPORT,
    INVALID_PASSWORD,
    INIT_SETTING_ERROR,
    REQUEST_FAIL,
    UPDATE_FRAME_FAIL,
    INVALID_MESSAGE_TYPE,
    DEVICE_NOT_CONNECTED,
    SEND_FAIL,
    /**
     * Closed by this app
     */
    DISCONNECT_BY_CLIENT,
    /**
     * Closed by the other side (P2P error -12)
     */
    DISCONNECT_BY_REMOTE,
    /**
     * Session lost for any other reason
     */
    DISCONNECT_BY_DEVICE;

    public static boolean isSuccess(VncCode code) {
        return SUCCESS.equals(code);
    }
}
