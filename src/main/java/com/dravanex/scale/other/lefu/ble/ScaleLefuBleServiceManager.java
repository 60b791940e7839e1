/*
 * Links the Lefu connection, the decoder and the measurement presenter, kept as one shared
 * instance. startConnect stores the user and scale, points the presenter at the scale's address
 * and starts the connection. Each onDeviceConnected creates a fresh decoder, and incoming bytes
 * reach it through onReceiveData. Its callbacks are relayed back out: writes go to the BLE
 * manager, state, weights and results go to the presenter, and the stable weight goes out as a
 * local broadcast. onDestroy clears the decoder, disconnects, tells the presenter about the
 * disconnect and drops the shared instance.
 */
package com.dravanex.scale.other.lefu.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.ScaleServiceManagerCallBack;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;
import java.util.UUID;

/**
 * 乐福体脂秤服务管理器
 */
public class ScaleLefuBleServiceManager extends BleProfileServiceManager implements
        ScaleLefuBleManager.ScaleBleManagerCallback, LefuDecoderCallback, ScaleServiceManagerCallBack {

    private static final String TAG = ScaleLefuBleServiceManager.class.getSimpleName();

    private static ScaleLefuBleServiceManager instance;

    private BleUser mUser;

    private BleScale mScale;

    private MeasurePresenter mPresenter;

    private LefuDecoderImpl mDecoder;

    /**
     * Lazily creates the shared instance; after onDestroy resets it, the next call builds a new
     * manager with no user, scale or presenter.
     */
    protected static ScaleLefuBleServiceManager getInstance(Context mContext) {
        if (null == instance) {
            instance = new ScaleLefuBleServiceManager(mContext);
        }
        return instance;
    }

    private ScaleLefuBleServiceManager(Context mContext) {
        super(mContext);
    }

    private ScaleLefuBleManager mBleManager;

    @Override
    protected BleManager initializeManager() {
        if (mBleManager == null) {
            mBleManager = new ScaleLefuBleManager(mContext);
        }
        return mBleManager;
    }

    @Override
    public void startConnect(Context context, BleScale bleScale, BleUser bleUser) {
        // A missing user or scale tears down instead: a full onDestroy if no BLE manager was built
        // yet, otherwise only a disconnect.
        if (bleUser == null || bleScale == null) {
            if (mBleManager == null) {
                QNLogUtils.logAndWrite(TAG, "mBleManager为空断开连接");
                onDestroy();
            } else {
                mBleManager.disconnect();
            }
            QNLogUtils.logAndWrite(TAG, "bleUser=" + bleUser + ",bleScale=" + bleScale);
            return;
        }
        mUser = bleUser;
        mScale = bleScale;
        mDeviceAddress = bleScale.getMac();
        // The presenter survives reconnects within one instance and is only retargeted to the new
        // address.
        if (mPresenter == null) {
            mPresenter = new MeasurePresenter(mDeviceAddress, mContext);
        } else {
            mPresenter.setDeviceAddress(mDeviceAddress);
        }

        super.onStart(mDeviceAddress);
    }

    @Override
    public void stopConnect() {
        onDestroy();
    }


    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // A new decoder per connection resets its unit-sent flag and last stable frame, so the
        // unit command is sent again after reconnecting.
        mDecoder = new LefuDecoderImpl(mScale, mUser, this);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        // Data arriving before a connection or after onDestroy is dropped.
        if (mDecoder == null) {
            return;
        }
        QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(characteristic.getValue()));
        mDecoder.decode(characteristic.getUuid(), characteristic.getValue());
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onDestroy() {
        // Clearing the decoder first makes data frames that arrive during teardown be ignored.
        mDecoder = null;
        if (null != mScale
                && mScale.getScaleCategory() == ScaleType.SCALE_BLE_DOUBLE) {
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(null);
        }
        if (null != mBleManager && mConnected) {
            mBleManager.disconnect();
        }
        mConnected = false;
        // The presenter gets the disconnect state before it is released below.
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(STATE_DISCONNECTED);
        }
        mDeviceAddress = null;
        mPresenter = null;
        QNLogUtils.logAndWrite("秤连接服务onDestroy");
        super.onDestroy();
        // Reset last, so later getInstance calls create a fresh manager.
        instance = null;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onWriteScaleData(UUID uuid, byte[] data) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(data));
        mBleManager.writeScaleData(data);
    }

    @Override
    public void onMeasureStateChange(int state) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + state);
        // State changes reported while not connected are not forwarded.
        if (!mConnected) {
            return;
        }
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(state);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double otherData) {
        if (mPresenter != null) {
            mPresenter.onGetRealTimeWeight(weight, otherData);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean bean) {
        if (mPresenter != null) {
            mPresenter.onGetData(bean);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> storeBeanList) {
        if (mPresenter != null) {
            mPresenter.onGetStoreData(storeBeanList);
        }
    }

    @Override
    public void getStableWeightData(double weight) {
        // Sent locally with the device address, so receivers can tell which scale the stable
        // weight came from.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.STABLE_WEIGHT", weight);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

}
