/*
 * Runs Wi-Fi provisioning for a scale on top of the QN decoder. sendWIFIInfo checks the network
 * name and secret and splits them into chunk lists, then a handler runnable repeats the start
 * command until the scale replies. decode walks the exchange reply by reply: name chunks, a secret
 * header, secret chunks, then a final acknowledgement, with mNum counting the chunks sent from the
 * current list. Outcomes are reported only as changeMeasureState codes.
 */
package com.dravanex.scale.decoder.ble;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DoubleDecoderAdapter;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.ArrayList;
import java.util.UUID;

public class DoubleDecoderImpl extends QNDecoderImpl implements DoubleDecoderAdapter {

    private static final String TAG = "DoubleDecoderImpl";

    /**
    * 构建的wifi名称列表
    */
    private ArrayList<byte[]> mWIFINameList;
    /**
    * 构建的wifi密码的列表
    */
    private ArrayList<byte[]> mWIFISecretList;
    private int mAuthMode;
    private int mSecretType;
    /**
     * wifi名字或密码发送的条数
     */
    private int mNum;
    /**
     * Retries left for the start command; it is reset to 3 when the scale answers 0x61 and when
     * sendWIFIInfo starts a new attempt.
     */
    private int intervalNum = 3;

    public DoubleDecoderImpl(BleScale mScale, BleUser mUser,
                             QNDecoderCallback mCallback) {
        super(mScale, mUser, mCallback);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void decode(UUID uuid, byte[] data) {
        // The base decoder sees every frame first; the switch below adds this class's own
        // handling.
        super.decode(uuid, data);
        if (data == null) {
            return;
        }

        //当前为WiFi模式，电量定时上传
        if (uuid.equals(BleConst.UUID_BATTERY_INFO_READER) && data.length == 1) {
            return;
        }

        switch (data[0]) {
            case 0x12:
                // Frames under 15 bytes are ignored; otherwise state 23 is reported when bit 7 of
                // byte 10 is clear.
                if (data.length < 15) {
                    return;
                }
                int isLastSuc = (data[10] >> 7 & 0x01);
                if (isLastSuc != 1) {
                    changeMeasureState(23);
                }
                break;
            case 0x61://开启 WiFi 模块
                // Any 0x61 reply stops the start retries, whatever its status byte; only status 1
                // goes on to the first name chunk.
                intervalNum = 3;
                mHandler.removeCallbacks(startWifiRunnable);
                if (data[2] != 0x01) {
                    changeMeasureState(21);
                    return;
                }
                buildWIFICmd(uuid, true);
                break;
            case 0x63://设置WiFi名字
                // Each acknowledged name chunk triggers the next; when mNum reaches the list size,
                // mNum is reset and the 0x64 header is sent. With two chunks: 0x61 sends chunk 1
                // (mNum 1), the first 0x63 sends chunk 2 (mNum 2), and the second 0x63 sends the
                // header.
                if (data[2] == 0x01) {
                    if (mWIFINameList == null || mNum == 0) {
                        return;
                    }
                    if (mNum == mWIFINameList.size()) {
                        QNLogUtils.log(TAG,"发送所有设置wifi名字的命令");
                        if (!(mWIFISecretList == null || mWIFISecretList.isEmpty())) {
                            mNum = 0;
                            byte[] receiveCmd = CmdBuilder.buildCmd(0x64, mWIFISecretList.size(), mAuthMode, mSecretType);
                            callback.onWriteScaleData(uuid, receiveCmd);
                        } else {
                            changeMeasureState(21);
                        }

                        return;
                    }
                    buildWIFICmd(uuid, true);
                } else {
                    changeMeasureState(21);
                }
                break;
            case 0x65://设置WiFi密码
                // The header was accepted, so the first secret chunk goes out, counted from the
                // reset mNum.
                if (data[2] == 1) {
                    buildWIFICmd(uuid, false);
                } else {
                    changeMeasureState(21);
                }
                break;
            case 0x67:
                if (data[2] == 1) {
                    if (mWIFISecretList == null || mNum == 0) {
                        return;
                    }
                    // After the last secret chunk nothing is written here; the next step comes
                    // with the scale's 0x68 frame.
                    if (mNum == mWIFISecretList.size()) {
                        QNLogUtils.log(TAG, "发送所有设置wifi密钥的命令");
                        return;
                    }
                    buildWIFICmd(uuid, false);
                } else {
                    changeMeasureState(21);
                }
                break;
            case 0x68:
                byte[] receiveCmd;
                // Status 1 reports state 22 and any other status reports 21; either way the status
                // byte is echoed in a 0x69 frame.
                if (data[2] != 1) {
                    changeMeasureState(21);
                } else {
                    changeMeasureState(22);
                }
                receiveCmd = CmdBuilder.buildCmd(0x69, data[2]);
                callback.onWriteScaleData(uuid, receiveCmd);
                break;
            case 0x6c:
                if (data[2] == 1) {
                    changeMeasureState(24);
                } else {
                    changeMeasureState(25);
                }
                break;
        }
    }

    /**
     * Sends the list entry at index mNum under 0x62 for names or 0x66 for secrets, then advances
     * mNum, so each command carries its 1-based chunk number. A missing or empty list, or an mNum
     * past the end, only logs.
     */
    private void buildWIFICmd(UUID uuid, boolean isName) {
        int headCmd;
        ArrayList<byte[]> list;
        if (isName) {
            headCmd = 0x62;
            list = mWIFINameList;
        } else {
            headCmd = 0x66;
            list = mWIFISecretList;
        }
        if (list == null || list.isEmpty()) {
            QNLogUtils.logAndWrite(TAG,"构建WIFI配网命令数据异常");
            return;
        }
        if (mNum > list.size() - 1) {
            QNLogUtils.logAndWrite(TAG,"构建WIFI配网命令条数异常");
            return;
        }
        int[] values = ConvertUtils.bytes2Ints(list.get(mNum));
        mNum++;
        byte[] receiveCmd = CmdBuilder.buildCmd(headCmd, mNum, values);
        callback.onWriteScaleData(uuid, receiveCmd);
    }

    private static final long INTERVAL_MILLS = 400;
    /**
     * Resets mNum, writes 0x60 with the name chunk count and reposts itself until a 0x61 reply
     * removes it. Starting from 3, it sends at 0, 400 and 800 ms, then at 1200 ms gives up with
     * state 21.
     */
    private Runnable startWifiRunnable = new Runnable() {
        @Override
        public void run() {
            if (intervalNum <= 0) {
                QNLogUtils.error("已经发送了三次启动wifi配网的命令了");
                changeMeasureState(21);
                return;
            }
            mNum = 0;
            byte[] receiveCmd = CmdBuilder.buildCmd(0x60, mWIFINameList.size());
            callback.onWriteScaleData(null, receiveCmd);
            intervalNum--;
            mHandler.postDelayed(startWifiRunnable, INTERVAL_MILLS);
        }
    };

    @Override
    public boolean sendWIFIInfo(@NonNull String name, @NonNull String secret, int authMode, int type) {
        if (TextUtils.isEmpty(name)) {
            changeMeasureState(201);
            return false; //wifi名称不合法
        }
        // An empty secret is replaced by a fixed default that passes the 8-byte minimum.
        if (TextUtils.isEmpty(secret)) {
            secret = "12345678";
        }
        // The limits apply to bytes encoded with the platform default charset, so multi-byte
        // characters reach 32 bytes with fewer characters.
        byte[] nameBytes = name.getBytes();
        byte[] secretBytes = secret.getBytes();
        if (nameBytes.length > 32) {
            changeMeasureState(201);
            return false; //wifi名称不合法
        } else if (secretBytes.length < 8 || secretBytes.length > 64) {
            changeMeasureState(202);
            return false; //wifi密码不合法
        }
        ArrayList<byte[]> nameList = ConvertUtils.splitArray(nameBytes, 16, 16);
        ArrayList<byte[]> secretList = ConvertUtils.splitArray(secretBytes, 16, 16);
        mWIFINameList = nameList;
        mWIFISecretList = secretList;
        mAuthMode = authMode;
        mSecretType = type;

        changeMeasureState(20);

        // Resetting the counter gives each call three start attempts.
        intervalNum = 3;
        mHandler.post(startWifiRunnable);
        return true;
    }
}
