/*
 * Listens for scale broadcasts and turns them into listener events for the devices it has been
 * given. Devices sit in a map keyed by MAC, filled by the constructor and addDevice; each
 * broadcast's device-address extra is looked up there, and addresses not in the map get no
 * listener call. A user must be set and at least one device added before any broadcast is handled.
 * The register-completion, location-sync and serial-number results reach the listener only if it
 * also implements QNWspScaleDataListener.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.qn.device.listener.QNScaleDataListener;
import com.qn.device.listener.QNWspScaleDataListener;

import java.util.HashMap;
import java.util.Map;

public class ScaleEventReceiver extends BroadcastReceiver {
    /**
     * Keyed by MAC; adding a device whose MAC is already present replaces the earlier entry.
     */
    private Map<String, QNBleDevice> devices;
    private QNUser user;
    /**
     * May be null; every dispatch checks it before calling.
     */
    private QNScaleDataListener listener;

    /**
     * A null device is skipped, leaving the map empty so onReceive returns early until addDevice
     * supplies one.
     */
    public ScaleEventReceiver(@NonNull QNBleDevice device, @NonNull QNUser user, QNScaleDataListener listener) {
        devices = new HashMap<>();
        if (device != null) {
            devices.put(device.getMac(), device);
        }
        this.user = user;
        this.listener = listener;
    }

    public void addDevice(QNBleDevice device) {
        if (device != null) {
            devices.put(device.getMac(), device);
        }
    }

    /**
     * This user object receives the index on a successful register and is handed to
     * wspRegisterUserComplete; setting null makes onReceive ignore all broadcasts.
     */
    public void setUser(QNUser user) {
        this.user = user;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;
        // Both guards run before the action switch, so no event of any kind is forwarded without a
        // device and a user.
        if (devices.isEmpty()) {
            QNLogUtils.logAndWrite("ScaleEventReceiver", "当前绑定的设备为null");
            return;
        }
        if (user == null) {
            QNLogUtils.logAndWrite("ScaleEventReceiver", "当前绑定的用户为null");
            return;
        }
        // Actions not listed below match no case and are ignored.
        switch (intent.getAction()) {
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                // A missing state extra defaults to 0, which matches no case and produces nothing.
                int connectState = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                String mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // Connection states 20, 21 and 22 become event codes 1, 3 and 2 respectively; any
                // other state is ignored.
                switch (connectState) {
                    case 20://正在设置WIFI
                        // The lookup by mac gates only the listener call; the log line below runs
                        // even for an unknown MAC.
                        if (listener != null && devices.get(mac) != null)
                            listener.onScaleEventChange(devices.get(mac), 1);
                        QNLogUtils.logAndWrite("ScaleEventReceiver", "蓝牙秤正在设置WIFI");
                        break;
                    case 21://设置WIFI失败
                        if (listener != null && devices.get(mac) != null)
                            listener.onScaleEventChange(devices.get(mac), 3);
                        QNLogUtils.logAndWrite("ScaleEventReceiver", "蓝牙秤设置WIFI失败");
                        break;
                    case 22://设置WIFI成功
                        if (listener != null && devices.get(mac) != null)
                            listener.onScaleEventChange(devices.get(mac), 2);
                        QNLogUtils.logAndWrite("ScaleEventReceiver", "蓝牙秤设置WIFI成功");
                        break;
                }
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA":
                String registAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                UserRegisterResult userRegisterResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA");
                // A missing result object returns at once, so neither the listener nor the log
                // line after the dispatch runs.
                if (userRegisterResult == null) {
                    QNLogUtils.logAndWrite("ScaleEventReceiver", "WSP秤注册用户结果: userRegisterResult对象为null");
                    return;
                }
                // Event 4 on success and 5 on failure go to the listener before the WSP-specific
                // callback, so a WSP listener sees both calls for one successful register.
                if (listener != null && devices.get(registAddress) != null) {
                    if (userRegisterResult.isSuccess())
                        listener.onScaleEventChange(devices.get(registAddress), 4);
                    else
                        listener.onScaleEventChange(devices.get(registAddress), 5);
                    if (listener instanceof QNWspScaleDataListener) {
                        if (userRegisterResult.isSuccess() && devices != null && user != null) {
                            // The index assigned by the scale is written into the shared user
                            // object before the callback, so wspRegisterUserComplete receives the
                            // user already carrying it, and later readers of this user also see
                            // it.
                            user.setUserIndex(userRegisterResult.getUserIndex());
                            ((QNWspScaleDataListener) listener).wspRegisterUserComplete(devices.get(registAddress), user);
                        }
                    }
                }
                QNLogUtils.log("ScaleEventReceiver", "WSP秤注册用户结果: " + userRegisterResult.isSuccess());
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA":
                UserDeleteResult userDeleteResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_DELETE_DATA");
                String deleteAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (userDeleteResult == null) {
                    QNLogUtils.logAndWrite("ScaleEventReceiver", "WSP秤删除用户结果: UserDeleteResult 对象为null");
                    return;
                }
                if (listener != null && devices.get(deleteAddress) != null) {
                    // Only a delete result of exactly 1 counts as success (event 8); any other
                    // value yields 9.
                    if (userDeleteResult.getDeleteResult() == 1)
                        listener.onScaleEventChange(devices.get(deleteAddress), 8);
                    else
                        listener.onScaleEventChange(devices.get(deleteAddress), 9);
                }
                QNLogUtils.logAndWrite("ScaleEventReceiver", "WSP秤删除用户结果: " + userDeleteResult.getDeleteResult());
                break;
            // Uses the same event codes 8 and 9 as the plain delete case, so the listener cannot
            // tell the two delete kinds apart from the code alone.
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA": //for wsp
                String definedDeleteAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                UserDefinedDeleteResult userDefinedDeleteResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA");
                if (userDefinedDeleteResult == null) {
                    QNLogUtils.logAndWrite("ScaleEventReceiver", "WSP秤自定义删除用户结果: UserDefinedDeleteResult 对象为null");
                    return;
                }
                if (listener != null && devices.get(definedDeleteAddress) != null) {
                    if (userDefinedDeleteResult.isDeleteSuccess())
                        listener.onScaleEventChange(devices.get(definedDeleteAddress), 8);
                    else
                        listener.onScaleEventChange(devices.get(definedDeleteAddress), 9);
                }
                QNLogUtils.logAndWrite("ScaleEventReceiver", "WSP秤自定义删除用户结果: " + userDefinedDeleteResult.isDeleteSuccess());
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA":
                UserVisitResult userVisitResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA");
                String visitAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (userVisitResult == null) {
                    QNLogUtils.logAndWrite("ScaleEventReceiver", "WSP秤访问用户结果: userVisitResult 对象为null");
                    return;
                }
                if (listener != null && devices.get(visitAddress) != null) {
                    // A visit result of exactly 1 yields event 6; any other value yields 7.
                    if (userVisitResult.getVisitResult() == 1)
                        listener.onScaleEventChange(devices.get(visitAddress), 6);
                    else
                        listener.onScaleEventChange(devices.get(visitAddress), 7);
                }
                QNLogUtils.logAndWrite("ScaleEventReceiver", "WSP秤用户访问结果: " + userVisitResult.getVisitResult());
                break;
            case "com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE":

                String onSyncAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && devices.get(onSyncAddress) != null) {
                    // A missing result extra defaults to false and is reported as event 11, the
                    // same as a failed sync.
                    boolean onSyncSuccess = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_RESULT", false);
                    if (onSyncSuccess)
                        listener.onScaleEventChange(devices.get(onSyncAddress), 10);
                    else
                        listener.onScaleEventChange(devices.get(onSyncAddress), 11);
                }
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION"://同步地理位置结果
                // A missing extra reads as false; this case sends no onScaleEventChange code, only
                // the WSP callback.
                boolean locationSync = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_WSP_BOW_LOCATION", false);
                String syncLocationAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && devices.get(syncLocationAddress) != null && listener instanceof QNWspScaleDataListener) {
                    ((QNWspScaleDataListener) listener).wspLocationSyncStatus(devices.get(syncLocationAddress), locationSync);
                }
                QNLogUtils.log("ScaleEventReceiver", "WSP秤同步地理位置结果: " + locationSync);
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN":
                // sn is null when the extra is missing; it is passed to the listener and logged as
                // it is.
                String sn = intent.getStringExtra("com.dravanex.scale.constant.EXTRA_GET_WSP_BOW_SN");
                String snAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && devices.get(snAddress) != null && listener instanceof QNWspScaleDataListener) {
                    ((QNWspScaleDataListener) listener).wspReadSnComplete(devices.get(snAddress), sn);
                }
                QNLogUtils.log("ScaleEventReceiver", "WSP秤获取SN结果: " + sn);
                break;
        }
    }
}
