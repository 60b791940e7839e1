/*
 * Declares the commands a caller can send to a WSP scale. They cover time sync, user registration,
 * per-field user updates and deletion, and weight and body reads. They also cover the unit, Wi-Fi
 * setup and scanning, location, user name, indicators, OTA start, serial number, voice playback
 * and voice-broadcast settings. Every method returns void, so this interface only issues requests
 * and none of its calls hands back a device reply. Most user commands are keyed by the same
 * userIndex that UserInfo and VoiceBroadcastConfig carry.
 */
package com.dravanex.scale.wsp.send;

import com.dravanex.scale.model.IndicateConfig;
import com.dravanex.scale.wsp.model.send.UserInfo;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.scale.wsp.model.send.VoiceBroadcastConfig;

import java.util.ArrayList;
import java.util.Date;

/**
 * deleteUser is overloaded: one form takes a user index and key, and the other takes a list of
 * VisitUser, as deleteUserWithDefined also does.
 */
public interface WspSend {

    /**
     * 同步时间
     */
    void syncTime(Date date);

    /**
     * 注册用户
     *
     * @param key 需要同步的key
     */
    void registerUser(int key);

    /**
     * 同步用户信息
     *
     * @param userInfo 用户信息
     */
    void syncUserInfo(UserInfo userInfo);

    /**
     * 查询用户信息
     *
     * @param userIndex 用户 index
     */
    void visitUser(int userIndex, int key);

    /**
     * 设置性别信息
     */
    void setUserGender(int userIndex, int gender);

    /**
     * 设置Height信息
     */
    void setUserHeight(int userIndex, int height);

    /**
     * Takes the birthday as a Date, while setUserAge takes a plain integer age for the same
     * userIndex.
     */
    void setUserBirthDay(int userIndex, Date birthDay);

    /**
     * 设置年龄信息
     */
    void setUserAge(int userIndex, int age);

    /**
     * 设置算法信息
     */
    void setUserAlgorithm(int userIndex, int algorithm, int sportLevel);

    /**
     * 删除用户
     */
    void deleteUser(int userIndex, int key);

    /**
     * 删除用户
     */
    void deleteUserWithDefined(ArrayList<VisitUser> userList);

    /**
     * 删除用户
     */
    void deleteUser(ArrayList<VisitUser> userList);

    /**
     * 查询体重支持
     */
    void readWeightSupport();

    /**
     * 查询体成分支持
     */
    void readBodySupport();

    /**
     * 读取体重信息
     */
    void readWeight();

    /**
     * 读取体成分信息
     */
    void readBody();

    /**
     * 发送wifi数据
     */
    void sendWIFIData(byte[] bytes);

    /**
     * 读取单位
     */
    void readWeightUnit();

    /**
     * 写入单位
     */
    void writeWeightUnit(int unit);

    /**
     * 查询是否已经连上wifi
     */
    void queryWifiConnectStatus();

    /**
     * 通知设备延迟断开连接
     */
    void notifyScaleDelayDisconnectTime();

    /**
     * 新增特征值 -- 绑定用户
     */
    void updateScaleMeasureRecord(final int userIndex, double weight);

    /**
     * 新增特征值 -- 同步位置信息
     */
    void setScaleLocationInfo(String longitude, String latitude);

    /**
     * 新增特征值 -- 设置用户名称
     */
    void setScaleUserName(final int userIndex, final int userNameLength, final String userName);

    /**
     * 新增特征值 -- 设置控制指示
     */
    void setScaleControlIndicate(final int indicate, IndicateConfig indicateConfig);

    /**
     * The data length is an int but the software version is a long, so callers must not narrow the
     * version.
     */
    void startOTA(int dataLength, long softVersion);

    void readSN();

    //开始wifi扫描
    void startWifiScan();

    //写入wifi扫描回复
    void writeWifiReply(byte packInfo);

    //写入wifi扫描完成标志
    void writeWifiScanOver();

    //播放语音
    void playVoiceBroadcast(int voiceBroadcastType);

    //设置用户语音播报情况
    void setUserVoiceBroadcast(VoiceBroadcastConfig config);

    void readWspDeviceInfo();
}
