package com.dravanex.heightscale.model;

import com.dravanex.scale.model.WSPWiFIInfo;

/**
 * The WiFi network and server settings sent to a height scale during WiFi setup: the same
 * settings a WSP scale takes.
 */
public class HeightScaleWiFIInfo extends WSPWiFIInfo {
}
