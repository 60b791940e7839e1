/*
 * Hands out one lazily created factory through a holder class, and each createDevice call builds a
 * new, independent QNBleDevice.
 */
package com.qn.device.out;

/**
 * 蓝牙设备的工厂
 */
public class BleDeviceFactory {

    private BleDeviceFactory() {

    }

    private static class SingletonHolder {
        private static BleDeviceFactory instance = new BleDeviceFactory();
    }

    /**
     * 获取到本类的实列
     *
     * @return 实列
     */
    public static BleDeviceFactory getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * 创建设备的实例
     */
    public QNBleDevice createDevice() {
        return new QNBleDevice();
    }
}
