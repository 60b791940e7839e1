/*
 * Runs height-scale connect and disconnect requests as background work. start and stop wrap a
 * request in an intent with an action and extras and enqueue it under the same JOB_ID.
 * onHandleWork reads the action back and hands the request to the HeightScaleBleServiceManager
 * singleton.
 */
package com.dravanex.heightscale.ble;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * 身高一体机连接后台服务类
 */

public class HeightScaleBleService extends JobIntentService {
    private static final String TAG = "HeightScaleBleService";


    /**
     * Both start and stop enqueue under this id. JobIntentService expects one id for each service
     * class.
     */
    private final static int JOB_ID = 10009;

    private static final String ACTION_HEIGHT_SCALE_BLE_START_CONNECT = "ACTION_HEIGHT_SCALE_BLE_START_CONNECT";
    private static final String ACTION_HEIGHT_SCALE_BLE_DISCONNECT = "ACTION_HEIGHT_SCALE_BLE_DISCONNECT";

    /**
     * 开启扫描、连接、测量
     */
    public static void start(Context context, BleScale bleScale, BleUser bleUser) {
        Intent intent = new Intent(ACTION_HEIGHT_SCALE_BLE_START_CONNECT);
        // Read back under the same keys in onHandleWork with getParcelableExtra.
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", bleScale);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER", bleUser);
        enqueueWork(context, HeightScaleBleService.class, JOB_ID, intent);

    }


    /**
     * 断开连接
     */
    public static void stop(Context context) {
        Intent intent = new Intent(ACTION_HEIGHT_SCALE_BLE_DISCONNECT);
        enqueueWork(context, HeightScaleBleService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        QNLogUtils.logAndWrite(TAG, "onHandleWork:" + intent.getAction());
        // An intent without an action is logged and then ignored.
        if (null == intent.getAction()) {
            return;
        }
        switch (intent.getAction()) {
            case ACTION_HEIGHT_SCALE_BLE_START_CONNECT:
                BleUser bleUser = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER");
                BleScale bleScale = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_SCALE");
                // If either extra is missing, startConnect disconnects instead of connecting. The
                // application context is passed, which outlives this service instance.
                HeightScaleBleServiceManager.getInstance(getApplicationContext()).startConnect(getApplicationContext(), bleScale, bleUser);
                break;
            case ACTION_HEIGHT_SCALE_BLE_DISCONNECT:
                HeightScaleBleServiceManager.getInstance(getApplicationContext()).stopConnect();
                break;
            default:
                break;
        }
    }
}
