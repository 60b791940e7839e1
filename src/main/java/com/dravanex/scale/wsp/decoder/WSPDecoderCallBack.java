/*
 * Declares the callbacks a WSP decoder reports through, on top of those inherited from
 * MeasureCallback: results for user register, delete, visit and user-defined delete, weight
 * readings, scale location and serial string, and Wi-Fi status, data, info and replies; it holds
 * no state and fixes no call order.
 */
package com.dravanex.scale.wsp.decoder;

import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

public interface WSPDecoderCallBack extends MeasureCallback {

    void getUserRegisterResult(UserRegisterResult userRegisterResult);

    void getUserDeleteResult(UserDeleteResult userDeleteResult);

    void getUserVisitResult(UserVisitResult userVisitResult);

    void readBodyData();

    void readWeightData();

    void onWriteWIFIData(byte[] bytes);

    void visitUser();

    void writeWeightUnit(int weightUnit);

    void getWIFIConnectStatus(boolean success);

    void getUserDefinedDeleteResult(UserDefinedDeleteResult userDeleteResult);

    void getStableWeightData(double stableWeight);

    void getWifiException(int exceptionCode);

    void setWIFISuccess();

    void getScaleLocationResult(boolean isSuccess);

    void getSNString(String snString);

    /**
     * Takes the same three arguments, in the same order, as
     * WspMeasurePresenter.onGetRealTimeWeight, which broadcasts them.
     */
    void onGetRealTimeWeight(double weight, boolean isPregnantWoman, final double leftWeight);

    void onFetchWifiInfo(WSPWiFIInfo wspWsp25WifiInfo);

    void writeWifiReply(byte packInfo);

    void writeWifiScanOver();

    void onReadWspDeviceInfo(boolean isSupportSt);
}
