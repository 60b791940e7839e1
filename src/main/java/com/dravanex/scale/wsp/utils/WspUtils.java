/*
 * Conversion helpers for WSP scale data. Two lookup tables turn a weight-resolution status code
 * into a kg or lb multiplier, and decodeWeight applies that multiplier to a raw integer and scales
 * down oversized results. transBleUserToUserInfo maps the SDK's BleUser into the UserInfo that
 * WspSend.syncUserInfo takes, and isLatOrLong checks coordinate strings. All methods are static,
 * and they share only the LATLONG pattern text.
 */
package com.dravanex.scale.wsp.utils;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.wsp.model.send.UserInfo;

import java.util.regex.Pattern;

public class WspUtils {

    /**
     * Accepts an optional sign, up to three digits, an optional dot and at least one more digit,
     * so "-122.4194" and "45" match while "12." and "1,5" do not.
     */
    private static final String LATLONG = "^[-+]?\\d{0,3}\\.?\\d+$";

    /**
     * Statuses 1 to 7 give 0.5, 0.2, 0.1, 0.05, 0.02, 0.01 and 0.005; status 0 and any other value
     * give 0, which makes decodeWeight return 0.
     */
    public static double transWeightKGRatio(int weightStatus) {
        double weightRatio = 0;
        switch (weightStatus) {
            case 0:
                break;
            case 1:
                weightRatio = 0.5;
                break;
            case 2:
                weightRatio = 0.2;
                break;
            case 3:
                weightRatio = 0.1;
                break;
            case 4:
                weightRatio = 0.05;
                break;
            case 5:
                weightRatio = 0.02;
                break;
            case 6:
                weightRatio = 0.01;
                break;
            case 7:
                weightRatio = 0.005;
                break;
            default:
                break;
        }
        return weightRatio;
    }

    /**
     * Uses the same steps as the kg table but one step coarser: status 1 gives 1 here, and status
     * 3 gives 0.2 here against 0.1 in kg.
     */
    public static double transWeightLBRatio(int weightStatus) {
        double weightRatio = 0;
        switch (weightStatus) {
            case 0:
                break;
            case 1:
                weightRatio = 1;
                break;
            case 2:
                weightRatio = 0.5;
                break;
            case 3:
                weightRatio = 0.2;
                break;
            case 4:
                weightRatio = 0.1;
                break;
            case 5:
                weightRatio = 0.05;
                break;
            case 6:
                weightRatio = 0.02;
                break;
            case 7:
                weightRatio = 0.01;
                break;
            default:
                break;
        }
        return weightRatio;
    }

    public static UserInfo transBleUserToUserInfo(BleUser bleUser) {
        UserInfo userInfo = new UserInfo();
        userInfo.setHeight(bleUser.getHeight());
        userInfo.setUserIndex(bleUser.getUserIndex());
        userInfo.setGender(transBleUserGenderToUserInfoGender(bleUser.getGender()));
        // Age is computed from the BleUser by calcAge while the birthday is copied separately into
        // date, so UserInfo receives both forms.
        userInfo.setAge(bleUser.calcAge());
        userInfo.setKey(bleUser.getUserKey());
        userInfo.setAlgorithm(bleUser.getAlgorithm());
        userInfo.setDate(bleUser.getBirthday());
        userInfo.setSportLevel(bleUser.getSportLevel());
        return userInfo;
    }

    /**
     * Maps 0 to 1 and 1 to 0; any other input is logged and returns 0.
     */
    private static int transBleUserGenderToUserInfoGender(int bleUserGender) {
        int userInfoGender = 0;
        //BleUser 与设备的性别编码相反，这里做转换
        if (bleUserGender == 0) {
            userInfoGender = 1;
        } else if (bleUserGender == 1) {
            userInfoGender = 0;
        } else {
            //BleUser 中传入了其他的错误的性别，设置默认男
            QNLogUtils.logAndWrite("BleUser 传入的性别错误，设置默认为男");
        }
        return userInfoGender;
    }

    /**
     * Multiplies, then divides by 10 until the value is no larger than DecoderConst.MAX_WEIGHT.
     * For example, raw 7250 with ratio 0.01 gives 72.5, which is kept unless it exceeds that
     * limit. Zero or negative results never enter the loop.
     */
    public static double decodeWeight(int weightSrc,double ratio) {
        double ret = weightSrc * ratio;
        while (ret > DecoderConst.MAX_WEIGHT) {
            ret /= 10;
        }
        return ret;
    }

    public static boolean isLatOrLong(String latOrlon) {
        // Compiles the pattern on every call, and a null argument makes matcher throw
        // NullPointerException.
        Pattern pattern = Pattern.compile(LATLONG);
        return pattern.matcher(latOrlon).matches();
    }
}
