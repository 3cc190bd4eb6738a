package com.cyraria.nbiot.protocol;

/**
 * One-byte frame checksum: the sum of the bytes, truncated to one byte.
 */
public class Checksum {
    public static byte calculate(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return (byte) sum;
    }
}
