/*
 * Reverses FramePacker's scrambling of a received frame: byte 3 minus 50 gives the random byte,
 * which is XORed back out of the key, command and content bytes. extractPayload returns only the
 * command code and content, while descramblePacket returns a full-length copy.
 */
package com.cyraria.nbiot.protocol;

/**
 * deciphering original data to CommandData
 */
public class FrameUnpacker {
    /**
     * return original data byte array
     */
    public static byte[] extractPayload(byte[] originData) {
        if (originData == null || originData.length <= 5) {
            return null;
        }

        int msgLength = originData[2] & 0xFF;
        if (msgLength + 6 > originData.length) {
            return null;
        }
        // Descrambles the caller's array in place, so passing the same array again would XOR it a
        // second time and corrupt it.
        originData[3] = (byte) (originData[3] - 50);
        originData[4] = (byte) (originData[4] ^ originData[3]);
        originData[5] = (byte) (originData[5] ^ originData[3]);
        for (int i = 0; i < msgLength; i++) {
            originData[i + 6] = (byte) (originData[i + 6] ^ originData[3]);
        }
        byte[] cmdData = new byte[msgLength + 1];
        // Copying from index 5 yields the command code followed by msgLength content bytes; the
        // key byte is dropped.
        System.arraycopy(originData, 5, cmdData, 0, cmdData.length);

        return cmdData;
    }

    /**
     * return CommandData byte array
     */
    public static byte[] descramblePacket(byte[] originData) {
        if (originData == null || originData.length <= 5) {
            return null;
        }

        byte[] cmdData = new byte[originData.length];
        cmdData[0] = originData[0];
        cmdData[1] = originData[1];
        cmdData[2] = originData[2];

        byte dataLen = originData[2];
        if (dataLen + 6 > originData.length) {
            return null;
        }

        cmdData[3] = (byte) (originData[3] - 50);
        cmdData[4] = (byte) (originData[4] ^ cmdData[3]);
        cmdData[5] = (byte) (originData[5] ^ cmdData[3]);

        for (int i = 0; i < dataLen; i++) {
            cmdData[i + 6] = (byte) (originData[i + 6] ^ cmdData[3]);
        }

        // The last byte is recomputed from the received, still scrambled bytes, the same bytes
        // encodePacket signed, and the input array is left unchanged.
        byte[] signBytes = new byte[originData.length - 1];
        System.arraycopy(originData, 0, signBytes, 0, signBytes.length);
        // add checksum
        cmdData[cmdData.length - 1] = Checksum.calculate(signBytes);

        return cmdData;
    }
}
