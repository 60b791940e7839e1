/*
 * Turns measurement events into in-process LocalBroadcastManager intents, each tagged with the
 * device address held by the presenter. State changes, live weights, single results, stored
 * batches and errors each use their own action string. setDeviceAddress changes the address only
 * for intents sent afterwards.
 */
package com.dravanex.scale.measure;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.ArrayList;
import java.util.List;

public class MeasurePresenter {
    private static final String TAG = "MeasurePresenter";

    protected String mDeviceAddress;
    protected Context mCtx;

    public MeasurePresenter(String address, Context ctx) {
        mDeviceAddress = address;
        mCtx = ctx;
    }

    public void onMeasureStateChange(int newState) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + newState);
        Intent intent = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", newState);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onGetRealTimeWeight(double allWeight, double leftWeight) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        // A live weight is always reported together with STATE_CONNECTED, whatever state was last
        // sent through onMeasureStateChange.
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", BleProfileServiceManager.STATE_CONNECTED);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", allWeight);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT_LEFT", leftWeight);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onGetData(ScaleMeasuredBean bean) {
        // Only a weight of exactly 0.0 is filtered; any nonzero reading passes on to generate().
        if(bean.getData().getWeight()==0.0){
            QNLogUtils.log("过滤掉为0的那些体重数据");
            return;
        }
        // The bean is replaced by what generate() returns, and a null result drops the measurement
        // without sending anything.
        bean = bean.generate();
        if (bean == null) {
            return;
        }
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", bean);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onGetStoreData(List<ScaleMeasuredBean> scaleMeasuredBeans) {
        // Null or empty batches send no intent, so receivers never see an empty store-data
        // broadcast.
        if (scaleMeasuredBeans == null || scaleMeasuredBeans.isEmpty()) {
            return;
        }
        QNLogUtils.log(TAG, "BROADCAST_GET_STORE_DATA--onGetStoreData:" + scaleMeasuredBeans.size());

        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        // The raw cast requires the list passed in to be an ArrayList instance at runtime; any
        // other List type throws ClassCastException here.
        intent.putParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS", (ArrayList) scaleMeasuredBeans);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onError(String msg, int code) {
        Intent intent = new Intent("com.dravanex.ble.BROADCAST_ERROR");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE", msg);
        intent.putExtra("com.dravanex.ble.EXTRA_ERROR_CODE", code);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public void setDeviceAddress(String mDeviceAddress) {
        this.mDeviceAddress = mDeviceAddress;
    }
}
