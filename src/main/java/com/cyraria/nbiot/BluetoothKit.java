/*
 * Entry point for vehicle Bluetooth control that forwards each call to a BluetoothKitCore created
 * during init. init must run first, because it builds the core, initialises it with the Context
 * and sets the hasInit flag. Every other method checks that flag through hasInit(), which throws
 * SdkException rather than returning false. Each operation returns void and passes its listener
 * straight to the core. Most methods then write an info log line, but scanDevice does not.
 */
package com.cyraria.nbiot;

import android.content.Context;

import com.cyraria.nbiot.ble.BluetoothKitCore;
import com.cyraria.nbiot.exception.SdkException;
import com.cyraria.nbiot.log.Logger;
import com.cyraria.nbiot.log.LoggerFactory;
import com.cyraria.nbiot.interfaces.IBluetoothKit;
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

public final class BluetoothKit implements IBluetoothKit {

    /**
     * Set only by init and never reset, so after a successful init every later call passes the
     * guard.
     */
    private boolean hasInit = false;
    /**
     * Obtained at construction, so it is usable even before init runs.
     */
    private Logger logger = LoggerFactory.getLogger();


    /**
     * Null until init runs, which is why each public method checks hasInit() before touching it.
     */
    private BluetoothKitCore bluetoothKitCore;

    @Override
    public void init(Context context) {
        // Each init call replaces any earlier core with a newly built one.
        bluetoothKitCore = new BluetoothKitCore();
        bluetoothKitCore.init(context);
        // The flag is set only after core.init returns, so if that call throws, the flag stays
        // false and later calls keep throwing SdkException.
        hasInit = true;
    }

    /**
     * Returns true or throws and never returns false, so the if blocks in callers either proceed
     * or abort with SdkException.
     */
    private boolean hasInit() {
        if (!hasInit) {
            throw new SdkException("BluetoothControl::Init::Invoke init() first!");
        } else {
            return true;
        }
    }

    @Override
    public void debugEnabled(boolean debugEnabled) {
        if (hasInit()) {
            bluetoothKitCore.debugEnabled(debugEnabled);
            logger.info("NBBleSDK::", "[BluetoothControl openLog]");
        }
    }

    @Override
    public void connect(String connectMac, String connectKey, String imei, OnConnectionStateChangeListener connectionStateChangeListener) {
        if (hasInit()) {
            bluetoothKitCore.connect(connectMac, connectKey, imei, connectionStateChangeListener);
            // The key is logged as *** and the IMEI is left out, so only the MAC address reaches
            // the log.
            logger.info("NBBleSDK::", "[BluetoothControl connect] [deviceMac:" + connectMac + "] [deviceKey:***]");
        }
    }


    @Override
    public void disConnect() {
        if (hasInit()) {
            bluetoothKitCore.disConnect();
            logger.info("NBBleSDK::", "[BluetoothControl disConnect]");
        }
    }

    @Override
    public void scanDevice(OnDeviceFindListener mDeviceFindListener) {
        if (hasInit()) {
            // Unlike the other operations, no log line follows a scan request.
            bluetoothKitCore.scanDevice(mDeviceFindListener);
        }
    }


    @Override
    public void lock(OnLockListener onLockListener) {
        if (hasInit()) {
            bluetoothKitCore.lock(onLockListener);
            logger.info("NBBleSDK::", "[BluetoothControl lock()]");
        }
    }

    @Override
    public void unLock(OnUnlockListener onUnlockListener) {
        if (hasInit()) {
            bluetoothKitCore.unLock(onUnlockListener);
            logger.info("NBBleSDK::", "[BluetoothControl unLock()]");
        }

    }

    @Override
    public void queryIoTInformation(OnQueryIoTInfoListener onQueryIoTInfo) {
        if (hasInit()) {
            bluetoothKitCore.queryIoTInformation(onQueryIoTInfo);
            logger.info("NBBleSDK::", "[BluetoothControl getIotInfo()]");
        }
    }

    @Override
    public void queryVehicleInformation(OnQueryVehicleInfoListener onQueryVehicleInfo) {
        if (hasInit()) {
            bluetoothKitCore.queryVehicleInformation(onQueryVehicleInfo);
            logger.info("NBBleSDK::", "[BluetoothControl getVehicleMessage()]");
        }
    }

    @Override
    public void openBatteryCover(OnOpenBatteryCoverListener onOpenBatteryCover) {
        if (hasInit()) {
            bluetoothKitCore.openBatteryCover(onOpenBatteryCover);
            // The log text names the action unlockBatteryCover rather than the method name, so
            // search logs for that string.
            logger.info("NBBleSDK::", "[BluetoothControl unlockBatteryCover()]");
        }
    }

    @Override
    public void openSaddle(OnOpenSaddleListener onOpenSaddle) {
        if (hasInit()) {
            bluetoothKitCore.openSaddle(onOpenSaddle);
            logger.info("NBBleSDK::", "[BluetoothControl unlockSaddle()]");
        }
    }

    @Override
    public void openTailBox(OnOpenTailBoxListener onOpenTailBox) {
        if (hasInit()) {
            bluetoothKitCore.openTailBox(onOpenTailBox);
            logger.info("NBBleSDK::", "[BluetoothControl unlockTailBox()]");
        }
    }

    @Override
    public void unLockHelmet(OnUnlockHelmetListener onUnlockHelmetListener) {
        if (hasInit()) {
            bluetoothKitCore.unLockHelmet(onUnlockHelmetListener);
            logger.info("NBBleSDK::", "[BluetoothControl unLockHelmet()]");
        }
    }

    @Override
    public void lockHelmet(OnLockHelmetListener onLockHelmetListener) {
        if (hasInit()) {
            bluetoothKitCore.lockHelmet(onLockHelmetListener);
            logger.info("NBBleSDK::", "[BluetoothControl lockHelmet()]");
        }
    }

}
