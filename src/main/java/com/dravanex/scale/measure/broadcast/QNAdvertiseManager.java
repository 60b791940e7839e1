/*
 * Starts and stops non-connectable Bluetooth LE advertising whose only payload is one service
 * UUID, built by ConvertUtils from a device MAC, model id and unit. It has three variants: a plain
 * broadcast, a QS1 one-to-one broadcast that also mixes in this phone's MAC and measurement flags,
 * and a Foodiet one-to-one broadcast that mixes in the phone's MAC. A single shared instance
 * remembers the last payload of each variant, so a repeated request with matching data returns
 * true without restarting the advertiser. Each advertise call checks the adapter, its enabled
 * state and the advertiser, then builds the payload. Unless a one-shot reset flag is set, it
 * applies the duplicate check, then stops any running broadcast and starts the new one.
 */
package com.dravanex.scale.measure.broadcast;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.utils.MacUtils;

import java.util.UUID;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class QNAdvertiseManager {

    private static final String TAG = "QNAdvertiseManager";

    /**
     * Static and overwritten on every getInstance call, so start results go to whichever callback
     * was passed most recently, even for a broadcast started before that call.
     */
    private static AdvertiseStatusCallback advertiseStatusCallback;
    /**
     * Set to true as soon as startAdvertising is called, before the result is known, so it stays
     * true even if onStartFailure follows; only a successful stop sets it back to false.
     */
    private boolean isAdvertise;
    /**
     * One-shot flag set through setResetAdvertise: the next advertise call of any mode skips its
     * duplicate check and clears the flag; stop also clears it.
     */
    private boolean resetAdvertise = false;

    /**
     * 最近一次广播的数据，避免多次无意义的广播发送
     */
    private AdvertiseData advertiseData;
    /**
     * Compared through isSameFunctionAdvertise, which ignores the UUID's last 8 characters, unlike
     * the other two cached payloads.
     */
    private AdvertiseData advertiseDataQs1;//qs1一对一广播
    private AdvertiseData advertiseDataFoodiet;//Foodiet一对一广播

    private QNAdvertiseManager() {
    }

    /**
     * Holder idiom: the JVM creates the instance once, on the first getInstance call, with
     * class-initialization locking so concurrent first calls still get one object.
     */
    private static class SingletonHolder {
        private static QNAdvertiseManager instance = new QNAdvertiseManager();
    }

    public static QNAdvertiseManager getInstance(AdvertiseStatusCallback callback) {
        advertiseStatusCallback = callback;
        return SingletonHolder.instance;
    }

    /**
     * One callback object is shared by every start and by stop, because stopAdvertising identifies
     * the broadcast to end by the callback it was started with.
     */
    private AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            advertiseStatusCallback.onStartSuccess();
            QNLogUtils.logAndWrite(TAG, "AdvertiseStatusCallback--onStartSuccess");
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            advertiseStatusCallback.onStartFailure();
            QNLogUtils.logAndWrite(TAG, "AdvertiseStatusCallback--onStartFailure:" + errorCode);
        }
    };

    /**
     * Timeout 0 lets the broadcast run until stopAdvertising is called, and setConnectable(false)
     * means scanners cannot open a connection to this phone through it.
     */
    private AdvertiseSettings buildSettings() {
        AdvertiseSettings settings = new AdvertiseSettings.Builder().setConnectable(false)
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)//发送间隔100MS
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setTimeout(0).build();
        return settings;
    }

    /**
     * Returns null when ConvertUtils gives no UUID for the inputs; advertise then returns false
     * and leaves any running broadcast untouched.
     */
    private AdvertiseData buildScanData(String mac, String model, int unit) {
        UUID uuid = ConvertUtils.buildUuid(mac, model, unit);
        if (null == uuid) {
            QNLogUtils.logAndWrite(TAG, "buildScanData失败，mac:" + mac + ";modelId:" + model + ";unit:" + unit);
            return null;
        }
        AdvertiseData advertiseData = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceUuid(new ParcelUuid(uuid))
                .setIncludeTxPowerLevel(false)
                .build();
        return advertiseData;
    }

    private AdvertiseData buildScanDataQS1(String mac, String model, int unit,boolean isSteady,boolean isStoreData,int currentCount) {

        // The phone's own MAC, as MacUtils reports it, goes into the UUID together with the device
        // values, the two QS1 flags and the count.
        String appMac= MacUtils.getMacFromHardware();
        QNLogUtils.logAndWrite("appMac="+appMac);
        UUID uuid = ConvertUtils.buildUuidQS1(mac, appMac,model, unit,isSteady,isStoreData,currentCount);
        if (null == uuid) {
            QNLogUtils.log(TAG, "buildScanDataQS1，mac:" + mac + ";modelId:" + model + ";unit:" + unit);
            return null;
        }
        AdvertiseData advertiseData = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceUuid(new ParcelUuid(uuid))
                .setIncludeTxPowerLevel(false)
                .build();
        return advertiseData;
    }

    /**
     * Same shape as the QS1 builder but without the measurement flags; a null UUID again makes
     * advertiseFoodiet return false.
     */
    private AdvertiseData buildScanDataFoodiet(String mac, String model, int unit) {

        String appMac= MacUtils.getMacFromHardware();
        QNLogUtils.logAndWrite("appMac="+appMac);
        UUID uuid = ConvertUtils.buildUuidFoodiet(mac, appMac,model, unit);
        if (null == uuid) {
            QNLogUtils.log(TAG, "buildScanDataFoodiet，mac:" + mac + ";modelId:" + model + ";unit:" + unit);
            return null;
        }
        AdvertiseData advertiseData = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceUuid(new ParcelUuid(uuid))
                .setIncludeTxPowerLevel(false)
                .build();
        return advertiseData;
    }

    /**
     * Scan response carrying neither name, TX power nor service data, so it adds no payload of its
     * own.
     */
    private AdvertiseData buildResponseData() {
        AdvertiseData advertiseData = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .build();
        return advertiseData;
    }

    /**
     * Returns true when a broadcast was started or a matching one is already running. Returns
     * false when the adapter or advertiser is missing, Bluetooth is off, the UUID cannot be built,
     * or any exception is thrown. True only means the request was handed to the system; the real
     * outcome arrives through the callback.
     */
    public boolean advertise(Context context, String mac, String modelId, int unit) {
        try {
            BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
            if (null == adapter) {
                QNLogUtils.logAndWrite(TAG, "advertise 发送广播时，蓝牙adapter为null");
                return false;
            }
            if (!BleUtils.isEnable(context)) {
                return false;
            }

            BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
            if (null == advertiser) {
                return false;
            }

            AdvertiseSettings settings = buildSettings();
            AdvertiseData responseData = buildResponseData();
            AdvertiseData scanData = buildScanData(mac, modelId, unit);
            if (null == scanData) {
                QNLogUtils.logAndWrite(TAG, "advertise 发送广播时，构建扫描数据失败");
                return false;
            }

            // The reset check comes first so a forced restart re-sends even when the data is
            // unchanged.
            if (resetAdvertise) {
                QNLogUtils.logAndWrite(TAG, "advertise 发送广播时，强制重新启动广播");
                resetAdvertise = false;
            } else {
                // When the first service UUID equals the one last started in plain mode, the
                // method returns true and the running broadcast is left alone.
                if ( null != advertiseData) {
                    //判断发送的数据是否和上一次一致
                    String exsitUUID = advertiseData.getServiceUuids().get(0).toString();
                    String uuid = scanData.getServiceUuids().get(0).toString();
                    if (exsitUUID.equals(uuid)) {
                        QNLogUtils.log(TAG, "advertise 发送广播时，发送的重复广播数据，无需重新启动");
                        return true;
                    }
                }
            }
            // stop also nulls all three cached payloads, so only the cache of the mode being
            // started is filled again below. The result of stop is not checked.
            if (isAdvertise) {
                stop(context);
            }
            advertiser.startAdvertising(settings, scanData, responseData, advertiseCallback);
            // Cached only after startAdvertising returns, so a build failure or exception keeps
            // the previous record.
            advertiseData = scanData;
            isAdvertise = true;
            return true;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }


        //qs1一对一 广播
    public boolean advertiseQS1(Context context, String mac, String modelId, int unit,boolean isSteady,boolean isStoreData,int currentCount) {
        try {
            BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
            if (null == adapter) {
                QNLogUtils.logAndWrite(TAG, "advertiseQS1 发送广播时，蓝牙adapter为null");
                return false;
            }
            if (!BleUtils.isEnable(context)) {
                QNLogUtils.logAndWrite(TAG, "advertiseQS1 发送广播时，蓝牙已关闭");
                return false;
            }

            BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
            if (null == advertiser) {
                QNLogUtils.logAndWrite(TAG, "advertiseQS1 advertiser为null");
                return false;
            }

            AdvertiseSettings settings = buildSettings();
            AdvertiseData responseData = buildResponseData();
            AdvertiseData scanData = buildScanDataQS1(mac, modelId, unit,isSteady,isStoreData,currentCount);
            if (null == scanData) {
                QNLogUtils.logAndWrite(TAG, "advertiseQS1 发送广播时，构建扫描数据失败");
                return false;
            }

            if (resetAdvertise) {
                QNLogUtils.logAndWrite(TAG, "advertiseQS1 发送广播时，强制重新启动广播");
                resetAdvertise = false;
            } else {
                // QS1 counts as a duplicate when the UUIDs match apart from their last 8
                // characters, so a change only in that tail does not restart the broadcast.
                if ( isSameFunctionAdvertise(advertiseDataQs1,scanData)) {
                    QNLogUtils.log(TAG, "advertiseQS1 发送广播时，发送的重复广播数据，无需重新启动");
                    return true;
                }
            }
            if (isAdvertise) {
                stop(context);
            }
            advertiser.startAdvertising(settings, scanData, responseData, advertiseCallback);
            QNLogUtils.logAndWrite(TAG, "advertiseQS1 开启一对一广播发送");
            advertiseDataQs1 = scanData;
            isAdvertise = true;
            return true;
        } catch (Exception e){
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "advertiseQS1 发送广播时失败，错误为：" + e.getMessage());
            return false;
        }
    }

    //Foodiet一对一广播
    public boolean advertiseFoodiet(Context context, String mac, String modelId, int unit) {
        try {
            BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
            if (null == adapter) {
                QNLogUtils.logAndWrite(TAG, "advertiseFoodiet 发送广播时，蓝牙adapter为null");
                return false;
            }
            if (!BleUtils.isEnable(context)) {
                QNLogUtils.logAndWrite(TAG, "advertiseFoodiet 发送广播时，蓝牙已关闭");
                return false;
            }

            BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
            if (null == advertiser) {
                QNLogUtils.logAndWrite(TAG, "advertiseFoodiet advertiser为null");
                return false;
            }

            AdvertiseSettings settings = buildSettings();
            AdvertiseData responseData = buildResponseData();
            AdvertiseData scanData = buildScanDataFoodiet(mac, modelId, unit);
            if (null == scanData) {
                QNLogUtils.logAndWrite(TAG, "advertiseFoodiet 发送广播时，构建扫描数据失败");
                return false;
            }

            if (resetAdvertise) {
                QNLogUtils.logAndWrite(TAG, "advertiseFoodiet 发送广播时，强制重新启动广播");
                resetAdvertise = false;
            } else {
                // Full-string match, as in plain mode; a null cache (nothing started in this mode
                // yet, or cleared by stop) always falls through to a restart.
                if ( null != advertiseDataFoodiet && advertiseDataFoodiet.getServiceUuids().get(0).toString().equals(scanData.getServiceUuids().get(0).toString())) {
                    QNLogUtils.log(TAG, "advertiseFoodiet 发送广播时，发送的重复广播数据，无需重新启动");
                    return true;
                }
            }
            if (isAdvertise) {
                stop(context);
            }
            advertiser.startAdvertising(settings, scanData, responseData, advertiseCallback);
            QNLogUtils.logAndWrite(TAG, "advertiseFoodiet 开启一对一广播发送");
            advertiseDataFoodiet = scanData;
            isAdvertise = true;
            return true;
        } catch (Exception e){
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "advertiseFoodiet 发送广播时失败，错误为：" + e.getMessage());
            return false;
        }
    }

    /**
     * Takes the first service UUID of each payload as a string and compares them with their last 8
     * characters removed. Null payloads or UUID lists, and strings of 8 characters or fewer, count
     * as different.
     */
    private boolean isSameFunctionAdvertise(AdvertiseData advertiseData1,AdvertiseData advertiseData2){
        if ( null == advertiseData1 || null == advertiseData2 || null == advertiseData1.getServiceUuids() || null == advertiseData2.getServiceUuids()) {
            return false;
        }
        String UUID1=advertiseData1.getServiceUuids().get(0).toString();
        String UUID2=advertiseData2.getServiceUuids().get(0).toString();
        // A standard UUID string has 36 characters, so 28 are compared:
        // 11111111-2222-3333-4444-5555aaaaaaaa and 11111111-2222-3333-4444-5555bbbbbbbb both
        // become 11111111-2222-3333-4444-5555 and count as the same.
        if (UUID1.length()>8&&UUID2.length()>8) {
            String temUUID1 = UUID1.substring(0, UUID1.length() - 8);
            String temUUID2 = UUID2.substring(0, UUID2.length() - 8);
            return temUUID1.equals(temUUID2);
        }else {
            return false;
        }
    }

    /**
     * Ends the broadcast tied to advertiseCallback and resets every flag and cache, so the next
     * advertise call of any mode never treats its payload as a duplicate. Returns false and
     * changes nothing when the adapter, Bluetooth or the advertiser is unavailable, or when an
     * exception is thrown.
     */
    public boolean stop(Context context) {
        try {
            BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
            if (null == adapter) {
                QNLogUtils.logAndWrite(TAG, "停止广播时，蓝牙adapter为null");
                return false;
            }
            if (!BleUtils.isEnable(context)) {
                QNLogUtils.logAndWrite(TAG, "停止广播时，蓝牙未打开");
                return false;
            }

            BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
            if (null == advertiser) {
                QNLogUtils.logAndWrite(TAG, "停止广播时，advertiser为null");
                return false;
            }

            advertiser.stopAdvertising(advertiseCallback);
            QNLogUtils.logAndWrite(TAG, "停止广播发送");
            isAdvertise = false;
            resetAdvertise = false;
            advertiseDataQs1 = null;
            advertiseDataFoodiet = null;
            advertiseData = null;
            return true;
        } catch (Exception e){
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "停止广播时失败，错误为：" + e.getMessage());
            return false;
        }
    }

    /**
     * 重置广播标志位，保证再次广播生效
     */
    public void setResetAdvertise(boolean reset) {
        // Passing true makes only the next advertise call of any mode restart even with identical
        // data; passing false cancels a pending reset.
        this.resetAdvertise = reset;
    }
}
