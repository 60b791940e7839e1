package com.qn.device.constant;

/**
 * 体脂秤扫描状态
 */
public interface QNScaleStatus {

    /**
     * 睡眠断开
     */
    int STATE_LINK_LOSS = -1;

    /**
     * 断开连接
     */
    int STATE_DISCONNECTED = 0;

    /**
     * 已连接
     */
    int STATE_CONNECTED = 1;

    /**
     * 连接中
     */
    int STATE_CONNECTING = 2;

    /**
     * 断开连接中
     */
    int STATE_DISCONNECTING = 3;

    /**
     * 开始测量
     */
    int STATE_START_MEASURE = 5;

    /**
     * 实时体重测量
     */
    int STATE_REAL_TIME = 6;

    /**
     * 体脂测量中
     */
    int STATE_BODYFAT = 7;

    /**
     * 测量心率中
     */
    int STATE_HEART_RATE = 8;

    /**
     * 测量完成
     */
    int STATE_MEASURE_COMPLETED = 9;

    /******************************WiFi + BLE************************************/

    /**
     * 当前处于WiFi + BLE秤开始配网的状态
     */
    int STATE_WIFI_BLE_START_NETWORK = 10;

    /**
     * 当前处于WiFi + BLE秤成功配网的状态
     */
    int STATE_WIFI_BLE_NETWORK_SUCCESS = 11;
    /**
     * 当前处于WiFi + BLE秤配网失败的状态
     */
    int STATE_WIFI_BLE_NETWORK_FAIL = 12;


}
