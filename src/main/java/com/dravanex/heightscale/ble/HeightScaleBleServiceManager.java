/*
 * Links HeightScaleBleManager, the decoder and the presenter for one height scale at a time, as a
 * singleton. startConnect stores the scale, user and address, prepares the presenter and starts
 * the connection. onDeviceConnected builds a decoder and registers it. After that, received bytes
 * go to the decoder, and its callbacks either reach the presenter or go out as local broadcasts.
 * Bytes the decoder wants to send go back into the manager's command queue. onDestroy tears
 * everything down and clears the singleton, so the next getInstance builds a new one.
 */
package com.dravanex.heightscale.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.heightscale.config.HeightScaleDecoderManager;
import com.dravanex.heightscale.decoder.HeightScaleDecoderCallBack;
import com.dravanex.heightscale.decoder.HeightScaleDecoderImpl;
import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.ScaleServiceManagerCallBack;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;
import java.util.UUID;

/**
 * 呈上启下身高一体机ServiceManager
 * 1.连接蓝牙设备HeightScaleBleManager
 * 2.解析数据，处理decoder，返回信息
 */
public class HeightScaleBleServiceManager extends BleProfileServiceManager implements HeightScaleBleManager.ScaleBleManagerCallback, HeightScaleDecoderCallBack, ScaleServiceManagerCallBack {

    private static final String TAG = "HeightScaleBleServiceManager";

    /**
     * Created lazily and set back to null at the end of onDestroy.
     */
    private static HeightScaleBleServiceManager instance;

    private HeightScaleBleManager mBleManager;

    private BleUser mUser;
    private BleScale mScale;
    private MeasurePresenter mPresenter;
    private HeightScaleDecoderImpl mDecoder;

    /**
     * 单例
     */
    protected static HeightScaleBleServiceManager getInstance(Context mContext) {
        // The context is used only when the instance is created. Later calls ignore it until
        // onDestroy clears the instance.
        if (null == instance) {
            instance = new HeightScaleBleServiceManager(mContext);
        }
        return instance;
    }



    /**
     * 创建ScaleBleManagerCallback对象，context用来connect
     */
    private HeightScaleBleServiceManager(Context context) {
        super(context);
    }

    @Override
    protected BleManager initializeManager() {
        // The same manager is returned on repeated calls, so its write queue and characteristics
        // stay with one object.
        if (null == mBleManager) {
            mBleManager = new HeightScaleBleManager(mContext);
        }
        return mBleManager;
    }

    @Override
    public void startConnect(Context context, BleScale scale, BleUser user) {
        // A missing scale or user stores nothing. It disconnects an existing manager, or tears
        // down the whole singleton when no manager exists yet.
        if (null == user || null == scale) {
            if (null == mBleManager) {
                QNLogUtils.logAndWrite(TAG, "mBleManager为空断开连接");
                onDestroy();
            } else {
                mBleManager.disconnect();
            }
            QNLogUtils.logAndWrite(TAG, "bleUser=" + user + ",bleScale=" + scale);
            return;
        }
        mUser = user;
        mScale = scale;
        mDeviceAddress = scale.getMac();
        // The presenter is kept across connects and only pointed at the new address.
        if (null == mPresenter) {
            mPresenter = new MeasurePresenter(mDeviceAddress, mContext);
        } else {
            mPresenter.setDeviceAddress(mDeviceAddress);
        }
        // mDeviceAddress must be set before onStart, which connects to that address.
        super.onStart(mDeviceAddress);
    }

    @Override
    public void stopConnect() {
        onDestroy();
    }

    /**
     * manage连接成功回调
     */
    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // A new decoder for each connection, built from the scale and user stored by startConnect.
        mDecoder = new HeightScaleDecoderImpl(mScale, mUser, this);
        HeightScaleDecoderManager.getInstance().setHeightScaleWifiDecoder(mDecoder);
    }

    /**
     * 收到蓝牙数据，写入decoder
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        // Data that arrives before onDeviceConnected or after onDestroy finds no decoder and is
        // dropped.
        if (null == mDecoder) {
            return;
        }
        QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(characteristic.getValue()));
        mDecoder.decode(characteristic.getUuid(), characteristic.getValue());
    }

    /**
     * 关闭蓝牙连接
     */
    @Override
    public void onDestroy() {
        // The decoder is cleared first, so a late onReceiveData drops its data instead of decoding
        // it.
        mDecoder = null;
        if (null != mScale) {
            HeightScaleDecoderManager.getInstance().setHeightScaleWifiDecoder(null);
        }
        // The manager is told to disconnect only while mConnected is set.
        if (null != mBleManager && mConnected) {
            mBleManager.disconnect();
        }
        mConnected = false;
        if (null != mPresenter) {
            // The presenter hears about the disconnect before it is released.
            mPresenter.onMeasureStateChange(STATE_DISCONNECTED);
        }
        mDeviceAddress = null;
        mPresenter = null;
        QNLogUtils.logAndWrite("身高一体机连接服务onDestroy");
        super.onDestroy();
        // The singleton is cleared last, after the base teardown.
        instance = null;
    }

    /**
     * @param newState
     * @Describe 测量状态
     */
    @Override
    public void onMeasureStateChange(int newState) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + newState);
        // State changes from the decoder are ignored while not connected.
        if (!mConnected) {
            return;
        }
        if (null != mPresenter) {
            mPresenter.onMeasureStateChange(newState);
        }
    }

    /**
     * 获取实时重量
     */
    @Override
    public void onGetRealTimeWeight(double allWeight, double leftWeight) {
        if (null != mPresenter) {
            mPresenter.onGetRealTimeWeight(allWeight, leftWeight);
        }
    }

    /**
     * @param bean
     */
    @Override
    public void onGetData(ScaleMeasuredBean bean) {
        if (null != mPresenter) {
            mPresenter.onGetData(bean);
        }
    }


    /**
     * 获取存储数据
     */
    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> scaleMeasuredBeans) {
        if (null != mPresenter) {
            mPresenter.onGetStoreData(scaleMeasuredBeans);
        }
    }

    /**
     * 写入数据
     */
    @Override
    public void onWriteScaleData(UUID uuid, byte[] data) {
        if (null != mBleManager) {
            // Goes through addCmd, so writes from the decoder are sent one at a time. The uuid is
            // not used, and every write goes to the one write characteristic.
            mBleManager.addCmd(data);
        }
    }

    @Override
    public void readBattery(UUID uuid) {

    }

    @Override
    public void onGetBatteryInfo(int battery) {
        // A local broadcast carrying the battery level and the device address.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        intent.putExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", battery);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * 是否为心率秤
     *
     * @param isHeartRate
     */
    @Override
    public void isHeartRateScale(boolean isHeartRate) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_DATA");
        // Only the flag is attached, with no device address.
        intent.putExtra("com.dravanex.scale.constant.IS_SUPPORT_HEART_DATA", isHeartRate);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * 稳定体重数据
     */
    @Override
    public void getStableWeightData(double weight) {
        // Only the device address is attached to this action.
        Intent stable = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
        stable.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(stable);
    }


    /**
     * 测量时的实时高度
     */
    @Override
    public void getRealTimeHeight(double height) {
        Intent i = new Intent("com.dravanex.heightscale.ACTION_REAL_TIME_HEIGHT");
        i.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        // Receivers get the height together with the address of the device that measured it.
        i.putExtra("com.dravanex.heightscale.EXTRA_REAL_TIME_HEIGHT", height);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }

    /**
     * 测量身高失败
     */
    @Override
    public void getRealTimeHeightFail() {
        Intent i = new Intent("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        // Only the device address is attached to the failure action.
        i.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }


}
