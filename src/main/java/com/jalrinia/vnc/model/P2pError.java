/*
 * Turns the return codes of the P2P library calls into log messages; zero is success, and each
 * code from -1 to -22 has exactly one constant.
 */
package com.jalrinia.vnc.model;

/**
 * Error codes returned by the P2P library calls (PPCS_*), with a readable message for logs
 */
public enum P2pError {
    SUCCESSFUL(0, "successful"),
    NOT_INITIALIZED(-1, "not initialized"),
    ALREADY_INITIALIZED(-2, "already initialized"),
    TIME_OUT(-3, "time out"),
    INVALID_ID(-4, "invalid device id"),
    INVALID_PARAMETER(-5, "invalid parameter"),
    DEVICE_NOT_ONLINE(-6, "device not online"),
    FAIL_TO_RESOLVE_NAME(-7, "fail to resolve server name"),
    INVALID_PREFIX(-8, "invalid device id prefix"),
    ID_OUT_OF_DATE(-9, "device id out of date"),
    NO_RELAY_SERVER_AVAILABLE(-10, "no relay server available"),
    INVALID_SESSION_HANDLE(-11, "invalid session handle"),
    SESSION_CLOSED_REMOTE(-12, "session closed by remote"),
    SESSION_CLOSED_TIMEOUT(-13, "session closed by timeout"),
    SESSION_CLOSED_CALLED(-14, "session closed by call"),
    REMOTE_SITE_BUFFER_FULL(-15, "remote site buffer full"),
    USER_LISTEN_BREAK(-16, "listen break by user"),
    MAX_SESSION(-17, "too many sessions"),
    UDP_PORT_BIND_FAILED(-18, "udp port bind failed"),
    USER_CONNECT_BREAK(-19, "connect break by user"),
    SESSION_CLOSED_INSUFFICIENT_MEMORY(-20, "session closed, insufficient memory"),
    INVALID_APILICENSE(-21, "invalid api license"),
    FAIL_TO_CREATE_THREAD(-22, "fail to create thread");

    /**
     * Unique per constant, so the scan in getMessage finds at most one match.
     */
    private final int code;

    private final String message;

    P2pError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Never returns null: a null code gives "unknown error", and a code with no constant, such as
     * -30, gives "unknown error: -30".
     */
    public static String getMessage(Integer code) {
        if (code == null) {
            return "unknown error";
        }
        for (P2pError error : values()) {
            // The Integer is unboxed for this int comparison, which is why null is handled first.
            if (error.code == code) {
                return error.message;
            }
        }
        return "unknown error: " + code;
    }
}
