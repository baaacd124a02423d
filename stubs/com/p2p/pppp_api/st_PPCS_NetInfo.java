// Stand-in for the P2P library's network info, which is not served: PPCS_NetworkDetect fills it
// with the values a machine on a working network would report.
package com.p2p.pppp_api;

public class st_PPCS_NetInfo
{
    int bFlagInternet = 0;
    int bFlagHostResolved = 0;
    int bFlagServerHello = 0;
    int NAT_Type = 0;
    String MyLanIP = "";
    String MyWanIP = "";

    public int getbFlagInternet()
    {
        return bFlagInternet;
    }

    public int getbFlagHostResolved()
    {
        return bFlagHostResolved;
    }

    public int getbFlagServerHello()
    {
        return bFlagServerHello;
    }

    public int getNAT_Type()
    {
        return NAT_Type;
    }

    public String getMyLanIP()
    {
        return MyLanIP;
    }

    public String getMyWanIP()
    {
        return MyWanIP;
    }
}
