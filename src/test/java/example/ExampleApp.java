/*
 * Runs the scale SDK under Robolectric as an app would. It fakes a phone with Bluetooth LE
 * switched on and initialises the SDK with an app id and licence path taken from system
 * properties. Only when init reports code 0 does it register the discovery and data listeners and
 * start scanning. The test pumps the main looper while polling a done flag, then idles ten more
 * seconds of looper time so queued scan and data callbacks can run. Both nested listeners just
 * print what they receive.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNScaleDataListener;
import com.qn.device.out.QNBleApi;
import com.qn.device.out.QNBleBroadcastDevice;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNBleKitchenDevice;
import com.qn.device.out.QNScaleData;
import com.qn.device.out.QNScaleStoreData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.List;

/**
 * The library's start: does an app's part on the Android host (Robolectric). Not part of the test run; the README's
 * start command runs it with -DappId=... -Dlicence=/path/to/licence/file.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the host is a phone with Bluetooth LE, switched on
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        // Both properties default to an empty string when not passed with -D.
        String appId = System.getProperty("appId", "");
        String licence = System.getProperty("licence", "");
        // A missing licence only prints a warning; initSdk is still called and reports its own
        // result code.
        if (licence.isEmpty() || !new File(licence).isFile()) {
            System.out.println("licence file not found: '" + licence + "'");
        }

        QNBleApi api = QNBleApi.getInstance(context);
        api.setLogListener(log -> System.out.println("log: " + log));
        // A one-element array lets the callback lambda set the flag, since locals it captures must
        // be effectively final.
        boolean[] done = {false};
        api.initSdk(appId, licence, (code, msg) -> {
            System.out.println("initSdk: " + code + " " + msg);
            done[0] = true;
            // Any non-zero code leaves the listeners unset and no scan is started.
            if (code == 0) {
                api.setBleDeviceDiscoveryListener(new Discovery());
                api.setDataListener(new Data());
                api.startBleDeviceDiscovery((c, m) -> System.out.println("startBleDeviceDiscovery: " + c + " " + m));
            }
        });
        // This is at most 100 rounds of 50 ms, so about 5 seconds of real time, and it stops as
        // soon as the init callback has run.
        for (int i = 0; i < 100 && !done[0]; i++) {
            Thread.sleep(50);
            // Idling runs the tasks already posted to the main looper, which is where a callback
            // posted there would execute.
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done[0]) {
            System.out.println("initSdk: no result");
        }
        // Advances the main looper's clock by 10 seconds, running delayed tasks due in that
        // window, such as scan results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    private static class Discovery implements QNBleDeviceDiscoveryListener {
        public void onDeviceDiscover(QNBleDevice device) {
            System.out.println("device: " + device.getMac() + " " + device.getModeId());
        }

        public void onStartScan() {
            System.out.println("scan started");
        }

        public void onStopScan() {
            System.out.println("scan stopped");
        }

        public void onScanFail(int code) {
            System.out.println("scan failed: " + code);
        }

        public void onBroadcastDeviceDiscover(QNBleBroadcastDevice device) {
            // Broadcast scales carry a weight on the device object, so it is printed without a
            // connection.
            System.out.println("broadcast scale: " + device.getMac() + " " + device.getWeight());
        }

        public void onKitchenDeviceDiscover(QNBleKitchenDevice device) {
            System.out.println("kitchen scale: " + device.getMac());
        }
    }

    private static class Data implements QNScaleDataListener {
        public void onGetUnsteadyWeight(QNBleDevice device, double weight) {
            System.out.println("weight: " + weight);
        }

        public void onGetScaleData(QNBleDevice device, QNScaleData data) {
            System.out.println("measurement: " + data.getWeight() + " kg");
        }

        public void onGetStoredScale(QNBleDevice device, List<QNScaleStoreData> storedDataList) {
            // Prints only the count of stored records, not their contents.
            System.out.println("stored records: " + storedDataList.size());
        }

        public void onGetElectric(QNBleDevice device, int electric) {
            System.out.println("battery: " + electric);
        }

        public void onScaleStateChange(QNBleDevice device, int status) {
            System.out.println("state: " + status);
        }

        public void onScaleEventChange(QNBleDevice device, int scaleEvent) {
            System.out.println("event: " + scaleEvent);
        }
    }
}
