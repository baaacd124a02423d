/*
 * Converts between bytes, lowercase hex text and ints packed as two or four bytes in either byte
 * order. The hex helpers build on byteToHex, hexToByte and toDigit, and the int helpers wrap or
 * allocate a ByteBuffer, set its order, then read or write one value. Every method is static and
 * keeps no state.
 */
package com.jalrinia.vnc.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ByteUtil {

    /**
     * Masking each shifted nibble with 0xF undoes sign extension: (byte) 0xAB is -85, -85 >> 4 is
     * -6, and -6 & 0xF is 10, giving 'a', then 11 gives 'b', so the result is "ab";
     * Character.forDigit yields lowercase letters.
     */
    public static String byteToHex(byte num) {
        char[] hexDigits = new char[2];
        hexDigits[0] = Character.forDigit((num >> 4) & 0xF, 16);
        hexDigits[1] = Character.forDigit((num & 0xF), 16);
        return new String(hexDigits);
    }

    /**
     * Only the first two characters are read, and the string must have at least two; "ff" gives
     * (15 << 4) + 15 = 255, which the cast turns into -1.
     */
    public static byte hexToByte(String hexString) {
        int firstDigit = toDigit(hexString.charAt(0));
        int secondDigit = toDigit(hexString.charAt(1));
        return (byte) ((firstDigit << 4) + secondDigit);
    }

    public static String toHexString(byte[] array) {
        StringBuilder sb = new StringBuilder();
        for (byte b : array) {
            sb.append(byteToHex(b));
        }
        return sb.toString();
    }

    /**
     * Character.digit accepts either case, so decodeHexString takes "FF" and "ff" alike.
     */
    public static int toDigit(char hexChar) {
        int digit = Character.digit(hexChar, 16);
        if (digit == -1) {
            throw new IllegalArgumentException("Invalid Hexadecimal Character: " + hexChar);
        }
        return digit;
    }

    /**
     * Reads the first four bytes in ByteBuffer's default big-endian order; bytes past the fourth
     * are ignored, and fewer than four raise BufferUnderflowException.
     */
    public static int toInt(byte[] byteArray) {
        return ByteBuffer.wrap(byteArray).getInt();
    }

    public static int toInt(byte[] byteArray, boolean bigEndian) {
        return ByteBuffer.wrap(byteArray).order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN).getInt();
    }

    public static int toInt(byte[] source, int offset, int length, boolean bigEndian) {
        // The copy spans length + 1 bytes, from offset through offset + length inclusive, and
        // getInt reads only its first four.
        byte[] byteArray = Arrays.copyOfRange(source, offset, offset + length + 1);             //include endIndex
        return ByteBuffer.wrap(byteArray).order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN).getInt();
    }

    public static byte[] fromInt16(int val, boolean bigEndian) {
        ByteBuffer buff = ByteBuffer.allocate(2);       //2 bytes

        if(bigEndian) {
            buff.order(ByteOrder.BIG_ENDIAN);
        } else {
            buff.order(ByteOrder.LITTLE_ENDIAN);
        }
        // Only the low 16 bits are kept: 0x12345 becomes 0x2345, written big-endian as {0x23,
        // 0x45} or little-endian as {0x45, 0x23}.
        buff.putShort((short)(val & 0x0FFFF));
        return buff.array();
    }

    public static byte[] fromInt(int val, boolean bigEndian) {
        ByteBuffer buff = ByteBuffer.allocate(4);       //4 bytes

        if(bigEndian) {
            buff.order(ByteOrder.BIG_ENDIAN);
        } else {
            buff.order(ByteOrder.LITTLE_ENDIAN);
        }
        buff.putInt(val);
        return buff.array();
    }


    public static int toInt16(byte[] byteArray, boolean bigEndian) {
        ByteBuffer buff = ByteBuffer.wrap(byteArray);

        if(bigEndian) {
            buff.order(ByteOrder.BIG_ENDIAN);
        } else {
            buff.order(ByteOrder.LITTLE_ENDIAN);
        }
        ((Buffer) buff).position(0);

        int result = 0;
        if(buff.hasRemaining()) {
            // The mask reads the short as unsigned, so big-endian {0xFF, 0xFE} gives 65534 rather
            // than -2; an empty array skips the read and returns 0.
            result = (buff.getShort() & 0x0FFFF);
        }

        return result;
    }

    public static int toInt16(byte[] source, int offset, int length, boolean bigEndian) {
        byte[] byteArray = Arrays.copyOfRange(source, offset, offset+length+1);             //include endIndex
        ByteBuffer buff = ByteBuffer.wrap(byteArray);

        if(bigEndian) {
            buff.order(ByteOrder.BIG_ENDIAN);
        } else {
            buff.order(ByteOrder.LITTLE_ENDIAN);
        }
        ((Buffer) buff).position(0);

        int result = 0;
        if(buff.hasRemaining()) {
            result = (buff.getShort() & 0x0FFFF);
        }

        return result;
    }

    public static String encodeHexString(byte[] byteArray) {
        StringBuilder hexStringBuffer = new StringBuilder();
        for (int i = 0; i < byteArray.length; i++) {
            hexStringBuffer.append(byteToHex(byteArray[i]));
        }
        return hexStringBuffer.toString();
    }

    public static byte[] decodeHexString(String hexString) {
        // Odd lengths are rejected because each byte needs two characters; "0aFF" decodes to
        // {0x0a, (byte) 0xff}, and an empty string decodes to an empty array.
        if (hexString.length() % 2 == 1) {
            throw new IllegalArgumentException("Invalid hexadecimal String supplied.");
        }

        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length(); i += 2) {
            bytes[i / 2] = hexToByte(hexString.substring(i, i + 2));
        }
        return bytes;
    }

}
