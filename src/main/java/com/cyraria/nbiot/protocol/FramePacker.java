/*
 * Builds one outgoing frame of content length plus 7 bytes: two header bytes, length, random byte
 * plus 50, key, command, content and checksum. Key, command and content are XORed with the random
 * byte, which FrameUnpacker recovers by subtracting 50.
 */
package com.cyraria.nbiot.protocol;

import java.util.Random;

public class FramePacker {
    public static byte[] encodePacket(byte commandCode, byte[] messageContent, byte communicateKey) {
        int len = messageContent.length;

        byte[] frameBits = new byte[len + 7];
        // Add the frame header 163 164
        frameBits[0] = (byte) -93;
        frameBits[1] = (byte) -92;

        // Add data length
        frameBits[2] = (byte) len;

        // Add active random numbers
        byte rnd = (byte) new Random().nextInt(255);
        // For example rnd 10 stores 60 here, and key 0x05 is sent as 0x0F; a fresh Random each
        // call picks rnd from 0 to 254.
        frameBits[3] = (byte) (rnd + 50);

        // Add key and command code, each xor the random number
        frameBits[4] = (byte) (communicateKey ^ rnd);
        frameBits[5] = (byte) (commandCode ^ rnd);

        // Add message content
        if (len > 0) {
            for (int i = 0; i < messageContent.length; i++) {
                frameBits[i + 6] = (byte) (messageContent[i] ^ rnd);
            }
        }

        // The checksum covers every earlier byte in its scrambled form.
        byte[] signBytes = new byte[frameBits.length - 1];
        System.arraycopy(frameBits, 0, signBytes, 0, signBytes.length);

        // Add checksum
        frameBits[frameBits.length - 1] = Checksum.calculate(signBytes);

        return frameBits;
    }

}
