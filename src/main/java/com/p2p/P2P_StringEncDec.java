/*
 * Reversibly scrambles a byte string into printable letters with a 16-byte key, and turns such
 * letters back into bytes. Encoding emits a random start byte and then one chained byte per input
 * byte, each written as an upper-case and a lower-case letter; decoding reads the same letter
 * pairs and undoes the XOR chain.
 */
package com.p2p;

import java.util.Arrays;
import java.security.SecureRandom;

public class P2P_StringEncDec
{
    /**
     * 加密
     * @param keystr 加密key
     * @param src 來源字串
     * @param dest 加密後字串
     * @param maxsize 字串大小
     * @return 0:正常,-1:失敗
     */
    public static int iPN_StringEnc(byte[] keystr,byte[] src,byte[] dest,int maxsize){
        int bytes=0,mstr=0;
        int[] seed=new int[17];
        // Needs room for two letters per input byte plus three more; e.g. 5 input bytes need
        // maxsize of at least 13.
        if(maxsize<src.length*2+3){
            return -1;
        }
        for(bytes=0;bytes<16;bytes++){
            seed[bytes] = keystr[bytes];
        }

        SecureRandom random1 = new SecureRandom();
        mstr = random1.nextInt(256);
        Arrays.fill(dest, (byte)0);
        // High nibble becomes 'A'..'P' and low nibble 'a'..'p'; e.g. 0x3C is written as "Dm".
        dest[0] = (byte) ('A' + ((mstr & 0xF0) >> 4));
        dest[1] = (byte) ('a' + (mstr & 0x0F));
        // The key byte used at each step is picked from the previous output byte and the position,
        // which chains every output byte to the one before it.
        for(bytes=0;bytes<src.length;bytes++){
            // 以前一碼與key做XOR鏈結
            mstr = mstr ^ seed[(mstr%23*mstr+bytes)%16] ^ src[bytes];
            dest[bytes*2+2] = (byte) ('A' + ((mstr & 0xF0) >> 4));
            dest[bytes*2+3] = (byte) ('a' + (mstr & 0x0F));
        }
        return 0;
    }

    /**
     * 解密
     * @param keystr 加密key
     * @param src 加密後字串
     * @param dest 原始字串
     * @param maxsize 字串大小
     * @return 0:正常,-1:失敗
     */
    public static int iPN_StringDnc(byte[] keystr,byte[] src,byte[] dest,int maxsize){
        int bytes=0,key1=0,key2=0,mcpu=0,len=0;
        int laststr=0;
        int[] seed=new int[17];

        // Counts letters up to the first zero byte or the array end, so zero-terminated buffers
        // are accepted.
        for(bytes=0; bytes<src.length; bytes++){
            if(src[bytes]==0)
                break;
            len++;
        }
        // Odd letter counts are rejected; the first of the len/2 pairs is the start byte, so at
        // most len/2-1 bytes are written.
        if(maxsize<len/2||len%2==1){
            return -1;
        }
        len=len/2;
        for(bytes=0;bytes<16;bytes++){
            seed[bytes] = keystr[bytes];
        }
        Arrays.fill(dest, (byte)0);
        // The first pair restores the random start byte that seeds the chain.
        key1 = (src[0] - 0x41) << 4;
        key2 = src[1] - 0x61;
        key1 = key1+key2;
        laststr = key1;
        for(bytes=0;bytes<(len-1);bytes++){
            key1 = (src[bytes*2+2]-0x41)<<4; // 第1碼
            key2 = src[bytes*2+3]-0x61;      // 第2碼
            key1 = key1+key2;

            // Same index the encoder built from its previous output byte, so XOR with laststr and
            // key1 recovers the input byte.
            mcpu = (laststr%23*laststr+bytes)%16;

            dest[bytes] = (byte)(laststr^(seed[mcpu]^key1));
            // A Java byte above 127 reads as negative, so any byte outside 32..127 returns -1,
            // leaving earlier bytes already written in dest.
            if(dest[bytes]>127 || dest[bytes]<32){ // 確認為ascii碼
               return -1;
            }
            laststr = key1;
        }
        return 0;
    }
}
