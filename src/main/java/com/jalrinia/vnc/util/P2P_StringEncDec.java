/*
 * Encodes a byte string into letter pairs and back with a 16-byte key, chaining each pair on the
 * value before it. iPN_StringEnc starts the chain with a random value stored as the first pair.
 * iPN_StringDnc reads that pair back and undoes the chain up to the first zero byte. Both return 0
 * on success and -1 when the output length or the input is rejected.
 */
package com.jalrinia.vnc.util;

import java.util.Arrays;
import java.security.SecureRandom;

public class P2P_StringEncDec {

    public static int iPN_StringEnc(byte[] pbKey, byte[] pbSource, byte[] pbDest, int iDstLen) {
        int[] pbSubKey = new int[17];
        int iSum, iSequence;

        // Room is needed for the random pair, two letters per source byte and a trailing zero,
        // which the decoder uses as its end mark.
        if(iDstLen < pbSource.length*2+3)		//must include last null
        {
            return -1;      //E_OUTOFRANGE;
        }

        for(iSequence = 0;iSequence < 16;iSequence++){//initial sub key pool
            pbSubKey[iSequence] = pbKey[iSequence];
        }
        SecureRandom ran = new SecureRandom();
        iSum = ran.nextInt()&0x7fffffff;
        iSum=iSum%256;
        Arrays.fill(pbDest, (byte)0);

        // A value from 0 to 255 is written as 'A' plus its high nibble and 'a' plus its low
        // nibble, so 0x3C becomes "Dm".
        pbDest[0]=(byte)('A'+((iSum&0xf0)>>4));
        pbDest[1]=(byte)('a'+(iSum&0xf));	//record random key
        for(iSequence = 0;iSequence < pbSource.length;iSequence++){
            iSum = iSum^pbSubKey[(((iSum%23)*iSum)+iSequence)%16]^pbSource[iSequence];
            pbDest[2*iSequence+2]=(byte)('A'+((iSum&0xf0)>>4));
            pbDest[2*iSequence+3]=(byte)('a'+(iSum&0xf));
        }

        return 0;
    }


    public static int iPN_StringDnc(byte[] pbKey, byte[] pbSource, byte[] pbDest, int iDstLen) {
        int[] pbSubKey = new int[17];
        int iSum1, iSequence;
        int iCodeLen = 0;

        iSum1 = 0;
        for(iSequence = 0;iSequence < pbSource.length;iSequence++){	//check string end
            if(pbSource[iSequence] !=0)
                iCodeLen++;
            else
                break;
        }
        // Six letters make three pairs: the first is the seed, and the other two decode into two
        // output bytes.
        if((iDstLen < iCodeLen/2)||(iCodeLen%2 == 1))
            return -1;		//too small space or wrong source format
        iCodeLen = iCodeLen/2; 	//minus length of random key

        for(iSequence = 0;iSequence < 16;iSequence++){		//initial sub key pool
            pbSubKey[iSequence] = pbKey[iSequence];
        }

        Arrays.fill(pbDest, (byte)0);	//clear output
        iSum1 = pbSource[0]-'A';		//low 4 bit
        iSum1 <<= 4;  			//high 4 bit
        iSum1 += (pbSource[1]-'a');
        for(iSequence = 0;iSequence < iCodeLen-1;iSequence++){
            int iSum2 = (pbSource[2*iSequence+2]-'A');
            iSum2 <<= 4;
            iSum2 += pbSource[2*iSequence+3]-'a';
            // Each byte uses the previous pair's value as iSum1, mirroring the encoder's chain;
            // the method returns -1 as soon as a result falls below 32, leaving the bytes decoded
            // so far in pbDest.
            pbDest[iSequence] = (byte)(iSum2^iSum1^pbSubKey[(((iSum1%23)*iSum1)+iSequence)%16]);
            if((pbDest[iSequence]>127) ||(pbDest[iSequence]<32))
                return -1;	//wrong key or source code
            iSum1 = iSum2;
        }

        return 0;
    }


}
