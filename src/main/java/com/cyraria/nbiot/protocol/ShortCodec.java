/*
 * Converts between unsigned 16-bit values and two big-endian bytes.
 */
package com.cyraria.nbiot.protocol;

/**
 * deciphering byte to int
 */
public class ShortCodec {
    /**
     * combines two unsigned bytes into an int, the first one as the high byte
     */
    public static int bytesToShort(byte[] bytes) {
        int x1 = bytes[0];
        int x2 = bytes[1];
        // Adding 256 undoes Java's signed byte, so {0x01, 0xF4} reads as 1*256+244 = 500.
        if (x1 < 0)
            x1 += 256;
        if (x2 < 0)
            x2 += 256;
        return x1 * 256 + x2;
    }

    public static int combineBytes(int x1, int x2) {
        if (x1 < 0)
            x1 += 256;
        if (x2 < 0)
            x2 += 256;
        return x1 * 256 + x2;
    }

    public static byte[] shortToBytes(int x) {
        byte[] bytes = new byte[2];
        int b1 = x / 256;
        int b2 = x % 256;
        // Halves above 127 are mapped to their signed byte, so 500 gives b1 1 and b2 244, stored
        // as 0x01 and 0xF4.
        if (b1 > 127)
            b1 -= 256;
        if (b2 > 127)
            b2 -= 256;
        bytes[0] = (byte) b1;
        bytes[1] = (byte) b2;

        return bytes;
    }
}
