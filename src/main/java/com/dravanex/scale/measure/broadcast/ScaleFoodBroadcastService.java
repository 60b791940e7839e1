/*
 * Static entry points that forward food-scale scan start and stop to the
 * ScaleFoodBroadcastServiceManager singleton, creating it on first use.
 */
package com.dravanex.scale.measure.broadcast;

import android.content.Context;

public class ScaleFoodBroadcastService {

    private static final String TAG = ScaleFoodBroadcastService.class.getSimpleName();
    private static final int JOB_ID = 10005;

    private static final String ACTION_FOOD_BROADCAST_START_CONNECT = "ACTION_FOOD_BROADCAST_START_CONNECT";
    private static final String ACTION_FOOD_BROADCAST_DISCONNECT = "ACTION_FOOD_BROADCAST_DISCONNECT";

    private static final String EXTRA_USE_DOUBLE_FUNTION = "EXTRA_USE_DOUBLE_FUNTION";

    /**
     * The Boolean is unboxed into startFoodScan's boolean, so passing null throws
     * NullPointerException.
     */
    public static void startFoodScan(Context context, Boolean useDoubleFunction){
        ScaleFoodBroadcastServiceManager.getInstance(context).startFoodScan(useDoubleFunction);
    }

    /**
     * With no live manager, this first creates one (registering its receiver) and then tears it
     * down.
     */
    public static void stopFoodScan(Context context){
        ScaleFoodBroadcastServiceManager.getInstance(context).stopFoodScan();
    }
}
