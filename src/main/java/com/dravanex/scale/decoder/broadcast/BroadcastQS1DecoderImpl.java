/*
 * Decodes one-to-one broadcast packets in the SCALE_BROADCAST_DOUBLE_QS1 layout and runs a pairing
 * handshake through the phone's own advertising. Each packet is parsed and matched against the
 * last three octets of the phone's MAC to decide whether this phone holds the scale or another
 * phone does. It is answered by re-advertising the current unit and store state, then routed to
 * the MeasureCallback as stored history, a finished steady measurement, or a live weight. Two
 * Runnables on a shared main-thread Handler keep re-advertising until their stop condition, and
 * stopReSend removes both when the session ends.
 */
package com.dravanex.scale.decoder.broadcast;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.model.BaseBroadcastData;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.MacUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 一对一广播解码
 */
public class BroadcastQS1DecoderImpl extends MeasureDecoder implements AdvertiseStatusCallback {
    private static final String TAG = "BroadcastQS1DecoderImpl";
    private Context mCtx;
    private BroadcastManagerCallbacks broadcastManagerCallbacks;

    /**
     * Measure code of the last steady result delivered; it starts at 0 and is used to drop repeats
     * of the same measurement.
     */
    private int lastMeasureCode;
    /**
     * Stored-history records gathered across packets until the batch is delivered; copy-on-write,
     * so the loops in getMaxTime and changeStoreDataTime iterate a fixed snapshot.
     */
    private CopyOnWriteArrayList<ScaleMeasuredBean> storeList = new CopyOnWriteArrayList<>();
    /**
     * Send count of the last stored record taken, compared with each packet's count to skip
     * retransmitted copies; it is kept across batches.
     */
    private int currentCount;
    /**
     * List handed to onGetStoreData; the same object is cleared and refilled from storeList on
     * every delivery.
     */
    private List<ScaleMeasuredBean> finalResult = new ArrayList<>();
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Whether this phone is treated as the scale's partner; only packets arriving while it is true
     * reach the measurement branches.
     */
    private boolean isConnect = false;

    /**
     * Sent to RealScaleInfoListener; the version fields are refreshed on every packet, but a
     * report goes out only when the unit changes.
     */
    private ScaleInfo mScaleInfo;

    public BroadcastQS1DecoderImpl(Context ctx, BleScale scale,
                                   BleUser user, MeasureCallback callback, BroadcastManagerCallbacks broadcastManagerCallbacks) {
        super(scale, user, callback);
        this.mCtx = ctx;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(scale.getScaleCategory());
        this.broadcastManagerCallbacks = broadcastManagerCallbacks;
        // The connect re-advertise loop starts here and runs every 3 s until a packet carries this
        // phone's MAC or the session stops (stopReSend).
        timeHandler.postDelayed(reSendConnectAdvertise, CONNECT_RE_SEND);
    }

    /**
     * Static, so every decoder instance posts to the same main-thread queue; removeCallbacks with
     * an instance's Runnable still removes only that instance's loop.
     */
    private static Handler timeHandler = new Handler(Looper.getMainLooper());
    private static final long CONNECT_RE_SEND = 3000;
    private static final long STORE_DATA_SEND = 2000;
    /**
     * Restarts the advertisement every 3 s by rescheduling itself; below API 21 it does nothing
     * and does not repost, so the loop ends after one run.
     */
    private Runnable reSendConnectAdvertise = new Runnable() {
        @Override
        public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                QNAdvertiseManager.getInstance(BroadcastQS1DecoderImpl.this).setResetAdvertise(true);
                timeHandler.postDelayed(this, CONNECT_RE_SEND);
            }
        }
    };
    /**
     * Same restart loop at 2 s for stored-data transfer; decodeData removes and reposts it on
     * every store packet, so it fires only after 2 s with no store packet.
     */
    private Runnable reSendStoreAdvertise = new Runnable() {
        @Override
        public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                QNAdvertiseManager.getInstance(BroadcastQS1DecoderImpl.this).setResetAdvertise(true);
                timeHandler.postDelayed(this, STORE_DATA_SEND);
            }
        }
    };

    /**
     * Removes both re-advertise loops, once the session this decoder serves has stopped.
     */
    public void stopReSend() {
        timeHandler.removeCallbacks(reSendConnectAdvertise);
        timeHandler.removeCallbacks(reSendStoreAdvertise);
    }

    @Override
    public void onStartSuccess() {

    }

    @Override
    public void onStartFailure() {

    }

    @Override
    public void decodeData(UUID uuid, byte[] datas) {
        // A null result means the bytes did not parse as this packet type, and the packet is
        // ignored.
        BaseBroadcastData base = BaseBroadcastData.buildData(datas, ScaleType.SCALE_BROADCAST_DOUBLE_QS1);
        if (base == null) {
            return;
        }
        // The last three octets are joined in reverse, e.g. AA:BB:CC:DD:EE:FF gives FFEEDD, which
        // is compared with the MAC carried in the packet.
        String[] address = MacUtils.getMacFromHardware().split(":");
        //将手机的mac最后三位进行拼接然后和称的广播中的mac地址对比
        String appAddress = address[5] + address[4] + address[3];
        QNLogUtils.logAndWrite(TAG, "scaleMac=" + base.getAppMac() + ",matchMac=" + appAddress + ",phoneMac=" + Arrays.toString(address));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (BleUtils.isSupportAdvertiser(mCtx)) {
                // FFFFFF in the packet matches any phone. Any other value that differs from ours
                // means another phone holds the scale: isConnect is cleared, disconnection is
                // reported, and the rest is skipped, including the reply advertisement.
                if (base.getAppMac().equals(appAddress) || base.getAppMac().equals("FFFFFF")) {
                    if (!isConnect) {
                        broadcastManagerCallbacks.onDeviceConnected();
                        isConnect = true;
                    }
                    QNLogUtils.logAndWrite("一对一已连接");
                }
                if (!base.getAppMac().equals("FFFFFF") && !base.getAppMac().equals(appAddress)) {
                    QNLogUtils.logAndWrite("一对一已被其他设备连接");
                    isConnect = false;
                    broadcastManagerCallbacks.onDeviceDisconnected();
                    return;
                }
            } else {
                // A phone that cannot advertise cannot claim the scale, so it is treated as
                // connected without any MAC check.
                if (!isConnect) {
                    broadcastManagerCallbacks.onDeviceConnected();
                    isConnect = true;
                }
                QNLogUtils.logAndWrite("高于5.0的Android系统但是无法发送广播的手机一对一直接连接");
            }
        } else {
            if (!isConnect) {
                broadcastManagerCallbacks.onDeviceConnected();
                isConnect = true;
            }
            QNLogUtils.logAndWrite("低于5.0的Android系统一对一直接连接");
        }
        // Only an exact MAC match stops the connect loop; an FFFFFF packet leaves it running.
        if (base.getAppMac().equals(appAddress)) {
            timeHandler.removeCallbacks(reSendConnectAdvertise);
        }

        boolean steady = base.isSteady();
        int unitType = base.getUnitType();
        bleVersion = base.getBleVersion();
        mScaleInfo.setBleVersion(bleVersion);
        scaleVersion = base.getScaleVersion();
        mScaleInfo.setScaleVersion(scaleVersion);
        RealScaleInfoListener scaleInfoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
        if (scaleInfoListener != null && mScaleInfo != null) {
            // The broadcast unit is mapped to BLE codes before comparing, e.g. broadcast 3 becomes
            // 4; the listener is called only when that mapped value differs from the stored one.
            boolean changeFlag = mScaleInfo.getScaleUnit() != UnitTransform.broadcastToBle(unitType, base.isSupportStUnit());
            if (changeFlag) {
                mScaleInfo.setScaleUnit(UnitTransform.broadcastToBle(unitType, base.isSupportStUnit()));
                scaleInfoListener.onScaleInfo(mScaleInfo);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The reply uses the app's configured unit rather than the scale's, and echoes the
            // packet's steady flag, store flag and current store count; it is sent on every packet
            // not rejected above, even before isConnect is checked.
            BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
            //设置广播内容
            QNAdvertiseManager.getInstance(BroadcastQS1DecoderImpl.this)
                    .advertiseQS1(mCtx,
                            mScale.getMac(),
                            mScale.getModelId(),
                            UnitTransform.bleToBroadcast(bleScaleConfig.getScaleUnit(), base.isSupportStUnit()),
                            base.isSteady(),
                            base.isStoreData(),
                            base.getCurrentSendStoreDataCount());
        }
        if (!isConnect) {
            return;
        }
        double weight = base.getWeight();
        boolean storeData = base.isStoreData();
        if (storeData) {
            QNLogUtils.error("当前数据：" + base.getCurrentSendStoreDataCount() + ",总数据:" + base.getTotalStoreDataCount());
            timeHandler.removeCallbacks(reSendStoreAdvertise);
            timeHandler.postDelayed(reSendStoreAdvertise, STORE_DATA_SEND);
            int currentSendStoreDataCount = base.getCurrentSendStoreDataCount();
            // A count of 0, or the same count as the record last taken, is a packet with nothing
            // new and is skipped.
            if (currentCount == currentSendStoreDataCount || currentSendStoreDataCount == 0) {
                return;
            }
            currentCount = currentSendStoreDataCount;
            int resistance = base.getResistanceValue();
            // Stored records keep the measure date carried in the packet, while the steady branch
            // stamps the current time.
            BleScaleData bleScaleData = buildData(weight, base.getMeasureDate(), resistance, 0, false);
            ScaleMeasuredBean bean = buildBean(bleScaleData, mUser);
            storeList.add(bean);
            // Delivery happens when the total count read from the packet equals 1; the list is
            // cleared afterwards, so a later batch starts afresh.
            if (base.getTotalStoreDataCount() == 1) {
                //时间要特殊处理
                long currentTime = System.currentTimeMillis();
                // Example: if the newest record is 5 minutes ahead, diff is 300000 ms, above the
                // 60000 limit, so every record moves back 600000 ms and the newest ends 5 minutes
                // before now.
                long maxTime = getMaxTime();
                long diff = maxTime - currentTime;
                QNLogUtils.logAndWrite(TAG, "maxTime=" + simpleDateFormat.format(new Date(maxTime)) + ",diffTime=" + diff);
                //对注册时间>当前时间1分钟的数据进行矫正
                if (diff > 60000) {
                    changeStoreDataTime(diff);
                }
                finalResult.clear();
                finalResult.addAll(storeList);
                storeList.clear();
                mCallback.onGetStoreData(finalResult);
                timeHandler.removeCallbacks(reSendStoreAdvertise);
            }
        } else if (steady) {
            // A steady packet whose measure code equals the previous one is a repeat and is
            // ignored, so each measurement is delivered once; a code of 0 on the first steady
            // packet also matches the initial field value.
            int measureCode = base.getMeasureCode();
            if (lastMeasureCode != measureCode) {
                lastMeasureCode = measureCode;
                int impendence = base.getResistanceValue();
                // The state moves to BODYFAT before the single onGetData call and to
                // MEASURE_COMPLETED after it.
                changeMeasureState(DecoderConst.STATE_BODYFAT);

                BleScaleData bleScaleData = buildData(weight, Calendar.getInstance().getTime(), impendence, 0, false);
                ScaleMeasuredBean bean = buildBean(bleScaleData, mUser);
                mCallback.onGetData(bean);

                changeMeasureState(DecoderConst.STATE_MEASURE_COMPLETED);
            }
        } else {
            // Unsteady packets are live readings, and the second weight argument is always 0 here.
            mCallback.onGetRealTimeWeight(weight, 0);
            changeMeasureState(DecoderConst.STATE_REAL_TIME);
        }
    }

    //将所有数据的注册时间>当前时间1分钟，进行如下矫正 ：注册时间=原注册时间-diff*2
    private void changeStoreDataTime(long diffTime) {
        // Applied to every record, including ones not ahead of now, e.g. with diff 120000 each
        // time moves back 240000 ms.
        for (ScaleMeasuredBean bean : storeList) {
            long storeTime = bean.getData().getMeasureTime().getTime();
            Date value = new Date(storeTime - diffTime * 2);
            bean.getData().setMeasureTime(value);
        }
    }

    private long getMaxTime() {
        // Starting from 0 makes an empty list, or one holding only times before the epoch, return
        // 0; at its one call site the list holds at least the record just added.
        long max = 0;
        for (ScaleMeasuredBean bean : storeList) {
            long storeTime = bean.getData().getMeasureTime().getTime();
            if (storeTime > max) {
                max = storeTime;
            }
        }
        return max;
    }

}
