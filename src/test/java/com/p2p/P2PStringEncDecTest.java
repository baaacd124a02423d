/*
 * Round-trips one text through the init-string encoder and decoder, both in com.p2p and in
 * com.jalrinia.vnc.util, with the same 16-byte key. It also checks that the com.p2p copy decodes
 * the other copy's output. A destination that is too small and a code of odd length each return
 * -1. Text reads an ASCII buffer up to its first zero byte, since results are written into larger
 * arrays.
 */
package com.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Both copies of the P2P init-string codec: a string survives encoding and decoding with the same key. */
public class P2PStringEncDecTest {
    private static final byte[] KEY = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
    private static final String PLAIN = "DEMO-000001-ABCDE,init;server=1";

    private static String Text(byte[] B) {
        int N = 0;
        while (N < B.length && B[N] != 0) N++;
        return new String(B, 0, N, StandardCharsets.US_ASCII);
    }

    @Test
    public void p2pCopyRoundTrips() {
        byte[] Src = PLAIN.getBytes(StandardCharsets.US_ASCII);
        // Twice the source length plus 3 leaves room for the code, where a destination only as
        // long as the source is refused below.
        byte[] Enc = new byte[Src.length * 2 + 3];
        assertEquals(0, P2P_StringEncDec.iPN_StringEnc(KEY, Src, Enc, Enc.length));
        assertNotEquals(PLAIN, Text(Enc));
        byte[] Dec = new byte[Enc.length];
        assertEquals(0, P2P_StringEncDec.iPN_StringDnc(KEY, Enc, Dec, Dec.length));
        assertEquals(PLAIN, Text(Dec));
        // Too small a destination is refused.
        assertEquals(-1, P2P_StringEncDec.iPN_StringEnc(KEY, Src, new byte[Src.length], Src.length));
    }

    @Test
    public void vncCopyRoundTripsAndReadsTheOtherCopysOutput() {
        byte[] Src = PLAIN.getBytes(StandardCharsets.US_ASCII);
        byte[] Enc = new byte[Src.length * 2 + 3];
        assertEquals(0, com.jalrinia.vnc.util.P2P_StringEncDec.iPN_StringEnc(KEY, Src, Enc, Enc.length));
        byte[] Dec = new byte[Enc.length];
        assertEquals(0, com.jalrinia.vnc.util.P2P_StringEncDec.iPN_StringDnc(KEY, Enc, Dec, Dec.length));
        assertEquals(PLAIN, Text(Dec));
        // The two copies speak the same format.
        byte[] Dec2 = new byte[Enc.length];
        assertEquals(0, P2P_StringEncDec.iPN_StringDnc(KEY, Enc, Dec2, Dec2.length));
        assertEquals(PLAIN, Text(Dec2));
        // An odd-length code is a wrong format.
        assertEquals(-1, com.jalrinia.vnc.util.P2P_StringEncDec.iPN_StringDnc(KEY, "AbC".getBytes(), Dec, Dec.length));
    }
}
