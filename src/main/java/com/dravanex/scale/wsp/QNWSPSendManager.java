/*
 * Turns scale commands into in-process broadcasts. Each public method picks a numeric command code
 * and an optional payload, and a matching sendCmd overload packs them into an Intent with action
 * "action_send_wsp_cmd". That Intent goes out through LocalBroadcastManager, so only receivers in
 * this app's process that are registered for the action get it. One shared instance keeps the
 * Context used to reach the broadcast manager.
 */
package com.dravanex.scale.wsp;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

public class QNWSPSendManager {
    private Context context;

    private static QNWSPSendManager ourInstance;

    /**
     * Only the first call's Context is stored. Later calls ignore their argument and return the
     * same instance.
     */
    public static QNWSPSendManager getInstance(Context context) {
        if (null == ourInstance) {
            ourInstance = new QNWSPSendManager(context);
        }
        return ourInstance;
    }

    private QNWSPSendManager(Context context) {
        this.context = context;
    }

    /**
     * Every overload stores the command code under "extra_wsp_cmd_type" and the payload under the
     * caller's key. A receiver must read the payload with the getter for the type sent here, for
     * example getDoubleExtra for 818 or getLongExtra for the second value of 819.
     */
    private <T extends Parcelable> void sendCmd(int cmdType, String type, T data) {
        Intent intent = new Intent("action_send_wsp_cmd");
        intent.putExtra("extra_wsp_cmd_type", cmdType);
        intent.putExtra(type, data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private <T extends Parcelable> void sendCmd(int cmdType, String type, ArrayList<T> data) {
        Intent intent = new Intent("action_send_wsp_cmd");
        intent.putExtra("extra_wsp_cmd_type", cmdType);
        intent.putParcelableArrayListExtra(type, data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void sendCmd(int cmdType, String type, int data) {
        Intent intent = new Intent("action_send_wsp_cmd");
        intent.putExtra("extra_wsp_cmd_type", cmdType);
        intent.putExtra(type, data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void sendCmd(int cmdType, String type, double data) {
        Intent intent = new Intent("action_send_wsp_cmd");
        intent.putExtra("extra_wsp_cmd_type", cmdType);
        intent.putExtra(type, data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Carries only the command code, for commands such as 817 that need no payload.
     */
    private void sendCmd(int cmdType) {
        Intent intent = new Intent("action_send_wsp_cmd");
        intent.putExtra("extra_wsp_cmd_type", cmdType);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Puts an int and a long under two keys in one broadcast, so the receiver gets both values
     * together.
     */
    private void sendCmd(int cmdType, String extraType, int data,String extraType1, long data1) {
        Intent intent = new Intent("action_send_wsp_cmd");
        intent.putExtra("extra_wsp_cmd_type", cmdType);
        intent.putExtra(extraType, data);
        intent.putExtra(extraType1, data1);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void notifyScaleDelayDisconnect() {
        sendCmd(817);
    }

    public void updateScaleMeasureRecord(double measureResultWeight) {
        // The weight travels as a double. Reading it with getIntExtra would return the default
        // instead.
        sendCmd(818, "EXTRA_TYPE_UPDATE_MEASURE_RECORD", measureResultWeight);
    }

    public void startOTA(int ota_version, long ota_time) {
        // The version goes in as an int and the time as a long.
        sendCmd(819, "EXTRA_TYPE_START_OTA_VERSION", ota_version,"EXTRA_TYPE_START_OTA_OTHER",ota_time);
    }
}
