/*
 * Connects to a BLE vehicle device, negotiates a session key, writes command bytes and routes the
 * device's notification replies to registered listeners. connect stores the MAC, key and key
 * callback, then connectDevice opens a GATT client. gattCallback then steps the handshake: on
 * connect it requests high priority and an MTU of 251, onMtuChanged starts service discovery, and
 * onServicesDiscovered stores the write characteristic, marks the link ready and schedules
 * notification enabling. enableNotification in turn schedules the key command on messageHandler.
 * Each notification is posted to messageHandler, which uses receiveMode to pick framed parsing
 * (parsePacket, then dispatchResponse) or fixed 20-byte data frames (handleDataFrame). The
 * connected flag, commandCharacteristic and queryType are shared between these paths and the
 * listener setters.
 */
package com.cyraria.nbiot.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cyraria.nbiot.BleUuids;
import com.cyraria.nbiot.bean.HelmetLockStatus;
import com.cyraria.nbiot.bean.QueryIoTInfomation;
import com.cyraria.nbiot.bean.QueryVehicleInformation;
import com.cyraria.nbiot.enumation.CommandResultEnum;
import com.cyraria.nbiot.interfaces.OnConnectionStateChangeListener;
import com.cyraria.nbiot.interfaces.OnDataReceiveListener;
import com.cyraria.nbiot.interfaces.OnDeviceFindListener;
import com.cyraria.nbiot.interfaces.OnLockHelmetListener;
import com.cyraria.nbiot.interfaces.OnLockListener;
import com.cyraria.nbiot.interfaces.OnOpenBatteryCoverListener;
import com.cyraria.nbiot.interfaces.OnOpenSaddleListener;
import com.cyraria.nbiot.interfaces.OnOpenTailBoxListener;
import com.cyraria.nbiot.interfaces.OnQueryHelmetILockInfoStartListener;
import com.cyraria.nbiot.interfaces.OnQueryHelmetLockStatusListener;
import com.cyraria.nbiot.interfaces.OnQueryIoTInfoListener;
import com.cyraria.nbiot.interfaces.OnQueryVehicleInfoListener;
import com.cyraria.nbiot.interfaces.OnUnlockHelmetListener;
import com.cyraria.nbiot.interfaces.OnUnlockListener;
import com.cyraria.nbiot.log.Logger;
import com.cyraria.nbiot.log.LoggerFactory;
import com.cyraria.nbiot.protocol.BleCommandBuilder;
import com.cyraria.nbiot.protocol.ByteUtil;
import com.cyraria.nbiot.protocol.ChecksumCalculator;
import com.cyraria.nbiot.protocol.FrameUnpacker;
import com.cyraria.nbiot.protocol.NotificationEnabler;
import com.cyraria.nbiot.protocol.ShortCodec;
import com.cyraria.nbiot.util.BluetoothDeviceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * BLE 通信管理器，负责蓝牙连接、协议层收发和分发到具体业务监听器。
 *
 * <h3>通信流程</h3>
 * <ol>
 *   <li>{@link #connect} 发起 BLE GATT 连接</li>
 *   <li>连接成功后依次：请求连接优先级 → 请求 MTU（251）→ 发现服务</li>
 *   <li>服务发现完成后启用通知，随后发送密钥指令</li>
 *   <li>密钥认证成功后回调 {@link CommunicateKeyCallback} 并通知上层连接就绪</li>
 * </ol>
 *
 * <h3>接收模式</h3>
 * <p>通过 {@link #setReceiveMode} 切换：
 * <ul>
 *   <li>{@code 1}（默认）：原始帧模式，使用 {@link FrameUnpacker} 解包</li>
 *   <li>{@code 2}：透传数据模式，校验后将命令码与数据体回调</li>
 * </ul>
 *
 * <p>指令发送时使用 {@link ReentrantReadWriteLock} 的读锁。
 */
public class NbBleManager {

    /** 上下文，用于获取系统蓝牙服务。 */
    private Context context;
    /** 本地系统蓝牙适配器。 */
    private BluetoothAdapter bluetoothAdapter;
    /** GATT 连接句柄，连接成功后持有。 */
    private BluetoothGatt bluetoothGatt;
    /** 多次连接失败后的自动重试计数，最多 3 次。 */
    private int retryCount;
    /** 当前扫描到的设备列表，断开时清空。 */
    private List<BluetoothDevice> scannedDevices;
    /** 下发指令的 Characteristic，服务发现完成后赋值。 */
    private BluetoothGattCharacteristic commandCharacteristic = null;
    /** 标志位：GATT 服务就绪后置 {@code true}，断开时置 {@code false}。 */
    private boolean connected = false;
    /** 目标设备 MAC 地址，连接时设置。 */
    private String deviceAddress;
    /** 密钥字符串，连接后用于生成密钥指令。 */
    private String matchKey;
    /** 密钥回调，密钥协商成功或失败时通知。 */
    private CommunicateKeyCallback keyCallback;
    /** 当前查询类型：1 = IoT 设备信息，2 = 头盔锁信息。 */
    private int queryType;
    /** 当前接收模式：1 = FrameUnpacker 帧模式，2 = 透传数据模式。 */
    private int receiveMode = 1;

    // ---- 各业务监听器引用 ----
    private OnLockListener lockListener;
    private OnUnlockListener unlockListener;
    private OnQueryIoTInfoListener queryIoTInfoListener;
    private OnQueryVehicleInfoListener queryVehicleInfoListener;
    private OnOpenTailBoxListener openTailBoxListener;
    private OnOpenSaddleListener openSaddleListener;
    private OnOpenBatteryCoverListener openBatteryCoverListener;
    private OnConnectionStateChangeListener connectionStateListener;
    private OnUnlockHelmetListener unlockHelmetListener;
    private OnLockHelmetListener lockHelmetListener;
    private OnQueryHelmetLockStatusListener queryHelmetLockStatusListener;
    private OnQueryHelmetILockInfoStartListener queryHelmetILockInfoStartListener;
    private OnDeviceFindListener deviceFindListener;
    private OnDataReceiveListener dataReceiveListener;

    /**
     * Builds the key command from matchKey inside the delayed task that enableNotification posts.
     */
    private BleCommandBuilder keyCommandBuilder;
    /** 读写锁，用于指令发送。 */
    ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private Logger logger = LoggerFactory.getLogger();

    /**
     * 构造 BLE 管理器，初始化蓝牙适配器。
     *
     * @param context 应用上下文
     */
    NbBleManager(Context context) {
        this.context = context;
        this.keyCommandBuilder = new BleCommandBuilder();
        // Must run after context is assigned, because initAdapter reads this.context to look up
        // the Bluetooth system service.
        this.initAdapter();
    }

    /**
     * 注册连接状态监听器，在连接成功或断开时回调。
     *
     * @param connectionStateListener 连接状态回调
     */
    void setConnectionStateListener(OnConnectionStateChangeListener connectionStateListener) {
        // The listener receives 1 only after a successful key reply in dispatchResponse, and 0 on
        // a clean disconnect or after the reconnect attempts are used up.
        this.connectionStateListener = connectionStateListener;
    }

    /**
     * 发起 BLE GATT 连接，并在连接就绪后向车辆发送密钥指令。
     *
     * @param deviceMac 目标设备 MAC 地址
     * @param matchKey  密钥字符串
     * @param callback  密钥协商结果回调
     */
    void connect(String deviceMac, String matchKey, CommunicateKeyCallback callback) {
        // All three values are stored before connecting because later steps read them:
        // connectDevice uses deviceAddress, the delayed key task reads matchKey, and
        // dispatchResponse calls keyCallback.
        keyCallback = callback;
        this.matchKey = matchKey;
        this.deviceAddress = deviceMac;
        connectDevice();
    }

    /**
     * 断开 GATT 连接，清除 connected 标志并清空扫描设备列表。
     */
    void disconnect() {
        // The flag is cleared first so sendCommand rejects commands at once, even before the GATT
        // disconnect callback arrives.
        connected = false;
        if (bluetoothGatt != null) {
            // Stopping the scan and clearing the device list happen only when a GATT handle
            // exists; without one, clearing the flag is the only effect.
            stopScan();
            bluetoothGatt.disconnect();
            if (scannedDevices != null) {
                scannedDevices.clear();
            }
        }
    }

    /**
     * 检查当前是否已连接并就绪。
     *
     * @return {@code true} 表示 GATT 服务已发现，可以发送指令
     */
    private boolean isConnected() {
        // Each command attempted while not ready logs the disconnected error code and message
        // before returning false.
        if (!connected) {
            logger.error("NBBleSDK::", "Error Code:" + CommandResultEnum.RESULT_DEVICE_DISCONNECTED.getCode()
                    + ",Error Msg:" + CommandResultEnum.RESULT_DEVICE_DISCONNECTED.getMsg());
        }
        return connected;
    }

    /**
     * 初始化蓝牙适配器。
     */
    private void initAdapter() {
        // BluetoothManager.getAdapter can return null on hardware without Bluetooth; the scan and
        // connect methods all return early in that case.
        this.bluetoothAdapter = ((BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * 标记连接就绪。
     */
    private void markReady() {
        // Called from onServicesDiscovered; this is the only place that sets the flag to true.
        connected = true;
    }

    /**
     * 发送指令字节数组到车辆（写入写特征）。
     *
     * @param bs 待发送字节数组
     */
    void sendCommand(byte[] bs) {
        // Three guards: the link must be marked ready, the write characteristic must have been
        // found during discovery, and a GATT handle must exist.
        if (!isConnected()){
            return;
        }
        if (commandCharacteristic == null || bluetoothGatt == null) {
            logger.error("NBBleSDK::", "Send command fail,service not found!");
            return;
        }
        // The read lock covers only the value assignment; the write goes out after unlock.
        lock.readLock().lock();
        commandCharacteristic.setValue(bs);
        lock.readLock().unlock();
        // The write result is reported asynchronously to onCharacteristicWrite, which only logs
        // success.
        bluetoothGatt.writeCharacteristic(commandCharacteristic);
    }

    /**
     * 启用或禁用指定特征的通知，成功后延迟 500ms 发送密钥指令。
     *
     * @param gatt           GATT 句柄
     * @param characteristic 通知特征（读特征）
     * @param enabled        {@code true} 启用，{@code false} 禁用
     */
    public void enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
        // With no adapter or no GATT handle, nothing is registered and no key command is
        // scheduled.
        if (this.bluetoothAdapter == null || gatt == null) {
            return;
        }
        // If local registration fails the method only logs, so no key command is sent and neither
        // keyCallback method is ever called for this connection.
        if (!gatt.setCharacteristicNotification(characteristic, enabled)) {
            logger.info("NBBleSDK::", "Setting proper notification status for characteristic failed!");
        } else {
            logger.info("NBBleSDK::", "setCharacteristicNotification success!");
            // NotificationEnabler is invoked only after local registration has succeeded.
            NotificationEnabler.enableNotifications(gatt, characteristic);
            // 延迟 500ms 后发送密钥指令
            this.messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Goes through sendCommand, so the key is silently dropped if the link was
                    // marked not connected during the 500 ms wait.
                    sendCommand(keyCommandBuilder.buildStringCommand(matchKey));
                }
            }, 500L);
        }
    }

    /**
     * 开始低能耗蓝牙扫描（旧版 Le API）。
     */
    public void startScan() {
        // Without an adapter neither the scan nor the device list is started.
        if (bluetoothAdapter == null) {
            return;
        }
        // Any scan already using the same callback is stopped before a new one starts.
        stopScan();
        // A fresh list is made before the scan starts, because scanCallback adds to it; devices
        // seen in an earlier scan are reported again.
        scannedDevices = new ArrayList<>();
        bluetoothAdapter.startLeScan(scanCallback);
    }

    /**
     * 发起扫描并注册设备发现监听器。
     *
     * @param listener 设备发现回调
     */
    public void scanForDevices(OnDeviceFindListener listener) {
        if (bluetoothAdapter == null) {
            return;
        }
        // The listener is stored before scanning so the first scan result can already be reported.
        deviceFindListener = listener;
        startScan();
    }

    /**
     * 停止扫描。
     */
    public void stopScan() {
        if (bluetoothAdapter == null) {
            return;
        }
        // Uses the same scanCallback instance that startScan registered, which is required for the
        // legacy stopLeScan to match it.
        bluetoothAdapter.stopLeScan(scanCallback);
    }

    /**
     * 停止扫描并通过 GATT 连接目标设备。
     */
    public void connectDevice() {
        if (bluetoothAdapter == null) {
            return;
        }
        stopScan();
        // deviceAddress must have been set by connect; getRemoteDevice throws
        // IllegalArgumentException for a malformed address.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        // Any previous client is closed first, so repeated calls from the retry path do not leave
        // several GATT clients open.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        // autoConnect is false, so this is a direct connection attempt; its outcome arrives in
        // gattCallback.onConnectionStateChange.
        bluetoothGatt = device.connectGatt(this.context, false, gattCallback);
    }

    /**
     * 旧版扫描回调。
     * 找到有效设备后添加到列表并触发 {@link OnDeviceFindListener}。
     */
    public BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Devices with an empty name or address are never listed or reported.
            if (device != null && !TextUtils.isEmpty(device.getName()) && !TextUtils.isEmpty(device.getAddress())) {
                // A device already in scannedDevices, as judged by
                // BluetoothDeviceUtil.containsDevice, is ignored, so the listener hears about each
                // listed device once per scan.
                if (BluetoothDeviceUtil.containsDevice(device, NbBleManager.this.scannedDevices)) {
                    return;
                }
                logger.info("NBBleSDK::", "device MAC : " + device.getAddress());
                NbBleManager.this.scannedDevices.add(device);
                if (NbBleManager.this.deviceFindListener != null) {
                    NbBleManager.this.deviceFindListener.onFindDevice(device);
                }
            }
        }
    };

    /**
     * BLE 数据接收 Handler，在主线程处理 GATT 回调传来的原始字节数组。
     */
    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Every exception from parsing or from a listener ends in the catch below, which only
            // logs it. A short frame or an unregistered listener therefore produces no callback.
            // Values of receiveMode other than 1 and 2 drop every frame.
            byte[] bytes = msg.getData().getByteArray("data");
            try {
                switch (receiveMode) {
                    case 1:
                        parsePacket(bytes);
                        break;
                    case 2:
                        handleDataFrame(bytes);
                        break;
                }
            } catch (Exception e) {
                logger.error("NBBleSDK::", "Handle response error:" + e);
            }
        }
    };

    /**
     * 解析帧模式下的原始数据包：去扰码 → 校验和验证 → 分发到业务处理。
     *
     * @param rawData BLE 通知收到的原始字节数组
     */
    private void parsePacket(byte[] rawData) {
        // Only a frame that passes verifyChecksum reaches dispatchResponse; the descrambled array
        // travels on as its second argument.
        byte[] unscrambledData = FrameUnpacker.descramblePacket(rawData);
        if (BleCommandBuilder.verifyChecksum(rawData)) {
            byte[] payload = FrameUnpacker.extractPayload(rawData);
            // If extractPayload yields null, requireNonNull throws NullPointerException, which
            // handleMessage catches and logs.
            dispatchResponse(Objects.requireNonNull(payload), unscrambledData);
        } else {
            // A checksum mismatch is reported only as a match-key failure log; no listener or
            // keyCallback method is called.
            logger.error("NBBleSDK::", "Match key error--Error Code:" + CommandResultEnum.RESULT_MATCH_KEY_FAILED.getCode());
        }
    }

    /**
     * BLE GATT 事件回调实现，处理连接状态、服务发现、特征写入和接收通知。
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        /**
         * 连接状态变化回调。连接成功后申请 MTU，失败时自动重连（最多 3 次）。
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Status is checked first: a non-zero status takes the failure branch whatever
            // newState is, so an established link that drops with an error status is also retried.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 连接成功（status=0）
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Resetting here gives every later failure a fresh set of three retries.
                    retryCount = 0;
                    logger.info("NBBleSDK::", "  Connect device : [" + deviceAddress + "] success");
                    stopScan();
                    // 请求高连接优先级
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    // 申请 MTU 251
                    gatt.requestMtu(251);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A clean disconnect reports 0 and releases the client without retrying.
                    connected = false;
                    retryCount = 0;
                    if (NbBleManager.this.connectionStateListener != null) {
                        NbBleManager.this.connectionStateListener.onConnectionStateChange(0);
                    }
                    logger.info("NBBleSDK::", "device : [" + deviceAddress + "] disconnect");
                    gatt.disconnect();
                    gatt.close();
                }
            } else {
                // 连接失败，status 非 0
                connected = false;
                // The failed client is closed; a retry gets a new one from connectDevice. Trace:
                // attempt 1 fails, count 0 becomes 1; attempt 2, 1 becomes 2; attempt 3, 2 becomes
                // 3; attempt 4 fails with count 3, so the count resets and the listener gets 0.
                // That makes at most four attempts, each retry 500 ms after the failure.
                gatt.disconnect();
                gatt.close();
                // The logged number is newState, not the failure status.
                logger.info("NBBleSDK::", "device : [" + deviceAddress + "] " + newState);
                if (retryCount < 3) {
                    retryCount++;
                    NbBleManager.this.messageHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            NbBleManager.this.connectDevice();
                        }
                    }, 500L);
                } else {
                    retryCount = 0;
                    if (NbBleManager.this.connectionStateListener != null) {
                        NbBleManager.this.connectionStateListener.onConnectionStateChange(0);
                    }
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // MTU 协商完成后继续发现服务
            gatt.discoverServices();
        }

        /**
         * GATT 服务发现完成。遍历所有服务/特征：
         * <ul>
         *   <li>通知特征 → 延迟 100ms 启用通知</li>
         *   <li>写特征 → 保存句柄供后续发指令使用</li>
         * </ul>
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The status is logged but not checked; the scan below and markReady run for any
            // status.
            logger.info("NBBleSDK::", "onServicesDiscovered::status::" + status);
            // Every characteristic of every service is compared by UUID alone. Each notify match
            // schedules its own enable task, and with it its own key command; if several write
            // matches exist, the last one found is kept.
            for (int i = 0; i < gatt.getServices().size(); i++) {
                for (int j = 0; j < gatt.getServices().get(i).getCharacteristics().size(); j++) {
                    logger.info("NBBleSDK::", "onServicesDiscovered::UUID::" + gatt.getServices().get(i).getCharacteristics().get(j).getUuid());
                    if (gatt.getServices().get(i).getCharacteristics().get(j).getUuid().equals(BleUuids.notifyUuid)) {
                        BluetoothGattCharacteristic characteristic = gatt.getServices().get(i).getCharacteristics().get(j);
                        // 延迟 100ms 启用通知
                        NbBleManager.this.messageHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Uses the gatt passed to this callback rather than the
                                // bluetoothGatt field.
                                enableNotification(gatt, characteristic, true);
                            }
                        }, 100L);
                    }
                    if (gatt.getServices().get(i).getCharacteristics().get(j).getUuid().equals(BleUuids.writeUuid)) {
                        commandCharacteristic = gatt.getServices().get(i).getCharacteristics().get(j);
                    }
                }
            }
            // The link is marked ready before notifications are enabled and before the key is
            // exchanged. This is what lets the key command, sent about 600 ms later, pass
            // sendCommand's isConnected check. It also runs when no write characteristic was
            // found, in which case sendCommand logs that the service was not found.
            markReady();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        /**
         * 特征写入结果回调，仅记录日志。
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only successful writes to the command characteristic are logged; failures produce
            // nothing.
            if (BleUuids.writeUuid.equals(characteristic.getUuid()) && status == BluetoothGatt.GATT_SUCCESS) {
                logger.info("NBBleSDK::", "CharacteristicWriteSuccess");
            }
        }

        /**
         * 接收通知数据。将字节数组通过 Handler 转到主线程处理。
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications from other characteristics and empty values are dropped here.
            if (BleUuids.notifyUuid.equals(characteristic.getUuid())) {
                if (characteristic.getValue().length > 0) {
                    Message message = new Message();
                    message.what = 1;
                    Bundle data = new Bundle();
                    data.putByteArray("data", characteristic.getValue());
                    message.setData(data);
                    // Posting moves all parsing and listener calls off the GATT callback thread
                    // onto messageHandler's thread.
                    NbBleManager.this.messageHandler.sendMessage(message);
                }
            }
        }
    };

    /**
     * 处理透传模式下的数据帧。
     *
     * <p>数据帧格式：
     * <pre>
     * ┌────────────┬────────────┬────────────────────┐
     * │ CHECK H(1B)│ CHECK L(1B)│  命令码 H(1B) L(1B) │
     * │  [校验和]   │  [校验和]   │     数据体(16B)     │
     * └────────────┴────────────┴────────────────────┘
     * </pre>
     *
     * @param data 原始帧字节数组（有效帧为 20 字节）
     */
    private void handleDataFrame(byte[] data) {
        // Any length other than 20 fails. Trace: a 12-byte frame reports code 3 with bytes 2 and 3
        // as the command code; a 3-byte frame reports code 1 with null. An unset
        // dataReceiveListener throws here, and the exception is caught in handleMessage.
        if (data.length != 20) {
            if (data.length >= 4) {
                dataReceiveListener.onDataReceiveFail(3, new byte[]{data[2], data[3]});
            } else {
                dataReceiveListener.onDataReceiveFail(1, null);
            }
            return;
        }
        // The checksum covers bytes 2 to 19, which are the two command-code bytes plus the 16-byte
        // body, and is compared with bytes 0 and 1.
        byte[] checkData = new byte[18];
        System.arraycopy(data, 2, checkData, 0, 18);
        byte[] checksum = ChecksumCalculator.calculate(checkData, 0, checkData.length);
        if (data[0] != checksum[0] || data[1] != checksum[1]) {
            dataReceiveListener.onDataReceiveFail(3, new byte[]{data[2], data[3]});
            return;
        }
        // The body is bytes 4 to 19; the command code is passed separately in frame order, data[2]
        // then data[3].
        byte[] payload = new byte[16];
        System.arraycopy(data, 4, payload, 0, 16);
        dataReceiveListener.onDataReceiveSuccess(new byte[]{data[2], data[3]}, payload);
    }

    /**
     * 根据响应命令码分发到对应的业务监听器。
     *
     * @param payload     有效载荷，首字节为命令码
     * @param rawResponse 去扰码后的响应字节数组
     */
    private void dispatchResponse(byte[] payload, byte[] rawResponse) {
        // payload[0] is a signed byte, so codes at 0x80 or above appear as negative labels: 0x81
        // is 129 - 256 = -127, 0xC0 is -64, 0xC3 is -61 and 0xFB is -5.
        switch (payload[0]) {
            case 1:
                // 0x01 - 密钥响应：payload[1]==1 表示认证成功
                if (payload[1] == 1) {
                    keyCallback.onKeyReceived(payload[2]);
                    logger.info("NBBleSDK::", "Get Key Success");
                    if (connectionStateListener != null) {
                        // This is the only place state 1 is reported, so the upper layer hears of
                        // readiness only after the key has been accepted.
                        connectionStateListener.onConnectionStateChange(1);
                        return;
                    }
                    return;
                } else {
                    logger.error("NBBleSDK::", "Get Key Fail");
                    keyCallback.onKeyFailed();
                    // Disconnecting after a rejected key clears the ready flag; the GATT
                    // disconnect is then handled in onConnectionStateChange.
                    disconnect();
                    return;
                }
            case 5:
                // 0x05 - 蓝牙解锁响应
                if (unlockListener != null) {
                    if (payload[1] == 1) {
                        unlockListener.onUnlockSuccess();
                        return;
                    } else {
                        unlockListener.onUnlockFail(CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getCode(), CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getMsg());
                        return;
                    }
                }
                return;
            case 16:
                // 0x10 - 错误响应，payload[1] 为错误码
                switch (payload[1] & 255) {
                    case 4:
                        // 0x04 - 设备断电
                        logger.error("NBBleSDK::", "Command Error--Error Code:" + CommandResultEnum.RESULT_DEVICE_POWER_OFF.getCode()
                                + ",Error Msg" + CommandResultEnum.RESULT_DEVICE_POWER_OFF.getMsg());
                        return;
                    default:
                        return;
                }
            case 21:
                // 0x15 - 关锁响应
                if (lockListener != null) {
                    if (payload[1] == 1) {
                        lockListener.onLockSuccess();
                        return;
                    } else {
                        lockListener.onLockFail(CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getCode(), CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getMsg());
                        return;
                    }
                }
                return;
            case 49:
                // 0x31 - 设备查询响应（IoT / 头盔锁）
                if (queryType == 1) {
                    // queryType=1：IoT 模块设备信息（版本号、锁状态、电压）
                    if (queryIoTInfoListener != null) {
                        // At least 8 bytes are needed because index 7 is the last one read; byte 4
                        // is not read.
                        if (payload.length >= 8) {
                            QueryIoTInfomation iotInfo = new QueryIoTInfomation();
                            int highBatteryVoltage = payload[1] & 255;
                            int lowBatteryVoltage = payload[2] & 255;
                            int powerStatus = payload[3] & 255;
                            int majorVersionNumber = payload[5] & 255;
                            int minorVersionNumber = payload[6] & 255;
                            int updateTimes = payload[7] & 255;
                            // The same two bytes are also stored separately as the high and low
                            // battery voltage values below.
                            iotInfo.setVoltage(ShortCodec.combineBytes(payload[1], payload[2]));
                            // Bit 0 of the power status decides the lock flag: 0x02 gives locked
                            // true, 0x03 gives locked false.
                            iotInfo.setLocked((powerStatus & 1) != 1);
                            iotInfo.setHighBatteryVoltage(highBatteryVoltage);
                            iotInfo.setLowBatteryVoltage(lowBatteryVoltage);
                            iotInfo.setPowerStatus(powerStatus);
                            iotInfo.setMajorVersionNumber(majorVersionNumber);
                            iotInfo.setMinorVersionNumber(minorVersionNumber);
                            iotInfo.setVersionRevisions(updateTimes);
                            // The one update byte is written to both the revision and the
                            // update-count fields.
                            iotInfo.setUpdateTimes(updateTimes);
                            queryIoTInfoListener.onQueryIoTInfoSuccess(iotInfo);
                            return;
                        }
                        queryIoTInfoListener.onQueryIoTInfoFail(CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getCode(), CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getMsg());
                        return;
                    }
                    return;
                } else if (queryType == 2) {
                    // queryType=2：头盔锁状态（电压、锁死状态）
                    if (queryHelmetLockStatusListener != null) {
                        // The same 8-byte minimum as the IoT reply applies, although only bytes 1
                        // to 3 are read.
                        if (payload.length >= 8) {
                            HelmetLockStatus helmetLockStatus = new HelmetLockStatus();
                            int b1 = payload[1] & 255;
                            int b2 = payload[2] & 255;
                            int b3 = payload[3] & 255;
                            // Big-endian voltage: bytes 0x0C and 0x1C give 12 * 256 + 28 = 3100.
                            helmetLockStatus.setVoltage((b1 * 256) + b2);
                            // Same bit-0 rule as the IoT reply: a clear bit means locked.
                            helmetLockStatus.setLocked((b3 & 1) != 1);
                            queryHelmetLockStatusListener.onQueryHelmetLockStatusSuccess(helmetLockStatus);
                            return;
                        }
                        queryHelmetLockStatusListener.onQueryHelmetLockStatusFail(CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getCode(), CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getMsg());
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case -127:
                // 0x81 - 打开电池仓响应：payload[2]==0 表示成功
                if (payload[2] == 0) {
                    openBatteryCoverListener.OnOpenBatteryCoverSuccess();
                    return;
                } else {
                    openBatteryCoverListener.OnOpenBatteryCoverFail(CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getCode(), CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getMsg());
                    return;
                }
            case -64:
                // 0xC0 - 打开电池仓成功
                openBatteryCoverListener.OnOpenBatteryCoverSuccess();
                return;
            case 96:
                // 0x60 - 车辆信息查询响应（电量、模式、速度、续航等）
                if (queryVehicleInfoListener != null) {
                    // At least 9 bytes are needed because the range field ends at index 8. Speed
                    // is bytes 3 and 4, mileage bytes 5 and 6, and range bytes 7 and 8.
                    if (payload.length >= 9) {
                        QueryVehicleInformation vehicleInfo = new QueryVehicleInformation();
                        int currentBatteryLevel = payload[1] & 255;
                        int currentModeValue = payload[2] & 255;
                        byte[] speedBytes = new byte[2];
                        System.arraycopy(payload, 3, speedBytes, 0, speedBytes.length);
                        byte[] mileageBytes = new byte[2];
                        System.arraycopy(payload, 5, mileageBytes, 0, mileageBytes.length);
                        byte[] rangeBytes = new byte[2];
                        System.arraycopy(payload, 7, rangeBytes, 0, rangeBytes.length);
                        vehicleInfo.setCurrentBatteryLevel(currentBatteryLevel);
                        // The battery byte feeds both the level and the percent fields.
                        vehicleInfo.setPowerPercent(currentBatteryLevel);
                        vehicleInfo.setCurrentMode(currentModeValue);
                        // Integer division truncates: a raw speed of 255 becomes 25.
                        vehicleInfo.setSpeedMode(ByteUtil.readInt(speedBytes, 0, true) / 10);
                        // Mileage is scaled by 10 (a raw value of 12 becomes 120), and the same
                        // value feeds both single mileage and total range.
                        vehicleInfo.setSingleMileage(ByteUtil.readInt(mileageBytes, 0, true) * 10);
                        vehicleInfo.setTotalRange(ByteUtil.readInt(mileageBytes, 0, true) * 10);
                        // The range value likewise fills both range and remaining range.
                        vehicleInfo.setRange(ByteUtil.readInt(rangeBytes, 0, true) * 10);
                        vehicleInfo.setRemainingRange(ByteUtil.readInt(rangeBytes, 0, true) * 10);
                        queryVehicleInfoListener.onQueryVehicleInfoSuccess(vehicleInfo);
                        return;
                    }
                    queryVehicleInfoListener.onQueryVehicleInfoFail(CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getCode(), CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getMsg());
                    return;
                }
                return;
            case -61:
                // 0xC3 - 控制响应（payload[1] 为命令子类型）
                if (payload[3] == 0) {
                    if (payload[1] == 3) {
                        // 0x03 - 打开尾箱成功
                        openTailBoxListener.onOpenTailBoxSuccess();
                        return;
                    } else if (payload[1] == 2) {
                        // 0x02 - 打开座桶成功
                        openSaddleListener.onOpenSaddleSuccess();
                        return;
                    } else if (payload[1] == 8) {
                        // 0x08 - 头盔解锁/上锁成功（payload[2]==1 为解锁，否则为上锁）
                        if (payload[2] == 1) {
                            unlockHelmetListener.onUnlockHelmetSuccess();
                            return;
                        } else {
                            lockHelmetListener.onLockHelmetSuccess();
                            return;
                        }
                    } else {
                        return;
                    }
                } else if (payload[1] == 3) {
                    // 0x03 - 打开尾箱失败
                    openTailBoxListener.onOpenTailBoxFail(CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getCode(), CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getMsg());
                    return;
                } else if (payload[1] == 2) {
                    // 0x02 - 打开座桶失败
                    openSaddleListener.onOpenSaddleFail(CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getCode(), CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getMsg());
                    return;
                } else if (payload[1] == 8) {
                    // 0x08 - 头盔解锁/上锁失败
                    if (payload[2] == 1) {
                        unlockHelmetListener.onUnlockHelmetFail(CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getCode(), CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getMsg());
                        return;
                    } else {
                        lockHelmetListener.onLockHelmetFail(CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getCode(), CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getMsg());
                        return;
                    }
                } else {
                    return;
                }
            case -5:
                // 0xFB - 头盔锁启动信息
                if (payload.length >= 11) {
                    byte[] frameNumber = new byte[]{payload[2], payload[3]};
                    byte[] checksum = new byte[]{payload[4], payload[5]};
                    byte[] data = new byte[]{payload[7], payload[8], payload[9], payload[10]};
                    queryHelmetILockInfoStartListener.onQueryHelmetILockInfoStartSuccess(payload[1], frameNumber, checksum, payload[6], data);
                    return;
                }
                // This failure uses the unknown-error code, unlike the other replies, which use
                // the execute-failed code.
                queryHelmetILockInfoStartListener.onQueryHelmetILockInfoStartFail(CommandResultEnum.RESULT_UNKNOWN_ERROR.getCode(), CommandResultEnum.RESULT_UNKNOWN_ERROR.getMsg());
                return;
            // Any other command code, including a 0x31 reply while queryType is 0, is ignored
            // without a log.
            default:
        }
    }

    /**
     * 注册关锁监听器。
     *
     * @param listener 关锁结果回调
     */
    public void setLockListener(OnLockListener listener) {
        lockListener = listener;
    }

    /**
     * 注册解锁监听器。
     *
     * @param listener 解锁结果回调
     */
    public void setUnlockListener(OnUnlockListener listener) {
        unlockListener = listener;
    }

    /**
     * 注册 IoT 信息查询监听器，并将查询类型设为 1。
     *
     * @param listener IoT 信息查询回调
     */
    public void setQueryIoTInfoListener(OnQueryIoTInfoListener listener) {
        queryIoTInfoListener = listener;
        // Also switches how 0x31 replies are read; a later call to
        // setQueryHelmetLockStatusListener overrides this.
        queryType = 1;
    }

    /**
     * 注册车辆信息查询监听器。
     *
     * @param listener 车辆信息查询回调
     */
    public void setQueryVehicleInfoListener(OnQueryVehicleInfoListener listener) {
        queryVehicleInfoListener = listener;
    }

    /**
     * 注册打开电池仓监听器。
     *
     * @param listener 打开电池仓回调
     */
    public void setOpenBatteryCoverListener(OnOpenBatteryCoverListener listener) {
        openBatteryCoverListener = listener;
    }

    /**
     * 注册打开尾箱监听器。
     *
     * @param listener 打开尾箱回调
     */
    public void setOpenTailBoxListener(OnOpenTailBoxListener listener) {
        openTailBoxListener = listener;
    }

    /**
     * 注册打开座桶监听器。
     *
     * @param listener 打开座桶回调
     */
    public void setOpenSaddleListener(OnOpenSaddleListener listener) {
        openSaddleListener = listener;
    }

    /**
     * 注册头盔解锁监听器。
     *
     * @param listener 头盔解锁回调
     */
    public void setUnlockHelmetListener(OnUnlockHelmetListener listener) {
        unlockHelmetListener = listener;
    }

    /**
     * 注册头盔上锁监听器。
     *
     * @param listener 头盔上锁回调
     */
    public void setLockHelmetListener(OnLockHelmetListener listener) {
        lockHelmetListener = listener;
    }

    /**
     * 注册头盔锁状态查询监听器，并将查询类型设为 2。
     *
     * @param listener 头盔锁状态查询回调
     */
    public void setQueryHelmetLockStatusListener(OnQueryHelmetLockStatusListener listener) {
        queryHelmetLockStatusListener = listener;
        // Sets queryType to 2, so from now on 0x31 replies are read as helmet lock status until
        // setQueryIoTInfoListener runs again.
        queryType = 2;
    }

    /**
     * 注册头盔锁启动信息监听器。
     *
     * @param listener 头盔锁启动信息回调
     */
    public void setQueryHelmetILockInfoStartListener(OnQueryHelmetILockInfoStartListener listener) {
        queryHelmetILockInfoStartListener = listener;
    }

    /**
     * 注册透传数据接收监听器。
     *
     * @param listener 透传数据回调
     */
    public void setDataReceiveListener(OnDataReceiveListener listener) {
        // Called only from handleDataFrame, so it receives data only while receiveMode is 2.
        dataReceiveListener = listener;
    }

    /**
     * 设置接收模式：1 = 帧模式，2 = 透传数据模式。
     *
     * @param receiveMode 接收模式
     */
    public void setReceiveMode(int receiveMode) {
        // handleMessage reads the mode for each incoming notification, so a change applies from
        // the next received frame.
        this.receiveMode = receiveMode;
    }
}
