package com.dravanex.scale.decoder;

import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

/**
 * Results a measure decoder reports while it reads the scale's frames.
 */
public interface MeasureCallback {

    /**
     * Measurement state: 5 start, 6 live weight, 7 resistance, 8 heart rate, 9 done; 20 and up
     * are the WiFi set-up states.
     */
    void onMeasureStateChange(int state);

    /**
     * Live weight in kg; the second value is the left-foot weight where the scale sends one,
     * otherwise 0.
     */
    void onGetRealTimeWeight(double weight, double second);

    /**
     * One finished measurement, as opposed to the live weights above.
     */
    void onGetData(ScaleMeasuredBean bean);

    /**
     * Stored records are delivered together as one list.
     */
    void onGetStoreData(List<ScaleMeasuredBean> list);
}
