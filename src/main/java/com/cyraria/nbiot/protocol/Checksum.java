/*
 * Example: bytes 0xFF and 0x02 sum to 0x101, so the one-byte checksum is 0x01.
 */
package com.cyraria.nbiot.protocol;

/**
 * One-byte frame checksum: the sum of the bytes, truncated to one byte, which is the low byte of
 * the paged transfer's two-byte sum.
 */
public class Checksum {
    public static byte calculate(byte[] data) {
        return ChecksumCalculator.calculate(data, 0, data.length)[1];
    }
}
