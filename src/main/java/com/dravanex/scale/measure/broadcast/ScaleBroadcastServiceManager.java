/*
 * Runs a measurement session for a scale that only advertises and never connects. startConnect
 * starts a scan under its own scan id and picks a decoder by scale category. The local-broadcast
 * receiver then passes the raw scan-record bytes of each advertisement from the stored MAC to that
 * decoder. Decoded results come back through the MeasureCallback methods and reach the
 * MeasurePresenter only after isConnected is set. A main-thread timeout, re-armed on every
 * matching packet, ends the session after 5000 ms of silence. stopSelf tears down the receiver,
 * scan, decoder and advertiser and clears the singleton, so the next getInstance builds a fresh
 * manager.
 */
package com.dravanex.scale.measure.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.blemanage.profile.CheckException;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.decoder.broadcast.BroadcastDecoderImpl;
import com.dravanex.scale.decoder.broadcast.BroadcastManagerCallbacks;
import com.dravanex.scale.decoder.broadcast.BroadcastNewDecoderImpl;
import com.dravanex.scale.decoder.broadcast.BroadcastQS1DecoderImpl;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

public class ScaleBroadcastServiceManager
        implements BroadcastManagerCallbacks, MeasureCallback {

    private static final String TAG = ScaleBroadcastServiceManager.class.getSimpleName();
    private static final String SCAN_ID = "BROADCAST_SCAN_ID";
    private Context mContext;
    private MeasureDecoder mDecoder;
    private Handler mHandler;
    private String mDeviceAddress;
    private BleUser mUser;
    private BleScale mScale;
    /**
     * Set by onDeviceConnected and cleared by stopSelf; while false, every state except
     * STATE_START_MEASURE, and every weight and data callback, is dropped instead of reaching the
     * presenter.
     */
    private boolean isConnected;

    /**
     * Lazily created singleton with no locking; stopSelf sets it back to null.
     */
    private static ScaleBroadcastServiceManager instance;

    private MeasurePresenter mPresenter;


    private ScaleBroadcastServiceManager() {
    }

    /**
     * The receiver is registered at construction and stays registered until stopSelf. The handler
     * uses the main looper, so the timeout runnable runs on the main thread.
     */
    private ScaleBroadcastServiceManager(Context context) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
        IntentFilter scanFilter = new IntentFilter();
        scanFilter.addAction("action_start_scan");
        scanFilter.addAction("action_stop_scan");
        scanFilter.addAction("action_scan_fail");
        scanFilter.addAction("action_device_appear");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mScanReceiver, scanFilter);
    }

    /**
     * The context given on the first call is kept; later calls ignore theirs until stopSelf clears
     * the instance.
     */
    public static ScaleBroadcastServiceManager getInstance(Context context) {
        if (null == instance) {
            instance = new ScaleBroadcastServiceManager(context);
        }
        return instance;
    }

    /**
     * Scale and user are stored before the scan starts because the receiver reads mScale on every
     * device_appear. An existing presenter or decoder is reused and only retargeted, so the
     * decoder type is chosen once per instance even if a later call passes another category. A
     * category outside the four listed leaves mDecoder null; its packets are then not decoded but
     * still mark the device connected.
     */
    public void startConnect(BleScale scale, BleUser user, boolean isNotOpenGPS) {
        mUser = user;
        mScale = scale;
        mDeviceAddress = scale.getMac();
        BleScanService.startScan(mContext, SCAN_ID, isNotOpenGPS);

        if (mPresenter == null) {
            mPresenter = new MeasurePresenter(mDeviceAddress, mContext);
        } else {
            mPresenter.setDeviceAddress(mDeviceAddress);
        }

        if (mDecoder == null) {
            if (scale.getScaleCategory() == ScaleType.SCALE_BROADCAST_DOUBLE
                    || scale.getScaleCategory() == ScaleType.SCALE_BROADCAST_SINGLE) {
                mDecoder = new BroadcastDecoderImpl(mContext, scale, user, this);
            } else if (scale.getScaleCategory() == ScaleType.SCALE_BROADCAST_SINGLE_OKOK) {
                mDecoder = new BroadcastNewDecoderImpl(mContext, scale, user, this);
            } else if (scale.getScaleCategory() == ScaleType.SCALE_BROADCAST_DOUBLE_QS1) {
                // The QS1 decoder receives this manager both as its manager callbacks and as its
                // measure callback. The receiver never calls onDeviceConnected for this category,
                // so isConnected is set only when onDeviceConnected comes in through these
                // callbacks.
                mDecoder = new BroadcastQS1DecoderImpl(mContext, scale, user, this, this);
            }
        } else {
            mDecoder.setScale(scale);
            mDecoder.setUser(user);
        }
    }

    /**
     * Same teardown as a timeout or an error.
     */
    public void stopConnect() {
        stopSelf();
    }


    /**
     * Armed for 5000 ms when this scan starts and re-armed on each matching packet, so it fires
     * only after 5 s with no advertisement from the stored MAC.
     */
    private Runnable mConnectedOut = new Runnable() {
        @Override
        public void run() {
            // 设备未连接超时  强制断开连接并释放资源
            stopSelf();
        }
    };

    private void disConnect() {
        BleScanService.stopScan(mContext, SCAN_ID);
    }

    /**
     * isConnected is cleared first so that callbacks arriving during teardown are dropped. An
     * exception from unregistering is printed and ignored so the scan stop, timeout removal and
     * presenter notice still happen. The presenter hears STATE_DISCONNECTED before it is dropped.
     */
    private void stopSelf() {
        isConnected = false;
        try {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mScanReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        disConnect();
        mHandler.removeCallbacks(mConnectedOut);
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(BleProfileServiceManager.STATE_DISCONNECTED);
        }

        if (mDecoder != null) {
            // On API 21 and above, the plain broadcast and QS1 decoders also stop the advertiser,
            // and QS1 first stops its resend. Other decoders only log. Below API 21 the decoder is
            // simply dropped.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mDecoder instanceof BroadcastDecoderImpl) {
                    mDecoder = null;
                    stopAdvertise();
                } else if (mDecoder instanceof BroadcastQS1DecoderImpl) {
                    ((BroadcastQS1DecoderImpl) mDecoder).stopReSend();
                    mDecoder = null;
                    stopAdvertise();
                } else {
                    QNLogUtils.logAndWrite(TAG, "不是需要停止广播的广播秤");
                }
            }
            mDecoder = null;
        } else {
            QNLogUtils.logAndWrite(TAG, "mDecoder为null");
        }
        QNLogUtils.logAndWrite(TAG, "广播秤测量服务结束");
        if (mPresenter != null) {
            mPresenter = null;
        }
        // With the singleton cleared, the next getInstance creates a new manager, which registers
        // the receiver again.
        instance = null;
    }


    /**
     * Sends one advertisement with fixed arguments, logs that result, then stops the advertiser.
     * Only the stop result is returned, and false is returned below API 21.
     */
    private boolean stopAdvertise() {
        boolean isSuc;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isSuc = QNAdvertiseManager.getInstance(advertiseStatusCallback).advertise(mContext, "00:00:00:00:00:00", "0000", 1);
            QNLogUtils.logAndWrite(TAG, "发送增强型广播:" + isSuc);
            isSuc = QNAdvertiseManager.getInstance(advertiseStatusCallback).stop(mContext);
            QNLogUtils.logAndWrite(TAG, "stopAdvertise:" + isSuc);
            return isSuc;
        } else {
            return false;
        }
    }

    /**
     * Only logs; neither result changes the teardown.
     */
    private AdvertiseStatusCallback advertiseStatusCallback = new AdvertiseStatusCallback() {

        @Override
        public void onStartSuccess() {
            QNLogUtils.logAndWrite(TAG, "stopAdvertise:onStartSuccess");

        }

        @Override
        public void onStartFailure() {
            QNLogUtils.logAndWrite(TAG, "stopAdvertise:onStartFailure");
        }

    };

    /**
     * Every event is filtered by SCAN_ID, or by the MAC for device_appear, because other managers
     * share the same local broadcast actions. A scan failure without a scan id is the radio's and
     * ends every scan, this one included.
     */
    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }

            switch (action) {

                case "action_start_scan": {
                    String scanId = intent.getStringExtra("extra_scan_id");
                    if (scanId == null || !scanId.equals(SCAN_ID))
                        return;
                    // Arming the timeout at scan start means a scale that never advertises ends
                    // the session after 5 s.
                    mHandler.postDelayed(mConnectedOut, 5000);
                    break;
                }
                case "action_stop_scan": {
                    String scanId = intent.getStringExtra("extra_scan_id");
                    if (scanId == null || !scanId.equals(SCAN_ID))
                        return;
                    // Stopping this scan before any matching packet is ignored; once connected, it
                    // ends the session.
                    if (!isConnected) {
                        return;
                    }
                    onDeviceDisconnected();
                    break;
                }
                case "action_scan_fail": {
                    String scanId = intent.getStringExtra("extra_scan_id");
                    if (scanId != null && !scanId.equals(SCAN_ID))
                        return;
                    int selfFailType = intent.getIntExtra("extra_scan_fail_type", 0);
                    // 0 is the default for a missing extra and is ignored; any other type goes to
                    // onError, which reports to the presenter and then tears down.
                    if (selfFailType == 0) return;
                    String scanInfo = "扫描广播秤失败";

                    onError(scanInfo, selfFailType);
                    break;

                }
                case "action_device_appear": {

                    ScanResult mScanResult = intent.getParcelableExtra("extra_device_appear");
                    if (mScanResult == null)
                        return;
                    // Without a stored scale MAC there is nothing to match against, so check code
                    // 1212 is sent and the session ends.
                    if (mScale == null
                            || (TextUtils.isEmpty(mScale.getMac())))
                    {
                        QNLogUtils.logAndWrite(TAG, "广播秤中的当前设备信息异常");
                        CheckException.sendCheckException(context, 1212);
                        stopSelf();
                        return;
                    }
                    if (!mScanResult.getMac().equals(mScale.getMac())) {
                        return;
                    }
                    byte[] datas = mScanResult.getScanRecord().getBytes();
                    if (datas == null || datas.length <= 0) {
                        return;
                    }
                    // Removing before posting keeps a single pending timeout, pushed 5000 ms past
                    // the latest matching packet. Example: packets at 0 s and 3 s make it fire at
                    // 8 s unless another packet arrives.
                    mHandler.removeCallbacks(mConnectedOut);
                    mHandler.postDelayed(mConnectedOut, 5000);
                    if (null != mDecoder) {
                        // The decoder gets no device object, only the raw scan-record bytes.
                        mDecoder.decodeData(null, datas);
                    }
                    // The packet is decoded before onDeviceConnected runs. Anything the decoder
                    // reports synchronously for the first packet therefore meets isConnected still
                    // false and is dropped.
                    if (mScale.getScaleCategory() != ScaleType.SCALE_BROADCAST_DOUBLE_QS1) {
                        onDeviceConnected();
                    }

                    break;
                }
            }
        }
    };



    /*
    =======MeasureCallback=======
     */
    @Override
    public void onMeasureStateChange(int state) {
        // STATE_START_MEASURE has to pass while isConnected is false, because onDeviceConnected
        // sends it just before setting the flag.
        if (state == DecoderConst.STATE_START_MEASURE) {
            if (mPresenter != null)
                mPresenter.onMeasureStateChange(state);
        } else {
            if (!isConnected) {
                return;
            }
            if (mPresenter != null)
                mPresenter.onMeasureStateChange(state);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double leftWeight) {
        // Both a presenter and an established connection are required; otherwise the weight is
        // discarded, not queued.
        if (mPresenter != null && isConnected) {
            mPresenter.onGetRealTimeWeight(weight, leftWeight);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean bean) {

        if (mPresenter != null && isConnected) {
            mPresenter.onGetData(bean);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> list) {

        if (mPresenter != null && isConnected) {
            mPresenter.onGetStoreData(list);
        }
    }

    @Override
    public void onDeviceConnected() {
        // Only the first call reports STATE_START_MEASURE and then STATE_CONNECTED; later packets
        // only set the flag again.
        if (!isConnected) {
            if (mPresenter != null) {
                onMeasureStateChange(DecoderConst.STATE_START_MEASURE);
                mPresenter.onMeasureStateChange(BleProfileServiceManager.STATE_CONNECTED);
            }
        }
        isConnected = true;
    }

    @Override
    public void onDeviceDisconnected() {
        mHandler.removeCallbacks(mConnectedOut);
        stopSelf();
    }

    @Override
    public void onError(String error, int errorCode) {
        // The error reaches the presenter before stopSelf drops it.
        if (mPresenter != null) {
            mPresenter.onError(error, errorCode);
        }
        stopSelf();
    }

}
