/*
 * Each call looks up the manager through the given context, so callers keep no reference between
 * start and stop.
 */
package com.dravanex.scale.measure.broadcast;

import android.content.Context;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * Static front end that forwards to the ScaleBroadcastServiceManager singleton.
 */
public class ScaleBroadcastService {

    /**
     * The scale, user and notCheckGPS flag go to the manager unchanged.
     */
    public static void start(Context context, BleScale scale, BleUser user, boolean notCheckGPS) {
        ScaleBroadcastServiceManager.getInstance(context).startConnect(scale, user, notCheckGPS);
    }

    public static void stop(Context context) {
        ScaleBroadcastServiceManager.getInstance(context).stopConnect();
    }
}
