/*
 * Registers a scale's MAC with the server from an appId, mac and sign triple, decrypts the reply
 * and reports the outcome through the callback. On success the MAC is appended to the list passed
 * in by the caller, which this task changes but does not create.
 */
package com.qn.device.out;

import sdk.ble.core.util.ServerRequester;
import sdk.ble.core.util.ApiTask;

import android.text.TextUtils;

import com.kitnew.ble.utils.EncryptUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNResultCallback;

import java.util.List;

import org.json.JSONObject;

class RegisterDeviceTask extends ApiTask<QNBleApi, String, Void> {
    private QNResultCallback callback;
    /**
     * Owned by the caller and changed here; a MAC is added only after a successful server reply.
     */
    private List<String> registeredMacs;

    public RegisterDeviceTask(QNBleApi apiHandler, QNResultCallback callback, List<String> registeredMacs) {
        super(apiHandler);
        this.callback = callback;
        this.registeredMacs = registeredMacs;
    }

    @Override
    protected void onPreExecute(QNBleApi apiHandler) {
    }

    @Override
    protected Void doInBackground(QNBleApi apiHandler, String... datas) {
        // datas must hold at least three entries in the order appId, mac, sign; fewer throw
        // ArrayIndexOutOfBoundsException before any check runs.
        String appId = datas[0];
        String mac = datas[1];
        String sign = datas[2];
        // An empty or null field ends the task with only a log line and no callback, so the caller
        // hears nothing for that input.
        if (TextUtils.isEmpty(appId)) {
            QNLogUtils.logAndWrite("RegisterAsyncTask", "doInBackground中数据异常:" + appId);
            return null;
        }
        if (TextUtils.isEmpty(mac)) {
            QNLogUtils.logAndWrite("RegisterAsyncTask", "doInBackground中数据异常:" + mac);
            return null;
        }
        if (TextUtils.isEmpty(sign)) {
            QNLogUtils.logAndWrite("RegisterAsyncTask", "doInBackground中数据异常:" + sign);
            return null;
        }

        try {
            String registerResult = ServerRequester.registerDevice(appId, mac, sign);
            // A null or empty decryption goes to the else branch and reports
            // ERROR_REGISTER_DEVICE.
            String decrypt = EncryptUtils.decrypt(registerResult);
            if (!TextUtils.isEmpty(decrypt)) {
                JSONObject json = new JSONObject(decrypt);
                // getString throws JSONException if the code key is absent; the catch below turns
                // that into ERROR_REGISTER_DEVICE.
                String code = json.getString("code");
                // 20000: registered, 50000: missing parameters; other codes get no callback
                if (code.equalsIgnoreCase("20000")) {
                    // The MAC is recorded before the callback fires, so a listener reading the
                    // list inside onResult already sees it.
                    registeredMacs.add(mac);
                    callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());

                } else if (code.equalsIgnoreCase("50000")) {
                    QNLogUtils.logAndWrite("RegisterAsyncTask", "注册设备服务器缺少参数");
                    callback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(), CheckStatus.ERROR_REGISTER_DEVICE.getMsg());
                }
            } else {
                QNLogUtils.logAndWrite("RegisterAsyncTask", "注册设备服务器数据返回数据为空");
                callback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(), CheckStatus.ERROR_REGISTER_DEVICE.getMsg());

            }
        } catch (Exception e) {
            // Failures in the request, the decryption or the JSON parsing all end here with the
            // same error code.
            e.printStackTrace();
            QNLogUtils.logAndWrite("RegisterAsyncTask", "注册设备服务器请求错误：" + e.getMessage());
            callback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(), CheckStatus.ERROR_REGISTER_DEVICE.getMsg());
        }

        return null;
    }

    @Override
    protected void onPostExecute(QNBleApi apiHandler, Void aVoid) {
        // Clears the callback so this task keeps no listener reference; any later use of callback
        // in this instance would see null.
        callback = null;
    }
}
