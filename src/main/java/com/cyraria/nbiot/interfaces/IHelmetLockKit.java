/*
 * Contract of the helmet-lock kit, used in the same order as the vehicle kit: init, connect, then
 * commands with their own listeners.
 */
package com.cyraria.nbiot.interfaces;

import android.content.Context;

/**
 * Helmet-lock kit: connection and the helmet-lock commands.
 */
public interface IHelmetLockKit {
    void init(Context context);

    void debugEnabled(boolean debugEnabled);

    /**
     * Unlike the vehicle kit's connect, this one takes no IMEI.
     */
    void connect(String connectMac, String connectKey, OnConnectionStateChangeListener connectionStateChangeListener);

    void scanDevice(OnDeviceFindListener mDeviceFindListener);

    void unLock(OnUnlockHelmetListener onUnlockHelmetListener);

    void queryLockStatus(OnQueryHelmetLockStatusListener onQueryHelmetLockStatusListener);

    void queryLockInfo(OnQueryHelmetLockInfoListener onQueryHelmetLockInfoListener);

    void disConnect();
}
