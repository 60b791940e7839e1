package com.dravanex.qnble.blemanage.profile;

/**
 * Link events a {@link BleManager} reports to its owner. All of them are called on the main
 * looper. For one connection the order is: onDeviceConnecting, onDeviceConnected,
 * onServicesDiscovered (or onDeviceNotSupported), onDeviceReady, then onDeviceDisconnecting when a
 * disconnect is requested, onLinklossOccur when the link dropped without a request, and finally
 * onDeviceDisconnected.
 */
public interface BleManagerCallbacks {

    /**
     * A connection attempt has started.
     */
    void onDeviceConnecting();

    /**
     * The link is up; service discovery starts right after this returns.
     */
    void onDeviceConnected();

    /**
     * A disconnect was requested and is under way.
     */
    void onDeviceDisconnecting();

    /**
     * The link is down (or a connection attempt ended without a link).
     */
    void onDeviceDisconnected();

    /**
     * The link dropped without a disconnect request. onDeviceDisconnected follows.
     */
    void onLinklossOccur();

    /**
     * The required services were found; the setup requests run next.
     */
    void onServicesDiscovered();

    /**
     * All setup requests have completed; the device can be used.
     */
    void onDeviceReady();

    /**
     * The device lacks the services the profile requires.
     */
    void onDeviceNotSupported();

    /**
     * A GATT operation or the connection failed.
     *
     * @param message   short description
     * @param errorCode GATT status, or one of the BleManager ERROR_ codes
     */
    void onError(String message, int errorCode);
}
