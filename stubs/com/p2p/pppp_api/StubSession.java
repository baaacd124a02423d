// Stand-in for a session of the P2P library, which is not served: one session between the app and
// the stand-in device (StubDevice), made of an in-memory byte pipe per channel and direction.
package com.p2p.pppp_api;

final class StubSession
{
    static final int CHANNELS = 8;

    static final int OPEN = 0;
    static final int CLOSED_BY_REMOTE = 1;
    static final int CLOSED_BY_CALL = 2;

    final int Handle;
    final StubDevice Device;
    private int State = OPEN;
    private final Pipe[] ToDevice = new Pipe[CHANNELS];
    private final Pipe[] ToApp = new Pipe[CHANNELS];

    StubSession(int Handle, StubDevice Device)
    {
        this.Handle = Handle;
        this.Device = Device;
        for (int k = 0; k < CHANNELS; k++)
        {
            ToDevice[k] = new Pipe();
            ToApp[k] = new Pipe();
        }
    }

    synchronized int GetState()
    {
        return State;
    }

    synchronized boolean IsOpen()
    {
        return State == OPEN;
    }

    // ---- app side ----

    /** Bytes written, or -12 once the device closed the session. */
    int AppWrite(int Channel, byte[] Data, int Len)
    {
        synchronized (this)
        {
            if (State == CLOSED_BY_REMOTE) return -12;
            if (State != OPEN) return -11;
            ToDevice[Channel].Put(Data, 0, Len);
            notifyAll();
            return Len;
        }
    }

    /**
     * Waits until Size[0] bytes are there (TimeoutMs -1: without limit). 0 when all were read;
     * otherwise Size[0] is set to what was read and the answer is -3 (timeout), -12 (closed by the
     * device) or -14 (closed by PPCS_Close meanwhile).
     */
    int AppRead(int Channel, byte[] Buf, int[] Size, int TimeoutMs)
    {
        int Want = Size[0];
        Pipe P = ToApp[Channel];
        long Deadline = System.currentTimeMillis() + TimeoutMs;
        synchronized (this)
        {
            while (P.Available() < Want && State == OPEN)
            {
                long Left = Deadline - System.currentTimeMillis();
                if (TimeoutMs >= 0 && Left <= 0) break;
                try
                {
                    wait(TimeoutMs >= 0 ? Left : 0);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (State == CLOSED_BY_CALL)
            {
                Size[0] = 0;
                return -14;
            }
            int Got = P.Take(Buf, Math.min(Want, P.Available()));
            Size[0] = Got;
            if (Got == Want) return 0;
            return State == CLOSED_BY_REMOTE ? -12 : -3;
        }
    }

    /** PPCS_Close: ends the session for both sides; the device's threads stop. */
    void CloseByCall()
    {
        synchronized (this)
        {
            State = CLOSED_BY_CALL;
            for (int k = 0; k < CHANNELS; k++)
            {
                ToDevice[k].Clear();
                ToApp[k].Clear();
            }
            notifyAll();
        }
        Device.SessionEnded(this);
    }

    // ---- device side ----

    /** Waits for exactly Len bytes; null once the session is closed. */
    byte[] DeviceRead(int Channel, int Len)
    {
        byte[] Buf = new byte[Len];
        Pipe P = ToDevice[Channel];
        synchronized (this)
        {
            while (P.Available() < Len && State == OPEN)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            if (State != OPEN) return null;
            P.Take(Buf, Len);
            return Buf;
        }
    }

    /** False once the session is closed. */
    boolean DeviceWrite(int Channel, byte[] Data)
    {
        synchronized (this)
        {
            if (State != OPEN) return false;
            ToApp[Channel].Put(Data, 0, Data.length);
            notifyAll();
            return true;
        }
    }

    /** The device ends the session: the app's reads fail and PPCS_Check answers -12. */
    void CloseByRemote()
    {
        synchronized (this)
        {
            if (State != OPEN) return;
            State = CLOSED_BY_REMOTE;
            notifyAll();
        }
        Device.SessionEnded(this);
    }

    /** A growable byte queue. Callers hold the session's lock. */
    private static final class Pipe
    {
        private byte[] Buf = new byte[1024];
        private int Start = 0;
        private int End = 0;

        int Available()
        {
            return End - Start;
        }

        void Put(byte[] Data, int Offset, int Len)
        {
            if (End + Len > Buf.length)
            {
                int Count = End - Start;
                byte[] NewBuf = Count + Len > Buf.length ? new byte[Math.max(Buf.length * 2, Count + Len)] : Buf;
                System.arraycopy(Buf, Start, NewBuf, 0, Count);
                Buf = NewBuf;
                Start = 0;
                End = Count;
            }
            System.arraycopy(Data, Offset, Buf, End, Len);
            End += Len;
        }

        int Take(byte[] Dest, int Len)
        {
            System.arraycopy(Buf, Start, Dest, 0, Len);
            Start += Len;
            if (Start == End)
            {
                Start = 0;
                End = 0;
            }
            return Len;
        }

        void Clear()
        {
            Start = 0;
            End = 0;
        }
    }
}
