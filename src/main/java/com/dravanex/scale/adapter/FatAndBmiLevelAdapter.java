package com.dravanex.scale.adapter;

import com.dravanex.scale.model.BleScaleData;

/**
 * Turns the computed body fat and BMI into the levels a heart-rate scale shows.
 */
public interface FatAndBmiLevelAdapter {

    /**
     * Level for this record's body fat, as the scale displays it.
     */
    int getBodyfatLevel(BleScaleData data);

    int getBmiLevel(BleScaleData data);
}
