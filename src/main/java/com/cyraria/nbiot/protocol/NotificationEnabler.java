/*
 * Assembles the authorization payload and turns on BLE notifications or indications for a GATT
 * characteristic.
 */
package com.cyraria.nbiot.protocol;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.List;

public class NotificationEnabler {
    /**
     * 拼凑启动数据
     */
    static byte[] buildFrame(byte[] appName, byte[] time, byte[] frame) {
        // frame needs at least 9 bytes, appName should be at most 4 bytes because indexes 5 to 8
        // are overwritten by time, and time must hold at least 8 bytes, of which indexes 4 to 7
        // are copied.
        frame[0] = 0x01;
        System.arraycopy(appName, 0, frame, 1, appName.length);
        System.arraycopy(time, 4, frame, 5, 4);

        return frame;
    }

    /**
     * 通知数据传输
     */
    public static void enableNotifications(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
        for (BluetoothGattDescriptor descriptor : descriptors) {
            if (descriptor != null) {
                // Notification wins when the characteristic supports both; with neither, the
                // descriptor is still written with its current value.
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                }
                bluetoothGatt.writeDescriptor(descriptor);
            }
        }
    }
}
