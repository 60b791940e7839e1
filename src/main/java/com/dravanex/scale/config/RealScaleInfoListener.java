package com.dravanex.scale.config;

import com.dravanex.scale.model.ScaleInfo;

/**
 * Receives what a scale reports about itself (category, unit, versions).
 */
public interface RealScaleInfoListener {

    /**
     * Called only while a listener is set in RealScaleInfoManager.
     */
    void onScaleInfo(ScaleInfo info);
}
