package com.dravanex.scale.wsp.ble;

import com.dravanex.scale.model.WspCmd;

/**
 * Takes a built WSP command and queues it for writing to the scale.
 */
public interface AddWSPCmd {

    /**
     * A command with null data stands for a read or an indication switch, not a write.
     */
    void addWspCmd(WspCmd wspCmd);
}
