/*
 * Decodes a shared scale result from a QR code into a QNShareData for a given user. The public
 * entry checks SDK readiness, the user and the validity window. extractCode then pulls a code out
 * of a bare code, a share-host path or a query string. decodeScaleData turns that code into a
 * serial string plus a weight and two resistances, which buildScaleData wraps into a measured
 * record for conversion. Unless the callback itself is null, each outcome is reported through it,
 * and failures return null.
 */
package com.qn.device.out;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNResultCallback;

import sdk.ble.core.util.SdkConstants;

/**
 * 方便工具类
 */
public class QNUtils {
    private QNUtils() {
    }

    /**
     * 解析二维码数据
     *
     * @param qrCode   二维码中的url或者码
     * @param mQNUser  当前用户
     * @param callback 解析结果
     * @return 二维码解析后的数据
     */
    public static QNShareData decodeShareData(String qrCode, QNUser mQNUser, QNResultCallback callback) {
        // Passes 0 as the duration, which turns off the timestamp check.
        return decodeShareData(qrCode, 0L, mQNUser, callback);
    }

    /**
     * 解析二维码数据
     *
     * @param qrCode           二维码中的url或者码
     * @param validDurationSec 有效时间，单位s，如果是0表示不验证时间
     * @param mQNUser          当前用户
     * @param callback         解析结果
     * @return 二维码解析后的数据
     */
    public static QNShareData decodeShareData(String qrCode, long validDurationSec, QNUser mQNUser, QNResultCallback callback) {
        // Checks run in order: a null callback only logs, and an SDK that is not ready reports its
        // last status. After that, the user, the converted user and the duration each report
        // ERROR_ILLEGAL_ARGUMENT.
        if (callback == null) {
            QNLogUtils.error("QNUtils","decodeShareData:callback为null");
            return null;
        }
        if (!QNBleApi.sdkReady) {
            callback.onResult(QNBleApi.lastStatus.getCode(), QNBleApi.lastStatus.getMsg());
            return null;
        }
        if (mQNUser == null) {
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return null;
        }

        BleUser mBleUser = new QNUser().toBleUser(mQNUser);
        if (mBleUser == null) {
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return null;
        }
        if (validDurationSec < 0) {
            QNLogUtils.error("QNUtils","传递的有效时间异常");
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return null;
        }
        try {
            String coder = extractCode(qrCode, validDurationSec, callback);
            if (coder == null) {
                return null;
            }
            // extractCode's share-host path branch returns the remainder without a length check,
            // so a wrong-length code from that form reaches the else branch and gets ERROR_CODER.
            if (coder.length() == 24) {
                Pair<String, BleScaleData> pair = decodeScaleData(coder, mBleUser, mQNUser.getClothesWeight());
                if (pair.second == null) {
                    callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                    return null;
                }
                QNScaleData scaleData = new QNScaleData();
                scaleData.convertData(null, pair.second, mQNUser);
                QNShareData share = new QNShareData();
                share.setSn(pair.first);
                share.setQNScaleData(scaleData);
                callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                return share;
            } else {
                callback.onResult(CheckStatus.ERROR_CODER.getCode(), CheckStatus.ERROR_CODER.getMsg());
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
        }
        return null;
    }

    /**
     * Accepts three forms: a bare 24-character code, returned as is; a share-host path with no
     * query, whose remainder after the prefix is returned; or a query carrying c= or code=,
     * optionally with timestamp= as the last parameter. Shorter inputs and empty queries are
     * rejected, and each rejection is reported before null is returned.
     */
    private static String extractCode(String qrCode, long validDurationSec, QNResultCallback callback) {
        try {
            if (TextUtils.isEmpty(qrCode) || qrCode.length() < 24) {
                callback.onResult(CheckStatus.ERROR_CODER_INVALID.getCode(), CheckStatus.ERROR_CODER_INVALID.getMsg());
                return null;
            }
            if (qrCode.length() == 24) {
                return qrCode;
            }
            Uri uri = Uri.parse(qrCode);
            if (uri.getQueryParameterNames().isEmpty() && qrCode.startsWith("http://t.scale-share.example/")) {
                return qrCode.replace("http://t.scale-share.example/", "").trim();
            }
            String query = uri.getEncodedQuery();
            if (TextUtils.isEmpty(query)) {
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return null;
            }
            long timestamp = -1L;
            int timestampIndex = query.indexOf("timestamp=");
            int maxIndex = query.length();
            if (timestampIndex != -1) {
                // Everything after timestamp= is parsed as seconds, so any parameter that follows
                // it makes parsing throw, which the catch reports as ERROR_CODER.
                timestamp = Long.parseLong(query.substring(timestampIndex + 10));
                // The cut stops one character before "timestamp=", which drops the '&' joining it
                // to the code. For "c=X&timestamp=5", the code becomes "X".
                maxIndex = timestampIndex - 1;
            }
            if (validDurationSec != 0 && timestamp != -1 && timestamp < 0) {
                QNLogUtils.error("QNUtils","解析的时间戳异常");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return null;
            }

            // The expiry check works in seconds: with timestamp 1000 and duration 60, the code is
            // rejected once the current time passes 1060. A duration of 0 or an absent timestamp
            // skips the check.
            if (validDurationSec != 0 && timestamp != -1 && timestamp + validDurationSec < System.currentTimeMillis() / 1000) {
                callback.onResult(CheckStatus.ERROR_CODER_INVALID.getCode(), CheckStatus.ERROR_CODER_INVALID.getMsg());
                return null;
            }
            String coder = "";
            int cIndex = query.indexOf("c=");
            if (cIndex == -1) {
                cIndex = query.indexOf("code=");
                if (cIndex != -1) {
                    coder = query.substring(cIndex + 5, maxIndex);
                    coder = coder.trim();
                }
            } else {
                // Without a timestamp the code runs to the end of the query, so any trailing
                // parameters make it longer than 24 characters and it is rejected.
                coder = query.substring(cIndex + 2, maxIndex);
                coder = coder.trim();
            }
            if (cIndex == -1) {
                callback.onResult(CheckStatus.ERROR_CODER.getCode(), CheckStatus.ERROR_CODER.getMsg());
                return null;
            }
            if (!TextUtils.isEmpty(coder) && coder.length() == 24) {
                return coder;
            } else {
                callback.onResult(CheckStatus.ERROR_CODER.getCode(), CheckStatus.ERROR_CODER.getMsg());
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onResult(CheckStatus.ERROR_CODER.getCode(), CheckStatus.ERROR_CODER.getMsg());
        }
        return null;
    }

    /**
     * For a value held in the low 32 bits, the result's low 32 bits equal a left rotation by 15,
     * while bits pushed above bit 31 stay in the long. For example, 0x00020000 gives 1 in the low
     * word.
     */
    private static long rotateBits(long bits) {
        return bits << 15 | bits >> 17;
    }

    private static Pair<String, BleScaleData> decodeScaleData(String coder, BleUser mBleUser, double clothesWeight) {
        //SN
        long b1 = Long.parseLong(coder.substring(0, 8), 16);
        //体重和阻抗
        long b2 = Long.parseLong(coder.substring(8, 16), 16);
        //阻抗
        long b3 = Long.parseLong(coder.substring(16, 24), 16);

        b1 = rotateBits(b1);
        b2 = rotateBits(b2);
        b3 = rotateBits(b3);

        byte[] res1 = ConvertUtils.long2Bytes(b1, 4);
        byte[] res2 = ConvertUtils.long2Bytes(b2, 4);
        byte[] res3 = ConvertUtils.long2Bytes(b3, 4);

        // 数据翻转处理
        int[] cs = new int[]{0x00, 0x00, 0x00, 0x00};
        int[] code = new int[]{0x00, 0x00, 0x00, 0x00};

        for (int i = 0; i < 4; i++) {
            res1[i] ^= cs[i];
            res2[i] ^= code[i];
            res3[i] ^= cs[i];
        }

        byte[] buff1 = new byte[4];
        byte[] buff2 = new byte[4];
        byte[] buff3 = new byte[4];

        buff1[0] = res1[1];
        buff1[1] = res1[3];
        buff1[2] = res1[0];
        buff1[3] = res1[2];

        buff2[0] = res2[1];
        buff2[1] = res2[2];
        buff2[2] = res2[3];
        buff2[3] = res2[0];

        buff3[0] = res3[1];
        buff3[1] = res3[3];
        buff3[2] = res3[0];
        buff3[3] = res3[2];

        // The serial string uses the last three reordered bytes of the first group. %02X prints a
        // negative byte as its unsigned value, so the result is always six hex digits.
        String sn = String.format("%02X%02X%02X", buff1[1], buff1[2], buff1[3]);

        // Weight is the 16-bit value of the first two bytes, high byte first, divided by 100. If
        // they read as 28 and 32, then 28*256+32 = 7200, which gives 72.0.
        double weight = (double) ((ConvertUtils.byte2Int(buff2[0]) << 8) + ConvertUtils.byte2Int(buff2[1])) / 100;
        int r500 = (buff3[1] << 8) + ConvertUtils.byte2Int(buff3[2]);
        int r50 = (buff2[2] << 8) + ConvertUtils.byte2Int(buff2[3]);

        // The two stored values are combined with integer division, which truncates: r50 = 500 and
        // r500 = 400 give (1000+1200)/13 = 169 and (4500-2400)/39 = 53.
        int resistance500 = (r50 * 2 + r500 * 3) / 13;
        int resistance50 = (r50 * 9 - r500 * 6) / 39;

        BleScaleData data = buildScaleData(mBleUser, weight, resistance500, resistance50);
        return new Pair<>(sn, data);
    }

    /**
     * The true and plain resistance fields both receive the same values, and the method is marked
     * as share. The record is then built with the user, generate() is called on it, and its data
     * object is returned.
     */
    private static BleScaleData buildScaleData(BleUser user, double w, int rs500, int rs50) {
        BleScaleData mBleScaleData = new BleScaleData();
        mBleScaleData.setWeight(w);
        mBleScaleData.setTrueResistance50(rs50);
        mBleScaleData.setTrueResistance500(rs500);
        mBleScaleData.setResistance50(rs50);
        mBleScaleData.setResistance500(rs500);
        mBleScaleData.setMethod(SdkConstants.MEASURE_METHOD_SHARE);

        ScaleMeasuredBean mScaleMeasuredBean = new ScaleMeasuredBean();
        mScaleMeasuredBean.setData(mBleScaleData);
        mScaleMeasuredBean.setUser(user);
        mScaleMeasuredBean.generate();
        return mScaleMeasuredBean.getData();
    }
}
