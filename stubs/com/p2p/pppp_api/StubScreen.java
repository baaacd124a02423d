// Stand-in for the remote screen of the device at the far end of the P2P library, which is not
// served: an RFB server on channel 4 as the app speaks it. The app writes 0x01; the device sends
// "RFB 003.008\n"; the app answers its version (the app picks 3.3); under 3.3 the device names the
// security type as 4 bytes, under 3.7 and 3.8 it lists its types and the client picks one (3.8 then
// gets a SecurityResult). The type is 1 (none) unless system property "stubs.vncSecurity" is 2
// (a password, VNC authentication: a challenge, and every answer is refused). The app sends
// ClientInit (1 byte); the device sends ServerInit (320x240, 32 bits per pixel, depth 24,
// little-endian true colour, shifts R 16 G 8 B 0, so pixels are B,G,R bytes, and the device's name).
// Then it takes SetPixelFormat, SetEncodings, FramebufferUpdateRequest and PointerEvent, and
// answers each update request with one rectangle, Hextile if the client's SetEncodings names it
// before Raw, else Raw (always allowed): at once for a non-incremental request or the first one,
// otherwise when the picture has changed. The picture: two coloured areas, the time as blocks (so
// it changes each second), a band along the bottom with a colour for each column and a square
// where each of the last pointer events landed (yellow pressed, cyan released). An unknown message
// makes the device end the session.
package com.p2p.pppp_api;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class StubScreen
{
    static final int WIDTH = 320;
    static final int HEIGHT = 240;

    private static final int MAX_MARKS = 16;
    private static final int MARK_SIZE = 10;

    private static final String[] FONT = {
            "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
            "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

    private final StubDevice Device;
    private final List<int[]> Marks = new ArrayList<>();
    private long MarkCount = 0;

    StubScreen(StubDevice Device)
    {
        this.Device = Device;
    }

    /** Wakes the frame senders, e.g. when a session ends. */
    synchronized void Wake()
    {
        notifyAll();
    }

    /** What one session asked for. Guarded by the screen's lock. */
    private static final class Client
    {
        int BytesPerPixel = 4;
        boolean Hextile = false;
        boolean Pending = false;
        boolean Incremental = false;
        int X, Y, W, H;
        long SentSecond = -1;
        long SentMarks = -1;
    }

    void Serve(StubSession S)
    {
        byte[] B;
        do
        {
            B = S.DeviceRead(4, 1);
            if (B == null) return;
        } while (B[0] != 0x01);
        if (!S.DeviceWrite(4, "RFB 003.008\n".getBytes(StandardCharsets.US_ASCII))) return;
        B = S.DeviceRead(4, 12);
        if (B == null) return;
        String Version = new String(B, StandardCharsets.US_ASCII);
        int Security = Integer.getInteger("stubs.vncSecurity", 1);
        if (Version.equals("RFB 003.003\n"))
        {
            if (!S.DeviceWrite(4, new byte[]{0, 0, 0, (byte) Security})) return;
        }
        else if (Version.equals("RFB 003.007\n") || Version.equals("RFB 003.008\n"))
        {
            if (!S.DeviceWrite(4, new byte[]{1, (byte) Security})) return;
            if (S.DeviceRead(4, 1) == null) return;
            if (Security == 1 && Version.endsWith("8\n") && !S.DeviceWrite(4, new byte[4])) return;
        }
        else
        {
            S.CloseByRemote();
            return;
        }
        if (Security == 2)
        {
            if (!S.DeviceWrite(4, new byte[16]) || S.DeviceRead(4, 16) == null) return;
            S.DeviceWrite(4, new byte[]{0, 0, 0, 1});
            S.CloseByRemote();
            return;
        }
        if (S.DeviceRead(4, 1) == null) return;
        if (!S.DeviceWrite(4, ServerInit())) return;

        final Client C = new Client();
        Device.StartThread("frames-" + S.Handle, () -> SendFrames(S, C));
        while (true)
        {
            B = S.DeviceRead(4, 1);
            if (B == null) return;
            switch (B[0])
            {
                case 0: // SetPixelFormat
                    B = S.DeviceRead(4, 19);
                    if (B == null) return;
                    synchronized (this)
                    {
                        C.BytesPerPixel = Math.max(1, (B[3] & 0xFF) / 8);
                    }
                    break;
                case 2: // SetEncodings
                    B = S.DeviceRead(4, 3);
                    if (B == null) return;
                    B = S.DeviceRead(4, 4 * U16(B, 1));
                    if (B == null) return;
                    for (int k = 0; k < B.length; k += 4)
                    {
                        int Encoding = (B[k] & 0xFF) << 24 | (B[k + 1] & 0xFF) << 16 | U16(B, k + 2);
                        if (Encoding != 0 && Encoding != 5) continue;
                        synchronized (this)
                        {
                            C.Hextile = Encoding == 5;
                        }
                        break;
                    }
                    break;
                case 3: // FramebufferUpdateRequest
                    B = S.DeviceRead(4, 9);
                    if (B == null) return;
                    synchronized (this)
                    {
                        C.Incremental = B[0] != 0;
                        C.X = Math.min(U16(B, 1), WIDTH);
                        C.Y = Math.min(U16(B, 3), HEIGHT);
                        C.W = Math.min(U16(B, 5), WIDTH - C.X);
                        C.H = Math.min(U16(B, 7), HEIGHT - C.Y);
                        C.Pending = true;
                        notifyAll();
                    }
                    break;
                case 5: // PointerEvent
                    B = S.DeviceRead(4, 5);
                    if (B == null) return;
                    synchronized (this)
                    {
                        Marks.add(new int[]{Math.min(U16(B, 1), WIDTH - 1), Math.min(U16(B, 3), HEIGHT - 1), B[0] != 0 ? 1 : 0});
                        if (Marks.size() > MAX_MARKS) Marks.remove(0);
                        MarkCount++;
                        notifyAll();
                    }
                    break;
                default:
                    S.CloseByRemote();
                    return;
            }
        }
    }

    private void SendFrames(StubSession S, Client C)
    {
        while (true)
        {
            long Now;
            int X, Y, W, H, Bpp;
            boolean Hextile;
            List<int[]> MarkList;
            synchronized (this)
            {
                while (true)
                {
                    if (!S.IsOpen()) return;
                    Now = System.currentTimeMillis();
                    if (C.Pending && (!C.Incremental || Now / 1000 != C.SentSecond || MarkCount != C.SentMarks)) break;
                    try
                    {
                        wait(C.Pending ? 1000 - Now % 1000 : 0);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
                C.Pending = false;
                C.SentSecond = Now / 1000;
                C.SentMarks = MarkCount;
                X = C.X;
                Y = C.Y;
                W = C.W;
                H = C.H;
                Bpp = C.BytesPerPixel;
                Hextile = C.Hextile;
                MarkList = new ArrayList<>(Marks);
            }
            if (!S.DeviceWrite(4, FramebufferUpdate(Render(Now, MarkList), X, Y, W, H, Bpp, Hextile))) return;
        }
    }

    private byte[] ServerInit()
    {
        byte[] Name = Device.Name.getBytes(StandardCharsets.UTF_8);
        byte[] Msg = new byte[24 + Name.length];
        PutU16(Msg, 0, WIDTH);
        PutU16(Msg, 2, HEIGHT);
        Msg[4] = 32; // bits per pixel
        Msg[5] = 24; // depth
        Msg[6] = 0; // little-endian
        Msg[7] = 1; // true colour
        PutU16(Msg, 8, 255);
        PutU16(Msg, 10, 255);
        PutU16(Msg, 12, 255);
        Msg[14] = 16;
        Msg[15] = 8;
        Msg[16] = 0;
        Msg[20] = (byte) (Name.length >> 24);
        Msg[21] = (byte) (Name.length >> 16);
        Msg[22] = (byte) (Name.length >> 8);
        Msg[23] = (byte) Name.length;
        System.arraycopy(Name, 0, Msg, 24, Name.length);
        return Msg;
    }

    /** Message type 0, one Raw or Hextile rectangle (none when it is empty). */
    private static byte[] FramebufferUpdate(int[] Pixels, int X, int Y, int W, int H, int Bpp, boolean Hextile)
    {
        ByteArrayOutputStream Msg = new ByteArrayOutputStream();
        boolean Empty = W <= 0 || H <= 0;
        Msg.write(0);
        Msg.write(0);
        Msg.write(0);
        Msg.write(Empty ? 0 : 1);
        if (Empty) return Msg.toByteArray();
        byte[] Header = new byte[12];
        PutU16(Header, 0, X);
        PutU16(Header, 2, Y);
        PutU16(Header, 4, W);
        PutU16(Header, 6, H);
        Header[11] = (byte) (Hextile ? 5 : 0);
        Msg.write(Header, 0, 12);
        if (!Hextile)
        {
            PutPixels(Msg, Pixels, X, Y, W, H, Bpp);
            return Msg.toByteArray();
        }
        // 16x16 tiles, each as its most frequent colour (the background) and one subrectangle per
        // run of other pixels in a row, in the foreground colour when there is one other colour,
        // coloured otherwise; raw when that is not smaller. Colours carry over from the tile before
        // unless a raw tile came between.
        Integer Back = null, Fore = null;
        for (int TY = Y; TY < Y + H; TY += 16)
        {
            for (int TX = X; TX < X + W; TX += 16)
            {
                int TW = Math.min(16, X + W - TX), TH = Math.min(16, Y + H - TY);
                Map<Integer, Integer> Count = new HashMap<>();
                int Bg = Pixels[TY * WIDTH + TX];
                for (int j = TY; j < TY + TH; j++)
                {
                    for (int i = TX; i < TX + TW; i++)
                    {
                        int N = Count.merge(Pixels[j * WIDTH + i], 1, Integer::sum);
                        if (N > Count.get(Bg)) Bg = Pixels[j * WIDTH + i];
                    }
                }
                boolean Coloured = Count.size() > 2;
                int Fg = Bg;
                for (int P : Count.keySet()) if (P != Bg) Fg = P;
                ByteArrayOutputStream Subs = new ByteArrayOutputStream();
                int SubCount = 0;
                for (int j = 0; j < TH; j++)
                {
                    for (int i = 0; i < TW; )
                    {
                        int P = Pixels[(TY + j) * WIDTH + TX + i];
                        int End = i + 1;
                        while (End < TW && Pixels[(TY + j) * WIDTH + TX + End] == P) End++;
                        if (P != Bg)
                        {
                            if (Coloured) PutPixel(Subs, P, Bpp);
                            Subs.write(i << 4 | j);
                            Subs.write(End - i - 1 << 4);
                            SubCount++;
                        }
                        i = End;
                    }
                }
                ByteArrayOutputStream Tile = new ByteArrayOutputStream();
                int Mask = 0;
                if (Back == null || Back != Bg)
                {
                    Mask |= 2;
                    PutPixel(Tile, Bg, Bpp);
                }
                if (SubCount > 0)
                {
                    Mask |= Coloured ? 24 : 8;
                    if (!Coloured && (Fore == null || Fore != Fg))
                    {
                        Mask |= 4;
                        PutPixel(Tile, Fg, Bpp);
                    }
                    Tile.write(SubCount);
                    Tile.write(Subs.toByteArray(), 0, Subs.size());
                }
                if (SubCount > 255 || Tile.size() >= TW * TH * Bpp)
                {
                    Msg.write(1);
                    PutPixels(Msg, Pixels, TX, TY, TW, TH, Bpp);
                    Back = Fore = null;
                    continue;
                }
                Msg.write(Mask);
                Msg.write(Tile.toByteArray(), 0, Tile.size());
                Back = Bg;
                if ((Mask & 4) != 0) Fore = Fg;
            }
        }
        return Msg.toByteArray();
    }

    /** The pixels of a rectangle of the picture, each as PutPixel writes it. */
    private static void PutPixels(ByteArrayOutputStream Out, int[] Pixels, int X, int Y, int W, int H, int Bpp)
    {
        for (int j = Y; j < Y + H; j++)
        {
            for (int i = X; i < X + W; i++) PutPixel(Out, Pixels[j * WIDTH + i], Bpp);
        }
    }

    /** A pixel as B,G,R then zeros. */
    private static void PutPixel(ByteArrayOutputStream Out, int RGB, int Bpp)
    {
        for (int k = 0; k < Bpp; k++) Out.write(k < 3 ? RGB >> 8 * k : 0);
    }

    private static int[] Render(long TimeMillis, List<int[]> MarkList)
    {
        int[] Pixels = new int[WIDTH * HEIGHT];
        Fill(Pixels, 0, 0, WIDTH, HEIGHT, 0x203048);
        Fill(Pixels, 20, 20, 130, 70, 0xC83C3C);
        Fill(Pixels, 170, 20, 130, 70, 0x3CB45A);

        Calendar Cal = Calendar.getInstance();
        Cal.setTimeInMillis(TimeMillis);
        String Time = String.format("%02d:%02d:%02d", Cal.get(Calendar.HOUR_OF_DAY), Cal.get(Calendar.MINUTE), Cal.get(Calendar.SECOND));
        int Scale = 4, X = 20, Y = 130; // within the part a portrait screen shows
        for (int c = 0; c < Time.length(); c++)
        {
            char Ch = Time.charAt(c);
            if (Ch == ':')
            {
                Fill(Pixels, X, Y + Scale, Scale, Scale, 0xFFFFFF);
                Fill(Pixels, X, Y + 3 * Scale, Scale, Scale, 0xFFFFFF);
                X += 2 * Scale;
                continue;
            }
            String Glyph = FONT[Ch - '0'];
            for (int r = 0; r < 5; r++)
            {
                for (int q = 0; q < 3; q++)
                {
                    if (Glyph.charAt(r * 3 + q) == '1') Fill(Pixels, X + q * Scale, Y + r * Scale, Scale, Scale, 0xFFFFFF);
                }
            }
            X += 4 * Scale;
        }

        for (int i = 0; i < WIDTH; i++) Fill(Pixels, i, 224, 1, 16, i * 0x030507 & 0xFFFFFF);

        for (int[] M : MarkList)
        {
            Fill(Pixels, M[0] - MARK_SIZE / 2, M[1] - MARK_SIZE / 2, MARK_SIZE, MARK_SIZE, M[2] == 1 ? 0xFFE000 : 0x00E0FF);
        }
        return Pixels;
    }

    private static void Fill(int[] Pixels, int X, int Y, int W, int H, int RGB)
    {
        for (int j = Math.max(0, Y); j < Math.min(HEIGHT, Y + H); j++)
        {
            for (int i = Math.max(0, X); i < Math.min(WIDTH, X + W); i++) Pixels[j * WIDTH + i] = RGB;
        }
    }

    private static int U16(byte[] B, int Offset)
    {
        return (B[Offset] & 0xFF) << 8 | (B[Offset + 1] & 0xFF);
    }

    private static void PutU16(byte[] B, int Offset, int Value)
    {
        B[Offset] = (byte) (Value >> 8);
        B[Offset + 1] = (byte) Value;
    }
}
