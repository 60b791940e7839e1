/*
 * Static entry points that forward connect, disconnect and Wi-Fi search requests to the shared
 * ScaleWspBleServiceManager obtained from the given Context.
 */
package com.dravanex.scale.wsp.ble;

import android.content.Context;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

public class ScaleWspBleService {
    public static void start(Context context, BleScale scale, BleUser user) {
        ScaleWspBleServiceManager.getInstance(context).startConnect(context,scale,user);
    }

    public static void stop(Context context) {
        ScaleWspBleServiceManager.getInstance(context).stopConnect();
    }

    public static void searchWifi(Context context) {
        ScaleWspBleServiceManager.getInstance(context).searchWifi();
    }
}
