package com.dravanex.scale.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

/** The Android host the tests run the library on: a phone with Bluetooth LE, and its main looper. */
public final class TestHost {

    private TestHost() {
    }

    /**
     * The test's application on a phone with Bluetooth LE, the app's Bluetooth and location
     * permissions granted and the adapter switched on.
     */
    public static Application bluetoothPhone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Grants the older BLUETOOTH permission and the newer connect and scan ones, so either
        // permission model finds them granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(adapter()).setEnabled(true);
        return app;
    }

    public static BluetoothAdapter adapter() {
        // Always the adapter of the current test's application.
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /**
     * The library's process-wide singletons outlive a test method and hold the first test's
     * application: clears them, so each test starts afresh.
     */
    public static void resetSingletons() throws ReflectiveOperationException {
        // Looked up by name; a renamed class or field makes the reset throw rather than skip that
        // singleton.
        clearStatic("com.qn.device.out.QNBleApi$InstanceHolder", "instance");
        clearStatic(LocalBroadcastManager.class.getName(), "mInstance");
        clearStatic("com.dravanex.scale.measure.ble.ScaleBleServiceManager", "instance");
        clearStatic("com.dravanex.scale.wsp.ble.ScaleWspBleServiceManager", "instance");
        clearStatic("com.dravanex.scale.wsp.QNWSPSendManager", "ourInstance");
        clearStatic("com.dravanex.qnble.scanner.BleScanService", "instance");
    }

    /**
     * set(null, ...) works only on static fields; an instance field throws.
     */
    private static void clearStatic(String className, String fieldName) throws ReflectiveOperationException {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        // Needed because these fields are not public.
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs what the main looper has due now: local broadcasts, posted work. */
    public static void idle() {
        // Runs only what is due at the current looper time; delayed posts need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper, running the delayed posts that fall due. */
    public static void idleFor(Duration duration) {
        // Advances the looper clock by the duration, so posts delayed up to that long run.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
