/*
 * Sets up the shared Robolectric base for the kit tests. Before each test it grants the
 * application the Bluetooth scan, Bluetooth connect and fine location runtime permissions. After
 * each test it empties NBIotBle's private permission list through reflection, so codes added with
 * grant do not carry over. record builds proxy listeners that log every call into calls and
 * lastArgument, and takeCalls drains that log. settle, gatts and lastWritten let a test advance
 * the main looper and read what the SDK opened and wrote, as kept by Robolectric's device and gatt
 * shadows.
 */
package com.cyraria.nbiot;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.cyraria.nbiot.enumation.CommandPermissionEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What the kit tests share: the app's part (permissions granted by the user), listeners that
 * record their calls, the main looper's passing time, and the permission codes that a test puts
 * behind the licence check for itself.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class KitHarness {
    /**
     * Set in grantAppPermissions and null before it runs.
     */
    protected Application app;
    /** Each listener call as "method" or "method:first argument", in order. */
    protected final List<String> calls = new ArrayList<>();
    /** The first argument of the latest listener call. */
    protected Object lastArgument;

    @Before
    public void grantAppPermissions() {
        app = RuntimeEnvironment.getApplication();
        // These are Android runtime permissions, unrelated to the SDK command codes kept in
        // permissionList.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void clearPermissions() throws Exception {
        // The list belongs to the object that NBIotBle.getInstance returns, so without this step a
        // later test that sees the same instance would inherit the codes.
        permissionList().clear();
    }

    @SuppressWarnings("unchecked")
    protected static List<Integer> permissionList() throws Exception {
        // The field is looked up by name, so renaming it in NBIotBle makes every caller throw
        // NoSuchFieldException; the cast is unchecked, so a list of another element type fails
        // only when an element is used.
        Field field = NBIotBle.class.getDeclaredField("permissionList");
        field.setAccessible(true);
        return (List<Integer>) field.get(NBIotBle.getInstance());
    }

    /** Puts the codes into NBIotBle's permission list, as a granting service would. */
    protected static void grant(CommandPermissionEnum... permissions) throws Exception {
        // There is no duplicate check: granting the same permission twice adds its code twice, and
        // clearPermissions removes both.
        for (CommandPermissionEnum permission : permissions) {
            permissionList().add(permission.getCode());
        }
    }

    protected <T> T record(Class<T> listenerType) {
        // Every method, including toString and equals, is answered with null, so this suits
        // listener interfaces whose methods return void or an object. For example,
        // onConnected("AA") records "onConnected:AA", while a call with no arguments records just
        // its name.
        return listenerType.cast(Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[]{listenerType},
                (proxy, method, args) -> {
                    // A proxy passes null, not an empty array, for a method without arguments;
                    // only the first argument is ever kept.
                    lastArgument = args == null ? null : args[0];
                    calls.add(method.getName() + (args == null ? "" : ":" + args[0]));
                    return null;
                }));
    }

    /** The calls recorded so far, then forgotten. */
    protected List<String> takeCalls() {
        // The copy is taken before clearing, so the returned list keeps its contents.
        List<String> taken = new ArrayList<>(calls);
        calls.clear();
        return taken;
    }

    protected static void settle() {
        // Runs main-looper tasks that fall due within three simulated seconds; tasks delayed
        // longer stay queued, and work on other threads is not awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** The gatts that the SDK opened to the device, oldest first. */
    protected static List<BluetoothGatt> gatts(String mac) {
        // getRemoteDevice throws IllegalArgumentException for a badly formed address.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        return shadowOf(device).getBluetoothGatts();
    }

    /** The bytes that the SDK last wrote over the device's newest gatt. */
    protected static byte[] lastWritten(String mac) {
        List<BluetoothGatt> gatts = gatts(mac);
        // Needs at least one gatt for this device: with none, get(-1) throws
        // IndexOutOfBoundsException.
        return shadowOf(gatts.get(gatts.size() - 1)).getLatestWrittenBytes();
    }
}
