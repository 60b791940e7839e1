package com.qn.device.out;

import android.bluetooth.BluetoothDevice;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.constant.QNDeviceType;

import sdk.ble.core.util.ScaleScanFilter;
import sdk.ble.core.util.SdkConstants;

/**
 * A discovered scale, built from its advertisement.
 * getDeviceType maps ScaleBleUtils.checkScaleType onto the device types the SDK switches on:
 * 100 BLE scale (also WiFi+BLE and eight-electrode BLE, told apart by the flags), 120 broadcast
 * scale (isBroadcastV2 for the unit-changeable kind), 124 one-to-one broadcast scale
 * (isBroadcastDevice), 130 kitchen scale, 140 WSP dual-mode scale, 160 height scale. Any other
 * raw type (e.g. -1 for a device that only the scan filter accepts) is passed through.
 */
public class QNBleDevice {
    private String mac;
    /**
     * Model name from the model table.
     */
    private String name;
    private String modeId;
    private String bluetoothName;
    private int rssi;
    private int deviceType;
    private boolean broadcastV2;
    private boolean broadcastDevice;
    private boolean supportWifi;
    private boolean bleEightElectro;
    private boolean yolandaDevice;
    private boolean supportEightElectrodes;
    private boolean supportBow;
    private boolean supportReadDeviceInfo;
    private boolean lefuDevice;
    /**
     * Overwritten from the advertisement in getBleDevice. It stays true for a device built by
     * fromFlutter, which reads no advertisement.
     */
    private boolean screenOn = true;

    /**
     * Fills this device from a scan result and returns it.
     */
    public QNBleDevice getBleDevice(ScanResult scanResult) {
        // Fills this instance and returns it. Calling it again on an existing device overwrites
        // its fields.
        mac = scanResult.getMac();
        modeId = ScaleBleUtils.decodeInternalModel(scanResult);
        // name is looked up from modeId, so it must be set after the model is decoded.
        name = SdkConstants.getModelInfo(modeId).getModel();
        String deviceName = scanResult.getDevice().getName();
        // The system can return a null name for a device; the advertised local name stands in.
        if (deviceName == null) {
            deviceName = scanResult.getTruthLocalName();
        }
        bluetoothName = deviceName;
        rssi = scanResult.getRssi();
        screenOn = ScaleBleUtils.decodeState(scanResult.getScanRecord());
        lefuDevice = ScaleScanFilter.isLefuDevice(scanResult);

        // The category is checked once, and every flag below derives from it. The device type
        // mapping uses the same value last.
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        // Each flag matches exactly one category, so broadcastV2 and broadcastDevice are never
        // both true.
        broadcastV2 = scaleType == ScaleType.SCALE_BROADCAST_DOUBLE;
        broadcastDevice = scaleType == ScaleType.SCALE_BROADCAST_DOUBLE_QS1;
        bleEightElectro = scaleType == ScaleType.SCALE_BLE_EIGHT_ELECTRODES;
        yolandaDevice = scaleType == ScaleType.YOLANDA_BLE_OLD;
        // WSP scales set up WiFi too.
        supportWifi = scaleType == ScaleType.SCALE_BLE_DOUBLE || scaleType == ScaleType.SCALE_BLE_DOUBLE_WSP;
        // Read for every device, not only WSP ones.
        supportEightElectrodes = ScaleBleUtils.isWspSurpportEight(scanResult);
        supportBow = ScaleBleUtils.getWspSupportBow(scanResult);
        supportReadDeviceInfo = ScaleBleUtils.isWspSupportReadDeviceInfo(scanResult);
        deviceType = toDeviceType(scaleType);
        return this;
    }

    /**
     * Folds scale categories into the SDK's device types. Several categories share one type, and
     * the flags set in getBleDevice tell them apart.
     */
    private static int toDeviceType(int scaleType) {
        switch (scaleType) {
            case ScaleType.YOLANDA_BLE_OLD:
            case ScaleType.SCALE_BLE_DEFAULT:
            case ScaleType.SCALE_BLE_FOODIET:
            case ScaleType.SCALE_BLE_EIGHT_ELECTRODES:
            case ScaleType.SCALE_BLE_DOUBLE:
                // Five BLE categories share this type.
                return QNDeviceType.SCALE_BLE_DEFAULT;
            case ScaleType.SCALE_BROADCAST_SINGLE:
            case ScaleType.SCALE_BROADCAST_DOUBLE:
                return QNDeviceType.SCALE_BROADCAST;
            case ScaleType.SCALE_BROADCAST_SINGLE_FOODIET:
            case ScaleType.SCALE_BROADCAST_DOUBLE_FOODIET:
                return QNDeviceType.SCALE_KITCHEN;
            case ScaleType.SCALE_BLE_DOUBLE_WSP:
                return QNDeviceType.SCALE_WSP;
            case ScaleType.SCALE_BROADCAST_QN_HS:
                return QNDeviceType.HEIGHT_SCALE;
            default:
                // Unknown categories keep their raw value, so callers must not assume that only
                // the listed device types occur.
                return scaleType;
        }
    }

    /**
     * Builds a device from an advertisement the app scanned itself; null when it is not a scale.
     */
    public QNBleDevice fromBroadcast(BluetoothDevice device, int rssi, byte[] scanRecord) {
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        // Wrapped in a ScanResult so the same checks and decoding as an SDK-run scan apply.
        ScanResult result = new ScanResult(device, record, rssi);
        if (!ScaleBleUtils.isQNScale(result) && !ScaleScanFilter.isLefuDevice(result)) {
            return null;
        }
        return getBleDevice(result);
    }

    /**
     * Builds a plain BLE scale from a mac and a model id, without an advertisement.
     */
    public QNBleDevice fromFlutter(String mac, String modelId) {
        // Only mac, model id, name and type are set. On a new instance rssi stays 0, the flags
        // stay false apart from screenOn, and bluetoothName stays null.
        this.mac = mac;
        this.modeId = modelId;
        this.name = SdkConstants.getModelInfo(modelId).getModel();
        // Always typed as a plain BLE scale, whatever the model; no WiFi, WSP or broadcast
        // features are detected.
        this.deviceType = QNDeviceType.SCALE_BLE_DEFAULT;
        return this;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public String getModeId() {
        return modeId;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public int getRssi() {
        return rssi;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public boolean isBroadcastV2() {
        return broadcastV2;
    }

    public boolean isBroadcastDevice() {
        return broadcastDevice;
    }

    public boolean isSupportWifi() {
        return supportWifi;
    }

    public boolean isBleEightElectro() {
        return bleEightElectro;
    }

    /**
     * The old Yolanda scale (ScaleBleUtils.checkScaleType 1), which speaks its own protocol.
     */
    public boolean isYolandaDevice() {
        return yolandaDevice;
    }

    public boolean isSupportEightElectrodes() {
        return supportEightElectrodes;
    }

    public boolean isSupportBow() {
        return supportBow;
    }

    public boolean isSupportReadDeviceInfo() {
        return supportReadDeviceInfo;
    }

    public boolean isLefuDevice() {
        return lefuDevice;
    }

    /**
     * From the advertisement's state byte; true when it is missing.
     */
    public boolean isScreenOn() {
        return screenOn;
    }

    /**
     * The model's own algorithm, used when the user's shape and goal select the automatic one.
     */
    public int getDefaultAlgorithm() {
        // Looked up from modeId on every call, so it follows the current model table.
        return SdkConstants.getModelInfo(modeId).getMethod();
    }

    @Override
    public String toString() {
        return "QNBleDevice{" + "mac='" + mac + '\'' + ", name='" + name + '\'' + ", modeId='" + modeId + '\''
                + ", bluetoothName='" + bluetoothName + '\'' + ", rssi=" + rssi + ", deviceType=" + deviceType
                + ", broadcastV2=" + broadcastV2 + ", broadcastDevice=" + broadcastDevice
                + ", supportWifi=" + supportWifi + ", bleEightElectro=" + bleEightElectro
                + ", supportEightElectrodes=" + supportEightElectrodes + ", supportBow=" + supportBow
                + ", supportReadDeviceInfo=" + supportReadDeviceInfo + ", lefuDevice=" + lefuDevice
                + ", screenOn=" + screenOn + '}';
    }
}
