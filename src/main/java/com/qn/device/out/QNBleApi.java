/*
 * Serves as the single entry point through which an app initializes the SDK, finds scales,
 * connects to them and receives their data. Initialization decrypts a config given as a file path,
 * a file URI or a string, and checks its app id and package list. It may also refresh the config
 * from a server, with a 30-minute local cache. The outcome is kept in the static sdkReady flag and
 * lastStatus, which many public methods check first. Listener setters register broadcast
 * receivers, and connect methods hand the chosen device and user to those receivers before
 * starting the background service that fits the device type.
 */
package com.qn.device.out;

import sdk.ble.core.config.QNConfigManager;
import sdk.ble.core.config.UnitMapper;
import app.ble.receiver.BleEventReceiver;
import app.ble.receiver.BleStateReceiver;
import app.ble.receiver.DeviceReceiver;
import sdk.ble.core.util.AlgorithmSelector;
import sdk.ble.core.util.ApiTask;
import sdk.ble.core.util.ConfigCache;
import sdk.ble.core.util.DateUtils;
import sdk.ble.core.util.FileDataParser;
import sdk.ble.core.util.FileStorage;
import sdk.ble.core.util.GeoCoordinateCodec;
import sdk.ble.core.util.ScaleScanFilter;
import sdk.ble.core.util.SdkConstants;
import sdk.ble.core.util.ServerRequester;
import sdk.ble.core.util.WeightUnitConverter;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kitnew.ble.utils.EncryptUtils;
import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNExternalLogListener;
import com.dravanex.qnble.utils.QNExternalLogManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNDeviceType;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNBleProtocolDelegate;
import com.qn.device.listener.QNBleStateListener;
import com.qn.device.listener.QNLogListener;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single SDK facade reached through getInstance. It keeps the device and user of the latest
 * connect call and the receivers that turn service broadcasts into listener calls. Its check
 * results are stored in the static sdkReady and lastStatus fields, which are shared by all
 * methods.
 */
public class QNBleApi implements QNUnit {
    /**
     * Made true only in verifyPackageName, after checkPackageAccess ends with OK. It is reset to
     * false at the start of every checkPackageAccess, so a failed re-initialization also blocks
     * the methods that test it.
     */
    static boolean sdkReady = false;

    //上次调用的返回值
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    /**
     * Scan id passed to BleScanService.startScan by both branches of startBleDeviceDiscovery.
     */
    public static final String SCAN_ID = "qn-sdk-scan";
    /**
     * Rebuilt in decodeFileData from the comma-separated package list of the decoded config. It is
     * cleared first, so entries from an earlier config do not survive. An empty list makes
     * checkPackageAccess accept any package.
     */
    private List<String> packageNames = new ArrayList<>();
    /**
     * Set by every initSdk variant before decoding. decodeFileData compares it with the file's app
     * id ignoring case, while checkPackageAccess compares it with SdkConstants.appId using exact
     * equals. It is also the configCache key for the last server fetch and the first argument of
     * the device-register request.
     */
    private String appId;
    /**
     * Set just before InitFileTask runs. doInBackground reads it and onPostExecute clears it, so
     * it is non-null only while a file-based initialization is in flight.
     */
    private QNResultCallback initCallback;
    private QNBleDeviceDiscoveryListener discoveryListener;
    /**
     * Written by connectDevice, connectWspDevice and buildProtocolHandler, and cleared 200 ms
     * after a disconnect. stopBleDeviceDiscovery and disconnectByMac decide their path from it,
     * and setDataListener passes it to the receivers it creates.
     */
    private QNBleDevice currentDevice;
    private QNUser currentUser;
    /**
     * Created on the first initSdk call and kept afterwards. It caches the device being connected
     * and the WiFi config set by connectDeviceSetWiFi, which connectDevice reads back for WSP
     * scales.
     */
    private BleEventReceiver connectionReceiver;
    /**
     * Exists only while a discovery listener is set. startBleDeviceDiscovery refuses to scan
     * without it.
     */
    private DeviceReceiver discoveryReceiver;
    /**
     * Created together with scaleReceiver by setDataListener and removed with it on a null
     * listener. The connect methods and buildProtocolHandler refuse to proceed when either one is
     * missing.
     */
    private DataEventReceiver dataReceiver;
    private ScaleEventReceiver scaleReceiver;
    /**
     * Registered with the app context rather than LocalBroadcastManager, because the adapter state
     * change is a system broadcast that local broadcasts never carry.
     */
    private BleStateReceiver bluetoothStateReceiver;
    /**
     * Used only to delay the disconnect result, so it runs on the looper of the thread that
     * created the instance.
     */
    private ContextHandler handler;
    /**
     * Holds, per app id, the time in milliseconds of the last successful server fetch.
     * loadFirstDataFromServer reads it to decide between the cache and the network.
     */
    private ConfigCache configCache;
    private Context context;
    /**
     * registerWiFiBleDevice reports OK without a request when the MAC is already here. The same
     * list object is handed to RegisterDeviceTask.
     */
    private List<String> registeredMacs = new ArrayList<>();//已经注册过的设备列表
    /**
     * Latest WiFi info built by connectWspDevice from a complete QNWspConfig.
     */
    private WSPWiFIInfo wifiInfo;

    /**
     * The application context is passed on, so the instance never keeps an activity alive. Only
     * the first call creates the instance; contexts given on later calls are ignored.
     */
    public static QNBleApi getInstance(Context context) {
        InstanceHolder.ensureInstance(context.getApplicationContext());
        return InstanceHolder.instance;
    }

    /**
     * 构造函数
     *
     * @param context
     */
    private QNBleApi(Context context) {
        this.context = context.getApplicationContext();
        handler = new ContextHandler(context.getApplicationContext());
        configCache = ConfigCache.getInstance(context.getApplicationContext());
        // Installs a default QNConfig into the shared QNConfigManager, replacing any config set
        // there before the instance was created.
        QNConfigManager.getInstance().setConfig(new QNConfig());
    }

    /**
     * 注册状态和数据广播接收
     */
    private void registerConnectionReceivers() {
        // Each receiver is registered once: a later initSdk keeps it and what was set on it.
        // 注册蓝牙连接广播
        if (connectionReceiver == null) {
            // Listens for connection state, errors, service discovery, device ready and connect
            // timeout from the BLE services. These broadcasts are local to the app process.
            connectionReceiver = new BleEventReceiver();
            IntentFilter deviceConnectionFilter = new IntentFilter();
            deviceConnectionFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
            deviceConnectionFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
            deviceConnectionFilter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
            deviceConnectionFilter.addAction("com.dravanex.ble.DEVICE_READY");
            deviceConnectionFilter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
            LocalBroadcastManager.getInstance(context).registerReceiver(connectionReceiver, deviceConnectionFilter);
        }
        // 注册蓝牙系统状态广播
        if (bluetoothStateReceiver != null) {
            return;
        }
        // The state receiver may already exist from a setBleStateListener call made before init.
        // In that case the early return above keeps it with its listener.
        bluetoothStateReceiver = new BleStateReceiver();
        IntentFilter bluetoothStateFilter = new IntentFilter();
        bluetoothStateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // ACTION_STATE_CHANGED comes from the system, hence the context registration instead of
        // LocalBroadcastManager.
        context.registerReceiver(bluetoothStateReceiver, bluetoothStateFilter);
    }

    /**
     * 解析数据广播
     */
    private void registerDataReceivers() {
        // 注册数据广播
        IntentFilter broadcastFilter = new IntentFilter();
        // Called only right after setDataListener creates dataReceiver, since registering a null
        // receiver would fail. The filter includes connection state as well as weight, real-time
        // data, stored data and battery broadcasts.
        broadcastFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        broadcastFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        broadcastFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        broadcastFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        broadcastFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        LocalBroadcastManager.getInstance(context).registerReceiver(dataReceiver, broadcastFilter);
    }

    /**
     * 解析秤的通用广播命令
     */
    private void registerScaleReceivers() {
        // 注册数据广播
        IntentFilter scaleFilter = new IntentFilter();
        // Called only right after setDataListener creates scaleReceiver. It covers connection
        // state plus user register, delete, visit and sync-complete events and the two WSP bow
        // broadcasts.
        scaleFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        LocalBroadcastManager.getInstance(context).registerReceiver(scaleReceiver, scaleFilter);
    }

    /**
     * 初始化sdk的第一步
     *
     * @param firstDataFile file
     * @param isLocal       是否是文件的内容来自本地存储
     * @param callback      回调
     */
    private void initFromFirstDataFile(@NonNull String firstDataFile, boolean isLocal, QNResultCallback callback) {

        // Every failure in this method sets lastStatus to ERROR_FIRST_DATA_FILE_URI and reports it
        // through the callback. sdkReady keeps its earlier value on these paths.
        if (!FileStorage.exists(context, firstDataFile)) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.4.6", "initSdk--初始化文件地址错误,firstDataFilePath:" + firstDataFile);
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        String content = FileStorage.readContent(context, firstDataFile);
        // The pattern removes every newline, so encrypted text wrapped over several lines is
        // decrypted as one string. trim then drops leading and trailing whitespace.
        content = content.replaceAll("\\n", "");
        content = content.trim();
        QNLogUtils.log("QNBleApi-qnsdkX-2.4.6", "initSdk--初始化文件读取数据:" + content + "；isLocal：" + isLocal);
        if (content == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.4.6", "initSdk--初始化文件地址错误");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // A file holding only line breaks or spaces ends up empty here and is rejected before any
        // decryption.
        if (content.isEmpty()) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.4.6", "initSdk--初始化文件读取数据异常,数据为空");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // isLocal is false when the path came from initSdk and true when it is the cached server
        // copy. decodeFileData uses it to choose between the network check and the offline check.
        decodeFileData(content, isLocal, callback);
    }

    /**
     * 初始化sdk的第二步
     *
     * @param firstData 解密前内容
     * @param isLocal   是否是文件的内容来自本地存储
     * @param callback  回调
     */
    private void decodeFileData(String firstData, boolean isLocal, QNResultCallback callback) {
        //首先是解密
        String decodeString = EncryptUtils.decrypt(firstData);
        QNLogUtils.companyLog("QNBleApi-qnsdkX-2.4.6", "decodeFileData：" + decodeString);
        // FileDataParser.parse yields null when the decrypted text cannot be read as config data,
        // which is reported as ERROR_INIT_FILE.
        FileData fileData = FileDataParser.parse(decodeString);
        if (fileData == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "decodeFileData--解析出来的数据异常：" + decodeString);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        QNLogUtils.companyLog("QNBleApi-qnsdkX-2.4.6", "decodeFileData--fileData：" + fileData);
        // For a cached copy, the file is not applied when the bundled constants are newer or
        // belong to another app. For example, latestTimestamp 200 against an update stamp of 100
        // skips it. verifyPackageName then runs on whatever SdkConstants and packageNames already
        // hold.
        if (isLocal && (SdkConstants.latestTimestamp > fileData.getUpdateTimeStamp() || !SdkConstants.appId.equals(fileData.getAppId()))) {
            verifyPackageName(callback);
            return;
        }
        // Case is ignored here, so "ABC" matches "abc". checkPackageAccess later compares
        // this.appId with SdkConstants.appId using exact equals.
        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // This is a substring test on the raw list. The exact per-entry comparison is made later
        // in checkPackageAccess against the split list.
        if (!TextUtils.isEmpty(fileData.getPackageNameArray()) && !fileData.getPackageNameArray().contains(context.getPackageName())) {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        //满足全部条件后，就应该把fileData保存到SdkConstants中了
        SdkConstants.applyFileData(fileData);

        //服务器类型为0且文件内容不是来自本地存储时联网检查
        boolean serverCheck = fileData.getServerType() == 0 && !isLocal;

        // A list "com.a,com.b" becomes two entries. split keeps surrounding spaces, so " com.b" is
        // stored with its space and only matches a package name that has it too.
        packageNames.clear();
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            String[] array = fileData.getPackageNameArray().split(",");
            packageNames.addAll(Arrays.asList(array));
        }

        // verifyPackageName reports its result before the server fetch starts.
        // loadFirstDataFromServer may then report again through the same callback, so the caller
        // can get two results for one initSdk.
        if (serverCheck) {//联网检查配置文件合法性
            QNLogUtils.log("decodeFileData--联网检查配置文件合法性");
            verifyPackageName(callback);
            loadFirstDataFromServer(appId, callback);
        } else {
            verifyPackageName(callback);
            QNLogUtils.log("decodeFileData--离线检查配置文件合法性");
        }
    }

    /**
     * 校验包名和APP-ID
     */
    private void verifyPackageName(QNResultCallback callback) {
        // checkPackageAccess leaves its verdict in lastStatus, and this method turns that into
        // sdkReady and the callback. A null callback is tolerated here because the fallback paths
        // of loadFirstDataFromServer may pass one through.
        checkPackageAccess(appId);
        if (lastStatus.equals(CheckStatus.OK)) {
            // A ScanConfig built with the builder's defaults replaces any earlier scan config each
            // time the check passes.
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            sdkReady = true;
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.log("QNBleApi-qnsdkX-2.4.6", "包名校验成功");
        } else {
            sdkReady = false;
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.log("QNBleApi-qnsdkX-2.4.6", "包名校验失败：" + lastStatus.getMsg());
        }
    }

    /**
     * 发起请求，从远程服务器获取设备信息，如果失败则使用本地的设备信息
     */
    private void loadFirstDataFromServer(String appId, QNResultCallback callback) {

        // With no stored time the default is 0, so the elapsed time is huge and the network is
        // used. 1,800,000 ms is 30 minutes. A fetch 10 minutes ago gives 600,000, which is below
        // the limit, so the cached file is read with isLocal true.
        long lastFirstDataTime = configCache.getLong(appId, 0);
        if (System.currentTimeMillis() - lastFirstDataTime < 1800000L) {

            String firstDataPath = FileStorage.getFirstDataPath(context);
            initFromFirstDataFile(firstDataPath, true, callback);
            return;
        }

        try {
            // For the file and URI initSdk variants this request runs inside
            // InitFileTask.doInBackground, after the file has been decoded.
            String response = ServerRequester.request(appId);
            String result = EncryptUtils.decrypt(response);
            QNLogUtils.companyLog("QNBleApi-qnsdkX-2.4.6", "请求结果:", result);

            JSONObject object = new JSONObject(result);
            // A missing "code" key throws JSONException, which lands in the catch below and takes
            // the fallback path.
            String code = object.getString("code");

            // Code "50000" is mapped to ERROR_INVALIDATE_APP_ID and ends initialization. It is the
            // one reply that does not fall back to the cache.
            if (code.equalsIgnoreCase("50000")) {
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }

            // Code "20001" is turned into an exception, so it takes the same fallback as a network
            // failure.
            if (code.equalsIgnoreCase("20001")) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "请求服务器数据时，服务器提示频繁");
                throw new Exception("请求服务器数据时，服务器提示频繁");
            }

            // The time is stored before the file is written. If the write then fails, a call
            // within the next 30 minutes still goes to the cache path.
            configCache.putLong(appId, System.currentTimeMillis());
            // The response is stored still encrypted; initFromFirstDataFile decrypts it again when
            // it reads the file back.
            if (!FileStorage.writeContent(context, response)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "写文件到本地时出错");
                throw new Exception("写文件到本地时出错");
            }

            String fps = FileStorage.getFirstDataPath(context);
            // Reading back with isLocal true makes decodeFileData skip the server check, so this
            // call cannot loop back to the network.
            initFromFirstDataFile(fps, true, callback);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "请求异常" + e.getLocalizedMessage());
            // Without any cached copy the check falls back to verifyPackageName on the state
            // already in SdkConstants and packageNames. With a cached copy, that copy is decoded
            // instead.
            if (!FileStorage.hasLocalCache(context)) {
                QNLogUtils.log("QNBleApi-qnsdkX-2.4.6", "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                verifyPackageName(callback);
            } else {
                String fps = FileStorage.getFirstDataPath(context);
                initFromFirstDataFile(fps, true, callback);
            }
        }
    }

    /**
     * 判断包名是否有权限
     */
    private void checkPackageAccess(String inputAppId) {

        // Cleared first, so sdkReady stays false on every path of this method; only
        // verifyPackageName sets it back to true.
        sdkReady = false;
        String localAppId = SdkConstants.appId;
        // This comparison is exact and case-sensitive, unlike the ignore-case comparison in
        // decodeFileData.
        if (inputAppId == null || !inputAppId.equals(localAppId)) {

            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            return;
        }

        // An empty package list means the config names no packages, and any app passes.
        if (packageNames.isEmpty()) {
            lastStatus = CheckStatus.OK;
            return;
        }
        String packageName = context.getPackageName();
        // Exact equality per entry; the first match ends the loop with OK.
        for (String pk : packageNames) {
            if (pk.equals(packageName)) {
                lastStatus = CheckStatus.OK;
                return;
            }
        }

        lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
    }

    private void startEnhancedBroadcast(QNConfig mConfig) {
        // Advertising needs API 21 or higher; on older systems this method does nothing. The
        // configured unit is converted with UnitTransform.bleToBroadcast and sent in the
        // advertisement. The start callbacks are empty, so a failure to advertise is not reported
        // to anyone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "发送增强广播");
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {
                }

                @Override
                public void onStartFailure() {
                }
            }).advertise(context, "00:00:00:00:00:00", "0000", UnitTransform.bleToBroadcast(mConfig.getUnit()));
        }
    }

    private void stopEnhancedBroadcast() {
        // Stopping uses the same API level guard as starting, so the two calls stay paired on
        // every system version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {
                }

                @Override
                public void onStartFailure() {
                }
            }).stop(context);
        }
    }

    /**
     * 检查蓝牙是否可用，是否开启了定位权限
     */
    private boolean checkBluetoothReady(@NonNull QNResultCallback callback) {
        // Checks run in a fixed order: BLE support, adapter on, then location permission unless
        // the config disables GPS checks. Each failure reports once through the callback and
        // returns false, and callers then just return without a second report.
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "checkBle--不支持蓝牙BLE");
            return false;
        }

        if (!BleUtils.isEnable(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "checkBle--没有开启蓝牙");
            return false;
        }

        QNConfig mConfig = QNConfigManager.getInstance().getConfig();
        // A missing config counts as "check GPS", so the location permission is then required.
        boolean notCheckGPS = mConfig != null && mConfig.isNotCheckGPS();
        if (notCheckGPS)
            return true;

        if (!BleUtils.hasLocationPermission(context)) {
            lastStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "checkBle--没有定位权限");
            return false;
        }

        // Location services being off is only logged. The method still returns true and scanning
        // goes ahead.
        if (!BleUtils.isLocationOpen(context)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "checkBle--没有开启定位功能，可能导致扫描不到设备");
        }
        return true;
    }

    /**
     * 通过Mac地址断开连接
     *
     * @param serviceMac serviceMac
     */
    private void disconnectByMac(String serviceMac, QNResultCallback callback) {
        // With no current device the call counts as a success, so a repeated disconnect reports
        // OK.
        if (currentDevice == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "disconnectDevice--还没有设置连接设备就调用断开连接");
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // The MAC must equal the current device's MAC exactly, including letter case.
        if (!serviceMac.equals(currentDevice.getMac())) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "disconnectDevice--设置断开的设备不是当前连接的设备");
            return;
        }

        // The stopped service follows the device type. Any type other than broadcast, WSP or
        // height scale stops both the BLE connection service and the broadcast service.
        if (currentDevice.getDeviceType() == QNDeviceType.SCALE_BROADCAST) {
            ScaleBroadcastService.stop(context);
        } else if (currentDevice.getDeviceType() == QNDeviceType.SCALE_WSP) {
            ScaleWspBleService.stop(context);
        } else if (currentDevice.getDeviceType() == QNDeviceType.HEIGHT_SCALE) {
            HeightScaleBleService.stop(context);
        } else {
            ScaleBleService.stop(context);
            ScaleBroadcastService.stop(context);
        }

        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "disconnectDevice方法调用");

        // currentDevice stays set for these 200 ms, so calls made in between still see the old
        // device. The OK result is delivered from the handler's thread, not from the caller's.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                currentDevice = null;
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }, 200);
    }

    /**
     * 初始化SDK,传入设备信息文件IO路径
     *
     * @param appId
     * @param firstDataFile
     * @param callback
     */
    public void initSdk(@NonNull String appId, @NonNull String firstDataFile, @NonNull QNResultCallback callback) {

        // With no callback there is no way to report, so the call only logs and does nothing else.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "initSdk--callback为null");
            return;
        }

        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (firstDataFile == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "initSdk--firstDataFile为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // BLE support is checked before appId is stored, so a rejected call leaves the previous
        // appId in place.
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        // Stored before the task runs, because decodeFileData and checkPackageAccess read it from
        // the field.
        this.appId = appId;

        try {
            this.initCallback = callback;
            // The task runs initFromFirstDataFile with isLocal false. The result reaches the
            // caller through initCallback from that task, not from this method's return.
            InitFileTask initFileTask = new InitFileTask(this);
            initFileTask.execute(firstDataFile);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "读取文件数据异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }

        // Receivers are registered even when the task throws; a second init call keeps them.
        registerConnectionReceivers();
    }

    /**
     * 初始化SDK，传入设备信息文件uri路径
     *
     * @param appId
     * @param uri
     * @param callback
     */
    public void initSdk(@NonNull String appId, @NonNull URI uri, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "initSdk--callback为null");
            return;
        }

        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (uri == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "initSdk--uri为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error("QNBleApi-qnsdkX-2.4.6", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        this.appId = appId;
        try {
            // new File(URI) accepts only absolute "file:" URIs. A "content:" URI throws
            // IllegalArgumentException, which is reported below as ERROR_ILLEGAL_ARGUMENT.
            File file = new File(uri);
            String filePath = file.getAbsolutePath();
            this.initCallback = callback;
            InitFileTask initFileTask = new InitFileTask(this);
            initFileTask.execute(filePath);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "uri异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        registerConnectionReceivers();
    }

    /**
     * 初始化SDK，传入加密配置数据字符串
     *
     * @param appId
     * @param fileString
     * @param callback
     */
    public void initSdk(String appId, String fileString, boolean isServer, QNResultCallback callback) {
        // This variant decodes on the calling thread and never contacts the server. It does not
        // rebuild packageNames, so checkPackageAccess uses the list left by the last
        // decodeFileData, or an empty one.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "initSdk--callback为null");
            return;
        }

        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (TextUtils.isEmpty(fileString)) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.4.6", "initSdk--fileContent为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        this.appId = appId;
        this.initCallback = callback;

        // The same newline removal and trim as for file content, so a string copied from the file
        // decodes identically.
        String content = fileString.replaceAll("\\n", "");
        content = content.trim();
        //首先是解密
        String decodeString = EncryptUtils.decrypt(content);
        QNLogUtils.log("QNBleApi-qnsdkX-2.4.6", "decodeFileData：" + decodeString);
        FileData fileData = FileDataParser.parse(decodeString);
        if (fileData == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "decodeFileData--解析出来的数据异常：" + decodeString);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // Same ignore-case app id test as in decodeFileData, but there is no timestamp comparison
        // because the string is never treated as a cached copy.
        if (!this.appId.equalsIgnoreCase(fileData.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "decodeFileData--APPID异常：" + fileData.getAppId());
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!TextUtils.isEmpty(fileData.getPackageNameArray()) && !fileData.getPackageNameArray().contains(context.getPackageName())) {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "decodeFileData--包名异常：");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        //满足全部条件后，就应该把fileData保存到SdkConstants中了
        SdkConstants.applyFileData(fileData);
        //校验包名
        verifyPackageName(callback);
        //注册相关广播
        registerConnectionReceivers();
    }

    /**
     * 开始扫描秤设备
     *
     * @param callback
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback callback) {
        // Checks run in this order: callback, init state, discovery listener, Bluetooth readiness.
        // Only when all pass is a scan started.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "startBleDeviceDiscovery--callback为null");
            return;
        }
        //判断是否初始化成功
        if (sdkReady == false) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        //首先检测是否设置了扫描监听
        if (discoveryListener == null || discoveryReceiver == null) {

            lastStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }
        //蓝牙检测
        if (!checkBluetoothReady(callback)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }
        //按配置发送增强广播
        QNConfig mConfig = QNConfigManager.getInstance().getConfig();
        // The three-argument startScan is used only when GPS checks are off; otherwise the
        // two-argument form is called.
        boolean notCheckGPS = false;
        if (mConfig != null) {
            notCheckGPS = mConfig.isNotCheckGPS();
            if (mConfig.isEnhanceBleBroadcast()) {
                startEnhancedBroadcast(mConfig);
            }
        }
        if (notCheckGPS) {
            BleScanService.startScan(context, SCAN_ID, notCheckGPS);
        } else {
            BleScanService.startScan(context, SCAN_ID);
        }

        QNLogUtils.log("QNBleApi-qnsdkX-2.4.6", "startBleDeviceDiscovery--开始蓝牙扫描");
        // OK means the scan was requested. Found devices and scan failures arrive later through
        // the DeviceReceiver.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 设置扫描监听
     *
     * @param listener
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
        // A null listener stops the running scan through the receiver and unregisters it. The
        // previous discoveryListener field is not cleared.
        if (listener == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.stopScan();
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                discoveryReceiver = null;
            }
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");

            return;
        }

        // Replacing a listener unregisters the old receiver without stopping its scan, then
        // registers a new one. Unregister errors are swallowed so that the new receiver is still
        // installed.
        if (discoveryReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();

            }

        }
        discoveryListener = listener;
        discoveryReceiver = new DeviceReceiver(listener, handler, context);
        IntentFilter discoveryFilter = new IntentFilter();
        discoveryFilter.addAction("action_device_appear");
        discoveryFilter.addAction("action_start_scan");
        discoveryFilter.addAction("action_stop_scan");
        discoveryFilter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(context).registerReceiver(discoveryReceiver, discoveryFilter);

        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");

    }

    /**
     * 停止扫描
     *
     * @param callback
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {

        // Enhanced advertising is stopped before anything else, whatever the current device state.
        QNConfig mConfig = QNConfigManager.getInstance().getConfig();
        if (mConfig != null && mConfig.isEnhanceBleBroadcast()) {
            stopEnhancedBroadcast();
        }
        //当前已有设备时，只对广播类的秤回调停止扫描
        if (currentDevice != null) {
            if (discoveryListener != null &&
                    (currentDevice.getDeviceType() == 124 ||
                            currentDevice.getDeviceType() == 121 ||
                            currentDevice.getDeviceType() == 120 ||
                            currentDevice.getDeviceType() == 123)) {
                discoveryListener.onStopScan();
                if (callback != null) {
                    // The reported status is lastStatus as it stands, which may still hold an
                    // earlier error code.
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
            }
            return;
        }

        if (discoveryReceiver != null) {
            discoveryReceiver.stopScan();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "stopBleDeviceDiscovery--停止蓝牙扫描");
        }

        // A null callback is allowed; then the result is only logged.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "stopBleDeviceDiscovery--callback==null");
        } else {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
    }

    /**
     * 连接设备
     *
     * @param device
     * @param user
     * @param callback
     */
    public void connectDevice(@NonNull QNBleDevice device, QNUser user, @NonNull QNResultCallback callback) {
        // Checks run in a fixed order: callback, init state, device and MAC, data receivers,
        // Bluetooth, user gender. Each failure returns after a single callback.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectDevice--callback==null");
            return;
        }
        //判断是否初始化成功
        if (sdkReady == false) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectDevice还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectDevice--" + lastStatus.getMsg());
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        //未传入用户时构建默认用户
        if (user == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectDevice--qnUser==null,构建默认user");
            QNUser u = new QNUser();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -30);
            user = u.create("123456789", 170, "male", calendar.getTime(), 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "构建用户:" + user);
        }

        // Both receivers come from setDataListener, which therefore has to be called before
        // connecting.
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.4.6", "connectDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        //蓝牙检测
        if (!checkBluetoothReady(callback)) {
            return;
        }
        //user中的性别是否合法判断
        BleUser bleUser = user.toBleUser(user);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNUser", "connectDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // Device and user are stored and handed to the receivers before the algorithm check. A
        // failure there still leaves them set as current.
        currentDevice = device;
        currentUser = user;
        //代表是连接秤操作，提前保存起来
        if (connectionReceiver != null) {
            connectionReceiver.cacheDevice(device);
        }
        if (dataReceiver != null) {
            dataReceiver.addDevice(device);
            dataReceiver.setUser(user);
        }
        if (scaleReceiver != null) {
            scaleReceiver.addDevice(device);
            scaleReceiver.setUser(user);
        }
        //设置秤的单位
        QNConfig mConfig = QNConfigManager.getInstance().getConfig();
        // A missing config maps unit 0. The mapped unit is written into the ScaleConfigManager
        // config shared by every later connection.
        int unit = UnitMapper.mapUnit(mConfig == null ? 0 : mConfig.getUnit());

        BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
        config.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(config);

        //然后设置scale然后就看看需要开启哪一个服务了
        BleScale scale = new BleScale();

        // -1 means no algorithm fits the user's shape and goal combination.
        int algorithm = AlgorithmSelector.selectAlgorithm(user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }

        //算法为自动算法，传入的是0或10时使用默认值
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectDevice--使用算法:" + algorithm);

        scale.setAlgorithm(algorithm);
        scale.setMac(device.getMac());
        scale.setModelId(device.getModeId());

        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectDevice--秤类型:" + device.getDeviceType());
        // The first matching test decides the category. For example, a SCALE_BROADCAST device is
        // never classed by isSupportWifi, and isBroadcastV2 picks double over single.
        if (device.getDeviceType() == QNDeviceType.SCALE_BROADCAST) {
            if (device.isBroadcastV2())
                scale.setScaleCategory(ScaleType.SCALE_BROADCAST_DOUBLE);
            else
                scale.setScaleCategory(ScaleType.SCALE_BROADCAST_SINGLE);
        } else if (device.getDeviceType() == ScaleType.SCALE_BROADCAST_SINGLE_OKOK) {
            scale.setScaleCategory(ScaleType.SCALE_BROADCAST_SINGLE_OKOK);
        } else if (device.isBroadcastDevice()) {
            scale.setScaleCategory(ScaleType.SCALE_BROADCAST_DOUBLE_QS1);
        } else if (device.isSupportWifi()) {
            scale.setScaleCategory(ScaleType.SCALE_BLE_DOUBLE);
        } else if (device.isBleEightElectro()) {
            scale.setScaleCategory(ScaleType.SCALE_BLE_EIGHT_ELECTRODES);
        } else if (device.isYolandaDevice()) {
            scale.setScaleCategory(ScaleType.YOLANDA_BLE_OLD);
        } else {
            scale.setScaleCategory(ScaleType.SCALE_BLE_DEFAULT);
        }

        // The same three broadcast tests send these devices to ScaleBroadcastService. Its duration
        // is set to 0 on the shared config, which also affects later reads of that config.
        if (device.getDeviceType() == QNDeviceType.SCALE_BROADCAST || device.getDeviceType() == ScaleType.SCALE_BROADCAST_SINGLE_OKOK || device.isBroadcastDevice()) {
            boolean notCheckGPS = false;
            if (mConfig != null) {
                notCheckGPS = mConfig.isNotCheckGPS();
                if (mConfig.isEnhanceBleBroadcast()) {
                    startEnhancedBroadcast(mConfig);
                }
                //广播的设置启动时长
                mConfig.setDuration(0);
            }
            ScaleBroadcastService.start(context, scale, bleUser, notCheckGPS);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectDevice--开启蓝牙广播秤连接服务");
        } else if (device.getDeviceType() == QNDeviceType.SCALE_WSP) {
            QNWiFiConfig wifiConfig = null;
            if (connectionReceiver != null) {
                wifiConfig = connectionReceiver.getWifiConfig();
            }
            if (wifiConfig != null) {
                QNWspConfig wspConfig = new QNWspConfig();
                //走到这里代表是双模体脂称，也就是具备wifi和蓝牙的
                WSPWiFIInfo wifiInfo = new WSPWiFIInfo();
                wifiInfo.setWifiName(wifiConfig.getSsid());
                wifiInfo.setWifiPassword(wifiConfig.getPwd());
                wifiInfo.setServerUrl(wifiConfig.getServeUrl());
                wifiInfo.setFotaUrl(wspConfig.getOtaUrl());
                wifiInfo.setEncryptionKey(wspConfig.getEncryption());
                scale.setWspWiFIInfo(wifiInfo);
            }
            // This overrides the category chosen above: WSP devices always run as double WSP, in
            // visitor mode with user sync on.
            scale.setScaleCategory(ScaleType.SCALE_BLE_DOUBLE_WSP);
            scale.setResistanceDisrupt(true);
            bleUser.setAlgorithm(AlgorithmSelector.toWspAlgorithm(bleUser.getAthleteType(), algorithm));
            bleUser.setNeedSyncUserInfo(true);
            bleUser.setVisitorMode(true);
            // For eight-electrode scales the algorithm is forced to 7 after the WSP conversion,
            // replacing the converted value.
            if (device.isSupportEightElectrodes()) {//判断如果是八电极的，则设置为true
                scale.setSupportWSPEight(true);
                bleUser.setAlgorithm(7);
            }
            ScaleWspBleService.start(context, scale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectDevice--开启wsp蓝牙体脂秤连接服务");
        } else if (device.isLefuDevice()) {
            try {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
            } catch (Exception e) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectDevice--乐福秤连接服务不存在");
            }
        } else if (device.getDeviceType() == QNDeviceType.HEIGHT_SCALE) {
            // Height scales get their own service; every type not matched above falls through to
            // the default BLE service.
            HeightScaleBleService.start(context, scale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectDevice--开启身高一体机连接服务");
        } else {
            ScaleBleService.start(context, scale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectDevice--开启蓝牙体脂秤连接服务");
        }

        // OK means the service was started. Connection progress and data arrive later through the
        // listeners.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 连接双模秤
     *
     * @param device
     * @param wspConfig
     * @param callback
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig wspConfig, QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectWspDevice--callback==null");
            return;
        }
        //判断是否初始化成功
        if (sdkReady == false) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectWspDevice--还未初始化就调用了此方法");
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (wspConfig == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // Only WSP scales are accepted. This return, like several below, reports a CheckStatus
        // directly without updating lastStatus.
        if (device.getDeviceType() != QNDeviceType.SCALE_WSP) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        // With visitor mode on, change and register may both be set; without it, at most one of
        // the two is allowed.
        if (!wspConfig.isVisitor() && wspConfig.isChange() && wspConfig.isRegist()) {//当isVisitor为false的情况下，不允许isChange和isRegist同时为true
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return;
        }
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectWspDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.4.6", "connectWspDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        //蓝牙检测
        if (!checkBluetoothReady(callback)) {
            return;
        }
        //获取当前用户
        QNUser user = wspConfig.getCurUser();
        BleUser bleUser;
        // With no curUser a blank BleUser is built, with index and key -1 and today as birthday,
        // and mirrored into a QNUser so that the algorithm and receivers still get a user. The
        // later user-mode block is skipped because getCurUser is null.
        if (user == null) {//未设置用户时使用空用户
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            QNUser u = new QNUser();
            u.applyBleUser(bleUser);
            user = u;

            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectWspDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = user.toBleUser(user);
            if (bleUser == null) {
                QNLogUtils.logAndWrite("QNUser", "connectWspDevice--qnUser中的性别设置异常");
                lastStatus = CheckStatus.ERROR_USER_GENDER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }

        if (device.isSupportBow()) {
            String lon = wspConfig.getLongitude();
            String lat = wspConfig.getLatitude();
            // Coordinates are encoded in place on the caller's config. A bad format reports an
            // error, and no connection is made.
            if (!TextUtils.isEmpty(lon) && !TextUtils.isEmpty(lat)) {
                if (GeoCoordinateCodec.isValid(lon) && GeoCoordinateCodec.isValid(lat)) {
                    wspConfig.setLongitude(GeoCoordinateCodec.encode(lon));
                    wspConfig.setLatitude(GeoCoordinateCodec.encode(lat));
                } else {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                    lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                }
            } else {
                // Missing coordinates only log a message. The connection continues with whatever
                // single value or nulls the config holds.
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            }
        }

        // Device and user are stored before the user-mode and WiFi checks below, so a rejection
        // there still leaves them set and pushed to the receivers.
        currentDevice = device;
        currentUser = user;
        //代表是连接秤操作，提前保存起来
        if (connectionReceiver != null) {
            connectionReceiver.cacheDevice(device);
        }
        if (dataReceiver != null) {
            dataReceiver.addDevice(device);
            dataReceiver.setUser(user);
        }
        if (scaleReceiver != null) {
            scaleReceiver.addDevice(device);
            scaleReceiver.setUser(user);
        }
        //设置秤的单位
        QNConfig mConfig = QNConfigManager.getInstance().getConfig();
        int unit = UnitMapper.mapUnit(mConfig == null ? 0 : mConfig.getUnit());

        BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
        config.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(config);

        //然后设置scale然后就看看需要开启哪一个服务了
        BleScale scale = new BleScale();

        int algorithm = AlgorithmSelector.selectAlgorithm(user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectWspDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }

        //算法为自动算法，传入的是0或10时使用默认值
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }

        scale.setAlgorithm(algorithm);
        scale.setMac(device.getMac());
        scale.setModelId(device.getModeId());
        // Unlike connectDevice, every WSP connection here sets resistance disrupt, whatever the
        // device supports.
        scale.setResistanceDisrupt(true);

        //需要wsp参数
        scale.setSupportBow(device.isSupportBow());
        scale.setLongitude(wspConfig.getLongitude());
        scale.setLatitude(wspConfig.getLatitude());
        scale.setReadSN(wspConfig.isReadSN());
        scale.setDelayScreenOff(wspConfig.isDelayScreenOff());//wsp延迟息屏
        scale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());//是否支持wsp秤读取设备信息

        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectWspDevice--秤类型:" + device.getDeviceType());
        scale.setScaleCategory(ScaleType.SCALE_BLE_DOUBLE_WSP);

        // The WSP algorithm is derived from athlete type and the selected algorithm. The
        // eight-electrode check below then overrides it with 7.
        bleUser.setAlgorithm(AlgorithmSelector.toWspAlgorithm(bleUser.getAthleteType(), algorithm));
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectWspDevice--使用算法:" + algorithm + ", 转化后的wsp算法：" + bleUser.getAlgorithm());
        if (device.isSupportEightElectrodes()) {//判断如果是八电极的，则设置为true
            scale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }
        //Wsp部分的设置

        //需要删除的用户逻辑
        List<VisitUser> deleteUser = new ArrayList<>();
        if (!wspConfig.getDeleteUsers().isEmpty()) {
            for (int index : wspConfig.getDeleteUsers()) {
                VisitUser u = new VisitUser();
                u.setUserIndex(index);
                deleteUser.add(u);
            }
            //设置需要删除的用户
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUser);
        }
        // Visitor mode wins over register, and register wins over the normal indexed user; all
        // three need a curUser.
        if (wspConfig.getCurUser() != null) {
            if (wspConfig.isVisitor()) {//游客模式，优先级最高，必须要有curUser才有效
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);//游客模式直接把这里设置为true
            } else if (wspConfig.isRegist()) {//注册用户的优先级判断，必须要有curUser才有效
                // Registering sends index -1. The secret must lie in 1 to 9999, so 0 or 10000 is
                // rejected with ERROR_WSP_USER_SECRET.
                bleUser.setUserIndex(-1);
                if (wspConfig.getCurUser().getSecret() < 1 || wspConfig.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectWspDevice--传入的用户secret错误：" + wspConfig.getCurUser().getSecret());
                    callback.onResult(CheckStatus.ERROR_WSP_USER_SECRET.getCode(), CheckStatus.ERROR_WSP_USER_SECRET.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {//符合常规逻辑的，必须要有curUser才有效
                // A normal user's index must be 1 to 8; an index of 0 or 9 returns
                // ERROR_WSP_USER_INDEX.
                if (wspConfig.getCurUser().getIndex() < 1 || wspConfig.getCurUser().getIndex() > 8) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectWspDevice--QNWspConfig中传入的用户index错误：" + wspConfig.getCurUser().getIndex());
                    callback.onResult(CheckStatus.ERROR_WSP_USER_INDEX.getCode(), CheckStatus.ERROR_WSP_USER_INDEX.getMsg());
                    return;
                }
                if (wspConfig.isChange()) {//通过ischange设置是否需要更新
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }


        // Without a WiFi config the scale is connected with no network settings. With one, every
        // field is checked before any is sent.
        if (wspConfig.getWifiConfig() == null) {
            scale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectWspDevice-配网信息为空");
        } else {
            if (TextUtils.isEmpty(wspConfig.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectWspDevice-wifi 配置名称为null");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            if (TextUtils.isEmpty(wspConfig.getWifiConfig().getServeUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectWspDevice-dataUrl 为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            if (TextUtils.isEmpty(wspConfig.getOtaUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectWspDevice-otaUrl 为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            if (TextUtils.isEmpty(wspConfig.getEncryption())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectWspDevice-encryption 为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            // The key must be exactly 16 characters long, so a 15-character or 17-character string
            // is rejected.
            if (wspConfig.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectWspDevice-encryption密钥长度错误，长度应该为16");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            WSPWiFIInfo wifiInfo = new WSPWiFIInfo();
            // The field keeps the latest WiFi info, and the scale gets that same object.
            this.wifiInfo = wifiInfo;
            wifiInfo.setEncryptionKey(wspConfig.getEncryption());
            wifiInfo.setFotaUrl(wspConfig.getOtaUrl());
            wifiInfo.setServerUrl(wspConfig.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(wspConfig.getWifiConfig().getPwd());
            wifiInfo.setWifiName(wspConfig.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectWspDevice-设置的WiFi信息为：" + wspConfig.getWifiConfig().getSsid());
            scale.setWspWiFIInfo(this.wifiInfo);
        }

        ScaleWspBleService.start(context, scale, bleUser);

        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log("QNBleApi-qnsdkX-2.4.6", "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 断开设备连接
     *
     * @param device
     * @param callback
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // Both disconnect variants check callback and init state, then hand the MAC to
        // disconnectByMac.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "disconnectDevice--callback==null");
            return;
        }
        if (sdkReady == false) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "disconnectDevice--未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (device == null) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "disconnectDevice--设置断开的设备为Null");
            return;
        }
        disconnectByMac(device.getMac(), callback);
    }

    /**
     * 断开设备连接
     *
     * @param serviceMac
     * @param callback
     */
    public void disconnectDevice(@NonNull String serviceMac, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "disconnectDevice--callback==null");
            return;
        }
        if (sdkReady == false) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "disconnectDevice--还未初始化就调用了此方法");
            return;
        }

        // An empty MAC is rejected here; in disconnectByMac any non-empty MAC other than the
        // current device's is rejected.
        if (TextUtils.isEmpty(serviceMac)) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "设置断开的设备mac为Null");
            return;
        }
        disconnectByMac(serviceMac, callback);
    }

    /**
     * 设置连接状态监听
     *
     * @param listener
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {
        // The listener is attached only after a successful init, because connectionReceiver is
        // created by initSdk. A null listener is only logged and does not detach the old one.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }

        if (sdkReady == false) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }

        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "setBleConnectionChangeListener--listener==null");
            return;
        }

        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "setBleConnectionChangeListener--设置连接状态监听");

        if (connectionReceiver != null) {
            connectionReceiver.setConnectionListener(listener);
            // The current device, possibly null, is cached again so the receiver refers to the
            // latest connection.
            connectionReceiver.cacheDevice(currentDevice);
        }
    }

    /**
     * 设置蓝牙系统状态监听
     *
     * @param listener
     */
    public void setBleStateListener(QNBleStateListener listener) {
        // When BLE is unsupported or the BLUETOOTH permission is missing, the listener gets that
        // state at once and no receiver is registered.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "setBleStateListener--手机设备不支持蓝牙BLE");
            listener.onBleSystemState(QNBLEState.Unsupported);
            return;
        } else if (!BleUtils.hasPermission(context, "android.permission.BLUETOOTH")) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "setBleStateListener--手机未打开蓝牙权限");
            listener.onBleSystemState(QNBLEState.Unauthiorized);
            return;
        }

        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "setBleStateListener--listener==null");
            if (bluetoothStateReceiver != null) {
                // The state receiver was registered on the context, so it is unregistered there
                // and not through LocalBroadcastManager.
                context.unregisterReceiver(bluetoothStateReceiver);
                bluetoothStateReceiver = null;
            }
            return;
        }
        // Before init, or once null has cleared it, the receiver is made and registered here.
        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BleStateReceiver();
            context.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        bluetoothStateReceiver.setStateListener(listener);
    }

    /**
     * 设置秤数据监听
     *
     * @param listener
     */
    public void setDataListener(QNScaleDataListener listener) {
        // Not gated on init, so the data listener can be set before initSdk completes.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }

        // A null listener removes both receivers. After that, every connect method returns
        // ERROR_MISS_DATA_LISTENER until a new listener is set.
        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "setDataListener--listener==null");
            if (dataReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReceiver);
                dataReceiver = null;
            }
            if (scaleReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleReceiver);
                scaleReceiver = null;
            }
            return;
        }

        QNLogUtils.log("QNBleApi-qnsdkX-2.4.6", "setDataListener--设置蓝牙数据监听");
        // A listener set before is replaced: its receivers are unregistered first.
        if (dataReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReceiver);
        }
        if (scaleReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleReceiver);
        }
        // The new receivers start with the device and user known right now. Later connect calls
        // update them through addDevice and setUser.
        dataReceiver = new DataEventReceiver(currentDevice, currentUser, listener);
        registerDataReceivers();

        QNLogUtils.log("QNBleApi-qnsdkX-2.4.6", "setDataListener--设置秤事件监听");
        scaleReceiver = new ScaleEventReceiver(currentDevice, currentUser, listener);
        registerScaleReceivers();
    }

    /**
     * 获取包含了必要属性值的config
     *
     * @return 返回的config的属性值不为null
     */
    public QNConfig getConfig() {
        // When no config is stored, a fresh QNConfig is returned without being saved. Changes made
        // to that object do not reach QNConfigManager.
        QNConfig config = QNConfigManager.getInstance().getConfig();
        if (config == null) {
            return new QNConfig();
        }
        return config;
    }

    /**
     * 根据传入的用户unit的单位转化weight
     *
     * @param weight 要转化的数值
     * @param unit   目标单位
     */
    public String convertWeightWithTargetUnit(double weight, int unit) {
        // The SDK unit is first mapped with UnitMapper, the same mapping the connect methods use
        // for the scale unit.
        return WeightUnitConverter.convert(weight, UnitMapper.mapUnit(unit));
    }

    /**
     * 构造用户
     *
     * @param height
     * @param gender
     * @param birthDate
     * @param callback
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDate, @NonNull QNResultCallback callback) {
        // Every shorter overload fills the remaining values with defaults: athlete type 0,
        // SHAPE_NONE, GOAL_NONE, clothes weight 0, index 0, secret 0 and no indicate config.
        return buildUser(userId, height, gender, birthDate, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, callback);
    }

    /**
     * 构造用户
     *
     * @param athleteType 0:非运动员模式，1：运动员模式
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDate, int athleteType, @NonNull QNResultCallback callback) {
        // Same defaults as the shortest overload, apart from athleteType.
        return buildUser(userId, height, gender, birthDate, athleteType, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, callback);
    }

    /**
     * 构造给蓝牙秤连接用的用户
     *
     * @param userShape
     * @param userGoal
     * @param callback
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday,
                            @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        // Same defaults, with the given shape and goal kept.
        return buildUser(userId, height, gender, birthday, 0, userShape, userGoal, 0, 0, 0, callback);
    }

    /**
     * 构造给蓝牙秤连接用的用户
     *
     * @param athleteType 0:非运动员模式，1：运动员模式
     * @param userShape
     * @param userGoal
     * @param callback
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType,
                            @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            @NonNull QNResultCallback callback) {

        // Same defaults, with athlete type, shape and goal kept.
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal, 0, 0, 0, callback);
    }

    /**
     * 构造给蓝牙秤连接用的用户
     *
     * @param athleteType   0:非运动员模式，1：运动员模式
     * @param userShape
     * @param userGoal
     * @param clothesWeight
     * @param callback
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType,
                            @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            double clothesWeight, @NonNull QNResultCallback callback) {

        // Only index, secret and indicate config fall back to 0, 0 and null.
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal, clothesWeight, 0, 0, callback);
    }


    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType,
                            @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            double clothesWeight, int index, int secret, @NonNull QNResultCallback callback) {
        // Only the indicate config is left null; everything else is passed through to the full
        // version.
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal, clothesWeight, index, secret, null, callback);
    }

    /**
     * 构建用户参数对象
     *
     * @param userId        id不能为null
     * @param height        cm
     * @param gender        male,female其中之一
     * @param birthDate
     * @param athleteType
     * @param userShape
     * @param userGoal
     * @param clothesWeight 衣服的重量，kg
     * @param index         wsp秤index
     * @param secret        wsp秤密码
     * @param callback
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDate, int athleteType,
                            @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            double clothesWeight, int index, int secret, QNIndicateConfig config, @NonNull QNResultCallback callback) {
        //判断是否初始化成功
        if (callback == null) {
            // Checks run in order: callback, init state, shape, goal, gender, id, birth date,
            // athlete type, algorithm, clothes weight, index, secret. Each failure sets
            // lastStatus, reports once and returns null.
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "buildUser--callback==null");
            return null;
        }

        if (sdkReady == false) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "buildUser--还未初始化SDK就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (userShape == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "buildUser--userShape==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (userGoal == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "buildUser--userGoal==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        //检查每一个属性的配置是否合法
        if (gender == null || (!gender.equals("male") && !gender.equals("female"))) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "buildUser--设置gender异常;gender:" + gender);
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (userId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "buildUser--userId==null");
            lastStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (birthDate == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "buildUser--birthDay==null");
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // A negative result from DateUtils.compareWithNow is reported as ERROR_USER_BIRTHDAY.
        if (DateUtils.compareWithNow(birthDate) < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "buildUser--设置birthDay异常;birthDay:" + DateUtils.formatDate(birthDate));
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (athleteType != 0 && athleteType != 1) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "buildUser--模式设置参数异常");
            lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // The same selector the connect methods use, so a user accepted here does not later fail
        // there with -1.
        int algo = AlgorithmSelector.selectAlgorithm(userShape, userGoal);
        if (algo == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "buildUser--算法匹配失败:userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (clothesWeight < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "buildUser--clothesWeight小于0:" + clothesWeight);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // Only negative index and secret values are rejected here. The WSP ranges 1 to 8 and 1 to
        // 9999 are enforced later by connectWspDevice.
        if (index < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "buildUser--index:" + index);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (secret < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "buildUser--secret:" + secret);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        QNUser user = new QNUser().create(userId, height, gender, birthDate, athleteType, userShape, userGoal, clothesWeight, index, secret, config);
        QNLogUtils.log("QNBleApi-qnsdkX-2.4.6", "构建用户:" + user);
        // Success reports OK through the callback but leaves lastStatus unchanged.
        callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        return user;
    }

    /**
     * 构建设备参数对象
     *
     * @param bluetoothDevice
     * @param rssi
     * @param scanRecord
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "buildDevice--callback==null");
            return null;
        }
        //判断是否初始化成功
        if (sdkReady == false) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if ((bluetoothDevice == null) || (scanRecord == null)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "buildDevice--参数为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // fromBroadcast returns null when the advertisement is not a recognized device. On success
        // the device is returned and the callback is not called.
        QNBleDevice device = new QNBleDevice().fromBroadcast(bluetoothDevice, rssi, scanRecord);
        if (device == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "buildDevice--广播数据异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        return device;
    }

    /**
     * 构建设备参数对象
     *
     * @param mac
     * @param modelId
     */
    public QNBleDevice buildFlutterDevice(String mac, String modelId) {
        // No init or argument checks: the device is built straight from the MAC and model id.
        return new QNBleDevice().fromFlutter(mac, modelId);
    }

    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        //判断是否初始化成功
        if (sdkReady == false) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // The raw advertisement is parsed into a ScanResult so that the scale tests can read it.
        // The device must be a recognized scale and pass ScaleScanFilter.
        ScanRecord mScanRecord = ScanRecord.parseFromBytes(scanRecord);
        ScanResult result = new ScanResult(bluetoothDevice, mScanRecord, rssi);
        int type = ScaleBleUtils.checkScaleType(result);
        if (!ScaleBleUtils.isQNScale(result) || !ScaleScanFilter.isValid(result)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "buildBroadcastDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Only single and double broadcast scales continue; every other type reports
        // ERROR_DEVICE_TYPE.
        if (type == ScaleType.SCALE_BROADCAST_DOUBLE || type == ScaleType.SCALE_BROADCAST_SINGLE) {

        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "buildBroadcastDevice--不是广播秤");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        QNBleBroadcastDevice device = new QNBleBroadcastDevice();
        device.buildData(context, result);
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return device;
    }

    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        //判断是否初始化成功
        if (sdkReady == false) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }
        // The same parsing and validity checks as buildBroadcastDevice, but only the FOODIET
        // broadcast type is accepted.
        ScanRecord mScanRecord = ScanRecord.parseFromBytes(scanRecord);
        ScanResult result = new ScanResult(bluetoothDevice, mScanRecord, rssi);
        int type = ScaleBleUtils.checkScaleType(result);
        if (!ScaleBleUtils.isQNScale(result) || !ScaleScanFilter.isValid(result)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "buildKitchenDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (type == ScaleType.SCALE_BROADCAST_SINGLE_FOODIET) {
            QNBleKitchenDevice device = new QNBleKitchenDevice();
            device.buildData(result);
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return device;
        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "buildKitchenDevice--不是厨房秤");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
    }

    /**
     * 注册设备
     *
     * @param device
     * @param callback
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // Not gated on init. WSP scales are turned away first with their own message, and then
        // only WiFi-capable default BLE scales pass.
        if (device.getDeviceType() == QNDeviceType.SCALE_WSP) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectDeviceSetWiFi--设备异常，该方法不支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        if (device.getDeviceType() != QNDeviceType.SCALE_BLE_DEFAULT || !device.isSupportWifi()) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "registerWiFiBleDevice--设备异常，非双模称：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }
        // A MAC already in registeredMacs reports OK at once without a request.
        if (registeredMacs.size() > 0 && registeredMacs.contains(device.getMac())) {
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        try {
            // The task receives app id, MAC and model id, and reports through the callback it
            // holds.
            RegisterDeviceTask registerDeviceTask = new RegisterDeviceTask(this, callback, registeredMacs);
            registerDeviceTask.execute(appId, device.getMac(), device.getModeId());
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "registerWiFiBleDevice--注册请求异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
    }

    /**
     * 连接双模秤
     *
     * @param device
     * @param user
     * @param wifiConfig
     * @param callback
     */
    public void connectDeviceSetWiFi(QNBleDevice device, QNUser user, QNWiFiConfig wifiConfig, QNResultCallback callback) {
        // A type 140 device needs the server address its scale uploads to: without one it is refused.
        if (device.getDeviceType() == QNDeviceType.SCALE_WSP && !wifiConfig.checkServerVail()) {
            callback.onResult(CheckStatus.ERROR_WIFI_PARAMS.getCode(), CheckStatus.ERROR_WIFI_PARAMS.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对："
                    + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl：" + wifiConfig.getServeUrl());
            return;
        }

        // After the WSP server test, the device itself must support WiFi.
        if (!device.isSupportWifi()) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectDeviceSetWiFi--设备异常，非双模称：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }
        // Password and SSID are both validated by QNWiFiConfig before anything is stored.
        if (!wifiConfig.checkPWDVail() || !wifiConfig.checkSSIDVail()) {
            callback.onResult(CheckStatus.ERROR_WIFI_PARAMS.getCode(), CheckStatus.ERROR_WIFI_PARAMS.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "connectDeviceSetWiFi--参数错误：" + CheckStatus.ERROR_WIFI_PARAMS.getMsg());
            return;
        }
        // The WiFi config is stored on the receiver so that connectDevice can pick it up, and it
        // stays set for later connections. Before init there is no receiver, and connectDevice refuses.
        if (connectionReceiver != null) {
            connectionReceiver.setWifiConfig(wifiConfig);
        }
        // connectDevice then applies its full set of checks. Its callback result is the only one
        // this method returns on the success path.
        connectDevice(device, user, callback);
    }

    /**
     * 设置私有协议log监听
     */
    public void setLogListener(QNLogListener logListener) {
        // A null logListener is accepted and then drops every log line. maxFileSave always returns
        // 1.
        QNExternalLogManager.getInstance().setQnExternalLogListener(new QNExternalLogListener() {
            @Override
            public void onExternalLog(String content) {
                if (null != logListener) {
                    logListener.onLog(content);
                }
            }

            @Override
            public int maxFileSave() {
                return 1;
            }
        });
    }

    /**
     * 构建开放私有协议的bleHandle
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser user, QNBleProtocolDelegate protDeleagte,
                                                     @NonNull QNResultCallback callback) {
        // This follows connectDevice's checks and setup but starts no service and skips the
        // Bluetooth check. It returns a handler built from the prepared scale and user instead. A
        // user is required here; no default user is made.
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "buildProtocolHandler---------------");
        //判断是否初始化成功
        if (sdkReady == false) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "buildProtocolHandler--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (user == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "buildProtocolHandler--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (protDeleagte == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "buildProtocolHandler--delegate==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "buildProtocolHandler--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (scaleReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "buildProtocolHandler--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        //user必须要转成bleUser
        BleUser bleUser = user.toBleUser(user);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "buildProtocolHandler--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        //代表是连接秤操作，提前保存起来
        currentDevice = device;
        currentUser = user;
        if (dataReceiver != null) {
            dataReceiver.addDevice(device);
            dataReceiver.setUser(user);
        }
        if (scaleReceiver != null) {
            scaleReceiver.addDevice(device);
            scaleReceiver.setUser(user);
        }
        //设置秤的单位
        QNConfig mConfig = QNConfigManager.getInstance().getConfig();
        int unit = UnitMapper.mapUnit(mConfig == null ? 0 : mConfig.getUnit());

        BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
        config.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(config);

        //然后设置scale然后就看看需要开启哪一个服务了
        BleScale scale = new BleScale();

        int algorithm = AlgorithmSelector.selectAlgorithm(user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "buildProtocolHandler--匹配算法失败:" + lastStatus.getMsg());
            return null;
        }
        //算法为自动算法，传入的是0或10时使用默认值
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }

        scale.setAlgorithm(algorithm);
        scale.setMac(device.getMac());

        // Only two categories are possible here: double for WiFi-capable devices and default BLE
        // for the rest.
        if (device.isSupportWifi()) {
            scale.setScaleCategory(ScaleType.SCALE_BLE_DOUBLE);
        } else
            scale.setScaleCategory(ScaleType.SCALE_BLE_DEFAULT);
        scale.setModelId(device.getModeId());
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return new QNBleProtocolHandler(scale, bleUser, device, protDeleagte, context);
    }

    /**
     * 设置推送的通知信息
     *
     * @param title
     * @param content
     * @param callback
     */
    public void setNotificationInfo(@NonNull String title, @NonNull String content, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "setNotificationInfo--callback==null");
            return;
        }

        // When the SDK is not ready, the current lastStatus is reported unchanged.
        if (sdkReady == false) {//判断是否初始化成功
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "setNotificationInfo--" + lastStatus.getMsg());
            return;
        } else {
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
    }

    /**
     * 校验加密的测量数据后生成秤数据
     *
     * @param user          用户
     * @param modelId       设备型号
     * @param weightKg      重量
     * @param resistance    阻抗
     * @param resistance50  第二阻抗
     * @param heartRate     心率
     * @param dataJson      加密的测量数据
     * @param testTime      测试时间
     */
    public QNScaleData generateScaleData(@NonNull QNUser user, String modelId, double weightKg, int resistance, int resistance50, int heartRate,
                                         String dataJson, Date testTime) {
        // Each value of the decrypted JSON must match the matching argument; any mismatch, a
        // failed decryption or a JSON error returns null.
        QNScaleStoreData storeData = new QNScaleStoreData();
        String decodeJson = EncryptUtils.decrypt(dataJson);
        QNLogUtils.error("dataJson=", decodeJson);
        if (decodeJson == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "hmac 不合法，无法进行解析");
            return null;
        }
        try {
            JSONObject json = new JSONObject(decodeJson);
            String hModelId = json.getString("model_id");
            Double hWeight = json.getDouble("weight");
            Object hMeaureTime = json.get("measure_time");
            int hResistance_50 = json.getInt("resistance_50");
            int hResistance_500 = json.getInt("resistance_500");
            int hHeartRate = json.getInt("heart_rate");

            // hWeight is unboxed and compared exactly, so 70.0 matches 70 but 70.1 against
            // 70.10001 fails.
            if (hWeight != weightKg) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "体重不一致,weight=" + weightKg + ",hWeight=" + hWeight);
                return null;
            }
            String measureTime;
            // The JSON type of measure_time picks the format. A string is compared with testTime
            // formatted as "yyyy-MM-dd HH:mm:ss" in the default time zone. A number is compared
            // with epoch seconds, for example 12,345,678 ms giving "12345".
            if (hMeaureTime instanceof String) {//测量时间为String类型时，转化为yyyy-MM-dd HH:mm:ss作为处理
                measureTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(testTime);
            } else {
                measureTime = String.valueOf(testTime.getTime() / 1000);
            }
            if (!String.valueOf(hMeaureTime).equalsIgnoreCase(measureTime)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "上传时间不一致,measureTime=" + measureTime + ",hMeaureTime=" + hMeaureTime);
                return null;
            }
            if (TextUtils.isEmpty(hModelId) || !hModelId.equals(modelId)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + hModelId + "modeId： " + modelId);
                return null;
            }
            if (hHeartRate != heartRate) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            }
            // The values are ints, so any difference of 1 or more fails. resistance is compared
            // with resistance_50, and resistance50 with resistance_500.
            if (Math.abs(resistance - hResistance_50) > 0.5 || Math.abs(resistance50 - hResistance_500) > 0.5) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "阻抗不一致,resistance=" + resistance + ",hResistance_50=" + hResistance_50);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "阻抗不一致,secResistance=" + resistance50 + ",hResistance_500=" + hResistance_500);
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.4.6", "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }
        // The device is built from modelId alone, not from a scanned advertisement, so it has no MAC.
        QNBleDevice device = new QNBleDevice().fromFlutter(null, modelId);
        storeData.setUser(user);
        storeData.setWeight(weightKg);
        // Values are derived with half-up rounding through BigDecimal of the printed double. For
        // resistance 501 and resistance50 400, Resistance50 is 1200 - 751.5 = 448.5, rounded to
        // 449, and Resistance500 is 751.5 - 400 = 351.5, rounded to 352.
        storeData.setResistance50(new BigDecimal(String.valueOf(resistance50 * 3 - resistance * 1.5)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        storeData.setResistance500(new BigDecimal(String.valueOf(resistance * 1.5 - resistance50)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        storeData.setHeartRate(heartRate);
        storeData.setDevice(device);
        return storeData.generateScaleData();
    }

    /**
     * 返回当前系统的蓝牙状态
     */
    public int getCurSystemBleState() {

        // The enum's ordinal is returned, so reordering QNBLEState changes the numbers callers
        // receive.
        if (!BleUtils.isSupportBLE(context)) {
            return QNBLEState.Unsupported.ordinal();
        } else if (!BleUtils.hasPermission(context, "android.permission.BLUETOOTH")) {
            return QNBLEState.Unauthiorized.ordinal();
        } else {
            if (BleUtils.getBluetoothAdapter(context).isEnabled()) {
                return QNBLEState.PoweredOn.ordinal();
            } else if (BleUtils.getBluetoothAdapter(context).getState() == BluetoothAdapter.STATE_OFF) {
                return QNBLEState.PoweredOff.ordinal();
            } else {
                return QNBLEState.Unknown.ordinal();
            }
        }
    }

    /**
     * Lazily creates the single instance. The lint suppression is for the static field; the
     * instance keeps only the application context.
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance;

        private static void ensureInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * Runs the file-based initialization for initSdk with the path as its only argument, and
     * clears initCallback once done.
     */
    private static class InitFileTask extends ApiTask<QNBleApi, String, Void> {
        public InitFileTask(QNBleApi activity) {
            super(activity);
        }

        @Override
        protected void onPreExecute(QNBleApi activity) {

        }

        @Override
        protected Void doInBackground(QNBleApi activity, String... strings) {
            String filePath = strings[0];
            // With an empty path or no pending callback nothing is decoded and no result is
            // reported to the caller.
            if (TextUtils.isEmpty(filePath) || activity.initCallback == null) {
                QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + filePath);
                return null;
            }
            activity.initFromFirstDataFile(strings[0], false, activity.initCallback);
            return null;
        }

        @Override
        protected void onPostExecute(QNBleApi activity, Void aVoid) {
            // The callback has already been passed down as a parameter, so later deferred uses,
            // such as the server fallback, still hold it.
            activity.initCallback = null;
        }
    }

    /**
     * Keeps the context only weakly. The disconnect code posts Runnables, and a Handler runs those
     * directly, so handleMessage is not involved.
     */
    private static class ContextHandler extends Handler {
        private final WeakReference<Context> mContextWeakReference;

        public ContextHandler(Context context) {
            mContextWeakReference = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            final Context context = mContextWeakReference.get();
            if (context == null) {
                return;
            }
        }
    }

}
