/*
 * STAND-IN, not a real device: a plain BLE peripheral on Robolectric's Bluetooth shadows that
 * plays the NB-IoT e-bike controller or the helmet lock, so that the SDK's own code runs end to
 * end. Its state is set by its caller; every answer is computed from that state and from the
 * frame it got. Connection events and replies are posted to the main looper, as a Bluetooth
 * stack delivers them.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyraria.nbiot.BleUuids;
import com.cyraria.nbiot.protocol.BleCommandBuilder;
import com.cyraria.nbiot.protocol.ChecksumCalculator;
import com.cyraria.nbiot.protocol.FramePacker;
import com.cyraria.nbiot.protocol.FrameUnpacker;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.UnaryOperator;

public class DeviceStandIn {
    private static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public String name = "NB-DEVICE";
    public String pairingKey;
    /** The one-byte communicate key that the device hands out for the key frame. */
    public byte communicateKey = 0x5A;
    public boolean locked = true;
    public int voltage = 4850;
    public int majorVersion = 2;
    public int minorVersion = 7;
    public int updateTimes = 3;
    public int batteryPercent = 76;
    public int mode = 2;
    /** km/h; sent in tenths. */
    public int speed = 25;
    /** Sent in tens. */
    public int mileage = 1230;
    /** Sent in tens. */
    public int remainingRange = 450;
    /** The helmet lock's information text. */
    public String lockInfo = "VERSION:A1,HB_POWER:80";
    /** When set, commands that carry a result answer with their failure. */
    public boolean failCommands;
    /** When set, every connection attempt fails. */
    public boolean refuseConnections;
    /** While set, applied to every reply before it is sent (a fault on the air). */
    public UnaryOperator<byte[]> replyFault;

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean coverOpen;
    private byte transferIndex;

    public DeviceStandIn(String mac, String pairingKey) {
        this.pairingKey = pairingKey;
        adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::onNewConnection);
    }

    /** Reports the device, under its name, to every LE scan running on the adapter. */
    public void advertise() {
        shadowOf(device).setName(name);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    private void onNewConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattCallback sdk = shadowGatt.getGattCallback();
        if (refuseConnections) {
            mainHandler.post(() -> sdk.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BleUuids.writeUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleUuids.notifyUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                mainHandler.post(() -> sdk.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                sdk.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                sdk.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                sdk.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                sdk.onCharacteristicWrite(g, characteristic, status);
                byte[] answer = answer(characteristic.getValue());
                byte[] reply = answer != null && replyFault != null ? replyFault.apply(answer) : answer;
                if (reply != null) {
                    mainHandler.post(() -> {
                        notify.setValue(reply);
                        sdk.onCharacteristicChanged(g, notify);
                    });
                }
            }
        });
        shadowGatt.notifyConnection(device.getAddress());
    }

    private byte[] answer(byte[] frame) {
        if (frame == null || frame.length < 7 || !BleCommandBuilder.verifyChecksum(frame)) {
            return null;
        }
        byte[] plain = frame.clone();
        byte[] p = FrameUnpacker.extractPayload(plain);
        if (p == null) {
            return null;
        }
        int command = p[0] & 0xFF;
        // Only the key frame may come without the communicate key that the device handed out.
        if (command != 0x01 && plain[4] != communicateKey) {
            return null;
        }
        int result = failCommands ? 1 : 0;
        switch (command) {
            case 0x01:
                boolean match = new String(p, 1, p.length - 1, StandardCharsets.UTF_8).equals(pairingKey);
                return match ? frame(0x01, 1, communicateKey) : frame(0x01, 0);
            case 0x05:
            case 0x15:
                if (!failCommands) {
                    locked = command == 0x15;
                }
                return frame(command, failCommands ? 0 : 1);
            case 0x31:
                return frame(0x31, voltage >> 8, voltage, locked ? 0 : 1, 0, majorVersion, minorVersion, updateTimes);
            case 0x60:
                return frame(0x60, batteryPercent, mode, speed * 10 >> 8, speed * 10,
                        mileage / 10 >> 8, mileage / 10, remainingRange / 10 >> 8, remainingRange / 10);
            case 0x81:
                coverOpen = !failCommands;
                return frame(0x81, p[1], result);
            case 0xC0:
                return coverOpen ? frame(0xC0, batteryPercent) : null;
            case 0xC3:
                if (p[1] == 0x08 && !failCommands) {
                    locked = p[2] == 0x02;
                }
                return frame(0xC3, p[1], p[2], result);
            case 0xFA:
                byte[] info = lockInfoPages();
                byte[] checksum = ChecksumCalculator.calculate(info, 0, info.length);
                int pages = info.length / 16;
                transferIndex++;
                return frame(0xFB, 0, pages >> 8, pages, checksum[0], checksum[1], transferIndex, 0, 0, 0, 0);
            case 0xFC:
                byte[] infoPages = lockInfoPages();
                int number = ((p[1] & 0xFF) << 8) | (p[2] & 0xFF);
                return p[3] == transferIndex && number < infoPages.length / 16 ? page(infoPages, number) : null;
            default:
                return null;
        }
    }

    /** The information text, padded with commas to whole 16-byte pages. */
    private byte[] lockInfoPages() {
        byte[] text = lockInfo.getBytes(StandardCharsets.UTF_8);
        byte[] info = Arrays.copyOf(text, (text.length + 15) / 16 * 16);
        Arrays.fill(info, text.length, info.length, (byte) ',');
        return info;
    }

    /** One page as a receive-mode-2 frame: checksum, page number, 16 bytes of data. */
    private byte[] page(byte[] infoPages, int number) {
        byte[] out = new byte[20];
        out[2] = (byte) (number >> 8);
        out[3] = (byte) number;
        System.arraycopy(infoPages, number * 16, out, 4, 16);
        byte[] checksum = ChecksumCalculator.calculate(out, 2, 18);
        out[0] = checksum[0];
        out[1] = checksum[1];
        return out;
    }

    private byte[] frame(int command, int... content) {
        byte[] bytes = new byte[content.length];
        for (int i = 0; i < content.length; i++) {
            bytes[i] = (byte) content[i];
        }
        return FramePacker.encodePacket((byte) command, bytes, communicateKey);
    }
}
