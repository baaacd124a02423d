package com.jalrinia.vnc.model;

import com.p2p.pppp_api.st_PPCS_Session;

/**
 * An open P2P session and the state PPCS_Check reported for it when it was opened
 */
public class SessionInfo {
    private final Integer sessionId;

    private final st_PPCS_Session session;

    public SessionInfo(Integer sessionId, st_PPCS_Session session) {
        this.sessionId = sessionId;
        this.session = session;
    }
}
