package com.dravanex.heightscale.ble;

/**
 * Takes a built command frame and queues it for writing to the height scale.
 */
public interface AddCmd {

    /**
     * Each call passes one whole frame.
     */
    void addCmd(byte[] cmd);
}
