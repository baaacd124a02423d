// Stand-in for the device at the far end of the P2P library, which is not served. It is read from
// the stubs' data file (see PPCS_APIs): the entry of "devices" with the DID, and the "dataitems"
// whose device_id is its id.
//
// Channel 2, app to device: AF A5 | length (2 bytes LE, payload + 2) | op (2 bytes LE) | payload | FA A5.
//   op 0x0301 payload 06 01: start the data stream; payload 07 01: the remote screen is opened
//   (served on channel 4, nothing is answered here).
//   op 0x0302 payload UTF-8 JSON {"data":{"<item name>":"<value as text>"}}: set those items.
// Channel 2, device to app: FA A5 | length (2 bytes LE, JSON + 2) | op 01 03 | JSON | AF A5, the JSON
//   being {"data":{"<item name>":[value],...},"ts":"YYYY-MM-DDTHH:MM:SS"} (local time), written as
//   ASCII (other characters as JSON escapes) so no byte pair inside can look like a frame mark.
//   Values: "true"/"false" for Boolean/Bit, numbers for INT and Float types, the text for HEX and
//   String types. Sent on start, at once after every change and every second; numeric items drift
//   a little each second unless the app wrote them or the item has "writable": true.
// Channel 4: the remote screen (StubScreen).
// A device whose entry has "p2p_status": 0 is offline: PPCS_Connect answers -6.
package com.p2p.pppp_api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

final class StubDevice
{
    private static final Map<String, StubDevice> Devices = new HashMap<>();

    /** Frames are kept well below the 4096 bytes the app reads at a time. */
    private static final int MAX_FRAME_JSON = 2000;

    final String Id;
    final String Name;
    final String DID;
    final boolean Online;
    private final String InitialString;
    private final String Stamp;
    private final List<Item> Items = new ArrayList<>();
    private final List<StubSession> Sessions = new ArrayList<>();
    private final Random Rand = new Random();
    private final StubScreen Screen;
    private long Version = 0;
    private long LastDrift = 0;

    private StubDevice(JSONObject DevJOB, JSONArray ItemJA, String Stamp)
    {
        Id = String.valueOf(DevJOB.opt("id"));
        Name = DevJOB.optString("name", "");
        DID = DevJOB.optString("did", "");
        InitialString = DevJOB.has("initial_string") ? DevJOB.optString("initial_string") : null;
        Online = !DevJOB.has("p2p_status") || !"0".equals(String.valueOf(DevJOB.opt("p2p_status")));
        this.Stamp = Stamp;
        if (ItemJA != null)
        {
            for (int k = 0; k < ItemJA.length(); k++)
            {
                JSONObject ItemJOB = ItemJA.optJSONObject(k);
                if (ItemJOB != null && Id.equals(String.valueOf(ItemJOB.opt("device_id"))))
                {
                    Items.add(new Item(ItemJOB));
                }
            }
        }
        Screen = new StubScreen(this);
    }

    /**
     * The device with this DID in the data file, or null. The same device (with the values the app
     * wrote) is kept while the file is unchanged.
     */
    static StubDevice Find(String DID)
    {
        File DataFile = new File(System.getProperty("stubs.data", "stubs/cloudstub/data.json"));
        String Stamp = DataFile.getAbsolutePath() + "|" + DataFile.lastModified() + "|" + DataFile.length();
        synchronized (Devices)
        {
            StubDevice Device = Devices.get(DID);
            if (Device != null && Device.Stamp.equals(Stamp)) return Device;
            Devices.remove(DID);
            try
            {
                JSONObject Data = new JSONObject(new String(Files.readAllBytes(DataFile.toPath()), StandardCharsets.UTF_8));
                JSONArray DevJA = Data.optJSONArray("devices");
                for (int k = 0; DevJA != null && k < DevJA.length(); k++)
                {
                    JSONObject DevJOB = DevJA.optJSONObject(k);
                    if (DevJOB != null && DID.equals(DevJOB.optString("did", null)))
                    {
                        Device = new StubDevice(DevJOB, Data.optJSONArray("dataitems"), Stamp);
                        Devices.put(DID, Device);
                        return Device;
                    }
                }
            }
            catch (Exception e)
            {
                // no data file or unreadable: no device
            }
            return null;
        }
    }

    /**
     * Test hook: the device with this DID goes away. Its sessions end as closed by the remote side
     * (PPCS_Check -12, reads fail); it can be connected again afterwards.
     */
    static void Drop(String DID)
    {
        StubDevice Device;
        synchronized (Devices)
        {
            Device = Devices.get(DID);
        }
        if (Device == null) return;
        List<StubSession> Open;
        synchronized (Device)
        {
            Open = new ArrayList<>(Device.Sessions);
        }
        for (StubSession S : Open) S.CloseByRemote();
    }

    /** Whether the app's init string is the one this device is reached with. */
    boolean Serves(String InitStr)
    {
        return InitialString == null || PPCS_APIs.CString(InitialString.getBytes(StandardCharsets.UTF_8)).equals(InitStr);
    }

    /** A new session: the device listens on channel 2 and channel 4. */
    void Attach(final StubSession S)
    {
        synchronized (this)
        {
            Sessions.add(S);
        }
        StartThread("ch2-" + S.Handle, () -> ServeFirmware(S));
        StartThread("ch4-" + S.Handle, () -> Screen.Serve(S));
    }

    void SessionEnded(StubSession S)
    {
        synchronized (this)
        {
            Sessions.remove(S);
            notifyAll();
        }
        Screen.Wake();
    }

    void StartThread(String Tag, Runnable Task)
    {
        Thread T = new Thread(Task, "StubDevice-" + DID + "-" + Tag);
        T.setDaemon(true);
        T.start();
    }

    // ---- channel 2 ----

    private void ServeFirmware(StubSession S)
    {
        boolean Streaming = false;
        int Prev = -1;
        while (true)
        {
            byte[] B = S.DeviceRead(2, 1);
            if (B == null) return;
            int Cur = B[0] & 0xFF;
            if (Prev != 0xAF || Cur != 0xA5)
            {
                Prev = Cur;
                continue;
            }
            Prev = -1;
            byte[] LenB = S.DeviceRead(2, 2);
            if (LenB == null) return;
            int Len = (LenB[0] & 0xFF) | (LenB[1] & 0xFF) << 8;
            if (Len < 2) continue;
            byte[] Body = S.DeviceRead(2, Len);
            if (Body == null) return;
            byte[] Tail = S.DeviceRead(2, 2);
            if (Tail == null) return;
            if ((Tail[0] & 0xFF) != 0xFA || (Tail[1] & 0xFF) != 0xA5) continue;
            int Op = (Body[0] & 0xFF) | (Body[1] & 0xFF) << 8;
            if (Op == 0x0301 && Len > 2)
            {
                if (Body[2] == 0x06 && !Streaming)
                {
                    Streaming = true;
                    StartThread("data-" + S.Handle, () -> StreamData(S));
                }
            }
            else if (Op == 0x0302)
            {
                ApplyWrite(new String(Body, 2, Len - 2, StandardCharsets.UTF_8));
            }
        }
    }

    private void StreamData(StubSession S)
    {
        long Seen = -1;
        long LastSent = 0;
        while (S.IsOpen())
        {
            synchronized (this)
            {
                long Wait;
                while (S.IsOpen() && Version == Seen && (Wait = 1000 - (System.currentTimeMillis() - LastSent)) > 0)
                {
                    try
                    {
                        wait(Wait);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
            }
            if (!S.IsOpen()) return;
            DriftIfDue();
            byte[] Frames;
            synchronized (this)
            {
                Seen = Version;
                Frames = BuildDataFrames();
            }
            if (!S.DeviceWrite(2, Frames)) return;
            LastSent = System.currentTimeMillis();
        }
    }

    /** All items as one or more frames, each below MAX_FRAME_JSON. The caller holds the lock. */
    private byte[] BuildDataFrames()
    {
        String TS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
        List<byte[]> FrameList = new ArrayList<>();
        JSONObject DataJOB = new JSONObject();
        try
        {
            for (Item It : Items)
            {
                JSONObject Next = new JSONObject(DataJOB.toString());
                Next.put(It.Name, new JSONArray().put(It.MessageValue()));
                if (DataJOB.length() > 0 && FrameJson(Next, TS).length() > MAX_FRAME_JSON)
                {
                    FrameList.add(Frame(FrameJson(DataJOB, TS)));
                    DataJOB = new JSONObject();
                    DataJOB.put(It.Name, new JSONArray().put(It.MessageValue()));
                }
                else
                {
                    DataJOB = Next;
                }
            }
            FrameList.add(Frame(FrameJson(DataJOB, TS)));
        }
        catch (Exception e)
        {
            // org.json only throws for NaN or infinite numbers, which items never hold
        }
        int Total = 0;
        for (byte[] F : FrameList) Total += F.length;
        byte[] All = new byte[Total];
        int Offset = 0;
        for (byte[] F : FrameList)
        {
            System.arraycopy(F, 0, All, Offset, F.length);
            Offset += F.length;
        }
        return All;
    }

    private static String FrameJson(JSONObject DataJOB, String TS) throws Exception
    {
        String Json = new JSONObject().put("data", DataJOB).put("ts", TS).toString();
        StringBuilder SB = new StringBuilder(Json.length() + 16);
        for (int k = 0; k < Json.length(); k++)
        {
            char C = Json.charAt(k);
            if (C < 0x80) SB.append(C);
            else SB.append(String.format("\\u%04x", (int) C));
        }
        return SB.toString();
    }

    private static byte[] Frame(String Json)
    {
        byte[] Body = Json.getBytes(StandardCharsets.US_ASCII);
        byte[] F = new byte[Body.length + 8];
        int Len = Body.length + 2;
        F[0] = (byte) 0xFA;
        F[1] = (byte) 0xA5;
        F[2] = (byte) (Len & 0xFF);
        F[3] = (byte) (Len >> 8 & 0xFF);
        F[4] = 0x01;
        F[5] = 0x03;
        System.arraycopy(Body, 0, F, 6, Body.length);
        F[F.length - 2] = (byte) 0xAF;
        F[F.length - 1] = (byte) 0xA5;
        return F;
    }

    private void ApplyWrite(String Json)
    {
        JSONObject DataJOB;
        try
        {
            DataJOB = new JSONObject(Json).optJSONObject("data");
        }
        catch (Exception e)
        {
            return;
        }
        if (DataJOB == null) return;
        synchronized (this)
        {
            Iterator<String> It = DataJOB.keys();
            while (It.hasNext())
            {
                String Key = It.next();
                String Text = String.valueOf(DataJOB.opt(Key));
                for (Item I : Items)
                {
                    if (I.Name.equals(Key)) I.Set(Text);
                }
            }
            Version++;
            notifyAll();
        }
    }

    private void DriftIfDue()
    {
        synchronized (this)
        {
            long Now = System.currentTimeMillis();
            if (Now - LastDrift < 1000) return;
            LastDrift = Now;
            boolean Changed = false;
            for (Item I : Items)
            {
                if (I.Drifts() && Rand.nextBoolean())
                {
                    I.Drift(Rand);
                    Changed = true;
                }
            }
            if (Changed)
            {
                Version++;
                notifyAll();
            }
        }
    }

    /** A data item and its current value. */
    private static final class Item
    {
        static final int BOOL = 0, INT = 1, REAL = 2, HEX = 3, TEXT = 4;

        final String Name;
        final int Kind;
        final boolean Writable;
        final double Base;
        Object Value;
        boolean Written = false;

        Item(JSONObject ItemJOB)
        {
            Name = ItemJOB.optString("name", "");
            Writable = ItemJOB.optBoolean("writable", false);
            String Type = ItemJOB.optString("type", "");
            String UType = Type.toUpperCase(Locale.US);
            Object Initial = ItemJOB.opt("value");
            if (Type.equals("Boolean") || Type.equals("Bit") || UType.contains("BOOL")) Kind = BOOL;
            else if (UType.contains("HEX")) Kind = HEX;
            else if (UType.contains("INT") || UType.contains("WORD") || UType.contains("LONG") || UType.contains("SHORT")) Kind = INT;
            else if (UType.contains("FLOAT") || UType.contains("DOUBLE") || UType.contains("REAL") || Initial instanceof Number) Kind = REAL;
            else Kind = TEXT;

            if (Kind == HEX && Initial instanceof Number) Value = Long.toHexString(((Number) Initial).longValue()).toUpperCase(Locale.US);
            else if (Initial == null || Initial == JSONObject.NULL) Value = Kind == BOOL ? Boolean.FALSE : Kind == INT ? Long.valueOf(0) : Kind == REAL ? Double.valueOf(0) : "";
            else Value = Initial;
            if (!Set(String.valueOf(Value))) Value = Kind == BOOL ? Boolean.FALSE : Kind == INT ? Long.valueOf(0) : Kind == REAL ? Double.valueOf(0) : "";
            Written = false;
            Base = Value instanceof Number ? ((Number) Value).doubleValue() : 0;
        }

        /** Sets the value from its text, parsed by kind; false (value kept) when it does not parse. */
        boolean Set(String Text)
        {
            String T = Text.trim();
            try
            {
                switch (Kind)
                {
                    case BOOL:
                        if (T.equalsIgnoreCase("true") || T.equalsIgnoreCase("on")) Value = Boolean.TRUE;
                        else if (T.equalsIgnoreCase("false") || T.equalsIgnoreCase("off")) Value = Boolean.FALSE;
                        else Value = Double.parseDouble(T) != 0;
                        break;
                    case INT:
                        try
                        {
                            Value = Long.parseLong(T);
                        }
                        catch (NumberFormatException e)
                        {
                            Value = Math.round(Double.parseDouble(T));
                        }
                        break;
                    case REAL:
                        double D = Double.parseDouble(T);
                        if (Double.isNaN(D) || Double.isInfinite(D)) return false;
                        Value = D;
                        break;
                    case HEX:
                        if (!T.matches("(0[xX])?[0-9A-Fa-f]+")) return false;
                        Value = T;
                        break;
                    default:
                        Value = Text;
                        break;
                }
            }
            catch (NumberFormatException e)
            {
                return false;
            }
            Written = true;
            return true;
        }

        boolean Drifts()
        {
            return (Kind == INT || Kind == REAL) && !Writable && !Written;
        }

        void Drift(Random Rand)
        {
            if (Kind == INT)
            {
                long Range = Math.max(2, Math.round(Math.abs(Base) * 0.05));
                long V = ((Number) Value).longValue() + (Rand.nextBoolean() ? 1 : -1);
                Value = Math.max((long) Base - Range, Math.min((long) Base + Range, V));
            }
            else
            {
                double Range = Math.max(0.5, Math.abs(Base) * 0.05);
                double Step = Math.max(0.05, Math.abs(Base) * 0.005) * (0.5 + Rand.nextDouble());
                double V = ((Number) Value).doubleValue() + (Rand.nextBoolean() ? Step : -Step);
                V = Math.max(Base - Range, Math.min(Base + Range, V));
                Value = Math.round(V * 100) / 100.0;
            }
        }

        Object MessageValue()
        {
            if (Kind == BOOL) return ((Boolean) Value) ? "true" : "false";
            return Value;
        }
    }
}
