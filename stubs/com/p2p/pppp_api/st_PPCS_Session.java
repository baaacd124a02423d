// Stand-in for the P2P library's session info, which is not served: the callers only create it and
// hand it to PPCS_Check, so it carries nothing.
package com.p2p.pppp_api;

public class st_PPCS_Session
{
    public st_PPCS_Session()
    {
    }
}
