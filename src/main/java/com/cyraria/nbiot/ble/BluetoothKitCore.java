/*
 * Drives a BLE vehicle through one NbBleManager and one BleCommandBuilder, both created in init,
 * so init must run before any other call. connect checks its arguments, hands the state listener
 * to the manager and stores the communication key from the key callback in the builder, so that
 * later commands can be built with it. Each command method checks a permission on the NBIotBle
 * singleton, registers its result listener on the manager and sends the built command. Replies
 * reach the listener through the manager, not through this class. Without permission, a given
 * listener's fail method gets the no-permission code instead.
 */
package com.cyraria.nbiot.ble;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.cyraria.nbiot.NBIotBle;
import com.cyraria.nbiot.enumation.CommandPermissionEnum;
import com.cyraria.nbiot.enumation.CommandResultEnum;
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
import com.cyraria.nbiot.log.Logger;
import com.cyraria.nbiot.log.LoggerFactory;
import com.cyraria.nbiot.protocol.BleCommandBuilder;

public class BluetoothKitCore implements IBluetoothKit {
    /**
     * Shared by every method: it receives the listeners that each command registers and performs
     * every send. It stays null until init runs.
     */
    private NbBleManager connection;
    /**
     * Created once in init; the key delivered during connect is stored here through setKey.
     */
    private BleCommandBuilder commandBuilder;
    private Logger logger = LoggerFactory.getLogger();

    @Override
    public void init(Context context) {
        commandBuilder = new BleCommandBuilder();
        connection = new NbBleManager(context);
        logger.info("NBBleSDK::", "BluetoothKitCore init success!");
    }

    @Override
    public void debugEnabled(boolean enabled) {
        logger.setDebugEnabled(enabled);
    }

    @Override
    public void connect(String deviceMacAddress, String encryptionKey, String imei, final OnConnectionStateChangeListener listener) {
        // Each empty check (null or "") reports state 2 and returns before the manager is touched.
        // The listener is called without a null check, so it must be non-null.
        if (TextUtils.isEmpty(deviceMacAddress)) {
            logger.warn("NBBleSDK::", "deviceMac can't be empty");
            listener.onConnectionStateChange(2);
            return;
        }
        if (TextUtils.isEmpty(encryptionKey)) {
            logger.warn("NBBleSDK::", "deviceKey can't be empty");
            listener.onConnectionStateChange(2);
            return;
        }
        if (TextUtils.isEmpty(imei)) {
            logger.warn("NBBleSDK::", "deviceIMEI can't be empty");
            listener.onConnectionStateChange(2);
            return;
        }
        // The listener is set before connecting so that state changes raised during the connect
        // are delivered.
        connection.setConnectionStateListener(listener);
        connection.connect(deviceMacAddress, encryptionKey, new CommunicateKeyCallback() {
            @Override
            public void onKeyReceived(byte key) {
                commandBuilder.setKey(key);
            }

            @Override
            public void onKeyFailed() {
                // This only logs. NbBleManager then disconnects, so the connection listener gets 0.
                logger.error("NBBleSDK::", "GetCommunicateKeyFail Error--Error Code:" + CommandResultEnum.RESULT_GET_KEY_ERROR.getCode() + "，Error:" + CommandResultEnum.RESULT_GET_KEY_ERROR.getMsg());
            }
        });

    }

    @Override
    public void disConnect() {
        // Only delegates; this class clears none of the listeners it registered.
        connection.disconnect();
    }

    @Override
    public void scanDevice(OnDeviceFindListener listener) {
        connection.scanForDevices(listener);
    }

    @Override
    public void queryIoTInformation(OnQueryIoTInfoListener listener) {
        // Every command method below follows the same order: permission check, then listener
        // registration, then send. This puts the listener in place before a reply can come back.
        if (NBIotBle.getInstance().hasPermission(CommandPermissionEnum.PERMISSION_IOT_INFO)) {
            connection.setQueryIoTInfoListener(listener);
            // IoT information is requested with buildQueryStatus; HelmetLockKitCore sends the same
            // command for its lock status.
            connection.sendCommand(commandBuilder.buildQueryStatus());
        } else {
            // A null listener is allowed here, and the failure is still logged.
            if (listener != null) {
                listener.onQueryIoTInfoFail(CommandResultEnum.RESULT_NO_PERMISSION.getCode(), CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
            }
            logger.error("NBBleSDK::", "QueryIotInfo Error--Error Code:" + CommandResultEnum.RESULT_NO_PERMISSION.getCode() + "，Error:" + CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
        }

    }

    @Override
    public void queryVehicleInformation(OnQueryVehicleInfoListener listener) {
        if (NBIotBle.getInstance().hasPermission(CommandPermissionEnum.PERMISSION_VEL_INFO)) {
            connection.setQueryVehicleInfoListener(listener);
            // Vehicle information is requested with the builder's version query.
            connection.sendCommand(commandBuilder.buildQueryVersion());
        } else {
            if (listener != null) {
                listener.onQueryVehicleInfoFail(CommandResultEnum.RESULT_NO_PERMISSION.getCode(), CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
            }
            logger.error("NBBleSDK::", "QueryVehicleMessage Error--Error Code:" + CommandResultEnum.RESULT_NO_PERMISSION.getCode() + "，Error:" + CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
        }

    }

    @Override
    public void unLock(OnUnlockListener listener) {
        if (NBIotBle.getInstance().hasPermission(CommandPermissionEnum.PERMISSION_UNLOCK)) {
            connection.setUnlockListener(listener);
            connection.sendCommand(commandBuilder.buildAuthCommand());
        } else if (listener != null) {
            listener.onUnlockFail(CommandResultEnum.RESULT_NO_PERMISSION.getCode(), CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
            logger.error("NBBleSDK::", "Unlock Error--Error Code:" + CommandResultEnum.RESULT_NO_PERMISSION.getCode() + "，Error:" + CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
        }

    }

    @Override
    public void lock(OnLockListener listener) {
        if (NBIotBle.getInstance().hasPermission(CommandPermissionEnum.PERMISSION_LOCK)) {
            connection.setLockListener(listener);
            // lock sends the command from buildStartCommand and unLock the one from
            // buildAuthCommand; each reply goes to the listener registered just before.
            connection.sendCommand(commandBuilder.buildStartCommand());
        } else {
            if (listener != null) {
                listener.onLockFail(CommandResultEnum.RESULT_NO_PERMISSION.getCode(), CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
            }
            logger.error("NBBleSDK::", "Lock Error--Error Code:" + CommandResultEnum.RESULT_NO_PERMISSION.getCode() + "，Error:" + CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
        }

    }

    @Override
    public void openBatteryCover(OnOpenBatteryCoverListener listener) {
        if (NBIotBle.getInstance().hasPermission(CommandPermissionEnum.PERMISSION_BATTERY_COVER)) {
            connection.setOpenBatteryCoverListener(listener);
            // Both sends below report through the single battery cover listener registered above.
            connection.sendCommand(commandBuilder.buildSetMode());
            // The follow-up command is sent after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    connection.sendCommand(commandBuilder.buildQueryPower());
                }
            }, 200);
        } else {
            if (listener != null) {
                listener.OnOpenBatteryCoverFail(CommandResultEnum.RESULT_NO_PERMISSION.getCode(), CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
            }
            logger.error("NBBleSDK::", "OpenBatteryCover Error--Error Code:" + CommandResultEnum.RESULT_NO_PERMISSION.getCode() + "，Error:" + CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
        }

    }

    @Override
    public void openSaddle(OnOpenSaddleListener listener) {
        if (NBIotBle.getInstance().hasPermission(CommandPermissionEnum.PERMISSION_MECH_LOCK)) {
            connection.setOpenSaddleListener(listener);
            // Saddle and tail box share the mechanical lock permission and differ only in the type
            // name passed to buildMechanicalControl.
            connection.sendCommand(commandBuilder.buildMechanicalControl("MECHANICAL_CONTROL_TYPE_SADDLE"));
        } else {
            if (listener != null) {
                listener.onOpenSaddleFail(CommandResultEnum.RESULT_NO_PERMISSION.getCode(), CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
            }
            logger.error("NBBleSDK::", "OpenSaddle Error--Error Code:" + CommandResultEnum.RESULT_NO_PERMISSION.getCode() + "，Error:" + CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
        }

    }

    @Override
    public void openTailBox(OnOpenTailBoxListener listener) {
        if (NBIotBle.getInstance().hasPermission(CommandPermissionEnum.PERMISSION_MECH_LOCK)) {
            connection.setOpenTailBoxListener(listener);
            connection.sendCommand(commandBuilder.buildMechanicalControl("MECHANICAL_CONTROL_TYPE_TAIL_BOX"));
        } else {
            if (listener != null) {
                listener.onOpenTailBoxFail(CommandResultEnum.RESULT_NO_PERMISSION.getCode(), CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
            }
            logger.error("NBBleSDK::", "OpenTailBox Error--Error Code:" + CommandResultEnum.RESULT_NO_PERMISSION.getCode() + "，Error:" + CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
        }

    }

    @Override
    public void unLockHelmet(OnUnlockHelmetListener listener) {
        if (NBIotBle.getInstance().hasPermission(CommandPermissionEnum.PERMISSION_UNLOCK_HELMET_LOCK)) {
            // Receive mode 1 is set before the helmet commands, as HelmetLockKitCore does before
            // each of its commands.
            connection.setReceiveMode(1);
            connection.setUnlockHelmetListener(listener);
            connection.sendCommand(commandBuilder.buildMechanicalControl("MECHANICAL_CONTROL_TYPE_HELMET"));
        } else if (listener != null) {
            listener.onUnlockHelmetFail(CommandResultEnum.RESULT_NO_PERMISSION.getCode(), CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
            logger.error("NBBleSDK::", "Unlock Helmet Error--Error Code:" + CommandResultEnum.RESULT_NO_PERMISSION.getCode() + "，Error:" + CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
        }

    }

    @Override
    public void lockHelmet(OnLockHelmetListener listener) {
        if (NBIotBle.getInstance().hasPermission(CommandPermissionEnum.PERMISSION_LOCK_HELMET_LOCK)) {
            connection.setReceiveMode(1);
            connection.setLockHelmetListener(listener);
            // The two-argument overload adds the lock operate type, whereas unLockHelmet uses the
            // one-argument form.
            connection.sendCommand(commandBuilder.buildMechanicalControl("MECHANICAL_CONTROL_TYPE_HELMET", "MECHANICAL_LOCK_OPERATE_TYPE_LOCK"));
        } else if (listener != null) {
            listener.onLockHelmetFail(CommandResultEnum.RESULT_NO_PERMISSION.getCode(), CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
            logger.error("NBBleSDK::", "Lock Helmet Error--Error Code:" + CommandResultEnum.RESULT_NO_PERMISSION.getCode() + "，Error:" + CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
        }

    }
}
