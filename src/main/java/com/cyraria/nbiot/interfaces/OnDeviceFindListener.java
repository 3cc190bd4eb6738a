/*
 * Receives each device that a kit's scan reports.
 */
package com.cyraria.nbiot.interfaces;

import android.bluetooth.BluetoothDevice;

public interface OnDeviceFindListener {
    void onFindDevice(BluetoothDevice device);
}
