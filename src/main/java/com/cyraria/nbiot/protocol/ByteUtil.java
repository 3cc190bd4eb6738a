/*
 * Helpers that combine bytes into ints and turn longs into big-endian byte arrays.
 */
package com.cyraria.nbiot.protocol;

public class ByteUtil {
    public static int readInt(byte[] source, int offset, boolean bigEndian) {
        int result = 0;

        for (int i = 0; i < 2; i++) {
            int shift = 8 * (bigEndian ? (1 - i) : i);
            // Masking with the shifted 0xFF drops each byte's sign extension, so exactly two bytes
            // combine as unsigned 16 bits: {0x12, 0x34} gives 0x1234 big-endian and 0x3412
            // little-endian.
            result |= ((0x000000FF << shift) & (source[offset + i]) << shift);
        }

        return result;
    }

    public static byte[] currentTimeBytes() {
        return longToBytes(System.currentTimeMillis() / 1000);
    }

    public static byte[] longToBytes(long value) {
        byte[] bytes = new byte[8];
        for (int i = 7; i > 0; i--) {
            bytes[i] = (byte) value;
            value = (value >>> 8);
        }
        bytes[0] = (byte) value;

        return bytes;
    }
}
