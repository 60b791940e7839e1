/*
 * Integer device-type codes; QNBleBroadcastDevice.buildData compares SCALE_BROADCAST with
 * ScaleBleUtils.checkScaleType's result.
 */
package com.qn.device.constant;

/**
 * 设备类型
 */
public interface QNDeviceType {


    int SCALE_BLE_DEFAULT = 100;

    /***
     *  广播数据秤类型
     */
    int SCALE_BROADCAST = 120;


    /**
     * 厨房秤
     */
    int SCALE_KITCHEN = 130;

    /**
     * WSP协议设备
     */
    int SCALE_WSP = 140;

    /**
     * 身高秤
     */
    int HEIGHT_SCALE = 160;




}
