/*
 * Runs scale connect and disconnect as queued background work. The static start and stop methods
 * build an intent with an action, plus the scale and user extras for start, and enqueue it under
 * one job id. onHandleWork reads the action and hands the request to the ScaleBleServiceManager
 * singleton, passing the application context.
 */
package com.dravanex.scale.measure.ble;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * @Description : 该服务主要负责与秤之间的交互管理
 **/
public class ScaleBleService extends BleProfileService {

    private static final String TAG = "ScaleBleService";
    /**
     * start and stop both enqueue under this single id.
     */
    private static final int JOB_ID = 10002;

    private static final String ACTION_SCALE_BLE_START_CONNECT =
            "ACTION_SCALE_BLE_START_CONNECT";

    private static final String ACTION_SCALE_BLE_DISCONNECT =
            "ACTION_SCALE_BLE_DISCONNECT";

    /**
     * 启动当前服务
     *
     * @param context {@link Context}
     * @param scale   {@link BleScale}
     * @param user    {@link BleUser}
     * @see BleProfileService
     */
    public static void start(Context context, BleScale scale, BleUser user) {
        final Intent startIntent = new Intent(ACTION_SCALE_BLE_START_CONNECT);
        // These literal keys have to match the ones onHandleWork reads back.
        startIntent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
        startIntent.putExtra("com.dravanex.scale.constant.EXTRA_USER", user);
        enqueueWork(context, ScaleBleService.class, JOB_ID, startIntent);
    }

    /**
     * 停止连接
     *
     * @param context {@link Context}
     * @see BleProfileService
     */
    public static void stop(Context context) {
        final Intent stopIntent = new Intent(ACTION_SCALE_BLE_DISCONNECT);
        enqueueWork(context, ScaleBleService.class, JOB_ID, stopIntent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        QNLogUtils.logAndWrite(TAG, "onHandleWork:" + intent.getAction());
        // Work without an action is logged and then ignored.
        if (null == intent.getAction()) {
            return;
        }
        // An action other than these two falls through and does nothing.
        switch (intent.getAction()) {
            case ACTION_SCALE_BLE_START_CONNECT:
                // Read back with getParcelableExtra under the same keys that start used.
                BleUser bleUser = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER");
                BleScale bleScale = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_SCALE");

                ScaleBleServiceManager
                        .getInstance(getApplicationContext())
                        .startConnect(getApplicationContext(), bleScale, bleUser);

                break;

            case ACTION_SCALE_BLE_DISCONNECT:

                ScaleBleServiceManager
                        .getInstance(getApplicationContext())
                        .stopConnect();

                break;
        }
    }
}
