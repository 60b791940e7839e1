package com.dravanex.scale.adapter;

import com.dravanex.scale.model.BleScaleData;

/**
 * Levels 1 low, 2 normal, 3 high, 4 very high; 0 when the value was not computed.
 * BMI: the WHO adult classes (under 18.5, 18.5 to 25, 25 to 30, 30 and over).
 * Body fat: the adult (20 to 39 years) ranges of Gallagher et al., Am J Clin Nutr 2000
 * (men under 8, 8 to 20, 20 to 25, 25 and over; women under 21, 21 to 33, 33 to 39, 39 and
 * over) with each bound taken midway between men and women, as the record carries no gender:
 * under 14.5, 14.5 to 26.5, 26.5 to 32, 32 and over.
 */
public class DefaultFatAndBmiLevelAdapter implements FatAndBmiLevelAdapter {

    public DefaultFatAndBmiLevelAdapter() {
    }

    @Override
    public int getBodyfatLevel(BleScaleData data) {
        return level(data.getBodyfat(), 14.5, 26.5, 32);
    }

    @Override
    public int getBmiLevel(BleScaleData data) {
        return level(data.getBmi(), 18.5, 25, 30);
    }

    /**
     * Zero or less means not computed and gives 0. Each bound belongs to the higher level: BMI
     * 25.0 gives 3, 24.9 gives 2.
     */
    private static int level(double value, double normalFrom, double highFrom, double veryHighFrom) {
        if (value <= 0) {
            return 0;
        }
        if (value < normalFrom) {
            return 1;
        }
        if (value < highFrom) {
            return 2;
        }
        if (value < veryHighFrom) {
            return 3;
        }
        return 4;
    }
}
