/*
 * Checks a device list for a device that was already seen, matching by MAC address.
 */
package com.cyraria.nbiot.util;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public class BluetoothDeviceUtil {
    /**
     * True when the list already holds a device with the same address.
     */
    public static boolean containsDevice(BluetoothDevice device, List<BluetoothDevice> devices) {
        for (BluetoothDevice d : devices) {
            // Compares the address strings, so two distinct BluetoothDevice objects with one MAC
            // count as the same device.
            if (d.getAddress().equals(device.getAddress())) {
                return true;
            }
        }
        return false;
    }
}
