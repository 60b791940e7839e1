package com.dravanex.scale.config;

import com.dravanex.scale.model.ScaleMeasuredBean;

/**
 * Corrects the measured resistances before body values are computed; returns the same or a
 * corrected bean.
 */
public interface ResistanceAdjust {

    /**
     * Returns the bean itself when nothing needs correcting.
     */
    ScaleMeasuredBean adjustResistance(ScaleMeasuredBean bean);

    /**
     * Eight-electrode variant with the same contract.
     */
    ScaleMeasuredBean bleEightElectrodesAdjustResistance(ScaleMeasuredBean bean);
}
