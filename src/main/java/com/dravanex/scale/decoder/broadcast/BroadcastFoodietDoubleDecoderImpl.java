/*
 * Decodes advertising packets from a one-to-one kitchen scale and, in two-way mode, pairs with it
 * by advertising back and checking which phone the scale reports. decodeData parses the packet,
 * updates the shared ScaleInfo and decides from the echoed app MAC whether this phone holds the
 * scale. It then refreshes the reply advertisement and forwards the reading. The constructor
 * starts a 3000 ms loop on a static main-thread Handler that keeps asking QNAdvertiseManager to
 * reset its advertisement; the loop ends when the scale echoes this phone's MAC or when stopReSend
 * is called. Readings go to FoodMeasureCallback and connection changes go to
 * BroadcastManagerCallbacks.
 */
package com.dravanex.scale.decoder.broadcast;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.FoodMeasureCallback;
import com.dravanex.scale.decoder.FoodietMeaureDecoder;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.model.BaseBroadcastData;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.utils.MacUtils;

import java.util.Arrays;
import java.util.UUID;

/**
 * 一对一双函数称层的广播解析类
 */
public class BroadcastFoodietDoubleDecoderImpl extends FoodietMeaureDecoder implements AdvertiseStatusCallback {
    /**
     * Static, so every instance shares it; removeCallbacks removes only the given instance's
     * runnable.
     */
    private static Handler timeHandler = new Handler(Looper.getMainLooper());
    public static final String TAG = BroadcastFoodietDoubleDecoderImpl.class.getSimpleName();
    /**
     * Period in milliseconds between advertisement resets while waiting for the scale to echo this
     * phone.
     */
    private static final long CONNECT_RE_SEND = 3000;
    private ScaleInfo mScaleInfo;
    private FoodMeasureCallback foodMeasureCallback;
    private Context mCtx;
    /**
     * When false, no advertising or MAC matching takes place and every parsed packet counts as
     * connected.
     */
    private boolean useDoubleFunction;
    /**
     * Set to true on each accepted packet and never cleared in this class.
     */
    private boolean isConnect = false;
    private BroadcastManagerCallbacks broadcastManagerCallbacks;

    public BroadcastFoodietDoubleDecoderImpl(Context mCtx, BleScale mScale, BleUser mUser, Boolean useDoubleFunction, FoodMeasureCallback mCallback, BroadcastManagerCallbacks broadcastManagerCallbacks) {
        super(mScale, mUser, mCallback);
        this.mCtx = mCtx;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(mScale.getScaleCategory());
        foodMeasureCallback = mCallback;
        // The Boolean is unboxed here, so a null argument throws a NullPointerException.
        this.useDoubleFunction = useDoubleFunction;
        this.broadcastManagerCallbacks = broadcastManagerCallbacks;
        if (useDoubleFunction) {
            // The first reset fires 3000 ms after construction, and the runnable then reschedules
            // itself.
            timeHandler.postDelayed(reSendConnectAdvertise, CONNECT_RE_SEND);
        }
    }

    @Override
    public void decodeData(UUID serviceUUID, byte[] datas) {
    }

    @Override
    public void decodeData(byte[] bytes, ScanResult scanResult) {
        BaseBroadcastData baseBroadcastData = BaseBroadcastData.buildData(bytes, ScaleType.SCALE_BROADCAST_DOUBLE_FOODIET);
        if(baseBroadcastData == null) return ;
        // Bit 4 of byte 10 gives 0 or 1; for example, 0x12 gives 1.
        byte scaleTypeByte = bytes[10];
        int scaleType = (scaleTypeByte >> 4) & 0x01;
        mScaleInfo.setBroadCastDeviceType(scaleType);
        int unitType = baseBroadcastData.getUnitType();
        RealScaleInfoListener scaleInfoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
        if (scaleInfoListener != null && mScaleInfo != null) {
            boolean isScaleInfoChanged = mScaleInfo.getScaleUnit() != unitType;
            if (isScaleInfoChanged) {
                mScaleInfo.setScaleUnit(unitType);
                scaleInfoListener.onScaleInfo(mScaleInfo);
            }
        }
        String bleAddress = MacUtils.getMacFromHardware();
        String[] doubleMacs = bleAddress.split(":");
        // Builds the phone MAC's last three octets in reverse order, which is the form compared
        // with the app MAC the scale echoes; for example, AA:BB:CC:DD:EE:FF gives FFEEDD. Fewer
        // than six colon-separated parts would throw an ArrayIndexOutOfBoundsException.
        String matchMac = doubleMacs[5] + doubleMacs[4] + doubleMacs[3];
        QNLogUtils.logAndWrite(TAG, "scaleMac=" + baseBroadcastData.getAppMac() + ",matchMac=" + matchMac + ",phoneMac=" + Arrays.toString(doubleMacs));
        if (useDoubleFunction) {//双向广播
            if (Build.VERSION.SDK_INT >= 21) {
                if (BleUtils.isSupportAdvertiser(mCtx)) {
                    // An echoed FFFFFF or this phone's own short MAC counts as connected.
                    // onDeviceConnected is called again for every such packet, not only the first.
                    if (baseBroadcastData.getAppMac().equals(matchMac) || baseBroadcastData.getAppMac().equals("FFFFFF")) {//状态连接
                        broadcastManagerCallbacks.onDeviceConnected();
                        isConnect = true;
                        QNLogUtils.logAndWrite("一对一厨房秤已连接");
                    }
                    // Any other echoed MAC means the scale is bound to another phone: advertising
                    // stops, a disconnection is reported and the reading is discarded.
                    if (!baseBroadcastData.getAppMac().equals("FFFFFF") && !baseBroadcastData.getAppMac().equals(matchMac)) {
                        stopAdvertise();
                        QNLogUtils.logAndWrite("一对一厨房秤已被其他设备连接");
                        broadcastManagerCallbacks.onDeviceDisconnected();
                        return;
                    }
                } else {
                    // A phone that cannot advertise cannot take part in the handshake, so it is
                    // treated as connected without any MAC check.
                    broadcastManagerCallbacks.onDeviceConnected();
                    isConnect = true;
                    QNLogUtils.logAndWrite("高于5.0的Android系统但是无法发送广播的手机一对一厨房秤直接连接");
                }
            } else {
                broadcastManagerCallbacks.onDeviceConnected();
                isConnect = true;
                QNLogUtils.logAndWrite("低于5.0的Android系统一对一厨房秤直接连接");
            }
            // Only an exact match ends the reset loop; an echoed FFFFFF connects but the
            // advertisement keeps being reset.
            if (baseBroadcastData.getAppMac().equals(matchMac)) {
                timeHandler.removeCallbacks(reSendConnectAdvertise);
            }
        } else {
            broadcastManagerCallbacks.onDeviceConnected();
            isConnect = true;
        }
        double weight = baseBroadcastData.getWeight();
        boolean isPeel = baseBroadcastData.isPeel();
        boolean isNegative = baseBroadcastData.isNegative();
        boolean isOverload = baseBroadcastData.isOverload();
        boolean isSteady = baseBroadcastData.isSteady();
        scaleVersion = baseBroadcastData.getScaleVersion();
        if (useDoubleFunction) {
            if (Build.VERSION.SDK_INT >= 21) {
                BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
                // Refreshed on every two-way packet, with the configured unit passed unchanged,
                // unlike the body-fat decoder, which converts it.
                QNAdvertiseManager.getInstance(BroadcastFoodietDoubleDecoderImpl.this).advertiseFoodiet(mCtx, mScale.getMac(), mScale.getModelId(), bleScaleConfig.getScaleUnit());
            }
        }
        if (!isConnect) return;
        foodMeasureCallback.getFoodScaleData(isPeel, isNegative, isOverload, weight, scaleVersion, isSteady, scanResult, baseBroadcastData.getWeightRadio());
    }

    private Runnable reSendConnectAdvertise = new Runnable() {
        @Override
        public void run() {
            // Flags the manager to restart advertising, then reposts itself, so it keeps running
            // until it is removed.
            QNAdvertiseManager.getInstance(BroadcastFoodietDoubleDecoderImpl.this).setResetAdvertise(true);
            BroadcastFoodietDoubleDecoderImpl.timeHandler.postDelayed(reSendConnectAdvertise, CONNECT_RE_SEND);
        }
    };

    /**
     * Removes the pending connect re-send, once the scan this decoder serves has stopped.
     */
    public void stopReSend() {
        timeHandler.removeCallbacks(reSendConnectAdvertise);
    }

    public boolean stopAdvertise() {
        if (Build.VERSION.SDK_INT >= 21) {
            boolean ifsuc = QNAdvertiseManager.getInstance(BroadcastFoodietDoubleDecoderImpl.this).stop(mCtx);
            QNLogUtils.log(TAG, "stopAdvertise:" + ifsuc);
            return ifsuc;
        }
        return false;
    }

    @Override
    public void onStartSuccess() {

    }

    /**
     * When an advertisement fails to start, advertising is stopped on API 21 and above; the reset
     * loop is not cancelled here.
     */
    @Override
    public void onStartFailure() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            stopAdvertise();
        }
    }

}
