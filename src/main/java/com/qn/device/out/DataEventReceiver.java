/*
 * Turns scale broadcasts into listener callbacks for the bound devices. Each intent is matched by
 * action, and its device address is looked up in the MAC-keyed device map. Measurements, stored
 * records, live weight, battery level or connection state are then converted into the QN types and
 * passed to the listener along with that device. Devices must be registered through the
 * constructor or addDevice, and a user must be set, before anything arrives; otherwise onReceive
 * drops every intent. Intents from addresses that are not in the map are logged or ignored and
 * never forwarded.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.qn.device.constant.QNScaleStatus;
import com.qn.device.listener.QNScaleDataListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataEventReceiver extends BroadcastReceiver {
    /**
     * Keyed by device MAC. Adding a device whose MAC is already present replaces the earlier one,
     * so each address reports as exactly one QNBleDevice.
     */
    private Map<String, QNBleDevice> devices = new HashMap<>();
    /**
     * While this is null, onReceive ignores every intent, including the kinds whose handling never
     * reads the user.
     */
    private QNUser user;
    private QNScaleDataListener listener;

    /**
     * A null device is skipped despite the annotation, which leaves the map empty until addDevice
     * is called. The listener may be null, in which case conversions still run but nothing is
     * reported.
     */
    public DataEventReceiver(@NonNull QNBleDevice curDevice, @NonNull QNUser user, QNScaleDataListener listener) {
        if (curDevice != null) {
            devices.put(curDevice.getMac(), curDevice);
        }
        this.user = user;
        this.listener = listener;
    }

    /**
     * Lets one receiver serve several scales; a null device is ignored.
     */
    public void addDevice(QNBleDevice curDevice) {
        if (curDevice != null) {
            devices.put(curDevice.getMac(), curDevice);
        }
    }

    /**
     * Replaces the user for all later real-time conversions; setting null makes onReceive drop
     * every intent from then on.
     */
    public void setUser(QNUser user) {
        this.user = user;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        if (devices.isEmpty()) {
            QNLogUtils.logAndWrite("DataEventReceiver","当前绑定的设备为null");
            return;
        }
        if (user == null) {
            QNLogUtils.logAndWrite("DataEventReceiver","当前绑定的用户为null");
            return;
        }
        ScaleMeasuredBean data;
        String mac;
        switch (intent.getAction()) {
            case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA":
                data = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA");
                mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // A missing bean, missing payload or missing address ends handling silently,
                // before the device lookup.
                BleScaleData scaleData = data == null ? null : data.getData();
                if (scaleData == null || mac == null) {
                    break;
                }
                // Only addresses registered in devices are converted; data from any other scale is
                // logged and dropped.
                if (devices.get(mac) == null) {
                    QNLogUtils.logAndWrite("DataEventReceiver", "获取数据的当前设备和传递绑定的设备不同:" + mac + ";mCurDevice:" + devices.get(mac));
                    break;
                }
                QNScaleData mQNScaleData = new QNScaleData();
                mQNScaleData = mQNScaleData.convertData(devices.get(mac), scaleData, user);
                if (listener != null) {
                    listener.onGetScaleData(devices.get(mac), mQNScaleData);
                }
                QNLogUtils.log("DataEventReceiver", "获取到实时数据");
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA":
                List<ScaleMeasuredBean> storedBeans = intent.getParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS");
                mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // Unlike the real-time case, the device check runs first, so an unknown or missing
                // address is logged even when the list is empty.
                if (devices.get(mac) == null) {
                    QNLogUtils.logAndWrite("DataEventReceiver", "获取存储数据的当前设备和传递绑定的设备不同:" + mac + ";mCurDevice:" + devices.get(mac));
                    break;
                }
                if (storedBeans == null || storedBeans.isEmpty()) {
                    break;
                }
                // Records are copied into a new list before iterating, and null beans or beans
                // without data are skipped. The listener can therefore get fewer records than were
                // sent, possibly an empty list.
                CopyOnWriteArrayList<ScaleMeasuredBean> beans = new CopyOnWriteArrayList<>();
                beans.addAll(storedBeans);
                CopyOnWriteArrayList<QNScaleStoreData> datas = new CopyOnWriteArrayList<>();
                for (ScaleMeasuredBean bean : beans) {
                    if (bean == null || bean.getData() == null) continue;
                    QNScaleStoreData mQNScaleStoreData = new QNScaleStoreData();
                    // For protocol type 1 the record carries its own user. An index above 0 other
                    // than 255 attaches that user and marks the record as having one; otherwise
                    // the record goes out without a user. For example, index 3 attaches the user,
                    // while 0 or 255 does not.
                    if (bean.getScaleProtocolType() == 1) {
                        BleUser mBleUser = bean.getUser();
                        if (mBleUser.getUserIndex() > 0 && mBleUser.getUserIndex() != 255) {
                            mQNScaleStoreData.setUser(new QNUser().applyBleUser(mBleUser));
                            mQNScaleStoreData.setHasUser(true);
                        }
                    }
                    mQNScaleStoreData = mQNScaleStoreData.convertData(bean.getData(), devices.get(mac));
                    datas.add(mQNScaleStoreData);
                }
                if (listener != null) {
                    listener.onGetStoredScale(devices.get(mac), datas);
                }
                QNLogUtils.log("DataEventReceiver", "获取到存储数据");
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT":
                // A missing weight extra reads as 0 and is still reported to the listener.
                double weight = intent.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0);
                mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && devices.get(mac) != null)
                    listener.onGetUnsteadyWeight(devices.get(mac), weight);
                QNLogUtils.log("DataEventReceiver", "获取到实际体重：" + weight);
                break;

            case "com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA":
                int mBatteryData = intent.getIntExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", 0);
                mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // 0 is the default for a missing extra, so a battery level of 0 is never reported
                // or logged.
                if (mBatteryData != 0) {
                    if (listener != null && devices.get(mac) != null)
                        listener.onGetElectric(devices.get(mac), mBatteryData);
                    QNLogUtils.log("DataEventReceiver", "获取到电量：" + mBatteryData);
                }
                break;
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                // Several raw codes share one status: 34 and 22 both report network success, and
                // 35 and 21 both report failure. Any code not listed, including the default 0, is
                // ignored without logging.
                int status = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                switch (status) {
                    case 34:
                    case 22:
                        if (listener != null && devices.get(mac) != null)
                            listener.onScaleStateChange(devices.get(mac), QNScaleStatus.STATE_WIFI_BLE_NETWORK_SUCCESS);
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤设置WIFI成功");
                        break;
                    case 35:
                    case 21:
                        if (listener != null && devices.get(mac) != null)
                            listener.onScaleStateChange(devices.get(mac), QNScaleStatus.STATE_WIFI_BLE_NETWORK_FAIL);
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤设置WIFI失败");
                        break;
                    case 20:
                        if (listener != null && devices.get(mac) != null)
                            listener.onScaleStateChange(devices.get(mac), QNScaleStatus.STATE_WIFI_BLE_START_NETWORK);
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤正在设置WIFI");
                        break;
                    case 5:
                        if (listener != null && devices.get(mac) != null)
                            listener.onScaleStateChange(devices.get(mac), QNScaleStatus.STATE_START_MEASURE);
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤开始测量数据");
                        break;
                    case 6:
                        if (listener != null && devices.get(mac) != null)
                            listener.onScaleStateChange(devices.get(mac), QNScaleStatus.STATE_REAL_TIME);
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤正在测试实时体重");
                        break;

                    case 7:
                        if (listener != null && devices.get(mac) != null)
                            listener.onScaleStateChange(devices.get(mac), QNScaleStatus.STATE_BODYFAT);
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤正在测试生物阻抗");
                        break;

                    case 8:
                        if (listener != null && devices.get(mac) != null)
                            listener.onScaleStateChange(devices.get(mac), QNScaleStatus.STATE_HEART_RATE);
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤正在测试心率");
                        break;

                    case 9:
                        if (listener != null && devices.get(mac) != null)
                            listener.onScaleStateChange(devices.get(mac), QNScaleStatus.STATE_MEASURE_COMPLETED);
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤测量完成");
                        break;
                }
                break;
            default:
        }
    }
}
