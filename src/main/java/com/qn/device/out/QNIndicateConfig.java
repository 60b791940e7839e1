package com.qn.device.out;

import com.dravanex.scale.model.IndicateConfig;

/**
 * What a scale with a display shows and whether it beeps; all on by default. QNUser.toBleUser
 * hands it to the scale-side user as its IndicateConfig.
 */
public class QNIndicateConfig extends IndicateConfig {
}
