/*
 * Represents a broadcast scale seen in a BLE scan, whose readings come only from advertisement
 * packets. buildData takes a ScanResult, fills identity fields for the two recognised broadcast
 * types, then decodes the payload into unit, weight and steadiness and pushes the unit into the
 * shared QNConfigManager config. Once the reading is steady, generateScaleData turns the stored
 * weight and resistance into QNScaleData for a given user. syncUnit asks the scale to change unit
 * by starting an advertisement through QNAdvertiseManager. The parcel carries the identity fields
 * and the latest reading, but not context, scanResult or resistanceValue.
 */
package com.qn.device.out;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import sdk.ble.core.config.QNConfigManager;
import sdk.ble.core.config.UnitMapper;
import sdk.ble.core.util.SdkConstants;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.model.BaseBroadcastData;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNDeviceType;
import com.qn.device.listener.QNResultCallback;

import java.util.Date;

/**
 * 广播秤实体
 */
public class QNBleBroadcastDevice implements Parcelable {

    /**
     * The simple class name, used as the tag on every log line this class writes.
     */
    private final String logTag = QNBleBroadcastDevice.class.getSimpleName();
    /**
     * 设备连接mac地址
     */
    private String mac;
    /**
     * 设备型号名称
     */
    private String name;
    /**
     * 广播秤 型号
     */
    private String modeId;
    /**
     * 广播秤 设备蓝牙名称
     */
    private String bluetoothName;
    /**
     * 广播秤信号强度
     */
    private int rssi;
    /**
     * 是否支持单位修改
     */
    private Boolean supportUnitChange;
    /***
     * 当前单位
     */
    private int unit;
    /**
     * 当前的体重值
     */
    private double weight;
    /***
     * 是否已经回稳
     */
    private boolean complete;
    /***
     * 结束测量时候的code，如果没有回稳，此值无意义
     */
    private int measureCode;
    /**
     * Set only by buildData and passed to QNAdvertiseManager in syncUnit; it is not parceled, so
     * it stays null on a copy rebuilt from a Parcel.
     */
    private Context context;
    /***
     * 记录scanRecord
     */
    private ScanResult scanResult;
    /***
     * 记录抗值
     */
    private int resistanceValue;

    /**
     * Android's hook for rebuilding the device from a Parcel; it delegates to the protected
     * constructor.
     */
    public static final Creator<QNBleBroadcastDevice> CREATOR = new Creator<QNBleBroadcastDevice>() {
        @Override
        public QNBleBroadcastDevice createFromParcel(Parcel in) {
            return new QNBleBroadcastDevice(in);
        }

        @Override
        public QNBleBroadcastDevice[] newArray(int size) {
            return new QNBleBroadcastDevice[size];
        }
    };

    public QNBleBroadcastDevice() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Because scanResult is not
     * parceled, a rebuilt copy has it null, and generateScaleData on that copy reports
     * ERROR_ILLEGAL_ARGUMENT.
     */
    protected QNBleBroadcastDevice(Parcel in) {
        mac = in.readString();
        name = in.readString();
        modeId = in.readString();
        bluetoothName = in.readString();
        rssi = in.readInt();
        // readValue is used so a null supportUnitChange survives the round trip; syncUnit reads
        // null as no unit change.
        supportUnitChange = (Boolean) in.readValue(Boolean.class.getClassLoader());
        unit = in.readInt();
        weight = in.readDouble();
        complete = in.readByte() != 0;
        measureCode = in.readInt();
    }

    /**
     * 构建体脂数据实体
     */
    private BleScaleData buildScaleData(double weight, long measureTime, int resistance50, int resistance500, boolean isCompleted) {
        // hasMeasured comes from the argument, and generateScaleData passes false here; the same
        // resistance fills both the raw and the true 50 fields.
        BleScaleData scaleData = new BleScaleData();
        scaleData.setHasMeasured(isCompleted);
        scaleData.setWeight(weight);
        scaleData.setMeasureTime(new Date(measureTime));
        scaleData.setResistance50(resistance50);
        scaleData.setResistance500(resistance500);
        scaleData.setTrueResistance50(resistance50);
        scaleData.setTrueResistance500(resistance500);
        scaleData.setMac(mac);
        // The method comes from the model table keyed by modeId, so updateFromScanResult must have
        // set modeId before this runs.
        scaleData.setMethod(SdkConstants
                .getModelInfo(modeId).getMethod());
        return scaleData;
    }


    /**
     * 构建数据装饰类实体
     */
    private ScaleMeasuredBean buildMeasuredBean(BleScaleData bleScaleData, BleUser bleUser) {
        // Pairs the reading with its user so that generateScaleData can call generate() on the
        // pair.
        ScaleMeasuredBean measuredBean = new ScaleMeasuredBean();
        measuredBean.setData(bleScaleData);
        measuredBean.setUser(bleUser);
        return measuredBean;
    }


    /**
     * 获取mac地址
     */
    public String getMac() {
        return this.mac;
    }

    /**
     * 获取秤的型号名称
     */
    public String getName() {
        return name;
    }


    /**
     * 获取秤目前连接modeId
     */
    public String getModeId() {
        return modeId;
    }

    /**
     * 获取秤的蓝牙名字
     */
    public String getBluetoothName() {
        return bluetoothName;
    }

    /**
     * 获取秤目前连接设备信号强度
     */
    public int getRSSI() {
        return rssi;
    }

    /**
     * Null until buildData sees one of the two recognised broadcast types; syncUnit treats null
     * like false.
     */
    public Boolean getSupportUnitChange() {
        return supportUnitChange;
    }

    public int getUnit() {
        return unit;
    }

    /***
     * 获取当前重量值(注意：不是最终重量值，最终重量值在测量完成之后才可获取)
     */
    public double getWeight() {
        return weight;
    }

    public boolean isComplete() {
        return complete;
    }

    public int getMeasureCode() {
        return measureCode;
    }

    /**
     * 生成体脂数据
     */
    public QNScaleData generateScaleData(QNUser user, QNResultCallback callback) {
        // Checks run in order: missing user, then unsteady reading, then missing scanResult. Each
        // failure reports through the callback and returns null, and since every path calls the
        // callback, a null callback throws NullPointerException.
        if (user == null) {
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            QNLogUtils.error(logTag, "generateScaleData(),QNUser为null");
            return null;
        }
        /*未稳定不予生成数据*/
        if (!complete) {
            callback.onResult(CheckStatus.ERROR_NOCOMPLETE_MEASURE.getCode(), CheckStatus.ERROR_NOCOMPLETE_MEASURE.getMsg());
            QNLogUtils.error(logTag, "generateScaleData(),未完成测量");
            return null;
        }
        if (scanResult == null) {
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            QNLogUtils.error(logTag, "generateScaleData(),scanResult未获取数据");
            return null;
        }

        // The reading is stamped with the current time, not the time the packet arrived.
        // resistanceValue serves as the 50 resistance and 0 as the 500 resistance.
        BleScaleData scaleData = buildScaleData(weight,
                System.currentTimeMillis(), resistanceValue, 0, false);
        ScaleMeasuredBean measuredBean =
                buildMeasuredBean(
                        scaleData, user.toBleUser(user));
        // The QNBleDevice is rebuilt from the stored scanResult, which is why a missing scanResult
        // was rejected above.
        QNScaleData qnScaleData =
                new QNScaleData().convertData(
                        new QNBleDevice().getBleDevice(scanResult),
                        measuredBean.generate().getData(), user);

        // Success is reported to the callback before the result is returned.
        callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        QNLogUtils.log(logTag, "generateScaleData(),数据生成成功");
        QNLogUtils.log(logTag, this.toString());
        return qnScaleData;
    }


    /**
     * 同步单位
     */
    public void syncUnit(int unit, QNResultCallback callback) {
        // Only units 0 to 3 pass; for example, unit 4 reports ERROR_ILLEGAL_ARGUMENT without
        // touching the config.
        if (unit != 0 && unit != 1 && unit != 2 && unit != 3) {
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            QNLogUtils.error(logTag, "syncUnit(),unit=" + unit);
            return;
        }
        // Boolean.TRUE.equals treats both null and false as unsupported, so the boxed field is
        // never unboxed into a NullPointerException.
        if (!Boolean.TRUE.equals(supportUnitChange)) {
            callback.onResult(CheckStatus.ERROR_NOSUPPORT_MODIFY.getCode(), CheckStatus.ERROR_NOSUPPORT_MODIFY.getMsg());
            QNLogUtils.error(logTag, "不支持修改广播秤单位");
            return;
        }
        // The mapped unit is stored in the shared config before advertising, and the callback
        // reports OK at this point; the advertisement's own success or failure is only logged by
        // the AdvertiseStatusCallback.
        QNConfig qnConfig = new QNConfig();
        qnConfig.setUnit(UnitMapper.convertUnit(unit));
        QNConfigManager.getInstance().setConfig(qnConfig);
        callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        QNAdvertiseManager qnAdvertiseManager = QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
            @Override
            public void onStartSuccess() {
                QNLogUtils.log(logTag, "AdvertiseStatusCallback(),设置成功");
            }

            @Override
            public void onStartFailure() {
                QNLogUtils.log(logTag, "AdvertiseStatusCallback(),设置失败");
            }
        });
        // The advertised value is derived from the config's stored unit, so the caller's unit
        // passes through UnitMapper.convertUnit and then UnitTransform.bleToBroadcast.
        qnAdvertiseManager.advertise(context, mac, modeId, UnitTransform.bleToBroadcast(qnConfig.getUnit()));
        QNLogUtils.log(logTag, "syncUnit(),设置成功");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must mirror the Parcel constructor, and writeValue pairs with readValue there
        // so that a null Boolean survives.
        dest.writeString(mac);
        dest.writeString(name);
        dest.writeString(modeId);
        dest.writeString(bluetoothName);
        dest.writeInt(rssi);
        dest.writeValue(supportUnitChange);
        dest.writeInt(unit);
        dest.writeDouble(weight);
        dest.writeByte((byte) (complete ? 1 : 0));
        dest.writeInt(measureCode);
    }

    /**
     * Must run before generateScaleData or syncUnit can succeed. It stores the context, fills
     * identity fields only for the two types checked below, and always decodes the payload.
     */
    public void buildData(Context context, ScanResult scanResult) {
        this.context = context;
        byte[] broadcastData = scanResult.getScanRecord().getBytes();
        int type = ScaleBleUtils.checkScaleType(scanResult);
        // 121 类型的广播秤可以修改单位
        if (type == QNDeviceType.SCALE_BROADCAST) {
            updateFromScanResult(scanResult, false);
        } else if (type == ScaleType.SCALE_BROADCAST_DOUBLE) {
            updateFromScanResult(scanResult, true);
        }
        // For any other type, this still refreshes unit and weight but leaves mac, modeId and
        // scanResult from an earlier call.
        updateFromBroadcastData(broadcastData);
    }


    private void updateFromScanResult(ScanResult scanResult, boolean isSupport) {

        this.scanResult = scanResult;
        this.mac = scanResult.getMac();
        this.modeId = ScaleBleUtils.decodeInternalModel(scanResult);
        // The model name comes from the table keyed by the just-decoded modeId.
        this.name = SdkConstants
                .getModelInfo(modeId).getModel();
        String bluetoothName = scanResult.getDevice().getName();
        // Falls back to the local name from the scan record when the system device reports no
        // name.
        if (bluetoothName == null) {
            bluetoothName = scanResult.getTruthLocalName();
        }
        this.bluetoothName = bluetoothName;
        this.rssi = scanResult.getRssi();
        this.supportUnitChange = isSupport;
    }


    private void updateFromBroadcastData(byte[] broadcastDataArray) {
        // The payload is always decoded as ScaleType.SCALE_BROADCAST_DOUBLE, whichever type
        // buildData detected; a null result leaves every field from the previous scan unchanged.
        BaseBroadcastData baseBroadcastData = BaseBroadcastData.buildData(broadcastDataArray, ScaleType.SCALE_BROADCAST_DOUBLE);
        if (baseBroadcastData == null) return;
        boolean complete = baseBroadcastData.isSteady();
        // Each decoded packet overwrites the shared QNConfigManager config, so that config holds
        // the unit of the latest packet.
        unit = UnitMapper.convertUnitType(baseBroadcastData.getUnitType());
        QNConfig config = new QNConfig();
        config.setUnit(unit);
        QNConfigManager.getInstance().setConfig(config);
        weight = baseBroadcastData.getWeight();
        // Measure code and resistance are refreshed only on a steady packet, so after an unsteady
        // one they keep the last steady values while complete drops to false.
        if (complete) {
            measureCode = baseBroadcastData.getMeasureCode();
            resistanceValue = baseBroadcastData.getResistanceValue();
            this.complete = true;
        } else {
            this.complete = false;
        }
    }


    @Override
    public String toString() {
        // Includes resistanceValue, which the parcel does not carry.
        final StringBuilder sb = new StringBuilder("QNBleBroadcastDevice{");
        sb.append(", mac='").append(mac).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append(", modeId='").append(modeId).append('\'');
        sb.append(", bluetoothName='").append(bluetoothName).append('\'');
        sb.append(", RSSI=").append(rssi);
        sb.append(", supportUnitChange=").append(supportUnitChange);
        sb.append(", unit=").append(unit);
        sb.append(", weight=").append(weight);
        sb.append(", isComplete=").append(complete);
        sb.append(", measureCode=").append(measureCode);
        sb.append(", resistanceValue=").append(resistanceValue);
        sb.append('}');
        return sb.toString();
    }
}
