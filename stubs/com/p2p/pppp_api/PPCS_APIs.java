// Stand-in for the P2P library's API (a native library that is not served). Sessions run in memory
// against the stand-in device (StubDevice), found by DID in the stubs' data file: the JSON file at
// system property "stubs.data" (default "stubs/cloudstub/data.json", relative to the working dir).
// Answers follow the library's codes: 0 ok, -1 not initialized, -2 already initialized, -3 timeout,
// -4 invalid DID, -5 invalid parameter, -6 device not online (DID unknown), -8 DID not served by the
// initialized string, -11 invalid session handle, -12 closed by the device, -14 closed by PPCS_Close.
// Session handles are not reused, so a reader left over from an old session never sees a new one.
package com.p2p.pppp_api;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PPCS_APIs
{
    /** Library version 4.2.0.0: major in bits 24-31, minor in 16-23. */
    public static int ms_verAPI = 0x04020000;

    private static final Object Lock = new Object();
    private static final Map<Integer, StubSession> Sessions = new ConcurrentHashMap<>();
    private static String InitString = null;
    private static int NextHandle = 0;

    public static int PPCS_Initialize(byte[] Parameter)
    {
        if (Parameter == null) return -5;
        synchronized (Lock)
        {
            if (InitString != null) return -2;
            InitString = CString(Parameter);
            return 0;
        }
    }

    /** Frees the library: every open session is closed. */
    public static int PPCS_DeInitialize()
    {
        synchronized (Lock)
        {
            if (InitString == null) return -1;
            InitString = null;
            for (StubSession S : Sessions.values()) S.CloseByCall();
            Sessions.clear();
            return 0;
        }
    }

    public static int PPCS_NetworkDetect(st_PPCS_NetInfo NetInfo, int UDP_Port)
    {
        if (NetInfo == null) return -5;
        synchronized (Lock)
        {
            if (InitString == null) return -1;
        }
        NetInfo.bFlagInternet = 1;
        NetInfo.bFlagHostResolved = 1;
        NetInfo.bFlagServerHello = 1;
        NetInfo.NAT_Type = 1;
        NetInfo.MyLanIP = "127.0.0.1";
        NetInfo.MyWanIP = "127.0.0.1";
        return 0;
    }

    /** A session handle >= 0, or -1, -4, -6 (DID unknown or device offline), -8 (init string mismatch). */
    public static int PPCS_Connect(String TargetID, byte Mode, int UDP_Port)
    {
        String Init;
        synchronized (Lock)
        {
            Init = InitString;
        }
        if (Init == null) return -1;
        if (TargetID == null || TargetID.length() == 0) return -4;
        StubDevice Device = StubDevice.Find(TargetID);
        if (Device == null || !Device.Online) return -6;
        if (!Device.Serves(Init)) return -8;
        StubSession S;
        synchronized (Lock)
        {
            if (InitString == null) return -1;
            S = new StubSession(NextHandle++, Device);
            Sessions.put(S.Handle, S);
        }
        Device.Attach(S);
        return S.Handle;
    }

    /** Connecting is immediate here, so there is never a connect to break. */
    public static int PPCS_Connect_Break()
    {
        return 0;
    }

    public static int PPCS_Check(int SessionHandle, st_PPCS_Session SInfo)
    {
        StubSession S = Sessions.get(SessionHandle);
        if (S == null) return -11;
        return S.GetState() == StubSession.CLOSED_BY_REMOTE ? -12 : 0;
    }

    public static int PPCS_Close(int SessionHandle)
    {
        StubSession S;
        synchronized (Lock)
        {
            S = Sessions.remove(SessionHandle);
        }
        if (S == null) return -11;
        S.CloseByCall();
        return 0;
    }

    public static int PPCS_Write(int SessionHandle, byte Channel, byte[] DataBuf, int DataSizeToWrite)
    {
        StubSession S = Sessions.get(SessionHandle);
        if (S == null) return -11;
        if (Channel < 0 || Channel >= StubSession.CHANNELS || DataBuf == null
                || DataSizeToWrite < 0 || DataSizeToWrite > DataBuf.length) return -5;
        return S.AppWrite(Channel, DataBuf, DataSizeToWrite);
    }

    /**
     * Waits until DataSize[0] bytes are read (TimeOut_ms -1: without limit) and answers 0; by the
     * timeout it answers -3 with DataSize[0] set to what was read. A read that fails because the
     * session is gone waits out its timeout first (-1: answers at once), so a caller looping on
     * reads does not spin.
     */
    public static int PPCS_Read(int SessionHandle, byte Channel, byte[] DataBuf, int[] DataSize, int TimeOut_ms)
    {
        if (DataSize == null || DataSize.length == 0) return -5;
        StubSession S = Sessions.get(SessionHandle);
        int Ret;
        if (S == null)
        {
            DataSize[0] = 0;
            Ret = -11;
        }
        else if (Channel < 0 || Channel >= StubSession.CHANNELS || DataBuf == null
                || DataSize[0] < 0 || DataSize[0] > DataBuf.length)
        {
            DataSize[0] = 0;
            return -5;
        }
        else
        {
            Ret = S.AppRead(Channel, DataBuf, DataSize, TimeOut_ms);
        }
        if (Ret < 0 && Ret != -3 && DataSize[0] == 0 && TimeOut_ms > 0)
        {
            try
            {
                Thread.sleep(TimeOut_ms);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        return Ret;
    }

    public static int PPCS_PktRecv(int SessionHandle, byte Channel, byte[] PktBuf, int[] PktSize, int TimeOut_ms)
    {
        return PPCS_Read(SessionHandle, Channel, PktBuf, PktSize, TimeOut_ms);
    }

    /** The string up to its first NUL, as the library reads a C string. */
    static String CString(byte[] Bytes)
    {
        int Len = 0;
        while (Len < Bytes.length && Bytes[Len] != 0) Len++;
        return new String(Bytes, 0, Len, StandardCharsets.UTF_8);
    }
}
