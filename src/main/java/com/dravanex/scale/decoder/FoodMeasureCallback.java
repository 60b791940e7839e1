/*
 * Callback contract for food scales, adding a decoded weight reading and a scan notification to
 * MeasureCallback.
 */
package com.dravanex.scale.decoder;

import com.dravanex.qnble.scanner.ScanResult;

public interface FoodMeasureCallback extends MeasureCallback {

    void getFoodScaleData(boolean isPeel, boolean isNegative, boolean isOverload, double weight, int scaleVersion, boolean isStable, ScanResult result, double weightRatio);

    void onScanScale(ScanResult result);
}
