/*
 * Keeps the latest state of one kitchen scale from its advertisements: buildData copies the
 * address, model id, name and signal strength from a scan result, then decodes the reading with
 * BaseBroadcastData, and the getters read those fields back. One instance is meant to be refilled
 * by each new advertisement, and it keeps no reference to the scan result itself.
 */
package com.qn.device.out;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.model.BaseBroadcastData;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * A kitchen scale and the reading in its advertisement (types 123 and 125).
 */
public class QNBleKitchenDevice {
    private String mac;
    private String modeId;
    private String bluetoothName;
    private int rssi;
    /**
     * The weight as the scale sends it, in its display unit's smallest step (no ratio applied).
     */
    private double weight;
    /**
     * The scale's unit code from the advertisement.
     */
    private int unit;
    /**
     * These flags are copied unchanged from the decoded broadcast and stay false, like weight and
     * unit at zero, until a reading has parsed.
     */
    private boolean peel;
    private boolean negative;
    private boolean overload;
    private boolean steady;
    private int scaleVersion;

    /**
     * Fills the device from a scan result. The reading stays unchanged when the advertisement
     * carries none that parses.
     */
    public void buildData(ScanResult scanResult) {
        mac = scanResult.getMac();
        modeId = ScaleBleUtils.decodeInternalModel(scanResult);
        String deviceName = scanResult.getDevice().getName();
        // The system's cached device name can be null, so the local name from the advertisement is
        // used instead.
        if (deviceName == null) {
            deviceName = scanResult.getTruthLocalName();
        }
        bluetoothName = deviceName;
        rssi = scanResult.getRssi();

        // Uses the raw scale type, not a mapped device type as QNBleDevice does.
        int type = ScaleBleUtils.checkScaleType(scanResult);
        BaseBroadcastData data = BaseBroadcastData.buildData(scanResult.getScanRecord().getBytes(), type);
        // The identity fields are already set by now, so after this return the object pairs the
        // new address and signal strength with the previous reading.
        if (data == null) {
            return;
        }
        weight = data.getWeight();
        unit = data.getUnitType();
        peel = data.isPeel();
        negative = data.isNegative();
        overload = data.isOverload();
        steady = data.isSteady();
        scaleVersion = data.getScaleVersion();
    }

    public String getMac() {
        return mac;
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

    public double getWeight() {
        return weight;
    }

    public int getUnit() {
        return unit;
    }

    public boolean isPeel() {
        return peel;
    }

    public boolean isNegative() {
        return negative;
    }

    public boolean isOverload() {
        return overload;
    }

    public boolean isSteady() {
        return steady;
    }

    public int getScaleVersion() {
        return scaleVersion;
    }

    @Override
    public String toString() {
        return "QNBleKitchenDevice{" + "mac='" + mac + '\'' + ", modeId='" + modeId + '\''
                + ", bluetoothName='" + bluetoothName + '\'' + ", rssi=" + rssi + ", weight=" + weight
                + ", unit=" + unit + ", peel=" + peel + ", negative=" + negative + ", overload=" + overload
                + ", steady=" + steady + ", scaleVersion=" + scaleVersion + '}';
    }
}
