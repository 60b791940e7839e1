package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNScaleData;
import com.qn.device.out.QNScaleStoreData;

import java.util.List;

/**
 * Measurement results and scale events.
 */
public interface QNScaleDataListener {
    /**
     * Live weight in kg while the reading is not steady.
     */
    void onGetUnsteadyWeight(QNBleDevice device, double weight);

    /**
     * Unlike onGetUnsteadyWeight, this carries a full QNScaleData rather than only a weight.
     */
    void onGetScaleData(QNBleDevice device, QNScaleData data);

    /**
     * Stored readings come as one list per call, not as one callback each.
     */
    void onGetStoredScale(QNBleDevice device, List<QNScaleStoreData> storedDataList);

    /**
     * Battery level as the scale reports it.
     */
    void onGetElectric(QNBleDevice device, int electric);

    /**
     * Measuring state, one of the QNScaleStatus values.
     */
    void onScaleStateChange(QNBleDevice device, int status);

    /**
     * Scale event: 1 setting WiFi, 2 WiFi ok, 3 WiFi failed, 4/5 register ok/failed,
     * 6/7 visit ok/failed, 8/9 delete ok/failed, 10/11 user info sync ok/failed.
     */
    void onScaleEventChange(QNBleDevice device, int scaleEvent);
}
