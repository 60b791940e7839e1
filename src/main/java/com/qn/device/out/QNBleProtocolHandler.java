package com.qn.device.out;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.scale.adapter.DefaultFatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.FatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.LevelAdapterManager;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.ble.DoubleDecoderImpl;
import com.dravanex.scale.decoder.ble.QNDecoder;
import com.dravanex.scale.decoder.ble.QNDecoderCallback;
import com.dravanex.scale.decoder.ble.QNDecoderImpl;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.qn.device.listener.QNBleProtocolDelegate;

import java.util.List;
import java.util.UUID;

/**
 * For apps that run the BLE connection themselves. The app passes every value the scale sends
 * (notification, indication or read) to onGetBleData; the SDK's decoder works on it, asks the
 * delegate to write or read characteristics, and reports results through the same local
 * broadcasts as an SDK-run connection, so they reach the QNScaleDataListener set on QNBleApi.
 */
public class QNBleProtocolHandler {
    private final QNBleProtocolDelegate delegate;
    private final Context context;
    private final String mac;
    /**
     * Keyed by this device's mac, so results are reported for this device.
     */
    private final MeasurePresenter presenter;
    private final QNDecoder decoder;
    /**
     * True once data arrived on the single-service layout (read and write on one service).
     */
    private boolean holtek;

    public QNBleProtocolHandler(BleScale scale, BleUser bleUser, QNBleDevice device,
                                QNBleProtocolDelegate delegate, Context context) {
        this.delegate = delegate;
        this.context = context;
        this.mac = device.getMac();
        this.presenter = new MeasurePresenter(mac, context);
        // An inner class, so it can read holtek and the decoder when the decoder calls back.
        DecoderCallback callback = new DecoderCallback();
        // Same choice of decoder as an SDK-run connection: WiFi+BLE scales have their own.
        if (scale.getScaleCategory() == ScaleType.SCALE_BLE_DOUBLE) {
            decoder = new DoubleDecoderImpl(scale, bleUser, callback);
        } else {
            decoder = new QNDecoderImpl(scale, bleUser, callback);
        }
    }

    /**
     * Hands a value received from the scale to the decoder.
     *
     * @param serviceUUID        the service the characteristic belongs to
     * @param characteristicUUID the characteristic the value came from
     * @param data               the value
     */
    public void onGetBleData(String serviceUUID, String characteristicUUID, byte[] data) {
        // A null characteristic or null data is dropped silently. A null service is accepted and
        // leaves the layout flag as it was.
        if (characteristicUUID == null || data == null) {
            return;
        }
        // UUID.fromString throws IllegalArgumentException on a malformed string. It is not caught
        // here, so the app's call fails.
        if (serviceUUID != null && BleConst.UUID_IBT_SERVICES_1.equals(UUID.fromString(serviceUUID))) {
            // Never reset to false. Once the single-service layout is seen, every later write goes
            // to its one write characteristic.
            holtek = true;
        }
        // decode gets only the characteristic, not the service; the layout reaches the decoder
        // through isHoltek.
        decoder.decode(UUID.fromString(characteristicUUID), data);
    }

    private void write(UUID service, UUID characteristic, byte[] data) {
        delegate.writeCharacteristicValue(service.toString(), characteristic.toString(), data);
    }

    /**
     * Routes the decoder's requests to the delegate, choosing the characteristic as the SDK's own
     * BLE manager does, and its results to the presenter.
     */
    private class DecoderCallback implements QNDecoderCallback {

        @Override
        public boolean isHoltek() {
            return holtek;
        }

        @Override
        public void onWriteScaleData(UUID uuid, byte[] data) {
            if (holtek) {
                // On the single-service layout, scale, BLE and model writes all go to the same
                // characteristic. The uuid argument is not used on either layout.
                write(BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_WRITE_1, data);
            } else {
                write(BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_WRITE, data);
            }
        }

        @Override
        public void onWriteBleData(UUID uuid, byte[] data) {
            if (holtek) {
                write(BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_WRITE_1, data);
            } else {
                // The two-service layout has a separate characteristic for each kind of write:
                // scale, BLE and model.
                write(BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_WRITER, data);
            }
        }

        @Override
        public void onWriteModelData(UUID uuid, byte[] data) {
            if (holtek) {
                write(BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_WRITE_1, data);
            } else {
                write(BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_INTERNAL_MODEL, data);
            }
        }

        @Override
        public void readBattery(UUID uuid) {
            // The battery has its own service on both layouts. The value read must come back
            // through onGetBleData to reach the decoder.
            delegate.readCharacteristic(BleConst.UUID_BATTERY_INFO_SERVICE.toString(),
                    BleConst.UUID_BATTERY_INFO_READER.toString());
        }

        @Override
        public void onMeasureStateChange(int state) {
            presenter.onMeasureStateChange(state);
        }

        @Override
        public void onGetRealTimeWeight(double weight, double leftWeight) {
            presenter.onGetRealTimeWeight(weight, leftWeight);
        }

        @Override
        public void onGetData(ScaleMeasuredBean bean) {
            presenter.onGetData(bean);
        }

        @Override
        public void onGetStoreData(List<ScaleMeasuredBean> list) {
            presenter.onGetStoreData(list);
        }

        @Override
        public void onGetBatteryInfo(int battery) {
            // Battery goes out as a local broadcast directly, not through the presenter. The
            // action and extra names must match the ones the receiver listens for.
            Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
            intent.putExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", battery);
            intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mac);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        /**
         * A heart-rate scale shows the fat and BMI levels before it measures the heart rate.
         */
        @Override
        public void onNeedSetFatAndBmiLevel(UUID uuid, ScaleMeasuredBean bean) {
            // The levels need the derived body values. When generate gives none, nothing is sent
            // and the scale gets no levels.
            ScaleMeasuredBean measured = bean.generate();
            if (measured == null) {
                return;
            }
            FatAndBmiLevelAdapter levelAdapter = LevelAdapterManager.getInstance().getLevelAdapter();
            // Without a registered adapter, the default levels are used.
            if (levelAdapter == null) {
                levelAdapter = new DefaultFatAndBmiLevelAdapter();
            }
            BleScaleData data = measured.getData();
            decoder.sendFatAndBmiLevel(uuid, data.getBodyfat(), levelAdapter.getBodyfatLevel(data),
                    data.getBmi(), levelAdapter.getBmiLevel(data));
        }

        // The events below have no receiver on this path.

        @Override
        public void isHeartRateScale(boolean heartRateScale) {
        }

        @Override
        public void getWriteScaleModel(String mac, String modelId) {
        }

        @Override
        public void writeScaleModelSuccess() {
        }

        @Override
        public void getStableWeightData(double weight) {
        }

        @Override
        public void getScaleInfo(int scaleVersion, int bleVersion) {
        }
    }
}
