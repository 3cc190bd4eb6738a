/*
 * Drives BluetoothKit against a DeviceStandIn at one MAC through the KitHarness helpers. record
 * builds a listener that logs each callback as name or name:argument. takeCalls returns that log
 * and clears it, settle runs the main looper, and grant sets the granted command codes. Each test
 * starts a fresh kit, connects when it needs a link, then checks listener calls, written frames
 * and the device's fields. The key frame written while connecting serves as a marker: if it is
 * still the last frame written, a command sent nothing.
 */
package com.cyraria.nbiot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import com.cyraria.nbiot.bean.QueryIoTInfomation;
import com.cyraria.nbiot.bean.QueryVehicleInformation;
import com.cyraria.nbiot.enumation.CommandPermissionEnum;
import com.cyraria.nbiot.exception.SdkException;
import com.cyraria.nbiot.interfaces.OnConnectionStateChangeListener;
import com.cyraria.nbiot.interfaces.OnDeviceFindListener;
import com.cyraria.nbiot.interfaces.OnLockHelmetListener;
import com.cyraria.nbiot.interfaces.OnLockListener;
import com.cyraria.nbiot.interfaces.OnOpenBatteryCoverListener;
import com.cyraria.nbiot.interfaces.OnOpenSaddleListener;
import com.cyraria.nbiot.interfaces.OnOpenTailBoxListener;
import com.cyraria.nbiot.interfaces.OnQueryIoTInfoListener;
import com.cyraria.nbiot.interfaces.OnQueryVehicleInfoListener;
import com.cyraria.nbiot.interfaces.OnUnlockHelmetListener;
import com.cyraria.nbiot.interfaces.OnUnlockListener;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

import standin.DeviceStandIn;

public class BluetoothKitTest extends KitHarness {
    private static final String MAC = "C8:47:8C:00:00:01";
    private static final String IMEI = "860000000000001";

    private DeviceStandIn bike;
    private BluetoothKit kit;

    /**
     * Each test gets a new device and a new kit; connect must present the device's key,
     * "bike-key", to reach state 1.
     */
    @Before
    public void startKit() {
        bike = new DeviceStandIn(MAC, "bike-key");
        kit = new BluetoothKit();
        kit.init(app);
    }

    /**
     * Settles after connecting so the key exchange and its state callback are done before the test
     * goes on.
     */
    private void connect(String key) {
        kit.connect(MAC, key, IMEI, record(OnConnectionStateChangeListener.class));
        settle();
    }

    @Test
    public void kitsRefuseEveryCallBeforeInit() {
        assertThrows(SdkException.class, () -> new BluetoothKit().connect(MAC, "bike-key", IMEI, null));
        assertThrows(SdkException.class, () -> new BluetoothKit().debugEnabled(true));
        assertThrows(SdkException.class, () -> new HelmetLockKit().scanDevice(null));
        // The helmet kit ignores debugEnabled before init instead of throwing.
        new HelmetLockKit().debugEnabled(true);
    }

    @Test
    public void debugEnabledSwitchesTheSdkLog() {
        kit.debugEnabled(false);
        ShadowLog.clear();
        // With logging off, disConnect must leave the cleared log empty under the SDK tag.
        kit.disConnect();
        assertTrue(ShadowLog.getLogsForTag("NBBleSDK::").isEmpty());
        kit.debugEnabled(true);
        kit.disConnect();
        // Index 1, because one other SDK line comes first once logging is back on.
        assertEquals("[BluetoothControl disConnect]", ShadowLog.getLogsForTag("NBBleSDK::").get(1).msg);
    }

    @Test
    public void scanReportsEachNamedDeviceOnce() {
        DeviceStandIn nameless = new DeviceStandIn("C8:47:8C:00:00:09", "other-key");
        nameless.name = null;
        kit.scanDevice(record(OnDeviceFindListener.class));
        bike.advertise();
        bike.advertise();
        nameless.advertise();
        // Two advertisements from the bike and one from the nameless device give one call: repeats
        // and unnamed devices are not reported.
        assertEquals(1, takeCalls().size());
        assertEquals(MAC, ((BluetoothDevice) lastArgument).getAddress());
    }

    @Test
    public void connectsOnceTheKeyIsAcceptedAndReportsTheDisconnect() {
        connect("bike-key");
        assertEquals(Arrays.asList("onConnectionStateChange:1"), takeCalls());
        kit.disConnect();
        settle();
        assertEquals(Arrays.asList("onConnectionStateChange:0"), takeCalls());
    }

    @Test
    public void wrongKeyEndsInDisconnect() {
        // A rejected key is reported only as state 0, the same as a normal disconnect.
        connect("not-the-key");
        assertEquals(Arrays.asList("onConnectionStateChange:0"), takeCalls());
    }

    @Test
    public void droppedLinkRefusesLaterCommands() throws Exception {
        grant(CommandPermissionEnum.PERMISSION_UNLOCK);
        connect("bike-key");
        // The key frame is saved so the test can later prove that unLock wrote nothing.
        byte[] keyFrame = lastWritten(MAC);
        // Drops the link from the device's side through the shadow of the first GATT.
        shadowOf(gatts(MAC).get(0)).notifyDisconnection(MAC);
        settle();
        kit.unLock(record(OnUnlockListener.class));
        settle();
        // The unlock listener gets no call at all, nothing new is written, and the bike stays
        // locked.
        assertEquals(Arrays.asList("onConnectionStateChange:1", "onConnectionStateChange:0"), takeCalls());
        assertArrayEquals(keyFrame, lastWritten(MAC));
        assertTrue(bike.locked);
    }

    @Test
    public void emptyArgumentGivesTwoWithoutConnecting() {
        OnConnectionStateChangeListener listener = record(OnConnectionStateChangeListener.class);
        kit.connect("", "bike-key", IMEI, listener);
        kit.connect(MAC, "", IMEI, listener);
        kit.connect(MAC, "bike-key", null, listener);
        settle();
        assertEquals(Arrays.asList("onConnectionStateChange:2", "onConnectionStateChange:2", "onConnectionStateChange:2"), takeCalls());
        // Each empty or null argument gives state 2, and no GATT is ever opened.
        assertTrue(gatts(MAC).isEmpty());
    }

    @Test
    public void failingConnectionIsRetriedThreeTimesThenGivesZeroOnce() {
        // Every connection attempt is refused; the extra settle gives the retries time to run.
        bike.refuseConnections = true;
        connect("bike-key");
        settle();
        assertEquals(Arrays.asList("onConnectionStateChange:0"), takeCalls());
        // 4 GATTs are one attempt plus three retries, and state 0 is reported once, not once per
        // attempt.
        assertEquals(4, gatts(MAC).size());
    }

    @Test
    public void unlockAndLockChangeTheDeviceAndReportItsFailure() throws Exception {
        grant(CommandPermissionEnum.PERMISSION_UNLOCK, CommandPermissionEnum.PERMISSION_LOCK);
        connect("bike-key");
        // Discards the connection state so that only command outcomes remain.
        takeCalls();
        kit.unLock(record(OnUnlockListener.class));
        settle();
        assertFalse(bike.locked);
        kit.lock(record(OnLockListener.class));
        settle();
        assertTrue(bike.locked);
        assertEquals(Arrays.asList("onUnlockSuccess", "onLockSuccess"), takeCalls());

        // From here the device fails every command, so both report 1006 and the bike stays locked
        // as lock left it.
        bike.failCommands = true;
        kit.unLock(record(OnUnlockListener.class));
        settle();
        kit.lock(record(OnLockListener.class));
        settle();
        assertEquals(Arrays.asList("onUnlockFail:1006", "onLockFail:1006"), takeCalls());
        assertTrue(bike.locked);
    }

    @Test
    public void queriesReadTheDeviceState() throws Exception {
        grant(CommandPermissionEnum.PERMISSION_IOT_INFO, CommandPermissionEnum.PERMISSION_VEL_INFO);
        // Unlocked beforehand so that the queried locked flag differs from the device's default,
        // which is locked.
        bike.locked = false;
        connect("bike-key");
        kit.queryIoTInformation(record(OnQueryIoTInfoListener.class));
        settle();
        QueryIoTInfomation iot = (QueryIoTInfomation) lastArgument;
        assertEquals(bike.voltage, iot.getVoltage());
        assertFalse(iot.isLocked());
        assertEquals(bike.majorVersion, iot.getMajorVersionNumber());
        assertEquals(bike.minorVersion, iot.getMinorVersionNumber());
        assertEquals(bike.updateTimes, iot.getUpdateTimes());

        kit.queryVehicleInformation(record(OnQueryVehicleInfoListener.class));
        settle();
        QueryVehicleInformation vehicle = (QueryVehicleInformation) lastArgument;
        assertEquals(bike.batteryPercent, vehicle.getPowerPercent());
        assertEquals(bike.mode, vehicle.getCurrentMode());
        assertEquals(bike.speed, vehicle.getSpeedMode());
        assertEquals(bike.mileage, vehicle.getTotalRange());
        assertEquals(bike.remainingRange, vehicle.getRemainingRange());
    }

    @Test
    public void mechanicalControlsReachTheirListeners() throws Exception {
        grant(CommandPermissionEnum.PERMISSION_BATTERY_COVER, CommandPermissionEnum.PERMISSION_MECH_LOCK,
                CommandPermissionEnum.PERMISSION_UNLOCK_HELMET_LOCK, CommandPermissionEnum.PERMISSION_LOCK_HELMET_LOCK);
        connect("bike-key");
        takeCalls();
        // The five commands run twice, first with the device succeeding and then with it failing,
        // so the expected list holds the successes before the failures.
        for (boolean fail : new boolean[]{false, true}) {
            bike.failCommands = fail;
            kit.openBatteryCover(record(OnOpenBatteryCoverListener.class));
            settle();
            kit.openSaddle(record(OnOpenSaddleListener.class));
            settle();
            kit.openTailBox(record(OnOpenTailBoxListener.class));
            settle();
            kit.unLockHelmet(record(OnUnlockHelmetListener.class));
            settle();
            kit.lockHelmet(record(OnLockHelmetListener.class));
            settle();
        }
        // On success the cover answers both the open frame and the power query that follows it.
        assertEquals(Arrays.asList("OnOpenBatteryCoverSuccess", "OnOpenBatteryCoverSuccess", "onOpenSaddleSuccess",
                "onOpenTailBoxSuccess", "onUnlockHelmetSuccess", "onLockHelmetSuccess",
                "OnOpenBatteryCoverFail:1006", "onOpenSaddleFail:1006", "onOpenTailBoxFail:1006",
                "onUnlockHelmetFail:1006", "onLockHelmetFail:1006"), takeCalls());
    }

    @Test
    public void withoutPermissionCommandsAnswerNoPermissionAndSendNothing() {
        connect("bike-key");
        takeCalls();
        // No grant was made, so no permission is held.
        byte[] keyFrame = lastWritten(MAC);
        kit.unLock(record(OnUnlockListener.class));
        kit.lock(record(OnLockListener.class));
        kit.queryIoTInformation(record(OnQueryIoTInfoListener.class));
        kit.queryVehicleInformation(record(OnQueryVehicleInfoListener.class));
        kit.openBatteryCover(record(OnOpenBatteryCoverListener.class));
        kit.openSaddle(record(OnOpenSaddleListener.class));
        kit.openTailBox(record(OnOpenTailBoxListener.class));
        kit.unLockHelmet(record(OnUnlockHelmetListener.class));
        kit.lockHelmet(record(OnLockHelmetListener.class));
        settle();
        List<String> answers = takeCalls();
        // One answer per command, all 1002, all given without a link round trip.
        assertEquals(9, answers.size());
        for (String answer : answers) {
            assertTrue(answer, answer.endsWith("Fail:1002"));
        }
        // Nothing was written after the key frame and the bike is still locked.
        assertArrayEquals(keyFrame, lastWritten(MAC));
        assertTrue(bike.locked);
    }

    @Test
    public void replyWithBadChecksumReachesNoListener() throws Exception {
        grant(CommandPermissionEnum.PERMISSION_UNLOCK);
        connect("bike-key");
        takeCalls();
        // Every reply's last byte is bumped so its checksum no longer matches; the kit drops the
        // reply and the listener stays silent.
        bike.replyFault = frame -> {
            frame[frame.length - 1]++;
            return frame;
        };
        kit.unLock(record(OnUnlockListener.class));
        settle();
        assertTrue(takeCalls().isEmpty());
    }
}
