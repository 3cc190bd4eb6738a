/*
 * Wraps a HelmetLockKitCore for a helmet lock. init creates the logger and the core, and the
 * remaining methods forward to the core with their listeners. Before init, most methods throw
 * SdkException through hasInit(). Only connect, disConnect and debugEnabled write log lines.
 */
package com.cyraria.nbiot;

import android.content.Context;

import com.cyraria.nbiot.ble.HelmetLockKitCore;
import com.cyraria.nbiot.exception.SdkException;
import com.cyraria.nbiot.log.Logger;
import com.cyraria.nbiot.log.LoggerFactory;
import com.cyraria.nbiot.interfaces.IHelmetLockKit;
import com.cyraria.nbiot.interfaces.OnConnectionStateChangeListener;
import com.cyraria.nbiot.interfaces.OnDeviceFindListener;
import com.cyraria.nbiot.interfaces.OnQueryHelmetLockInfoListener;
import com.cyraria.nbiot.interfaces.OnQueryHelmetLockStatusListener;
import com.cyraria.nbiot.interfaces.OnUnlockHelmetListener;

/**
 * Same init-then-delegate pattern as BluetoothKit, but connect takes no IMEI.
 */
public class HelmetLockKit implements IHelmetLockKit {

    /**
     * Assigned in init rather than at declaration, so it stays null until init runs; it is used
     * only after the init check passes.
     */
    private Logger logger;
    private boolean hasInit = false;
    private HelmetLockKitCore helmetLockKitCore;

    @Override
    public void init(Context context) {
        logger = LoggerFactory.getLogger();

        helmetLockKitCore = new HelmetLockKitCore();
        helmetLockKitCore.init(context);
        // Set last, so a failure in the core's init leaves the guard closed.
        hasInit = true;
    }

    private boolean hasInit() {
        if (!hasInit) {
            throw new SdkException("BluetoothControl::Init::Invoke init() first!");
        } else {
            return true;
        }
    }


    @Override
    public void debugEnabled(boolean debugEnabled) {
        // Reads the field directly instead of calling hasInit(), so a call made before init is
        // silently ignored rather than throwing.
        if (hasInit) {
            helmetLockKitCore.debugEnabled(debugEnabled);
            logger.info("NBBleSDK::", "[BluetoothControl openLog]");
        }
    }

    @Override
    public void connect(String connectMac, String connectKey, OnConnectionStateChangeListener connectionStateChangeListener) {
        if (hasInit()) {
            helmetLockKitCore.connect(connectMac, connectKey, connectionStateChangeListener);
            // The key is masked as ***, so only the MAC address reaches the log.
            logger.info("NBBleSDK::", "[BluetoothControl connect] [deviceMac:" + connectMac + "] [deviceKey:***]");
        }
    }

    @Override
    public void scanDevice(OnDeviceFindListener mDeviceFindListener) {
        if (hasInit()) {
            helmetLockKitCore.scanDevice(mDeviceFindListener);
        }
    }

    @Override
    public void unLock(OnUnlockHelmetListener onUnlockHelmetListener) {
        if (hasInit()) {
            // No log line is written for unlock or for either query.
            helmetLockKitCore.unLock(onUnlockHelmetListener);
        }
    }

    @Override
    public void queryLockStatus(OnQueryHelmetLockStatusListener onQueryHelmetLockStatusListener) {
        if (hasInit()) {
            helmetLockKitCore.queryLockStatus(onQueryHelmetLockStatusListener);
        }
    }


    @Override
    public void queryLockInfo(OnQueryHelmetLockInfoListener onQueryHelmetLockInfoListener) {
        if (hasInit()) {
            helmetLockKitCore.queryLockInfo(onQueryHelmetLockInfoListener);
        }
    }

    @Override
    public void disConnect() {
        if (hasInit()) {
            helmetLockKitCore.disConnect();
            logger.info("NBBleSDK::", "[BluetoothControl disConnect]");
        }
    }

}
