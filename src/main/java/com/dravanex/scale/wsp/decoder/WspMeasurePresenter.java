/*
 * Turns decoded WSP scale results into local broadcasts that other parts of the same app can
 * receive. Each public method builds an Intent with its own action string, attaches the device
 * address and the result as extras, and sends it through LocalBroadcastManager using the context
 * held by MeasurePresenter. Measurement data takes one extra step: when isEightWsp is true,
 * generateFinalData rewrites body fields in place before real-time data is broadcast or stored
 * records are handed to MeasurePresenter.onGetStoreData. The class adds no fields of its own
 * beyond a log tag.
 */
package com.dravanex.scale.wsp.decoder;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Receivers match on the exact action and extra strings used below, so changing one string cuts
 * off every listener registered for it.
 */
public class WspMeasurePresenter extends MeasurePresenter {
    private static final String TAG = "WspMeasurePresenter";

    /**
     * Both arguments go to MeasurePresenter; the methods here read mDeviceAddress and mCtx from
     * it.
     */
    public WspMeasurePresenter(String deviceAddress, Context ctx) {
        super(deviceAddress, ctx);
    }

    /**
     * Send real-time measurement results
     *
     * @param measuredBean
     */
    public void onGetData(ScaleMeasuredBean measuredBean, boolean isEightWsp) {
        // A reading with zero weight is logged and dropped before generateFinalData or any
        // broadcast can run.
        if (measuredBean.getData().getWeight() == 0) {
            QNLogUtils.log("过滤掉为0的那些体重数据");
            return;
        }

        // Only when isEightWsp is true is the bean's data rewritten before sending; otherwise it
        // is broadcast as decoded.
        if (isEightWsp) {
            generateFinalData(measuredBean);
        }

        QNLogUtils.logAndWrite("WSP最终的测量数据: " + measuredBean.toString());
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", measuredBean);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * Runs calcSpecialtyBodyData on the bean's data, then overwrites the listed fields with values
     * read from a clone taken before that call. Those fields end with the clone's values, while
     * any other field keeps what calcSpecialtyBodyData set. The bean is changed in place, so
     * callers see the new values through the object they passed in.
     */
    private void generateFinalData(ScaleMeasuredBean measuredBean) {
        BleScaleData data= measuredBean.getData();
        BleUser user=measuredBean.getUser();

        // Cloning before calcSpecialtyBodyData is what lets the setters below read values from
        // before that call.
        BleScaleData bleScaleData = data.clone();
        data.calcSpecialtyBodyData(user);
        data.setBmi(bleScaleData.getBmi());
        data.setBodyAge(bleScaleData.getBodyAge());
        data.setBodyfat(bleScaleData.getBodyfat());
        data.setBodyShape(bleScaleData.getBodyShape());
        data.setBone(bleScaleData.getBone());
        data.setHeartRate(bleScaleData.getHeartRate());
        data.setHeartIndex(bleScaleData.getHeartIndex());
        // Muscle, protein and water become a share of weight times 100: muscle 30 with weight 60
        // gives 30 * 100 / 60 = 50. This is double arithmetic, so a zero weight yields infinity or
        // NaN instead of throwing.
        data.setMuscle(bleScaleData.getMuscle() * 100d / bleScaleData.getWeight());
        data.setMuscleMass(bleScaleData.getMuscleMass());
        data.setProtein(bleScaleData.getProtein() * 100d / bleScaleData.getWeight());
        data.setWater(bleScaleData.getWater() * 100d / bleScaleData.getWeight());
        data.setVisfat(bleScaleData.getVisfat());
        measuredBean.setData(data);
    }

    /**
     * Send offline measurement results
     *
     * @param storeBeanList
     */
    public void onGetStoreData(List<ScaleMeasuredBean> storeBeanList, boolean isEightWsp) {
        // With isEightWsp false the list goes to the superclass untouched, null or empty included;
        // with it true, a null or empty list returns without reaching the superclass at all.
        if (isEightWsp) {
            if (null == storeBeanList || storeBeanList.isEmpty()) {
                return;
            }
            // The new list holds the same bean objects, which generateFinalData changes in place.
            List<ScaleMeasuredBean> finalList = new ArrayList<>();
            for (ScaleMeasuredBean scaleMeasuredBean : storeBeanList) {
                BleUser user = scaleMeasuredBean.getUser();
                // Only records whose user index is above 0 and not 0xff (255) are rewritten; the
                // rest are still added unchanged, so the output keeps the input's length and
                // order.
                if (user.getUserIndex() != 0xff && user.getUserIndex() > 0) {
                    generateFinalData(scaleMeasuredBean);
                }
                finalList.add(scaleMeasuredBean);
            }
            super.onGetStoreData(finalList);
        } else {
            super.onGetStoreData(storeBeanList);
        }

    }

    /**
     * Send user registration results
     * @param bean
     */
    public void onGetUserRegisterResult(UserRegisterResult bean) {
        // Every sender from here on follows one pattern: its action string, the device address
        // extra, then its payload extras, sent through the local broadcast manager.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA", bean);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * Result of sending user deletion
     * @param bean
     */
    public void onGetUserDeleteResult(UserDeleteResult bean) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER_DELETE_DATA", bean);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * Send user access results
     * @param bean
     */
    public void onGetUserVisitResult(UserVisitResult bean) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA", bean);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * Send WIFI connection status
     * @param wifiStatus
     */
    public void onGetWIFIConnectStatus(boolean wifiStatus) {
        Intent intent = new Intent("com.dravanex.scale.constant.WIFI_CONNECT_STATUS");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WIFI_CONNECT_STATUS", wifiStatus);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * Ready to send weight and body data
     */
    public void onReadyReadWeightAndBodyData() {
        // Carries only the device address; the broadcast's action is itself the signal.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_ON_READY_READ_WEIGHT_BODY_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * Send user-defined delete results
     * @param userDeleteResult
     */
    public void onGetUserDefinedDeleteResult(UserDefinedDeleteResult userDeleteResult) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA", userDeleteResult);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * Send the result of syncing user info
     * @param userId
     * @param userIndex
     * @param result
     */
    public void syncUserInfoComplete(String userId, int userIndex, boolean result) {
        // User id, index and result travel together in one broadcast, so a receiver can tie the
        // outcome to the user it belongs to.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_ID", userId);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_INDEX", userIndex);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_RESULT", result);

        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * Send stable weight
     * @param stableWeight
     */
    public void onGetStableWeight(Double stableWeight) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        // Because stableWeight is a Double object, Java picks the Serializable overload of
        // putExtra rather than the double one.
        intent.putExtra("com.dravanex.scale.constant.STABLE_WEIGHT", stableWeight);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }


    /**
     * Send the scale location result
     */
    public void getScaleLocationResult(boolean isSuccess) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        // The boolean is sent as is; receivers read it under this extra key.
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WSP_BOW_LOCATION", isSuccess);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * Send the scale SN
     */
    public void getSNResult(String wspSnString) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_GET_WSP_BOW_SN", wspSnString);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }


    public void onGetRealTimeWeight(double weight, boolean isPregnantWoman, final double leftWeight){
        Intent intent=new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        // The connection state extra is always 1 with this broadcast, sent beside the weight, the
        // pregnant-woman flag and leftWeight.
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 1);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT",weight);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_PREGNANT_WOMAN", isPregnantWoman);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT_LEFT", leftWeight);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * Send WIFI information
     * @param wifiInfo
     */
    public void onFetchWifiInfo(WSPWiFIInfo wifiInfo) {
        // This action and its payload key are bare names without the package prefix the other
        // broadcasts use, so receivers must register for exactly these strings.
        Intent intent = new Intent("broadcast_wsp_wifi_info");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("extra_wsp_wifi_info", wifiInfo);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }
}
