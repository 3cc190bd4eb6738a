/*
 * Sums bytes over a range and keeps the sum's low 16 bits.
 */
package com.cyraria.nbiot.protocol;

/**
 * Two-byte checksum of the paged transfer: the sum of the bytes, truncated to 16 bits, high byte
 * first.
 */
public class ChecksumCalculator {
    public static byte[] calculate(byte[] data, int offset, int length) {
        int sum = 0;
        for (int i = offset; i < offset + length; i++) {
            // The mask makes each byte count as 0 to 255 rather than a negative number.
            sum += data[i] & 0xFF;
        }
        // Example: a sum of 0x1234 gives {0x12, 0x34}; bits above 16 are dropped by the byte
        // casts.
        return new byte[]{(byte) (sum >> 8), (byte) sum};
    }
}
