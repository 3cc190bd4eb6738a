/*
 * Plain JUnit tests of the protocol helpers, with no Android runtime involved. A hand-built frame
 * checks that verifyChecksum and extractPayload accept good input, and that damaged, truncated or
 * over-long frames are rejected. A frame from FramePacker is read back through the same helpers.
 * The 16-bit checksum and ByteUtil.readInt are checked on worked values.
 */
package com.cyraria.nbiot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyraria.nbiot.protocol.BleCommandBuilder;
import com.cyraria.nbiot.protocol.ByteUtil;
import com.cyraria.nbiot.protocol.ChecksumCalculator;
import com.cyraria.nbiot.protocol.FramePacker;
import com.cyraria.nbiot.protocol.FrameUnpacker;

import org.junit.Test;

import java.util.Arrays;

public class ProtocolTest {
    /** Command 0x05, content [0x01, 0x80], key 0x5A, scrambled with 0x10, made by hand. */
    private static byte[] handMadeFrame() {
        return new byte[]{(byte) 0xA3, (byte) 0xA4, 0x02, 0x42, 0x4A, 0x15, 0x11, (byte) 0x90, (byte) 0x8B};
    }

    @Test
    public void handMadeFrameIsCheckedAndUnscrambled() {
        // Each check below uses a fresh copy, so no check sees bytes changed by an earlier one;
        // after extraction, index 4 must still hold the key 0x5A.
        assertTrue(BleCommandBuilder.verifyChecksum(handMadeFrame()));
        byte[] frame = handMadeFrame();
        assertArrayEquals(new byte[]{0x05, 0x01, (byte) 0x80}, FrameUnpacker.extractPayload(frame));
        assertEquals(0x5A, frame[4]);

        byte[] damaged = handMadeFrame();
        // Raising one content byte by one must break the checksum.
        damaged[6]++;
        assertFalse(BleCommandBuilder.verifyChecksum(damaged));
        // A five-byte prefix must give null rather than an exception.
        assertNull(FrameUnpacker.extractPayload(Arrays.copyOf(handMadeFrame(), 5)));
        byte[] tooLong = handMadeFrame();
        // Index 2 is the content length; claiming 4 bytes when the frame holds 2 must give null.
        tooLong[2] = 0x04;
        assertNull(FrameUnpacker.extractPayload(tooLong));
    }

    @Test
    public void packedFrameCarriesHeaderLengthKeyAndChecksum() {
        byte[] frame = FramePacker.encodePacket((byte) 0xC3, new byte[]{0x02, 0x01}, (byte) 0x5A);
        // Nine bytes for two content bytes, the same size as the hand-made frame, so a frame is
        // its content length plus 7.
        assertEquals(9, frame.length);
        assertArrayEquals(new byte[]{(byte) 0xA3, (byte) 0xA4, 0x02}, Arrays.copyOf(frame, 3));
        assertTrue(BleCommandBuilder.verifyChecksum(frame));
        // The payload is the command byte followed by the content.
        assertArrayEquals(new byte[]{(byte) 0xC3, 0x02, 0x01}, FrameUnpacker.extractPayload(frame));
        assertEquals(0x5A, frame[4]);
    }

    @Test
    public void pagedChecksumIsTheTruncatedSumHighByteFirst() {
        byte[] data = new byte[300];
        Arrays.fill(data, (byte) 0xFF);
        // 300 × 0xFF = 76500 = 0x12AD4; keeping the low 16 bits gives 0x2AD4, with the high byte
        // first.
        assertArrayEquals(new byte[]{0x2A, (byte) 0xD4}, ChecksumCalculator.calculate(data, 0, data.length));
        // Offset 1 and length 2 sum only 1 + 2 = 3, skipping both 9s.
        assertArrayEquals(new byte[]{0x00, 0x03}, ChecksumCalculator.calculate(new byte[]{9, 1, 2, 9}, 1, 2));
    }

    @Test
    public void readIntFollowsTheByteOrderAskedFor() {
        // true reads big-endian: 0x01, 0x2C gives 256 + 44 = 300; false reads the same positions
        // little-endian, so 0x01, 0xFF gives 0xFF01.
        assertEquals(300, ByteUtil.readInt(new byte[]{0x01, 0x2C}, 0, true));
        assertEquals(0xFF01, ByteUtil.readInt(new byte[]{0x01, (byte) 0xFF}, 0, false));
    }
}
