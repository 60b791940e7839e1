/*
 * Decodes a scale's raw BLE advertisement bytes into one flat value object, and carries that
 * object between Android components as a Parcelable. The static buildData picks a byte layout from
 * the broadcast scale type. It reads flag bits, weight, counters and identifiers from fixed
 * offsets and fills the object through its setters. It returns null instead of a partial object
 * when the input is null, too short or of an unknown type. writeToParcel and the Parcel
 * constructor move every field in one fixed order, and CREATOR relies on that constructor, so the
 * two must always be changed together.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.utils.DecoderUtils;

import java.util.Date;
import java.util.Random;

public class BaseBroadcastData implements Parcelable {

    /**
     * Log tag, used only by the QS1 branch of buildData when it logs the raw packet and the
     * decoded weight.
     */
    private static String TAG = BaseBroadcastData.class.getSimpleName();

    /**
     * 未连接标识
     */
    public static final String NO_CONNECT = "FFFFFF";

    /**
     * 重量
     */
    private double weight;
    /**
     * 精度
     */
    private double weightRadio;

    /**
     * 本次测量sn码
     */
    private int measureCode;
    /**
     * 电阻
     **/
    private int resistanceValue;
    /**
     * 测量是否结束
     */
    private boolean isSteady;
    /**
     * 单位
     */
    private int unitType;

    /**
     * 秤芯版本号
     */
    private int bleVersion;
    /**
     * 广播版本号
     */
    private int scaleVersion;

    /**
     * Set only by the QS1 layout, from bit 4 of its flag byte, so it is 0 or 1 there; every other
     * layout leaves it at 0.
     */
    private int scaleType;

    /**
     * 超出测量范围
     */
    private boolean isOverload;

    /**
     * 是否为存储数据
     */
    private boolean isStoreData;
    /**
     * 总的存储数据数
     */
    private int totalStoreDataCount;
    /**
     * 当前的存储数据数
     */
    private int currentSendStoreDataCount;
    /**
     * APP的mac地址
     */
    private String appMac;
    /**
     * 测量数据的时间
     */
    private Date measureDate;

    /**
     * 是否为负值
     */
    private boolean isNegative;

    /**
     * 去皮状态
     */
    private boolean isPeel;

    /**
     * 是否有阻抗值
     */
    private boolean isHasResistance;

    /**
     * 是否支持st单位
     */
    private boolean isSupportStUnit;

    /**
     * Filled only by the QS1 and double FOODIET layouts, as three bytes in reverse packet order;
     * it is null for the other layouts.
     */
    public String getAppMac() {
        return appMac;
    }

    public void setAppMac(String appMac) {
        this.appMac = appMac;
    }

    /**
     * Taken from the high nibble of byte 23 in QS1 packets, so it lies between 0 and 15; it is 0
     * for other layouts.
     */
    public int getTotalStoreDataCount() {
        return totalStoreDataCount;
    }

    public void setTotalStoreDataCount(int totalStoreDataCount) {
        this.totalStoreDataCount = totalStoreDataCount;
    }

    public int getCurrentSendStoreDataCount() {
        return currentSendStoreDataCount;
    }

    public void setCurrentSendStoreDataCount(int currentSendStoreDataCount) {
        this.currentSendStoreDataCount = currentSendStoreDataCount;
    }

    public boolean isStoreData() {
        return isStoreData;
    }

    public void setStoreData(boolean storeData) {
        isStoreData = storeData;
    }

    public boolean isHasResistance() {
        return isHasResistance;
    }

    public void setHasResistance(boolean hasResistance) {
        isHasResistance = hasResistance;
    }

    public int getScaleType() {
        return scaleType;
    }

    public void setScaleType(int scaleType) {
        this.scaleType = scaleType;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    /**
     * The two FOODIET layouts set this to 1 and keep their weight undecoded; the other layouts
     * never set it, so it stays 0.0.
     */
    public double getWeightRadio() {
        return weightRadio;
    }

    public void setWeightRadio(double weightRadio) {
        this.weightRadio = weightRadio;
    }

    /**
     * Left at 0 whenever the packet was not steady, because buildData reads the code only in the
     * steady case.
     */
    public int getMeasureCode() {
        return measureCode;
    }

    public void setMeasureCode(int measureCode) {
        this.measureCode = measureCode;
    }

    public int getResistanceValue() {
        return resistanceValue;
    }

    public void setResistanceValue(int resistanceValue) {
        this.resistanceValue = resistanceValue;
    }

    public boolean isSteady() {
        return isSteady;
    }

    public void setSteady(boolean steady) {
        isSteady = steady;
    }

    /**
     * After buildData this is never 0: a zero unit field is replaced by 1 in every layout.
     */
    public int getUnitType() {
        return unitType;
    }

    public void setUnitType(int unitType) {
        this.unitType = unitType;
    }

    /**
     * Only the double and single layouts set this, straight from a signed byte, so raw values of
     * 0x80 and above read back negative.
     */
    public int getBleVersion() {
        return bleVersion;
    }

    public void setBleVersion(int bleVersion) {
        this.bleVersion = bleVersion;
    }

    /**
     * QS1 and the double and single layouts store a signed byte here, while both FOODIET layouts
     * mask it with 0xff into the range 0 to 255.
     */
    public int getScaleVersion() {
        return scaleVersion;
    }

    public void setScaleVersion(int scaleVersion) {
        this.scaleVersion = scaleVersion;
    }

    /**
     * Fields start at Java defaults; buildData fills only the ones that the chosen layout carries.
     */
    public BaseBroadcastData() {
    }

    public boolean isPeel() {
        return isPeel;
    }

    public void setPeel(boolean peel) {
        isPeel = peel;
    }

    public boolean isNegative() {
        return isNegative;
    }

    public void setNegative(boolean negative) {
        isNegative = negative;
    }

    public boolean isOverload() {
        return isOverload;
    }

    public void setOverload(boolean overload) {
        isOverload = overload;
    }

    /**
     * Only the QS1 layout sets this. It is null otherwise, and a Parcel round trip keeps it null.
     */
    public Date getMeasureDate() {
        return measureDate;
    }

    public void setMeasureDate(Date measureDate) {
        this.measureDate = measureDate;
    }

    public boolean isSupportStUnit() {
        return isSupportStUnit;
    }

    public void setSupportStUnit(boolean supportStUnit) {
        isSupportStUnit = supportStUnit;
    }

    /**
     * 根据广播ble数据和体脂秤类型判断构造广播数据
     */
    public static BaseBroadcastData buildData(byte[] datas, int broadCastScaleType) {
        // A null array yields null. So does each layout whose length check fails, and any scale
        // type that matches no branch.
        if (datas == null) {
            return null;
        }
        BaseBroadcastData broadcastData = new BaseBroadcastData();
        if (broadCastScaleType == ScaleType.SCALE_BROADCAST_DOUBLE || broadCastScaleType == ScaleType.SCALE_BROADCAST_SINGLE) {
            // Index 30 is the highest byte this branch reads, so 31 bytes is the minimum length.
            if (datas.length < 31) return null;

            byte byteSignFlag = datas[20];
            // Bit 0 is the steady flag and bits 1 and 2 hold the unit. For example, a flag of 0x05
            // gives steady true and unit (5 >> 1) & 3 = 2.
            boolean isSteady = (byteSignFlag & 1) == 1;
            broadcastData.setSteady(isSteady);
            int unitType = (byteSignFlag >> 1) & 3;
            if (unitType == 0) {
                unitType = 1;
            }
            broadcastData.setUnitType(unitType);

            broadcastData.setBleVersion(datas[25]);
            broadcastData.setScaleVersion(datas[26]);
            int weight = ConvertUtils.bytes2Int(datas[22], datas[21]);
            double weightResult = DecoderUtils.decodeWeight(weight, 100.0);
            broadcastData.setWeight(weightResult);
            // Measure code and resistance are only read for a steady reading, so an unsteady
            // packet leaves both at 0.
            if (isSteady) {
                int measureCode = ConvertUtils.bytes2Int(datas[29], datas[30]);
                broadcastData.setMeasureCode(measureCode);
                int resistanceValue = ConvertUtils.bytes2Int(datas[24], datas[23]);
                broadcastData.setResistanceValue(resistanceValue);
            }
        } else if (broadCastScaleType == ScaleType.SCALE_BROADCAST_DOUBLE_QS1) {
            if (datas.length < 31) return null;

            // The cast is needed because Java bytes are signed: without it, comparing against the
            // int 204 could never succeed.
            boolean isSupportStUnit = datas[8] == (byte) 0xCC;
            broadcastData.setSupportStUnit(isSupportStUnit);

            byte byteSignFlag = datas[22];
            boolean isSteady = (byteSignFlag & 1) == 1;
            broadcastData.setSteady(isSteady);
            int unitType = (byteSignFlag >> 1) & 3;
            if (unitType == 0) {
                unitType = 1;
            }
            broadcastData.setUnitType(unitType);

            // Bits 4, 5 and 6 of the same flag byte give the scale type, the resistance flag and
            // the stored-data flag.
            broadcastData.setScaleType((byteSignFlag >> 4) & 1);
            boolean isHasResistance = ((byteSignFlag >> 5) & 1) == 1;
            broadcastData.setHasResistance(isHasResistance);
            boolean isOldData = ((byteSignFlag >> 6) & 1) == 1;
            broadcastData.setStoreData(isOldData);

            // Builds a little-endian seconds count from bytes 15 to 18; each mask strips the sign
            // extension of its shifted byte. For example, bytes 0x10, 0, 0, 0 give 16 seconds,
            // which is 16000 ms. Because time0 is a signed int, a byte 18 of 0x80 or more makes
            // the result negative.
            int time0 = (datas[18] << 24) & (0xFF << 24);
            time0 += (datas[17] << 16) & (0x00FF << 16);
            time0 += (datas[16] << 8) & (0x0000FF << 8);
            time0 += datas[15] & (0x000000FF);
            long outTiemLong = time0 * 1000L;
            broadcastData.setMeasureDate(new Date(outTiemLong));

            // Byte 23 packs two nibbles: 0x32 gives a total count of 3 and a current count of 2.
            int totalCount = (datas[23] >> 4) & 0x0F;
            broadcastData.setTotalStoreDataCount(totalCount);
            int sendCount = datas[23] & 0x0F;
            broadcastData.setCurrentSendStoreDataCount(sendCount);

            broadcastData.setScaleVersion(datas[26]);

            // For a Byte argument, %02X prints the value plus 256 when it is negative, so every
            // byte becomes exactly two hex digits, with byte 21 first.
            String appMacStr = String.format("%02X%02X%02X", datas[21], datas[20], datas[19]);// 获取真实的mac地址
            broadcastData.setAppMac(appMacStr);

            double weightRadio = 100d;
            int weight = ConvertUtils.bytes2Int(datas[25], datas[24]);
            double weightResult = DecoderUtils.decodeWeight(weight, weightRadio);
            QNLogUtils.logAndWrite(TAG, "收到数据：" + BleUtils.bytesToHexStr(datas));
            QNLogUtils.error(TAG, "weight=" + weightResult);

            broadcastData.setWeight(weightResult);
            if (isHasResistance) {
                Random r = new Random();
                // 480-520的阻抗
                int resistanceValue = 480 + r.nextInt(41);
                broadcastData.setResistanceValue(resistanceValue);
            }

            if (isSteady) {
                int measureCode = ConvertUtils.bytes2Int(datas[29], datas[30]);
                broadcastData.setMeasureCode(measureCode);
            }
        } else if (broadCastScaleType == ScaleType.SCALE_BROADCAST_SINGLE_FOODIET) {
            // This check allows 17 bytes, although index 10 is the highest byte the branch reads.
            if (datas.length < 17) return null;
            byte status = datas[10];
            int scaleVersion = datas[7] & 0xff;

            // FOODIET layouts use a three-bit unit field, bits 1 to 3, unlike the two-bit field of
            // the other layouts. Bits 4 to 7 carry the tare, negative, overload and steady flags.
            int unitType = (status >> 1) & 7;
            if (unitType == 0) {
                unitType = 1;
            }

            int weight = ConvertUtils.bytes2Int(datas[5], datas[6]);

            boolean isPeel = (status >> 4 & 0x01) == 1;
            boolean isNegative = (status >> 5 & 0x01) == 1;
            boolean isOverload = (status >> 6 & 0x01) == 1;
            boolean isSteady = (status >> 7 & 0x01) == 1;

            // The raw integer is stored as the weight without decodeWeight, which is why
            // weightRadio is set to 1 next to it.
            broadcastData.setWeight(weight);
            broadcastData.setWeightRadio(1);
            broadcastData.setUnitType(unitType);
            broadcastData.setScaleVersion(scaleVersion);

            broadcastData.setPeel(isPeel);
            broadcastData.setNegative(isNegative);
            broadcastData.setOverload(isOverload);
            broadcastData.setSteady(isSteady);

        } else if (broadCastScaleType == ScaleType.SCALE_BROADCAST_DOUBLE_FOODIET) {
            // Index 26 is the highest byte read here, so 27 is the minimum length.
            if (datas.length < 27) return null;
            byte status = datas[24];
            int unitType = (status >> 1) & 7;
            if (unitType == 0) {
                unitType = 1;
            }

            int weight = ConvertUtils.bytes2Int(datas[19], datas[20]);

            boolean isPeel = (status >> 4 & 0x01) == 1;
            boolean isNegative = (status >> 5 & 0x01) == 1;
            boolean isOverload = (status >> 6 & 0x01) == 1;
            boolean isSteady = (status >> 7 & 0x01) == 1;

            int scaleVersion = datas[21] & 0xff;

            broadcastData.setWeight(weight);
            broadcastData.setWeightRadio(1);
            broadcastData.setUnitType(unitType);
            broadcastData.setScaleVersion(scaleVersion);

            broadcastData.setPeel(isPeel);
            broadcastData.setNegative(isNegative);
            broadcastData.setOverload(isOverload);
            broadcastData.setSteady(isSteady);

            // The same reversed three-byte format as the QS1 branch, read here from bytes 18, 17
            // and 16.
            String appMacStr = String.format("%02X%02X%02X", datas[18], datas[17], datas[16]);// 获取真实的mac地址
            broadcastData.setAppMac(appMacStr);

            if (isSteady) {
                int measureCode = ConvertUtils.bytes2Int(datas[25], datas[26]);
                broadcastData.setMeasureCode(measureCode);
            }
        } else {
            return null;
        }
        return broadcastData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the Parcel constructor field for field; a new field has to
        // be added at the same position in both.
        dest.writeDouble(this.weight);
        dest.writeDouble(this.weightRadio);
        dest.writeInt(this.measureCode);
        dest.writeInt(this.resistanceValue);
        dest.writeByte(this.isSteady ? (byte) 1 : (byte) 0);
        dest.writeInt(this.unitType);
        dest.writeInt(this.bleVersion);
        dest.writeInt(this.scaleVersion);
        dest.writeInt(this.scaleType);
        dest.writeByte(this.isHasResistance ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isPeel ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isNegative ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isOverload ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isStoreData ? (byte) 1 : (byte) 0);
        dest.writeInt(this.totalStoreDataCount);
        dest.writeInt(this.currentSendStoreDataCount);
        dest.writeString(this.appMac);
        // A null date is written as -1, so a real date at exactly -1 ms would come back as null.
        dest.writeLong(this.measureDate != null ? this.measureDate.getTime() : -1);
        dest.writeByte(this.isSupportStUnit ? (byte) 1 : (byte) 0);
    }

    protected BaseBroadcastData(Parcel in) {
        this.weight = in.readDouble();
        this.weightRadio = in.readDouble();
        this.measureCode = in.readInt();
        this.resistanceValue = in.readInt();
        this.isSteady = in.readByte() != 0;
        this.unitType = in.readInt();
        this.bleVersion = in.readInt();
        this.scaleVersion = in.readInt();
        this.scaleType = in.readInt();
        this.isHasResistance = in.readByte() != 0;
        this.isPeel = in.readByte() != 0;
        this.isNegative = in.readByte() != 0;
        this.isOverload = in.readByte() != 0;
        this.isStoreData = in.readByte() != 0;
        this.totalStoreDataCount = in.readInt();
        this.currentSendStoreDataCount = in.readInt();
        this.appMac = in.readString();
        long tmpMeasureDate = in.readLong();
        // Turns the -1 marker written by writeToParcel back into null.
        this.measureDate = tmpMeasureDate == -1 ? null : new Date(tmpMeasureDate);
        this.isSupportStUnit = in.readByte() != 0;
    }

    /**
     * Android uses this to rebuild instances from a Parcel through the protected constructor.
     */
    public static final Creator<BaseBroadcastData> CREATOR = new Creator<BaseBroadcastData>() {
        @Override
        public BaseBroadcastData createFromParcel(Parcel source) {
            return new BaseBroadcastData(source);
        }

        @Override
        public BaseBroadcastData[] newArray(int size) {
            return new BaseBroadcastData[size];
        }
    };
}
