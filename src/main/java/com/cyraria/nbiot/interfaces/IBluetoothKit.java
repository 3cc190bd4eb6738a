/*
 * Contract of the vehicle kit. init comes first, then connect with the MAC, key and IMEI, and each
 * command reports through its own listener. The tests show connect and debugEnabled throwing
 * SdkException before init, and every command answering 1002 when its permission is missing.
 */
package com.cyraria.nbiot.interfaces;

import android.content.Context;

/**
 * Vehicle kit: connection and the vehicle commands.
 */
public interface IBluetoothKit {
    void init(Context context);

    void debugEnabled(boolean debugEnabled);

    void connect(String connectMac, String connectKey, String imei, OnConnectionStateChangeListener connectionStateChangeListener);

    void disConnect();

    void scanDevice(OnDeviceFindListener mDeviceFindListener);

    void lock(OnLockListener onLockListener);

    void unLock(OnUnlockListener onUnlockListener);

    void queryIoTInformation(OnQueryIoTInfoListener onQueryIoTInfo);

    void queryVehicleInformation(OnQueryVehicleInfoListener onQueryVehicleInfo);

    void openBatteryCover(OnOpenBatteryCoverListener onOpenBatteryCover);

    void openSaddle(OnOpenSaddleListener onOpenSaddle);

    void openTailBox(OnOpenTailBoxListener onOpenTailBox);

    void unLockHelmet(OnUnlockHelmetListener onUnlockHelmetListener);

    void lockHelmet(OnLockHelmetListener onLockHelmetListener);
}
