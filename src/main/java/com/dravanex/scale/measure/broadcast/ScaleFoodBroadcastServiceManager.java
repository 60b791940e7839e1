/*
 * Runs an open-ended kitchen-scale scan. startFoodScan creates a presenter and starts a scan under
 * its own id after 500 ms, and the local-broadcast receiver sorts each advertisement. Packets
 * whose local name is "KitchenScale" update one shared BleScale and go to a single-scale or
 * double-scale decoder. Any other advertisement is rebroadcast as a found scale. Decoder results
 * return through the callbacks: they go to the presenter, or are rebroadcast with their fields as
 * intent extras for live food weights. stopFoodScan tears everything down and clears the
 * singleton.
 */
package com.dravanex.scale.measure.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.FoodMeasureCallback;
import com.dravanex.scale.decoder.FoodietMeaureDecoder;
import com.dravanex.scale.decoder.broadcast.BroadcastFoodietDecoderImpl;
import com.dravanex.scale.decoder.broadcast.BroadcastFoodietDoubleDecoderImpl;
import com.dravanex.scale.decoder.broadcast.BroadcastManagerCallbacks;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ScaleBleUtils;

import java.util.List;

public class ScaleFoodBroadcastServiceManager implements FoodMeasureCallback, BroadcastManagerCallbacks {

    private static final String TAG = ScaleFoodBroadcastServiceManager.class.getSimpleName();
    private static final String SCAN_ID = "FOODFIT_BROADCAST_SCAN_ID";

    private Context mContext;
    private FoodietMeaureDecoder mDecoder;
    /**
     * Held apart from mDecoder because only it needs stopReSend at teardown; either may be null,
     * and each is created by the first packet of its kind.
     */
    private BroadcastFoodietDoubleDecoderImpl mDoubleDecoder;
    private MeasurePresenter mPresenter;
    private Handler mHandler;
    /**
     * The same scale and user objects, empty at construction, are passed to both decoders; each
     * KitchenScale packet overwrites the scale's MAC, model and category in place.
     */
    private BleScale bleScale;
    private BleUser bleUser;
    /**
     * MAC of the latest KitchenScale packet; onGetData empties it, and getFoodScaleData sends it
     * as the device address.
     */
    private String currentDevice;
    /**
     * Set only by onDeviceConnected; here it gates nothing, unlike in the non-food manager.
     */
    private boolean isConnected = false;
    private boolean useDoubleFunction = false;

    private static ScaleFoodBroadcastServiceManager instance;

    /**
     * Registering here keeps the receiver active from the first getInstance until stopFoodScan
     * unregisters it.
     */
    private ScaleFoodBroadcastServiceManager(Context context) {
        bleScale = new BleScale();
        bleUser = new BleUser();
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
        IntentFilter scanFilter = new IntentFilter();
        scanFilter.addAction("action_device_appear");
        scanFilter.addAction("action_start_scan");
        scanFilter.addAction("action_stop_scan");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mScanReceiver, scanFilter);
    }

    /**
     * Protected gives package access, which ScaleFoodBroadcastService uses. The first context is
     * kept until stopFoodScan clears the instance.
     */
    protected static ScaleFoodBroadcastServiceManager getInstance(Context context) {
        if (null == instance) {
            instance = new ScaleFoodBroadcastServiceManager(context);
        }
        return instance;
    }

    /**
     * Each call replaces the presenter. currentDevice may still be null at this point, and the
     * presenter's address is set per packet later. A decoder left over from an earlier call keeps
     * the useDoubleFunction value it was built with.
     */
    public void startFoodScan(boolean useDoubleFunction) {
        this.useDoubleFunction = useDoubleFunction;
        mPresenter = new MeasurePresenter(currentDevice, mContext);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleScanService.startScan(mContext, SCAN_ID);
            }
        }, 500);
    }

    /**
     * A scan start still pending from startFoodScan is removed before mHandler becomes null. Any
     * handler use after this would throw.
     */
    public void stopFoodScan() {

        // The presenter is told STATE_DISCONNECTED before it is dropped; of the two decoders, only
        // the double one has a resend to stop.
        isConnected = false;
        BleScanService.stopScan(mContext, SCAN_ID);

        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(BleProfileServiceManager.STATE_DISCONNECTED);
        }

        if (mPresenter != null) {
            mPresenter = null;
        }

        if (mDecoder != null) {
            mDecoder = null;
        }

        if (mDoubleDecoder != null) {
            mDoubleDecoder.stopReSend();
            mDoubleDecoder = null;
        }

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        // An exception from unregistering is printed so that the singleton is still cleared.
        try {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mScanReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        instance = null;
    }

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

                    // STATE_START_MEASURE reaches the presenter as soon as this scan starts,
                    // before any scale is seen.
                    onMeasureStateChange(DecoderConst.STATE_START_MEASURE);
                    break;
                }
                case "action_stop_scan": {
                    String scanId = intent.getStringExtra("extra_scan_id");

                    // A stop of this scan is matched but causes no action.
                    if (scanId == null || !scanId.equals(SCAN_ID))
                        return;

                    break;
                }
                case "action_scan_fail": {
                    int selfFailType = intent.getIntExtra("extra_scan_fail_type", 0);
                    if (selfFailType == 0) return;

                    break;

                }
                case "action_device_appear": {

                    ScanResult mScanResult = intent.getParcelableExtra("extra_device_appear");
                    if (mScanResult == null)
                        return;

                    // Each packet goes to the decoder of its own kind (category 125 or the rest).
                    // One of each serves the whole scan, so it keeps the scale's unit and its
                    // re-advertise timer between packets.
                    if ("KitchenScale".equals(mScanResult.getLocalName())){
                        // Each KitchenScale packet retargets the session to its sender, so the
                        // last scale heard becomes currentDevice.
                        currentDevice = mScanResult.getMac();
                        if (TextUtils.isEmpty(currentDevice)){
                            return;
                        }

                        // Packets are skipped while there is no presenter, which is the case
                        // before startFoodScan and after stopFoodScan.
                        if (null == mPresenter){
                            return;
                        }

                        mPresenter.setDeviceAddress(currentDevice);

                        bleScale.setMac(currentDevice);
                        // Model and category are recomputed from every packet, so the shared scale
                        // always reflects the latest sender.
                        bleScale.setModelId(ScaleBleUtils.decodeInternalModel(mScanResult));
                        bleScale.setScaleCategory(ScaleBleUtils.checkScaleType(mScanResult));

                        // This packet's category picks the decoder; a decoder of that kind that
                        // already exists is reused.
                        boolean isDouble = bleScale.getScaleCategory() == ScaleType.SCALE_BROADCAST_DOUBLE_FOODIET;
                        if (isDouble && null == mDoubleDecoder){
                            mDoubleDecoder = new BroadcastFoodietDoubleDecoderImpl(mContext, bleScale, bleUser, useDoubleFunction,
                                    ScaleFoodBroadcastServiceManager.this, ScaleFoodBroadcastServiceManager.this);
                        } else if (!isDouble && null == mDecoder) {
                            mDecoder = new BroadcastFoodietDecoderImpl(mContext, bleScale, bleUser, ScaleFoodBroadcastServiceManager.this);
                        }

                        if (TextUtils.isEmpty(currentDevice)){
                            return;
                        }

                        if (!mScanResult.getMac().equals(currentDevice)){
                            return;
                        }

                        // STATE_START_MEASURE is sent for every KitchenScale packet, including one
                        // whose scan record turns out to be empty.
                        onMeasureStateChange(DecoderConst.STATE_START_MEASURE);

                        // An empty record stops here, after the state update; otherwise the bytes
                        // and the scan result go to the decoder chosen above.
                        byte[] datas = mScanResult.getScanRecord().getBytes();
                        if (datas == null || datas.length <= 0) {
                            return;
                        }

                        (isDouble ? mDoubleDecoder : mDecoder).decodeData(datas, mScanResult);

                    } else {
                        // Advertisements from anything other than a KitchenScale are only
                        // announced.
                        onScanScale(mScanResult);
                    }

                    break;
                }
            }
        }
    };

    @Override
    public void onMeasureStateChange(int state) {
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(state);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double leftWeight) {
        if (mPresenter != null) {
            mPresenter.onGetRealTimeWeight(weight, leftWeight);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean bean) {
        // A finished result clears currentDevice, so live-weight broadcasts carry an empty address
        // until the next KitchenScale packet sets it again.
        currentDevice = "";
        if (mPresenter != null) {
            mPresenter.onGetData(bean);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> list) {
        if (mPresenter != null) {
            mPresenter.onGetStoreData(list);
        }
    }

    @Override
    public void getFoodScaleData(boolean isPeel, boolean isNegative, boolean isOverload, double kgNum, int scaleVersion, boolean isSteady, ScanResult scanResult, double weightRadio) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", currentDevice);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL", isPeel);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE", isNegative);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD", isOverload);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", kgNum);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE_VERSION", scaleVersion);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_STEADY", isSteady);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA", scanResult);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHTRADIO", weightRadio);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void onScanScale(ScanResult scanResult) {
        // Only the scan result is attached; no state in this manager changes.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_FOOD_GET_SCALE");
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA", scanResult);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void onDeviceConnected() {
        // Only the first call reports STATE_START_MEASURE and then STATE_CONNECTED; the flag stays
        // set until stopFoodScan.
        if (!isConnected) {
            if (mPresenter != null) {
                onMeasureStateChange(DecoderConst.STATE_START_MEASURE);
                mPresenter.onMeasureStateChange(BleProfileServiceManager.STATE_CONNECTED);
            }
        }

        isConnected = true;
    }

    /**
     * A disconnect ends the whole scan, not only the current scale.
     */
    @Override
    public void onDeviceDisconnected() {
        mHandler.removeCallbacks(mConnectedOut);
        stopFoodScan();
    }

    @Override
    public void onError(String error, int errorCode) {
        // The error reaches the presenter before stopFoodScan drops it.
        if (mPresenter != null) {
            mPresenter.onError(error, errorCode);
        }
        stopFoodScan();
    }

    private Runnable mConnectedOut = new Runnable() {
        @Override
        public void run() {
            // 设备未连接超时  强制断开连接并释放资源
            stopFoodScan();
        }
    };
}
