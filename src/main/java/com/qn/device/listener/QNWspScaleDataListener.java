package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNUser;

/**
 * Extra results of WSP dual-mode scales; pass one to setDataListener to receive them.
 */
public interface QNWspScaleDataListener extends QNScaleDataListener {
    /**
     * The user carries the index the scale assigned.
     */
    void wspRegisterUserComplete(QNBleDevice device, QNUser user);

    /**
     * success is false when the location sync did not succeed; no other data comes with it.
     */
    void wspLocationSyncStatus(QNBleDevice device, boolean success);

    /**
     * @param sn the scale's serial number, may be null
     */
    void wspReadSnComplete(QNBleDevice device, String sn);
}
