/*
 * The SDK's example: the part of an app that uses it, run under Robolectric (the Android host on
 * these machines) against the stand-ins in stubs/. Run it with: mvn test -Dtest=ExampleApp
 */
package com.cyraria.nbiot.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.cyraria.nbiot.BluetoothKit;
import com.cyraria.nbiot.HelmetLockKit;
import com.cyraria.nbiot.NBIotBle;
import com.cyraria.nbiot.bean.HelmetLockStatus;
import com.cyraria.nbiot.enumation.CommandPermissionEnum;
import com.cyraria.nbiot.http.NetworkRequest;
import com.cyraria.nbiot.interfaces.OnQueryHelmetLockStatusListener;
import com.cyraria.nbiot.interfaces.OnUnlockListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import standin.DeviceStandIn;
import standin.PermissionServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        // The Robolectric application that both kits are initialised with.
        Application app = RuntimeEnvironment.getApplication();
        // The user grants the app what the SDK's manifest asks for.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Sends SDK log lines to standard output, next to the lines that print writes.
        ShadowLog.stream = System.out;
        HttpServer service = PermissionServiceStandIn.start();
        // NetworkRequest reads this property on every post, so it has to be set before init.
        System.setProperty(NetworkRequest.PERMISSION_URL_PROPERTY, PermissionServiceStandIn.url(service));
        try {
            NBIotBle.getInstance().init("example-secret", "example-operator", true);
            // Waits up to 10 seconds for an SDK log line containing "Code:", the init result. Each
            // pass sleeps 20 ms and idles the main looper so that results posted there, as
            // NetworkRequest posts its answer, can run. If the line never comes, the loop stops at
            // the deadline and the example goes on.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                    && ShadowLog.getLogsForTag("NBBleSDK::").stream().noneMatch(l -> l.msg.contains("Code:")); ) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            print("permission UNLOCK", NBIotBle.getInstance().hasPermission(CommandPermissionEnum.PERMISSION_UNLOCK));

            DeviceStandIn bike = new DeviceStandIn("C8:47:8C:00:00:01", "bike-key");
            // Given a name, because scans do not report devices without one.
            bike.name = "NB-BIKE";
            BluetoothKit bluetoothKit = new BluetoothKit();
            bluetoothKit.init(app);
            bluetoothKit.debugEnabled(true);
            // Registered before the device advertises, so the advertisement is seen.
            bluetoothKit.scanDevice(device -> print("vehicle found", device.getName() + " " + device.getAddress()));
            bike.advertise();
            // The key must match the one the device was built with, or the connection ends in
            // state 0.
            bluetoothKit.connect("C8:47:8C:00:00:01", "bike-key", "860000000000001", state -> print("vehicle connection", state));
            // Lets the connection and key exchange finish before a command is sent.
            settle();
            bluetoothKit.unLock(new OnUnlockListener() {
                @Override
                public void onUnlockSuccess() {
                    print("vehicle unLock", "success");
                }

                @Override
                public void onUnlockFail(int code, String msg) {
                    print("vehicle unLock", "fail " + code + " " + msg);
                }
            });
            settle();
            bluetoothKit.disConnect();
            // Lets state 0 arrive before the helmet lock is used.
            settle();

            DeviceStandIn helmetLock = new DeviceStandIn("C8:47:8C:00:00:02", "lock-key");
            helmetLock.name = "NB-HELMET";
            HelmetLockKit helmetLockKit = new HelmetLockKit();
            helmetLockKit.init(app);
            helmetLockKit.debugEnabled(true);
            helmetLockKit.scanDevice(device -> print("helmet lock found", device.getName() + " " + device.getAddress()));
            helmetLock.advertise();
            // The helmet lock's connect takes no IMEI.
            helmetLockKit.connect("C8:47:8C:00:00:02", "lock-key", state -> print("helmet lock connection", state));
            settle();
            helmetLockKit.queryLockStatus(new OnQueryHelmetLockStatusListener() {
                @Override
                public void onQueryHelmetLockStatusSuccess(HelmetLockStatus status) {
                    print("helmet lock queryLockStatus", "voltage " + status.getVoltage() + " locked " + status.isLocked());
                }

                @Override
                public void onQueryHelmetLockStatusFail(int code, String msg) {
                    print("helmet lock queryLockStatus", "fail " + code + " " + msg);
                }
            });
            settle();
            helmetLockKit.disConnect();
            settle();
        } finally {
            // Stops the server even when a step above throws.
            service.stop(0);
        }
    }

    /** Lets the main looper run what Bluetooth and the SDK post, as time passes in an app. */
    private static void settle() {
        // Advances Robolectric's clock by 2 seconds, so delayed posts such as connection retries
        // run as well as immediate ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void print(String what, Object result) {
        // The ">>> " prefix sets these lines apart from the SDK log lines in the same output.
        System.out.println(">>> " + what + ": " + result);
    }
}
