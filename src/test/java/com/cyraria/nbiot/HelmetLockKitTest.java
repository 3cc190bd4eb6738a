/*
 * Drives HelmetLockKit against a DeviceStandIn with the same KitHarness helpers as the vehicle
 * tests. It also covers the lock-information query, which arrives as a paged transfer of 20-byte
 * frames. Each frame starts with a two-byte checksum over its other 18 bytes, and the whole
 * payload has a checksum of its own. Faults injected through replyFault show which errors make the
 * kit ask for one page again and which restart the transfer at page 0.
 */
package com.cyraria.nbiot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyraria.nbiot.bean.HelmetLockInformation;
import com.cyraria.nbiot.bean.HelmetLockStatus;
import com.cyraria.nbiot.enumation.CommandPermissionEnum;
import com.cyraria.nbiot.interfaces.OnConnectionStateChangeListener;
import com.cyraria.nbiot.interfaces.OnQueryHelmetLockInfoListener;
import com.cyraria.nbiot.interfaces.OnQueryHelmetLockStatusListener;
import com.cyraria.nbiot.interfaces.OnUnlockHelmetListener;
import com.cyraria.nbiot.protocol.ChecksumCalculator;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import standin.DeviceStandIn;

public class HelmetLockKitTest extends KitHarness {
    private static final String MAC = "C8:47:8C:00:00:02";

    private DeviceStandIn helmetLock;
    private HelmetLockKit kit;

    @Before
    public void startKit() {
        helmetLock = new DeviceStandIn(MAC, "lock-key");
        kit = new HelmetLockKit();
        kit.init(app);
    }

    private void connect() {
        kit.connect(MAC, "lock-key", record(OnConnectionStateChangeListener.class));
        settle();
    }

    @Test
    public void connectsOnceTheKeyIsAcceptedAndEmptyArgumentsGiveTwo() {
        // Connects with the device's key, "lock-key", then disconnects, giving states 1 and 0.
        connect();
        kit.disConnect();
        settle();
        kit.connect("", "lock-key", record(OnConnectionStateChangeListener.class));
        kit.connect(MAC, null, record(OnConnectionStateChangeListener.class));
        // The empty-argument connects are not followed by settle, so state 2 is reported
        // synchronously.
        assertEquals(Arrays.asList("onConnectionStateChange:1", "onConnectionStateChange:0",
                "onConnectionStateChange:2", "onConnectionStateChange:2"), takeCalls());
    }

    @Test
    public void unlockAndStatusQueryFollowTheLock() throws Exception {
        grant(CommandPermissionEnum.PERMISSION_UNLOCK_HELMET_LOCK, CommandPermissionEnum.PERMISSION_QUERY_HELMET_STATUS);
        connect();
        takeCalls();
        kit.unLock(record(OnUnlockHelmetListener.class));
        settle();
        assertEquals(Arrays.asList("onUnlockHelmetSuccess"), takeCalls());
        kit.queryLockStatus(record(OnQueryHelmetLockStatusListener.class));
        settle();
        HelmetLockStatus status = (HelmetLockStatus) lastArgument;
        assertEquals(helmetLock.voltage, status.getVoltage());
        // After the unlock, the status query reports the device's voltage and an unlocked state.
        assertFalse(status.isLocked());

        helmetLock.locked = true;
        helmetLock.failCommands = true;
        kit.unLock(record(OnUnlockHelmetListener.class));
        settle();
        // Index 1, because the status query's success is still in the record from before; the
        // failed unlock leaves the lock locked.
        assertEquals("onUnlockHelmetFail:1006", takeCalls().get(1));
        assertTrue(helmetLock.locked);
    }

    @Test
    public void lockInfoIsReadAsAPagedTransfer() throws Exception {
        grant(CommandPermissionEnum.PERMISSION_QUERY_HELMET_INFO);
        // The device serves this text as its information, which should come back as version B7 and
        // power 64.
        helmetLock.lockInfo = "VERSION:B7,HB_POWER:64";
        connect();
        takeCalls();
        kit.queryLockInfo(record(OnQueryHelmetLockInfoListener.class));
        settle();
        assertInformation("B7", 64);
    }

    @Test
    public void pagedTransferRecoversFromFaultyPages() throws Exception {
        grant(CommandPermissionEnum.PERMISSION_QUERY_HELMET_INFO);
        connect();
        // Cuts the frame to 3 bytes.
        UnaryOperator<byte[]> shortFrame = frame -> Arrays.copyOf(frame, 3);
        // Breaks the frame's own checksum by bumping its first byte.
        UnaryOperator<byte[]> badFrameChecksum = frame -> {
            frame[0]++;
            return frame;
        };
        // The frame is sound but its data is not: only the whole payload's checksum tells, and
        // the transfer restarts at page 0.
        UnaryOperator<byte[]> wrongData = frame -> {
            // Replaces a data byte and rewrites the frame checksum over bytes 2 to 19, so the
            // frame check still passes.
            frame[4] = 'X';
            byte[] checksum = ChecksumCalculator.calculate(frame, 2, 18);
            frame[0] = checksum[0];
            frame[1] = checksum[1];
            return frame;
        };
        for (UnaryOperator<byte[]> fault : Arrays.asList(shortFrame, badFrameChecksum, wrongData)) {
            // Clears the previous round's calls before the next fault.
            takeCalls();
            // A one-element array, so the reply lambda can count 20-byte replies.
            int[] pages = {0};
            // The second page is hit; past 12 pages the device goes silent, so that a transfer
            // that can never match ends instead of running on.
            helmetLock.replyFault = frame -> frame.length != 20 ? frame
                    : ++pages[0] == 2 ? fault.apply(frame) : pages[0] > 12 ? new byte[0] : frame;
            kit.queryLockInfo(record(OnQueryHelmetLockInfoListener.class));
            settle();
            // With no lockInfo set, the device's default information gives A1 and 80.
            assertInformation("A1", 80);
            // Two pages: a re-requested page costs one more reply, a restart two, and no more.
            assertEquals(fault == badFrameChecksum ? 3 : 4, pages[0]);
        }
    }

    /**
     * Exactly one callback is expected: the success, with no failure before it.
     */
    private void assertInformation(String version, int power) {
        List<String> answers = takeCalls();
        assertEquals(1, answers.size());
        assertTrue(answers.get(0), answers.get(0).startsWith("onQueryHelmetLockInfoSuccess"));
        HelmetLockInformation information = (HelmetLockInformation) lastArgument;
        assertEquals(version, information.getFirmwareVersion());
        assertEquals(power, information.getPowerPercent());
    }

    @Test
    public void withoutPermissionCommandsAnswerNoPermissionAndSendNothing() {
        connect();
        takeCalls();
        byte[] keyFrame = lastWritten(MAC);
        kit.unLock(record(OnUnlockHelmetListener.class));
        kit.queryLockStatus(record(OnQueryHelmetLockStatusListener.class));
        kit.queryLockInfo(record(OnQueryHelmetLockInfoListener.class));
        settle();
        // Each command answers 1002 in call order.
        assertEquals(Arrays.asList("onUnlockHelmetFail:1002", "onQueryHelmetLockStatusFail:1002",
                "onQueryHelmetLockInfoFail:1002"), takeCalls());
        // Nothing was sent after the key frame and the lock is still locked.
        assertArrayEquals(keyFrame, lastWritten(MAC));
        assertTrue(helmetLock.locked);
    }
}
