/*
 * Drives the system Bluetooth adapter through Robolectric's shadows and checks two things on
 * QNBleApi: the listener set with setBleStateListener hears each switch, and getCurSystemBleState
 * returns the matching QNBLEState ordinal. switchAdapter flips the shadow adapter and sends the
 * state broadcast, and the tests then assert. The second test covers a listener set before
 * initSdk, cleared with null and set again.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dravanex.scale.testing.TestHost;
import com.qn.device.constant.QNBLEState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * setBleStateListener reports the system Bluetooth switching; getCurSystemBleState reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class QNBleStateTest {

    /** The shadow adapter switches without a broadcast, so the test sends the one the system sends. */
    private static void switchAdapter(Context app, BluetoothAdapter adapter, boolean on) {
        shadowOf(adapter).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        // Robolectric delivers the broadcast on the main looper, so idling runs the receiver
        // before the caller reads any state.
        TestHost.idle();
    }

    @Test
    public void listenerHearsAdapterSwitchedAndCurrentStateFollows() throws Exception {
        Application app = TestHost.bluetoothPhone();
        BluetoothAdapter adapter = TestHost.adapter();

        QNBleApi api = QNBleApi.getInstance(app);
        // The app initialises first (this licence file is missing, so the test goes behind the check).
        api.initSdk("app", new File(app.getFilesDir(), "none").getAbsolutePath(), (code, msg) -> { });
        // Set after initSdk, whose refusal would otherwise leave the API behind its ready check
        // for the calls below.
        QNBleApi.sdkReady = true;
        List<QNBLEState> states = new ArrayList<>();
        api.setBleStateListener(states::add);
        // The phone from TestHost starts with Bluetooth on, and the state comes back as the enum
        // ordinal.
        assertEquals(QNBLEState.PoweredOn.ordinal(), api.getCurSystemBleState());

        switchAdapter(app, adapter, false);
        assertEquals(QNBLEState.PoweredOff.ordinal(), api.getCurSystemBleState());
        switchAdapter(app, adapter, true);
        assertEquals(QNBLEState.PoweredOn.ordinal(), api.getCurSystemBleState());
        // Setting the listener did not report the initial PoweredOn, so only the two switches are
        // in the list.
        assertEquals(List.of(QNBLEState.PoweredOff, QNBLEState.PoweredOn), states);

        // Without the Bluetooth permission, or without BLE, the state says so.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH);
        assertEquals(QNBLEState.Unauthiorized.ordinal(), api.getCurSystemBleState());
        // Permission is still denied here, so Unsupported is reported ahead of Unauthiorized when
        // both hold.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(QNBLEState.Unsupported.ordinal(), api.getCurSystemBleState());
        // Setting the listener again while BLE is unsupported reports that state at once, as the
        // third entry.
        api.setBleStateListener(states::add);
        assertEquals(QNBLEState.Unsupported, states.get(2));
    }

    @Test
    public void listenerSetBeforeInitOrAfterNullHearsTheAdapter() throws Exception {
        // Fresh singletons, so the listener is attached before any initSdk has run on this
        // instance.
        TestHost.resetSingletons();
        Application app = TestHost.bluetoothPhone();
        BluetoothAdapter adapter = TestHost.adapter();
        QNBleApi api = QNBleApi.getInstance(app);
        List<QNBLEState> states = new ArrayList<>();
        api.setBleStateListener(states::add);
        switchAdapter(app, adapter, false);
        // A later init keeps the listener, and reports nothing twice.
        api.initSdk("app", new File(app.getFilesDir(), "none").getAbsolutePath(), (code, msg) -> { });
        switchAdapter(app, adapter, true);
        // With the listener cleared, the PoweredOff switch that follows goes unheard. Setting the
        // listener again while the adapter is off reports nothing until the next switch.
        api.setBleStateListener(null);
        switchAdapter(app, adapter, false);
        api.setBleStateListener(states::add);
        switchAdapter(app, adapter, true);
        // Off before init, On after init reported once, then On again after the listener is set a
        // second time.
        assertEquals(List.of(QNBLEState.PoweredOff, QNBLEState.PoweredOn, QNBLEState.PoweredOn), states);
    }
}
