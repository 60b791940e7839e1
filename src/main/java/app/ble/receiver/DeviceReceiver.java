/*
 * Handles scan lifecycle broadcasts for one scan id. A start sets the scanning flag, clears the
 * found-device list and arms an auto-stop timer. Each device sighting made while scanning is
 * filtered, turned into a device and passed to the discovery listener. Stop and failure reset the
 * flag and the list and cancel the timer. The config fetched at construction decides the duplicate
 * and screen-on rules, and broadcast and kitchen scales get their own callbacks.
 */
package app.ble.receiver;

import sdk.ble.core.config.QNConfigManager;
import sdk.ble.core.util.ScaleScanFilter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.constant.QNDeviceType;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.out.BleDeviceFactory;
import com.qn.device.out.QNBleBroadcastDevice;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNBleKitchenDevice;
import com.qn.device.out.QNConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceReceiver extends BroadcastReceiver implements AdvertiseStatusCallback {

    private QNBleDeviceDiscoveryListener discoveryListener;
    /**
     * Holds at most one entry per MAC (enforced by findDeviceIndex and storeDevice); cleared on
     * every start, stop and failure.
     */
    private List<QNBleDevice> devices = new CopyOnWriteArrayList<>();

    private Handler handler;
    private Context context;
    private QNConfig config;

    /**
     * Gate for sightings: results that arrive before a start or after a stop or failure are
     * dropped.
     */
    private boolean scanning;

    /**
     * Posted when a scan starts and cancelled on stop, on failure and in stopScan; when it runs it
     * asks the scan service to stop this scan id.
     */
    private Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    public DeviceReceiver(@NonNull QNBleDeviceDiscoveryListener discoveryListener, @NonNull Handler handler, @NonNull Context context) {
        this.discoveryListener = discoveryListener;
        this.handler = handler;
        this.context = context;
        // Fetched once here; if it is null, every accepted sighting is logged and dropped before
        // any callback.
        this.config = QNConfigManager.getInstance().getConfig();
    }

    /**
     * True only when the decoded internal model equals one of the listed models and the local name
     * is exactly "QN-Scale"; such scales are skipped.
     */
    private boolean isSebScale(ScanResult result) {
        String internalModel = ScaleBleUtils.decodeInternalModel(result);
        boolean isSebModel = false;
        for (String model : BleConst.SEB_INTERNAL_MODEL_LIST) {
            if (model.equals(internalModel)) {
                isSebModel = true;
                break;
            }
        }
        return isSebModel && result.getLocalName().equals("QN-Scale");
    }

    /**
     * Linear search by MAC that returns the first match or -1; for example, with the list [A, B]
     * and a device carrying B's MAC, it returns 1.
     */
    private int findDeviceIndex(QNBleDevice device) {
        int index = -1;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getMac()
                    .equals(device.getMac())) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * -1 appends; any other index overwrites that slot, so a re-sighted MAC keeps its position but
     * gets the latest data.
     */
    private void storeDevice(QNBleDevice device, int index) {
        if (index > -1) {
            devices.set(index, device);
        } else {
            devices.add(device);
        }
    }

    @Override
    public void onStartSuccess() {

    }

    @Override
    public void onStartFailure() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "action_device_appear":
                if (!scanning) return;
                ScanResult scanResult = intent.getParcelableExtra("extra_device_appear");
                if (scanResult == null) {
                    QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver--scanResult==null");
                    return;
                }
                // Created before filtering; if the scan result is accepted, it is replaced by the
                // device built from that result.
                QNBleDevice device = BleDeviceFactory.getInstance().createDevice();
                // A result is accepted if any of the three recognisers matches it and it also
                // passes the filter; anything else returns silently.
                if ((ScaleBleUtils.isQNScale(scanResult) || ScaleScanFilter.isSupportedScale(scanResult) || ScaleScanFilter.isSupportedDevice(scanResult)) && ScaleScanFilter.isAllowedByFilter(scanResult)) {
                    if (isSebScale(scanResult)) {
                        QNLogUtils.logAndWrite("DeviceReceiver", "SEB设备，需要过滤，不回调当前连接设备");
                        return;
                    }
                    // A broadcast scale that reports it is already connected is skipped, so it is
                    // not offered again.
                    if (ScaleBleUtils.checkoutBroadCastConnected(scanResult)) {
                        QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver一对一广播秤已被连接，不回调当前连接设备");
                        return;
                    }
                    device = device.getBleDevice(scanResult);
                } else {
                    return;
                }
                // The index is taken before the config check so the duplicate rules below can tell
                // a first sighting (-1) from a repeat.
                int index = findDeviceIndex(device);

                if (null == config) {
                    QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver--mQNConfig==null");
                    return;
                }

                // 120：广播秤，130：厨房秤
                if (device.getDeviceType() == QNDeviceType.SCALE_BROADCAST) {
                    QNBleBroadcastDevice broadcastDevice = new QNBleBroadcastDevice();
                    broadcastDevice.buildData(context, scanResult);
                    // Broadcast scales do not return here: they fall through to the generic path
                    // and can also be stored and reported through onDeviceDiscover.
                    discoveryListener.onBroadcastDeviceDiscover(broadcastDevice);
                } else if (device.getDeviceType() == QNDeviceType.SCALE_KITCHEN) {
                    QNBleKitchenDevice kitchenDevice = new QNBleKitchenDevice();
                    kitchenDevice.buildData(scanResult);
                    discoveryListener.onKitchenDeviceDiscover(kitchenDevice);
                    // Kitchen scales return here, so they are never stored in the list, never
                    // reported through onDeviceDiscover and not logged below.
                    return;
                }

                // With duplicates allowed, every sighting updates the list and fires a callback.
                // Otherwise only index -1 does: a MAC seen earlier in this scan is neither
                // reported nor refreshed. With onlyScreenOn, a screen-off sighting is not stored,
                // so the same MAC still counts as new when it later shows the screen on.
                if (config.isAllowDuplicates()) {
                    // 允许重复时每次都回调
                    if (config.isOnlyScreenOn()) {
                        if (device.isScreenOn()) {
                            storeDevice(device, index);
                            discoveryListener.onDeviceDiscover(device);
                        }
                    } else {
                        storeDevice(device, index);
                        discoveryListener.onDeviceDiscover(device);
                    }
                } else if (index == -1) {
                    // 不允许重复时只回调之前没有添加到设备列表中的设备
                    if (config.isOnlyScreenOn()) {
                        if (device.isScreenOn()) {
                            storeDevice(device, index);
                            discoveryListener.onDeviceDiscover(device);
                        }
                    } else {
                        storeDevice(device, index);
                        discoveryListener.onDeviceDiscover(device);
                    }
                }
                // Logged for every accepted non-kitchen sighting, even when the rules above fire
                // no callback.
                QNLogUtils.logAndWrite("DeviceReceiver", "扫描到的设备：" + device.getMac() + "--" + device.getBluetoothName());
                break;
            case "action_start_scan":
                String scanId = intent.getStringExtra("extra_scan_id");
                // Only starts with this scan id are handled; starts from other scans leave the
                // state untouched.
                if (scanId != null && scanId.equals("qn-sdk-scan")) {
                    scanning = true;
                    devices.clear();
                    discoveryListener.onStartScan();
                    // Any stop still pending from an earlier start is removed first, so a
                    // restarted scan gets its full duration.
                    handler.removeCallbacks(stopScanTask);
                    int duration = config.getDuration();
                    // 0 means no auto-stop; any other value below 3000 ms is raised to 3000. For
                    // example, 1500 becomes 3000 and 5000 stays 5000.
                    if (duration != 0 && duration < 3000) {
                        duration = 3000;
                    }
                    if (duration != 0) {
                        handler.postDelayed(stopScanTask, duration);
                    }
                    QNLogUtils.log("DeviceReceiver", "开始扫描，清除设备缓存");
                }
                break;
            case "action_stop_scan":
                String stoppedScanId = intent.getStringExtra("extra_scan_id");
                if (stoppedScanId != null && stoppedScanId.equals("qn-sdk-scan")) {
                    devices.clear();
                    discoveryListener.onStopScan();
                    scanning = false;
                    handler.removeCallbacks(stopScanTask);
                    QNLogUtils.log("DeviceReceiver", "停止扫描，清除设备缓存");
                }
                break;
            case "action_scan_fail":
                // Unlike start and stop, a failure resets the state without checking the scan id.
                scanning = false;
                devices.clear();
                handler.removeCallbacks(stopScanTask);
                // A missing type reads as 0 and is reported; the state above has already been
                // reset even for the type that gets no callback.
                int errorCode = intent.getIntExtra("extra_scan_fail_type", 0);
                // 失败类型6不回调
                if (errorCode != 6) {
                    discoveryListener.onScanFail(errorCode);
                    QNLogUtils.companyLog("DeviceReceiver", "扫描反馈码:" + errorCode);
                }
                break;
        }
    }


    /**
     * May also be called directly; it cancels the pending timer so no second stop fires, while the
     * scanning flag and list are left for the stop broadcast to reset.
     */
    public void stopScan() {
        BleScanService.stopScan(context, "qn-sdk-scan");
        handler.removeCallbacks(stopScanTask);
    }

}
