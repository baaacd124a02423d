/*
 * Keeps one P2P session to a device through the PPCS API, sends framed commands and reads framed
 * replies on a background thread. StartConnectTaskHandler either reuses the held session or runs
 * InitAPI, DetectNetwork, Connect, PPCS_Check, the start frame and StartReadMsgService in that
 * order. Each reader thread loops on ReadMsg while its service ID matches MainReadServiceID;
 * parsed messages go to the listener and their "data" arrays are merged into the static
 * MainTempJOB, which is replayed to later callers. Disconnect clears the service ID, closes the
 * session and empties the merged data.
 */
package com.p2p;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalnetia.iot.CBMain;
import com.zalnetia.iot.R;
import com.zalnetia.iot.SFunc.SMethods;
import com.zalnetia.iot.TD;
import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_NetInfo;
import com.p2p.pppp_api.st_PPCS_Session;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SP2P
{
    private P2PListener PL;
    private SMethods SM;
    private static SP2P SP;
    /**
     * Reader threads keep looping only while their own ID equals this value; writing a new ID or
     * an empty string makes older loops exit after their current read, and volatile makes that
     * write visible to them.
     */
    private volatile String MainReadServiceID = "";
    /**
     * Handle of the held session, or -1 when none; isDeviceConnected and StartConnectTaskHandler
     * decide on this alone.
     */
    private static int CHandleSession = -1;
    private StringBuilder SB = new StringBuilder();
    /**
     * Caps the PPCS_Read calls in one ReadMsg call while reads return data but no frame completes.
     */
    private static final int TryReadTimesLimit = 20;
    /**
     * Merged "data" object from SaveTempData: each category key holds the last non-empty array
     * received for it.
     */
    private static JSONObject MainTempJOB = new JSONObject();
    private static boolean isFetching = false;
    private static ArrayList<String> LogAL=new ArrayList<>();

    /**
     * The Act argument matters only on the first call; later calls return the existing instance.
     */
    public static SP2P getInstance(CBMain Act)
    {
        if (SP == null)
        {
            SP = new SP2P(Act);
        }
        return SP;
    }

    private SP2P(CBMain Act)
    {
        SM = new SMethods(Act);
    }

    /**
     * Deinitializes first so a repeated connect starts from a fresh API state; StartConnectTask
     * goes on only when this returns 0.
     */
    private int InitAPI(String InitStr)
    {
        PPCS_APIs.PPCS_DeInitialize();//先釋放
        return PPCS_APIs.PPCS_Initialize(InitStr.getBytes());
    }

    private int Connect(String DID)
    {
        return PPCS_APIs.PPCS_Connect(DID, (byte) 0x7E, 0);
    }

    /**
     * Clearing the service ID first lets the reader loop stop at its next check; the session is
     * closed and the API deinitialized only when a handle is held.
     */
    public void Disconnect()
    {
        MainReadServiceID = "";//停掉循環
        PPCS_APIs.PPCS_Connect_Break();
        if (CHandleSession >= 0)
        {
            PPCS_APIs.PPCS_Close(CHandleSession);
            PPCS_APIs.PPCS_DeInitialize();
            P2PLogHandler("Disconnect CHandleSession: " + CHandleSession);
            CHandleSession = -1;
        }
        MainTempJOB = new JSONObject();//清空的 不然前次資料會是本次的 被截到
    }

    /**
     * Appends a readable network report to SB on every call and returns the detection code;
     * StartConnectTask connects unless this returns 4.
     */
    private int DetectNetwork()
    {
        st_PPCS_NetInfo NetInfo = new st_PPCS_NetInfo();
        int ResCde = PPCS_APIs.PPCS_NetworkDetect(NetInfo, 0);
        SB.append("----------Start-NetInfo---------\n");
        SB.append(String.format("Internet Reachable      : %s\n", NetInfo.getbFlagInternet() == 1 ? "YES" : "NO"));
        SB.append(String.format("P2P Server IP resolved : %s\n", NetInfo.getbFlagHostResolved() == 1 ? "YES" : "NO"));
        String NetStr = String.format("P2P Server Hello Ack    : %s\n", NetInfo.getbFlagServerHello() == 1 ? "YES" : "NO");
        SB.append(NetStr);
        // 未知的NAT類型沿用上一行內容
        switch (NetInfo.getNAT_Type())
        {
            case 0:
                NetStr = "Local NAT Type            : Unknow";
                break;
            case 1:
                NetStr = "Local NAT Type  : IP-Restricted Cone";
                break;
            case 2:
                NetStr = "Local NAT Type  : Port-Restricted Cone";
                break;
            case 3:
                NetStr = "Local NAT Type            : Symmetric";
                break;
            default:
                break;
        }
        SB.append(NetStr).append("\n");
        SB.append("My Wan IP :").append(NetInfo.getMyWanIP()).append("\n");
        SB.append("My Lan   IP :").append(NetInfo.getMyLanIP()).append("\n");
        return ResCde;
    }

    public boolean isDeviceConnected()
    {
        return CHandleSession >= 0;
    }

    //Send Msg
    public int SendMsg(int HandleSession, int OPCode, String Msg) throws Exception
    {
        byte[] RetAry = PrepareByteAry(OPCode, Msg);
        return PPCS_APIs.PPCS_Write(HandleSession, (byte) 0x02, RetAry, RetAry.length);
    }

    private int SendStartMsg(int HandleSession)
    {
        byte[] RetAry = PrepareStartByteAry();
        return PPCS_APIs.PPCS_Write(HandleSession, (byte) 0x02, RetAry, RetAry.length);
    }


    /**
     * Frame layout: AF A5, a two-byte little-endian length equal to the payload bytes plus 2, a
     * two-byte little-endian OPCode, the UTF-8 payload, then FA A5. E.g. OPCode 3 with "hi" gives
     * AF A5 04 00 03 00 68 69 FA A5.
     */
    private byte[] PrepareByteAry(int OPCode, String Msg) throws Exception
    {
        byte[] RetAry = null;
        byte[] PPCSMsg;
        ArrayList<Byte> ByteAL = new ArrayList<Byte>();
        PPCSMsg = Msg.getBytes("UTF-8");
        ByteAL.addAll(IntToByteAL(0xAFA5));
        ByteAL.addAll(IntToByteAL(PPCSMsg.length + 2, 2, true));
        ByteAL.addAll(IntToByteAL(OPCode, 2, true));
        for (byte b : PPCSMsg)
        {
            ByteAL.add(Byte.valueOf(b));
        }
        ByteAL.addAll(IntToByteAL(0xFAA5));
        RetAry = new byte[ByteAL.size()];
        for (int k = 0; k < ByteAL.size(); k++)
        {
            RetAry[k] = ByteAL.get(k);
        }
        return RetAry;
    }

    /**
     * Builds the fixed frame AF A5 04 00 01 03 06 01 FA A5; the middle values keep
     * most-significant-first order without padding, so 1024 gives 04 00, 259 gives 01 03 and 1537
     * gives 06 01.
     */
    private byte[] PrepareStartByteAry()
    {
        byte[] RetAry = null;
        ArrayList<Byte> ByteAL = new ArrayList<Byte>();
        ByteAL.addAll(IntToByteAL(0xAFA5));
        ByteAL.addAll(IntToByteAL(1024));
        ByteAL.addAll(IntToByteAL(259));
        ByteAL.addAll(IntToByteAL(1537));
        ByteAL.addAll(IntToByteAL(0xFAA5));

        RetAry = new byte[ByteAL.size()];
        for (int k = 0; k < ByteAL.size(); k++)
        {
            RetAry[k] = ByteAL.get(k);
        }
        return RetAry;
    }


    /**
     * Collects frames that start after an FA A5 pair and end at an AF A5 pair, then hands all
     * completed messages to the listener and SaveTempData. Marker state and partial bytes live
     * only for this call, but BPValueFirst carries across reads within it, so a marker split
     * between two reads still matches.
     */
    private void ReadMsg(int HandleSession, int TimeOutMillis)
    {
        int k, len, ResCde = 0;
        boolean isFetched = false;
        boolean isRec = false;
        byte[] RetAry = null;
        byte[] ReadAry = null;
        byte BPValueFirst = 0;
        byte BPValueNow = 0;
        int TryReadTimes = 0;
        int Offset = 0;
        ArrayList<String> MsgAL = new ArrayList<>();
        ArrayList<Byte> MsgByteAL = new ArrayList<>();
        String Msg = "";

        do
        {
            TryReadTimes++;
            int ReadSize = 4096;
            ReadAry = new byte[ReadSize];
            int[] ReadSizeAry = {ReadSize};
            ResCde = PPCS_APIs.PPCS_Read(HandleSession, (byte) 0x02, ReadAry, ReadSizeAry, TimeOutMillis);
            ReadSize = ReadSizeAry[0];

            // Bytes are processed whenever some arrived, even with a negative result code; a
            // negative code with no bytes ends the call.
            if ((ResCde >= 0) || (ReadSize > 0))
            {
                isFetched = false;
                for (k = 0; k < ReadSize; k++)
                {
                    BPValueNow = ReadAry[k];
                    if (!isRec && (BPValueFirst == (byte) 0xFA) && (BPValueNow == (byte) 0xA5))
                    {
                        isRec = true;// 連續兩字相符，開始收資料
                        Offset = 0;
                    }
                    else if (isRec && (BPValueFirst == (byte) 0xAF) && (BPValueNow == (byte) 0xA5))
                    { // 連續兩字出現才結束收資料
                        len = Math.max(MsgByteAL.size() - 1, 0);// 最後一字是結尾標記的 AF,不是資料
                        RetAry = new byte[len];
                        for (int i = 0; i < len; i++)
                        {
                            RetAry[i] = MsgByteAL.get(i).byteValue();
                        }
                        MsgByteAL.clear();
                        Msg = new String(RetAry, 0, len, Charset.forName("UTF-8"));
                        // Empty payloads reach neither the listener nor the merge.
                        if (Msg.length() > 0)
                        {
                            MsgAL.add(Msg);
                            P2PLogHandler(Msg);
                        }
                        isRec = false; // 停止收資料
                        Offset = 0;
                        isFetched = true;
                    }
                    else if (isRec)
                    {
                        // The four bytes after the start marker are not stored (offsets 0 and 2
                        // fall through both branches), and the payload starts at offset 4. E.g. FA
                        // A5 h0 h1 h2 h3 4F 4B AF A5 stores 4F 4B AF, and the end marker trims AF
                        // to yield "OK".
                        if (Offset == 1 || Offset == 3)
                        {
                            //保留
                        }
                        else if (Offset > 3)
                        {
                            MsgByteAL.add(ReadAry[k]);
                        }
                        Offset++;
                    }
                    BPValueFirst = BPValueNow;
                }
                // Stops after any read that completed a frame, or after 20 reads without one.
                if (isFetched || TryReadTimes >= TryReadTimesLimit)
                {
                    break;
                }
            }
            else
            {
                break;// 讀不到資料(逾時或連線已關)就交回外層,由它決定是否繼續
            }
        } while (true);
        if (MsgAL.size() > 0)
        {
            onReceiveMsg(MsgAL);
            SaveTempData(MsgAL);
        }
    }

    /**
     * Shares the SP2P monitor with the snapshot taken in StartConnectTaskHandler, so that snapshot
     * is not taken while a merge runs. In each message's "data" object, every category with a
     * non-empty array replaces that category in MainTempJOB, while empty arrays leave the old one
     * in place.
     */
    private synchronized void SaveTempData(ArrayList<String> MsgAL)
    {
        for (int k = 0; k < MsgAL.size(); k++)
        {
            JSONObject JObj = SM.JOBGetter(MsgAL.get(k));
            JSONObject DataJObj = SM.JOBGetter(JObj, "data", false);
            // The length check ensures the do-while's first next() has a key to return.
            if (DataJObj.length() > 0)
            {
                Iterator<String> It = DataJObj.keys();
                do
                {
                    try
                    {
                        String CatK = It.next();
                        JSONArray TempJItem = SM.JAGetter(DataJObj, CatK);
                        if (TempJItem.length() > 0)
                        {
                            //把所有裝置資料放到同一個catalog下
                            JSONObject MainDataJOB = SM.JOBGetter(MainTempJOB, "data", false);
                            MainDataJOB.put(CatK, TempJItem);
                            MainTempJOB.put("data", MainDataJOB);
                        }
                    }
                    catch (Exception e)
                    {
                        //維持原本的資料
                    }
                }
                while (It.hasNext());
            }
        }
    }

    /**
     * With a session already held, nothing reconnects: a reader starts under the new service ID,
     * which ends older readers whose ID differs, and 500 ms later the merged data is sent once on
     * the main thread so the new caller gets what was already gathered.
     */
    public JSONObject StartConnectTaskHandler(String InitStr, String DID, int TimeOutMillis, String ReadServiceID) throws Exception
    {
        JSONObject JObj = new JSONObject();
        if (CHandleSession >= 0)
        {
            StartReadMsgService(CHandleSession, TimeOutMillis, ReadServiceID);
            JObj.put("ResCode", "Success");
            JObj.put("HandleSession", CHandleSession);
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.postDelayed(() ->
            {
                if (MainTempJOB != null && MainTempJOB.length() > 0)
                {
                    ArrayList<String> EventDataAL = new ArrayList<>();
                    synchronized (SP2P.this)
                    {
                        EventDataAL.add(MainTempJOB.toString());
                    }
                    onReceiveMsg(EventDataAL);
                }
            }, 500);
        }
        else
        {
            JObj = StartConnectTask(InitStr, DID, TimeOutMillis, ReadServiceID);
        }
        return JObj;
    }

    /**
     * Returns an empty object when any step fails, so callers can tell success only by the ResCode
     * key.
     */
    private JSONObject StartConnectTask(String InitStr, String DID, int TimeOutMillis, String ReadServiceID) throws Exception
    {
        JSONObject JObj = new JSONObject();
        if (InitAPI(InitStr) == 0)
        {
            if (DetectNetwork() != 4)
            {
                int HandleSession = Connect(DID);
                if (HandleSession >= 0)
                {
                    CHandleSession = HandleSession;//存起來
                    st_PPCS_Session st = new st_PPCS_Session();
                    int checkStatus = PPCS_APIs.PPCS_Check(HandleSession, st);
                    if (checkStatus == 0)
                    {
                        // The reader starts only when the start-frame write returns a positive
                        // value, while Success is reported whenever PPCS_Check passed.
                        if (SendStartMsg(HandleSession) > 0)
                        {
                            StartReadMsgService(HandleSession, TimeOutMillis, ReadServiceID);
                            P2PLogHandler("StartConnectTask CHandleSession: " + CHandleSession + " InitStr: " + InitStr + " DID: " + DID);
                        }
                        JObj.put("ResCode", "Success");
                        JObj.put("HandleSession", HandleSession);
                    }
                    else
                    {
                        Disconnect();// 檢查失敗的連線不留著,免得下次被當成已連線
                    }
                }
            }
        }
        return JObj;
    }

    /**
     * The thread captures HandleSession and ReadServiceID, so it keeps reading that session until
     * MainReadServiceID changes.
     */
    private void StartReadMsgService(int HandleSession, int TargetTimeOutMillis, String ReadServiceID)
    {
        MainReadServiceID = ReadServiceID;
        int PreTimeOutMillis = 1000;//一開始先設很小,讀取一次後再設定為目標值
        new Thread()
        {
            @Override
            public void run()
            {
                super.run();
                int TimeOutMillis = PreTimeOutMillis;
                while (ReadServiceID.equals(MainReadServiceID))
                {//沒變才讀資料,換新的直接終止舊的
                    try
                    {
                        ReadMsg(HandleSession, TimeOutMillis);
                        if (TimeOutMillis != TargetTimeOutMillis)
                        {
                            TimeOutMillis = TargetTimeOutMillis;//變成目標值
                        }
                    }
                    catch (Exception ee)
                    {
                        // A failed read is retried after a 2 s pause instead of ending the thread.
                        try
                        {
                            sleep(2000);
                        }
                        catch (Exception eee)
                        {
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * onReceiveMsg runs on a reader thread for live messages and on the main thread for the
     * replay, so implementations see both threads.
     */
    public interface P2PListener
    {
        public void onReceiveMsg(ArrayList<String> MsgAL);
    }

    public void setP2PListener(P2PListener PL)
    {
        this.PL = PL;
    }

    /**
     * Does nothing until setP2PListener has supplied a listener.
     */
    private void onReceiveMsg(ArrayList<String> MsgAL)
    {
        if (PL != null) PL.onReceiveMsg(MsgAL);
    }

    private ArrayList<Byte> IntToByteAL(int value)
    {
        return IntToByteAL(value, 0, false);
    }

    /**
     * Takes the minimal two's-complement bytes from BigInteger and drops a leading byte that is
     * zero or negative, which removes the sign byte of values like 0xAFA5 (00 AF A5 becomes AF
     * A5). With isBigEnd the order is reversed to least significant first and zeros pad the end;
     * otherwise the order stays and zeros pad the front. E.g. 7 with MinSize 2 and isBigEnd gives
     * 07 00.
     */
    private ArrayList<Byte> IntToByteAL(int value, int MinSize, boolean isBigEnd)
    {
        ArrayList<Byte> RetByteAL = new ArrayList<>();
        byte[] BigEndBary = BigInteger.valueOf(value).toByteArray();
        Byte fb = 0x00;
        if (isBigEnd)
        {
            for (int k = BigEndBary.length - 1; k >= 0; k--)
            {
                Byte D = BigEndBary[k];
                if (k == 0)
                {
                    if (D > 0)
                    {
                        RetByteAL.add(D);
                    }
                }
                else
                {
                    RetByteAL.add(D);
                }
            }
            while (RetByteAL.size() < MinSize)
            {
                RetByteAL.add(fb);
            }
        }
        else
        {
            for (int k = 0; k < BigEndBary.length; k++)
            {
                Byte D = BigEndBary[k];
                if (k == 0)
                {
                    if (D > 0)
                    {
                        RetByteAL.add(D);
                    }
                }
                else
                {
                    RetByteAL.add(D);
                }
            }
            while (RetByteAL.size() < MinSize)
            {
                RetByteAL.add(0, fb);
            }
        }
        return RetByteAL;
    }

    private void P2PLogHandler(String Msg)
    {
    }

    private void Set_P2PLog()
    {
        // isFetching lets only one upload thread run at a time; a call while one runs shows a hint
        // toast instead, and the finally block clears the flag.
        if (!isFetching)
        {
            isFetching = true;
            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        while (LogAL.size() > 0)
                        {
                            JSONObject DataJOB = new JSONObject();
                            DataJOB.put("Msg", LogAL.get(0));
                            JSONObject ResJOB = SM.SFetch("/api/upload/log?token=" + TD.GetTokenInfo(SM, "Token"), DataJOB);
                            if (SM.GetFetchResult(ResJOB))
                            {
                                Log.d("Set_P2PLog ResCode", SM.GetResCode(ResJOB));
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        SM.UIToast(R.string.CM_Error_PrepareData);
                    }
                    finally
                    {
                        SM.SProgressDialog();
                        isFetching = false;
                    }
                }
            }.start();
        }
        else
        {
            SM.UIToast(R.string.CM_Hint_isConnecting);
        }
    }
}
