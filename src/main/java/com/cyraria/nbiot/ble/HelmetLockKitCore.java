/*
 * Controls a helmet lock over BLE with one NbBleManager and one BleCommandBuilder, both created in
 * init, which must run first. connect stores the communication key in the builder, and each
 * command checks an NBIotBle permission, sets receive mode 1, registers its listener and sends.
 * Lock information arrives in frames: the start reply to queryLockInfo gives the frame count, a
 * checksum and an index value. receiveFrames then switches to mode 2 and requests the frames one
 * by one, and parseLockInfo turns the verified payload into a HelmetLockInformation. Because only
 * receiveFrames sets mode 2, connect and each command method set mode 1 again before sending.
 */
package com.cyraria.nbiot.ble;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cyraria.nbiot.NBIotBle;
import com.cyraria.nbiot.bean.HelmetLockInformation;
import com.cyraria.nbiot.enumation.CommandPermissionEnum;
import com.cyraria.nbiot.enumation.CommandResultEnum;
import com.cyraria.nbiot.interfaces.IHelmetLockKit;
import com.cyraria.nbiot.interfaces.OnConnectionStateChangeListener;
import com.cyraria.nbiot.interfaces.OnDataReceiveListener;
import com.cyraria.nbiot.interfaces.OnDeviceFindListener;
import com.cyraria.nbiot.interfaces.OnQueryHelmetILockInfoStartListener;
import com.cyraria.nbiot.interfaces.OnQueryHelmetLockInfoListener;
import com.cyraria.nbiot.interfaces.OnQueryHelmetLockStatusListener;
import com.cyraria.nbiot.interfaces.OnUnlockHelmetListener;
import com.cyraria.nbiot.log.Logger;
import com.cyraria.nbiot.log.LoggerFactory;
import com.cyraria.nbiot.protocol.BleCommandBuilder;
import com.cyraria.nbiot.protocol.ChecksumCalculator;
import com.cyraria.nbiot.protocol.ShortCodec;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class HelmetLockKitCore implements IHelmetLockKit {
    private NbBleManager connection;
    private BleCommandBuilder commandBuilder;
    private Logger logger = LoggerFactory.getLogger();

    @Override
    public void init(Context context) {
        commandBuilder = new BleCommandBuilder();
        connection = new NbBleManager(context);
        // Set here as well as in each command, so the manager is in mode 1 even before connect.
        connection.setReceiveMode(1);
        logger.info("NBBleSDK::", "HelmetLockKitCore init success!");
    }

    @Override
    public void debugEnabled(boolean enabled) {
        logger.setDebugEnabled(enabled);
    }

    @Override
    public void connect(String deviceMac, String encryptionKey, final OnConnectionStateChangeListener listener) {
        // Unlike BluetoothKitCore there is no IMEI. Each empty check reports state 2 to a listener
        // that must be non-null, and returns before touching the manager.
        if (TextUtils.isEmpty(deviceMac)) {
            logger.warn("NBBleSDK::", "deviceMac can't be empty");
            listener.onConnectionStateChange(2);
            return;
        }
        if (TextUtils.isEmpty(encryptionKey)) {
            logger.warn("NBBleSDK::", "deviceKey can't be empty");
            listener.onConnectionStateChange(2);
            return;
        }
        // Mode 1 is restored because an earlier lock-info transfer may have left the manager in
        // mode 2.
        connection.setReceiveMode(1);
        connection.setConnectionStateListener(listener);
        connection.connect(deviceMac, encryptionKey, new CommunicateKeyCallback() {
            @Override
            public void onKeyReceived(byte key) {
                // The key is stored in the shared builder, which is the only way it reaches the
                // commands sent later.
                commandBuilder.setKey(key);
            }

            @Override
            public void onKeyFailed() {
                logger.error("NBBleSDK::", "GetCommunicateKeyFail Error--Error Code:" + CommandResultEnum.RESULT_GET_KEY_ERROR.getCode() + "，Error:" + CommandResultEnum.RESULT_GET_KEY_ERROR.getMsg());
            }
        });
    }

    @Override
    public void scanDevice(OnDeviceFindListener listener) {
        connection.scanForDevices(listener);
    }

    @Override
    public void unLock(OnUnlockHelmetListener listener) {
        if (NBIotBle.getInstance().hasPermission(CommandPermissionEnum.PERMISSION_UNLOCK_HELMET_LOCK)) {
            connection.setReceiveMode(1);
            connection.setUnlockHelmetListener(listener);
            connection.sendCommand(commandBuilder.buildMechanicalControl("MECHANICAL_CONTROL_TYPE_HELMET"));
        } else if (listener != null) {
            listener.onUnlockHelmetFail(CommandResultEnum.RESULT_NO_PERMISSION.getCode(), CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
            logger.error("NBBleSDK::", "Unlock Error--Error Code:" + CommandResultEnum.RESULT_NO_PERMISSION.getCode() + "，Error:" + CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
        }
    }

    @Override
    public void queryLockStatus(OnQueryHelmetLockStatusListener listener) {
        if (NBIotBle.getInstance().hasPermission(CommandPermissionEnum.PERMISSION_QUERY_HELMET_STATUS)) {
            connection.setReceiveMode(1);
            connection.setQueryHelmetLockStatusListener(listener);
            // Lock status uses the same builder query as the IoT info request in BluetoothKitCore.
            connection.sendCommand(commandBuilder.buildQueryStatus());
        } else {
            if (listener != null) {
                listener.onQueryHelmetLockStatusFail(CommandResultEnum.RESULT_NO_PERMISSION.getCode(), CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
            }
            logger.error("NBBleSDK::", "QueryIotInfo Error--Error Code:" + CommandResultEnum.RESULT_NO_PERMISSION.getCode() + "，Error:" + CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
        }
    }

    @Override
    public void queryLockInfo(final OnQueryHelmetLockInfoListener listener) {
        if (NBIotBle.getInstance().hasPermission(CommandPermissionEnum.PERMISSION_QUERY_HELMET_INFO)) {
            connection.setReceiveMode(1);
            // Phase one: this listener handles the reply to the config query sent below, then
            // hands off to receiveFrames for phase two.
            connection.setQueryHelmetILockInfoStartListener(new OnQueryHelmetILockInfoStartListener() {
                @Override
                public void onQueryHelmetILockInfoStartSuccess(byte encryption, byte[] frameNumber, byte[] checksum, byte receivedIndex, byte[] data) {
                    int batchCount = ShortCodec.bytesToShort(frameNumber);
                    // The transfer starts at frame 0. The checksum and receivedIndex from this
                    // reply are kept for the whole transfer, and receivedIndex goes into every
                    // frame request.
                    receiveFrames(batchCount, new byte[]{0x00, 0x00}, checksum, receivedIndex, listener);
                }

                @Override
                public void onQueryHelmetILockInfoStartFail(int code, String msg) {
                    // Called without a null check, unlike the no-permission branch, so the
                    // listener must be non-null whenever permission is granted.
                    listener.onQueryHelmetLockInfoFail(code, msg);
                }
            });
            // Sent only after the start listener is set, so that the reply finds it.
            connection.sendCommand(commandBuilder.buildQueryConfig());
        } else {
            if (listener != null) {
                listener.onQueryHelmetLockInfoFail(CommandResultEnum.RESULT_NO_PERMISSION.getCode(), CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
            }
            logger.error("NBBleSDK::", "QueryIotInfo Error--Error Code:" + CommandResultEnum.RESULT_NO_PERMISSION.getCode() + "，Error:" + CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
        }
    }

    @Override
    public void disConnect() {
        connection.disconnect();
    }


    // Requests the frames one after another, appends them and checks the assembled
    // payload against the checksum; on mismatch the gathered data is dropped and the transfer
    // restarts at frame 0.
    private void receiveFrames(final int frameCount, byte[] dataIndex, final byte[] checksum, final byte receivedIndex, final OnQueryHelmetLockInfoListener listener) {
        // Mode 2 stays in effect after the transfer ends, until another method sets mode 1.
        connection.setReceiveMode(2);
        // A one-element array lets the anonymous listener replace the buffer, because captured
        // locals must be effectively final; the buffer starts empty.
        final byte[][] savedData = new byte[][]{new byte[0]};
        connection.setDataReceiveListener(new OnDataReceiveListener() {
            @Override
            public void onDataReceiveSuccess(byte[] dataIndex, byte[] data) {
                // The frame index comes from the reply, and frames are appended in arrival order
                // whatever their index; the index only decides what to request next or whether to
                // verify.
                int frameIndex = ShortCodec.bytesToShort(dataIndex);
                byte[] addData = new byte[savedData[0].length + data.length];
                System.arraycopy(savedData[0], 0, addData, 0, savedData[0].length);
                System.arraycopy(data, 0, addData, savedData[0].length, data.length);
                // Example with frameCount 3: frame 0 passes (0 < 2), so it is kept and frame 1 is
                // requested; frame 1 likewise leads to frame 2. Frame 2 fails the test, so the
                // checksum runs over all three frames. A count of 1 or 0 verifies after the first
                // frame.
                if (frameIndex < frameCount - 1) {
                    savedData[0] = addData;
                    connection.sendCommand(commandBuilder.buildConfigCommand(ShortCodec.shortToBytes(frameIndex + 1), receivedIndex));
                } else {
                    // The checksum covers the whole assembled payload and must equal the start
                    // reply's checksum byte for byte, including its length.
                    byte[] addDataChecksum = ChecksumCalculator.calculate(addData, 0, addData.length);
                    if (Arrays.equals(addDataChecksum, checksum)) {
                        parseLockInfo(addData, listener);
                    } else {
                        savedData[0] = new byte[0];
                        connection.sendCommand(commandBuilder.buildConfigCommand(new byte[]{0x00, 0x00}, receivedIndex));
                    }

                }
            }

            @Override
            public void onDataReceiveFail(int code, byte[] dataIndex) {
                // Codes 1 and 2 drop the gathered data and restart at frame 0, and code 3
                // re-requests the reported frame. Any other code ends the transfer with no
                // listener callback.
                switch (code) {
                    case 1:
                    case 2:
                        savedData[0] = new byte[0];
                        connection.sendCommand(commandBuilder.buildConfigCommand(new byte[]{0x00, 0x00}, receivedIndex));
                        break;
                    case 3:
                        connection.sendCommand(commandBuilder.buildConfigCommand(dataIndex, receivedIndex));
                        break;
                }
            }
        });
        // Starts the transfer with the caller's index, which is frame 0, once the data listener is
        // in place.
        connection.sendCommand(commandBuilder.buildConfigCommand(dataIndex, receivedIndex));
    }

    // The payload is a comma separated list of KEY:VALUE pairs
    private void parseLockInfo(byte[] data, OnQueryHelmetLockInfoListener listener) {
        try {
            Map<String, String> map = new HashMap<>();
            HelmetLockInformation information = new HelmetLockInformation();
            String str = new String(data, "utf-8");
            Log.d("===---", "[String]" + str);
            // Only parts with exactly one colon are kept: "VERSION:V1,HB_POWER:80" gives version
            // "V1" and power 80. A part such as "A:B:C", or one with no colon, is skipped. A
            // repeated key keeps its last value, and keys are not trimmed, so " HB_POWER" would
            // not match.
            String[] parts = str.split(",");
            for (String part : parts) {
                String[] subParts = part.split(":");
                if (subParts.length == 2) {
                    map.put(subParts[0], subParts[1]);
                }
            }
            // A missing key leaves that field as HelmetLockInformation has it by default.
            if (map.get("VERSION") != null) {
                information.setFirmwareVersion(map.get("VERSION"));
            }
            if (map.get("HB_POWER") != null) {
                // A non-numeric HB_POWER throws NumberFormatException, which the catch below does
                // not cover, so it leaves this method with no listener callback.
                information.setPowerPercent(Integer.parseInt(map.get("HB_POWER")));
            }
            listener.onQueryHelmetLockInfoSuccess(information);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            listener.onQueryHelmetLockInfoFail(CommandResultEnum.RESULT_UNKNOWN_ERROR.getCode(), CommandResultEnum.RESULT_UNKNOWN_ERROR.getMsg());
        }
    }
}
