/*
 * Background work entry point that turns start and stop requests into calls on the shared
 * ScaleLefuBleServiceManager. start packs the scale and user into an intent, and stop sends a bare
 * action. Both are enqueued under the same job id, and onHandleWork reads the action back and
 * dispatches it.
 */
package com.dravanex.scale.other.lefu.ble;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * 乐福蓝牙服务
 */

public class ScaleLefuBleService extends BleProfileService {

    private static final String TAG = ScaleLefuBleService.class.getSimpleName();
    /**
     * start and stop share this id, so both requests go through the same work queue.
     */
    private static final int JOB_ID = 10012;

    private static final String ACTION_SCALE_BLE_START_CONNECT = "ACTION_SCALE_BLE_START_CONNECT";
    private static final String ACTION_SCALE_BLE_DISCONNECT = "ACTION_SCALE_BLE_DISCONNECT";

    /**
     * 开启连接链接服务
     *
     * @param context   上下文
     * @param bleScale  秤数据
     * @param bleUser   用户数据
     */
    public static void start(Context context, BleScale bleScale, BleUser bleUser) {
        Intent intent = new Intent(ACTION_SCALE_BLE_START_CONNECT);
        // These extra keys must match the ones read in onHandleWork, or the manager receives null
        // and disconnects instead of connecting.
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", bleScale);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER", bleUser);
        enqueueWork(context, ScaleLefuBleService.class, JOB_ID, intent);
    }

    /**
     * 停止链接服务
     */
    public static void stop(Context context) {
        Intent intent = new Intent(ACTION_SCALE_BLE_DISCONNECT);
        enqueueWork(context, ScaleLefuBleService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        QNLogUtils.logAndWrite(TAG, "onHandleWork:" + intent.getAction());
        // An intent without an action is logged and then dropped.
        if (null == intent.getAction()) {
            return;
        }
        switch (intent.getAction()) {
            case ACTION_SCALE_BLE_START_CONNECT:
                BleUser bleUser = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER");
                BleScale bleScale = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_SCALE");
                // The manager is created with, and connects using, the application context.
                ScaleLefuBleServiceManager.getInstance(getApplicationContext())
                        .startConnect(getApplicationContext(), bleScale, bleUser);
                break;
            case ACTION_SCALE_BLE_DISCONNECT:
                ScaleLefuBleServiceManager.getInstance(getApplicationContext()).stopConnect();
                break;
            default:
                break;
        }
    }


}
