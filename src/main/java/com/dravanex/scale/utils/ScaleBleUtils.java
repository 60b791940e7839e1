/*
 * Classifies Bluetooth LE scan results as one of the scale kinds in ScaleType and reads device
 * details out of their advertisement bytes. checkScaleType is the hub. It branches on the
 * advertised local name, or on the advertised service UUIDs when no listed name matches, and
 * checks manufacturer data, fixed byte prefixes and the company id from isCompany before choosing
 * a type. Every other public method except decodeCompanyID and decodeState calls checkScaleType
 * first and reads fields only when the type matches, so each call re-parses the same record and
 * writes the same log lines. Nothing is kept between calls; the only shared input is the
 * configuration read by isCompany.
 */
package com.dravanex.scale.utils;

import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.model.WspOTAInfo;

import java.util.List;
import java.util.UUID;

/**
 * 解析蓝牙广播，判断是否为公司设备 获取广播里的身份是否获取用户数据的字段
 */
public class ScaleBleUtils {

    private static final String TAG = "ScaleBleUtils";


    /**
     * 用于公版的秤匹配的公司ID
     */
    private static final String QN_SCALE_COMPANY_BLE_ID = "ffff";

    /**
     * 阿里的公司id
     */
    private static final String ALI_SCALE_COMPANY_BLE_ID = "01a8";

    /**
     * 老的设备
     * @param scanResult
     * @return
     */
    private static boolean isOldYolandaDevice(ScanResult scanResult) {
        // Matches only this exact, case-sensitive local name; a null name gives false.
        // checkScaleType applies this test last, so a match overrides whatever type its earlier
        // branches chose.
        if (null != scanResult.getLocalName() && scanResult.getLocalName().equals("Yolanda-CS10C")) {
            return true;
        }
        return false;
    }

    /**
     * 是否是公司的秤
     *
     * @return true 为公司的秤
     */
    public static boolean isQNScale(ScanResult scanResult) {
        // Any type other than SCALE_ERROR_COMPANY counts as ours, including the old-device type
        // that checkScaleType's final override returns.
        int scaleCategory = checkScaleType(scanResult);
        if (scaleCategory == ScaleType.SCALE_ERROR_COMPANY) {
            return false;
        }
        return true;
    }


    /**
     * 获取广播的companyId
     *
     * @return 返回广播的companyId, 无数据返回 0；
     */
    public static int decodeCompanyID(ScanRecord scanRecord) {
        // Logs the whole raw record as hex before decoding, so every caller of this method,
        // isCompany included, adds this line to the log.
        QNLogUtils.logAndWrite(TAG, "广播数据:" + QNLogUtils.byte2hex(scanRecord.getBytes()));

        // Stays 0 when there is no manufacturer-specific data, so callers cannot tell an absent id
        // from an advertised id of 0.
        int companyId = 0;
        SparseArray<byte[]> data =
                scanRecord.getManufacturerSpecificData();

        if (data != null && data.size() > 0) {
            // SparseArray keeps its keys sorted ascending, so with several manufacturer entries
            // this picks the smallest company id, whatever order they were advertised in.
            companyId = data.keyAt(0);

        }
        QNLogUtils.logAndWrite(TAG, "decodeCompanyID:" + Integer.toHexString(companyId));
        return companyId;
    }

    /**
     * 获取该广播的秤的类型
     *
     * @return 返回该广播的秤的类型
     */
    public static int checkScaleType(ScanResult scanResult) {
        // Starts as the not-ours value; every branch that fails a check simply leaves it
        // unchanged, so rejection needs no explicit assignment.
        int scaleType = ScaleType.SCALE_ERROR_COMPANY;
        // May be null; TextUtils.isEmpty guards each name comparison, and a null, empty or
        // unlisted name drops through to the service-UUID branch at the end.
        String deviceName = scanResult.getLocalName();

        // For this name the type is set only when manufacturer data exists, isCompany matches, and
        // the raw record is longer than 30 bytes with the expected five-byte start; any other
        // outcome keeps SCALE_ERROR_COMPANY.
        if (!TextUtils.isEmpty(deviceName) && deviceName.equals("QN-S3")) {
            //转换秤的类型
            SparseArray<byte[]> data =
                    scanResult.getScanRecord().getManufacturerSpecificData();
            if (data != null && data.size() > 0) {
                //判断是否是公司的md
                boolean isCompany = isCompany(scanResult);
                if (isCompany) {
                    byte[] scanRecord = scanResult.getScanRecord().getBytes();
                    if (scanRecord != null && scanRecord.length > 30) {
                        // Formats the first five raw bytes as ten uppercase hex digits so the
                        // whole prefix can be compared as one string.
                        String macPrefix = String.format("%02X%02X%02X%02X%02X", scanRecord[0], scanRecord[1], scanRecord[2], scanRecord[3], scanRecord[4]);
                        QNLogUtils.logAndWrite(TAG, "普通广播秤前缀=" + macPrefix);
                        if (macPrefix.equals("0201060609")) {
                            // Byte 20 is sign-extended to int, but shifting right by 7 and masking
                            // with 1 still isolates its top bit: 0x80 is -128, -128 >> 7 = -1, and
                            // -1 & 1 = 1, giving double; 0x7F gives 0, single.
                            int byteSignFlag = scanRecord[20];
                            boolean doubleBroadcast = (byteSignFlag >> 7 & 0x1) == 1;
                            scaleType = doubleBroadcast ? ScaleType.SCALE_BROADCAST_DOUBLE : ScaleType.SCALE_BROADCAST_SINGLE;
                        }
                    } else {
                        QNLogUtils.logAndWrite(TAG, "普通广播秤广播数据为空或者长度不对");
                    }
                } else {
                    QNLogUtils.logAndWrite(TAG, "checkScaleType,非公司companyID");
                }
            }

        } else if (!TextUtils.isEmpty(deviceName) && "QS1".equals(deviceName)) {
            //转换秤的类型
            SparseArray<byte[]> data =
                    scanResult.getScanRecord().getManufacturerSpecificData();
            // For this name the scan needs manufacturer data and a matching company id, then the
            // raw record must start with the given five bytes and bytes 7-8 must read AABB or
            // AACC; nothing else changes the type.
            if (data != null && data.size() > 0) {
                //判断是否是公司的
                boolean isCompany = isCompany(scanResult);
                if (isCompany) {
                    byte[] scanRecord = scanResult.getScanRecord().getBytes();
                    String macPrefix = String.format("%02X%02X%02X%02X%02X", scanRecord[0], scanRecord[1], scanRecord[2], scanRecord[3], scanRecord[4]);
                    if (macPrefix.equals("0201061BFF")) {
                        String identityPrefix = String.format("%02X%02X", scanRecord[7],scanRecord[8]);
                        if (identityPrefix.equals("AABB") || identityPrefix.equals("AACC")) {
                            scaleType = ScaleType.SCALE_BROADCAST_DOUBLE_QS1;
                        }
                    }
                }
            }
        } else if (!TextUtils.isEmpty(deviceName) && "OKOK".equals(deviceName)) {
            // No company-id check in this branch: only a raw record longer than 16 bytes whose
            // bytes 2-3 read AA75, in either letter case, is accepted.
            byte[] scanRecord = scanResult.getScanRecord().getBytes();
            if(null != scanRecord && scanRecord.length > 16){
                String macPrefix = String.format("%02X%02X", scanRecord[2], scanRecord[3]);
                QNLogUtils.logAndWrite(TAG, "okok广播秤前缀=" + macPrefix);
                if ("AA75".equalsIgnoreCase(macPrefix)) {
                    scaleType = ScaleType.SCALE_BROADCAST_SINGLE_OKOK;
                }
            }else{
                QNLogUtils.logAndWrite(TAG, "okok广播秤广播数据为空或者长度不对");
            }


        } else if(!TextUtils.isEmpty(deviceName) && "KitchenScale".equals(deviceName)){
            // Two prefixes are read because single- and double-mode records put their marker at
            // different offsets. Bytes 2-3 are tested first, then bytes 7-8, so a record matching
            // both is typed single.
            byte[] scanRecord = scanResult.getScanRecord().getBytes();
            if(null != scanRecord && scanRecord.length > 16){
                //对应单向
                String macPrefix = String.format("%02X%02X", scanRecord[2], scanRecord[3]);
                //对应双向
                String macPrefixDouble = String.format("%02X%02X", scanRecord[7], scanRecord[8]);
                QNLogUtils.logAndWrite(TAG, "厨房广播秤前缀=" + macPrefix + ",双向前缀："+macPrefixDouble);
                if ("7A5F".equalsIgnoreCase(macPrefix)) {
                    scaleType = ScaleType.SCALE_BROADCAST_SINGLE_FOODIET;
                }else if ("7A60".equalsIgnoreCase(macPrefixDouble)) {
                    scaleType = ScaleType.SCALE_BROADCAST_DOUBLE_FOODIET;
                }
            }else{
                QNLogUtils.logAndWrite(TAG, "厨房广播秤广播数据为空或者长度不对");
            }


        }else if(!TextUtils.isEmpty(deviceName) && deviceName.equals("QN-HS")){
            // This name alone decides the type; no company id, length or byte content is checked.
            scaleType = ScaleType.SCALE_BROADCAST_QN_HS;
        }else{
            // Fallback for any other name: the scan must advertise at least one of these four
            // service UUIDs, and a null list means the device is not ours.
            List<ParcelUuid> serviceUuids = scanResult.getScanRecord().getServiceUuids();
            if (serviceUuids != null && (serviceUuids.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES_1)) || serviceUuids.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES)) || serviceUuids.contains(new ParcelUuid(BleConst.UUID_ALI_SERVICES)) || serviceUuids.contains(new ParcelUuid(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb"))))) {
                //转换秤的类型
                SparseArray<byte[]> data =
                        scanResult.getScanRecord().getManufacturerSpecificData();
                if (data != null && data.size() > 0) {
                    decodeCompanyID(scanResult.getScanRecord());
                    //判断是否是公司的md
                    boolean isCompany = isCompany(scanResult);
                    if (isCompany) {
                        // The 181d service together with a first manufacturer entry longer than 14
                        // bytes selects the WSP type. The WSP getters below depend on this, since
                        // bytes 0 to 14 of that entry exist whenever this type is returned.
                        if (serviceUuids.contains(new ParcelUuid(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb")))
                                && data.valueAt(0).length > 14) {
                            scaleType = ScaleType.SCALE_BLE_DOUBLE_WSP;
                        } else {
                            byte[] byteArray = data.valueAt(0);
                            if (byteArray != null && byteArray.length > 11) {
                                // Byte 11 of the first manufacturer entry picks the model family.
                                // Any other value, or an entry of 11 bytes or fewer, falls back to
                                // SCALE_BLE_DEFAULT. Example: 0x21 gives SCALE_BLE_FOODIET, 0x31
                                // gives SCALE_BLE_DOUBLE.
                                if (byteArray[11] == 0x30 || byteArray[11] == 0x31) {
                                    scaleType = ScaleType.SCALE_BLE_DOUBLE;
                                } else if (byteArray[11] == 0x21) {
                                    scaleType = ScaleType.SCALE_BLE_FOODIET;
                                } else if (byteArray[11] == 0x50) {
                                    scaleType = ScaleType.SCALE_BLE_EIGHT_ELECTRODES;
                                } else {
                                    scaleType = ScaleType.SCALE_BLE_DEFAULT;
                                }
                            } else {
                                scaleType = ScaleType.SCALE_BLE_DEFAULT;
                            }
                        }
                    } else {
                        QNLogUtils.logAndWrite(TAG, "checkScaleType,非公司companyID");
                    }
                } else {
                    QNLogUtils.logAndWrite(TAG, "设备广播数据为空");
                }
            } else {
                QNLogUtils.logAndWrite(TAG, "不是qnScale--scanResult:" + scanResult);
            }
        }

        // Runs after all branches, so a matching name returns the old-device type even when the
        // branches left SCALE_ERROR_COMPANY. getDevice() is used here only for the log line.
        if(isOldYolandaDevice(scanResult)){
            QNLogUtils.logAndWrite(TAG, "getLocalName=" + scanResult.getLocalName() +
                    ",deviceName=" + scanResult.getDevice().getName());
            return ScaleType.YOLANDA_BLE_OLD;
        }
        return scaleType;
    }

    /**
     * Accepts the scan when its smallest manufacturer key equals the configured company id parsed
     * as hex, or the second fixed id. An empty configured id falls back to
     * QN_SCALE_COMPANY_BLE_ID, and a non-hex configured value makes Integer.parseInt throw
     * NumberFormatException. Example: configured "ffff" parses to 65535, so keys 0xFFFF or 0x01A8
     * pass.
     */
    private static boolean isCompany(ScanResult scanResult) {
        String companyId = ScaleConfigManager.getInstance().getScaleConfig().getCompanyId();
        if (TextUtils.isEmpty(companyId)) {
            companyId = QN_SCALE_COMPANY_BLE_ID;
        }
        int decodeCompanyID = decodeCompanyID(scanResult.getScanRecord());
        QNLogUtils.logAndWrite(TAG, "秤的设备厂商字段  decodeCompanyID -> " + decodeCompanyID + "  companyId -> " + companyId);

        return decodeCompanyID == Integer.parseInt(companyId, 16)
                || decodeCompanyID == Integer.parseInt(ALI_SCALE_COMPANY_BLE_ID, 16);
    }

    /**
     * 获取该广播内部型号
     *
     * @return 返回该广播内部型号 ， 无数据返回 0000，非公司设备返回空字符串
     */
    public static String decodeInternalModel(ScanResult scanResult) {
        //默认
        String internalModel = "0000";
        // Re-runs checkScaleType, then reads two bytes at an offset chosen by type and formats
        // them as four uppercase hex digits. When the needed data is absent or too short, the
        // "0000" default is returned instead.
        int scaleType = checkScaleType(scanResult);
        if (scaleType == ScaleType.SCALE_ERROR_COMPANY) {
            QNLogUtils.logAndWrite(TAG, "解析内部型号时，校验设备为非公司设备");
            return "";
        }

        if (scaleType == ScaleType.SCALE_BROADCAST_SINGLE || scaleType == ScaleType.SCALE_BROADCAST_DOUBLE) { //普通广播秤
            SparseArray<byte[]> data =
                    scanResult.getScanRecord().getManufacturerSpecificData();
            if (data != null && data.size() > 0) {
                byte[] manufacturerData = data.valueAt(0);
                if (manufacturerData != null && manufacturerData.length > 16) {
                    // Bytes are taken high index first, so the value reads little-endian:
                    // [13]=0x34 and [14]=0x12 give "1234".
                    internalModel = String.format("%02X%02X", manufacturerData[14],manufacturerData[13]);
                }
            }
        }else if(scaleType == ScaleType.SCALE_BROADCAST_DOUBLE_QS1){
            SparseArray<byte[]> data =
                    scanResult.getScanRecord().getManufacturerSpecificData();
            if (data != null && data.size() > 0) {
                byte[] manufacturerData = data.valueAt(0);
                if (manufacturerData != null && manufacturerData.length > 23) {
                    // Same swapped order at bytes 20-21, read only when the entry is longer than
                    // 23 bytes.
                    internalModel = String.format("%02X%02X", manufacturerData[21],manufacturerData[20]);
                }
            }
        }else if(scaleType == ScaleType.SCALE_BROADCAST_SINGLE_OKOK || scaleType == ScaleType.SCALE_BROADCAST_SINGLE_FOODIET){
            // These two types carry the model in the raw record rather than in the manufacturer
            // entry, read in stored order at offsets 8-9.
            byte[] manufacturerData = scanResult.getScanRecord().getBytes();
            if (manufacturerData != null && manufacturerData.length > 16) {
                internalModel = String.format("%02X%02X", manufacturerData[8],manufacturerData[9]);
            }
        }else if(scaleType == ScaleType.SCALE_BROADCAST_DOUBLE_FOODIET){
            byte[] scanRecord = scanResult.getScanRecord().getBytes();
            if(null != scanRecord && scanRecord.length > 26){
                // Raw record bytes 22-23 in stored order, read only when the record is longer than
                // 26 bytes.
                internalModel = String.format("%02X%02X", scanRecord[22], scanRecord[23]);
            }
        }else if(scaleType == ScaleType.SCALE_BROADCAST_QN_HS){
            SparseArray<byte[]> data =
                    scanResult.getScanRecord().getManufacturerSpecificData();
            if (data != null && data.size() > 0) {
                byte[] manufacturerData = data.valueAt(0);
                if (manufacturerData != null && manufacturerData.length > 11) {
                    // Reads the first two bytes of the manufacturer entry in stored order, but
                    // only when the entry is longer than 11 bytes.
                    internalModel = String.format("%02X%02X",manufacturerData[0],manufacturerData[1]);
                }
            }
        }else{
            // Reached by the SCALE_BLE_ types, WSP included, and by the old-device type: it reads
            // the two entry bytes in stored order, needing at least two bytes.
            SparseArray<byte[]> data =
                    scanResult.getScanRecord().getManufacturerSpecificData();
            if (data != null && data.size() > 0) {
                byte[] manufacturerData = data.valueAt(0);
                if (manufacturerData != null && manufacturerData.length > 1) {
                    //在公司id后两个位
                    internalModel = String.format("%02X%02X", manufacturerData[0],manufacturerData[1]);
                }
            }
        }



        QNLogUtils.logAndWrite(TAG, "decodeInternalModel:" + internalModel);
        return internalModel;
    }


    /**
     * 获取秤的状态
     *
     * @return 状态字节不为1时返回true，无数据时也返回true
     */

    public static boolean decodeState(ScanRecord scanRecord) {
        //默认
        boolean state = true;
        // Only byte 3 equal to exactly 1 gives false. A missing entry, an entry of three bytes or
        // fewer, or any other state byte keeps the true default.
        SparseArray<byte[]> data =
                scanRecord.getManufacturerSpecificData();
        if (data != null && data.size() > 0) {
            byte[] manufacturerData = data.valueAt(0);
            if (manufacturerData != null && manufacturerData.length > 3) {
                state = manufacturerData[3] != 1;
            }
        }
        return state;
    }


    public static int getWSPToTalNumber(ScanResult scanResult) {
        // Returns byte 2 of the first manufacturer entry without masking, so the range is -128 to
        // 127 and counts from 0x80 up come back negative. A non-WSP scan gives 0.
        if (checkScaleType(scanResult) == ScaleType.SCALE_BLE_DOUBLE_WSP) {
            SparseArray<byte[]> data =
                    scanResult.getScanRecord().getManufacturerSpecificData();
            byte[] manufacturerData = data.valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(manufacturerData)+",总数为："+manufacturerData[2]);
            return manufacturerData[2];
        }

        return 0;
    }

    public static int getWSPRegisterNumber(ScanResult scanResult) {
        // Same layout as getWSPToTalNumber, but byte 3. A non-WSP scan gives 0, which cannot be
        // told apart from zero registered.
        if (checkScaleType(scanResult) == ScaleType.SCALE_BLE_DOUBLE_WSP) {
            SparseArray<byte[]> data =
                    scanResult.getScanRecord().getManufacturerSpecificData();
            byte[] manufacturerData = data.valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(manufacturerData)+",已注册数为："+manufacturerData[3]);
            return manufacturerData[3];
        }

        return 0;
    }

    /**
     * Bit 3 of byte 8: 0x08 gives true and 0xF7 gives false. Non-WSP scans also give false.
     */
    public static boolean getWspSupportBow(ScanResult scanResult) {
        if (checkScaleType(scanResult) == ScaleType.SCALE_BLE_DOUBLE_WSP) {
            SparseArray<byte[]> data =
                    scanResult.getScanRecord().getManufacturerSpecificData();
            byte[] manufacturerData = data.valueAt(0);
            if (manufacturerData.length > 8) {
                boolean supportBow = ((manufacturerData[8] >> 3) & 0x1) == 1;
                QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(manufacturerData)+",是否支持bow协议："+supportBow);
                return supportBow;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否支持bow协议");
            }
        }
        return false;
    }


    /**
     * Bit 7 of byte 8. Sign extension of a negative byte still leaves 1 after the mask, so 0x80
     * gives true.
     */
    public static boolean isWspSupportWifiScan(ScanResult scanResult){
        if (checkScaleType(scanResult) == ScaleType.SCALE_BLE_DOUBLE_WSP) {
            SparseArray<byte[]> data =
                    scanResult.getScanRecord().getManufacturerSpecificData();
            byte[] manufacturerData = data.valueAt(0);
            if (manufacturerData.length > 8) {
                boolean supportWifiScan = ((manufacturerData[8] >> 7) & 0x1) == 1;
                QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(manufacturerData)+",是否支持wifi扫描协议："+supportWifiScan);
                return supportWifiScan;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否支持wifi扫描协议");
            }
        }
        return false;
    }



    /**
     * Builds a new WspOTAInfo only for WSP scans whose first manufacturer entry exceeds 16 bytes;
     * every other case returns null, so callers must check for it.
     */
    public static WspOTAInfo getWspOTAInfo(ScanResult scanResult) {
        if (checkScaleType(scanResult) == ScaleType.SCALE_BLE_DOUBLE_WSP) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            SparseArray<byte[]> data =
                    scanResult.getScanRecord().getManufacturerSpecificData();
            byte[] manufacturerData = data.valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(manufacturerData));
            if (manufacturerData.length > 16) {
                // Bytes 15-16 combined big-endian, each masked to 0-255 first so the sign bit
                // cannot leak: 0x01 and 0x02 give 258.
                int hardware_model = ((manufacturerData[15] & 0xff) << 8) + (manufacturerData[16] & 0xff);
                int fw = manufacturerData[5] & 0xff;
                int scaleVersion = manufacturerData[6] & 0xff;
                wspOTAInfo.setHardware_model(hardware_model);
                // Goes through checkScaleType again inside decodeInternalModel, which for the WSP
                // type takes bytes 0-1 of this same entry.
                wspOTAInfo.setInternal_model(decodeInternalModel(scanResult));
                wspOTAInfo.setCurrent_firmware_version(fw);
                wspOTAInfo.setScaleVersion(scaleVersion);
                wspOTAInfo.setMac(scanResult.getMac());
                return wspOTAInfo;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取OTA信息");
            }
        }

        return null;
    }


    public static boolean isWspSupportHeartRate(ScanResult scanResult) {
        if (checkScaleType(scanResult) == ScaleType.SCALE_BLE_DOUBLE_WSP) {
            SparseArray<byte[]> data =
                    scanResult.getScanRecord().getManufacturerSpecificData();
            byte[] manufacturerData = data.valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(manufacturerData));
            if (manufacturerData.length > 8) {
                // Bit 1 of byte 8: 0x02 gives true.
                int supportDataType = manufacturerData[8] >> 1 & 0x1;
                return supportDataType == 1;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否支持心率");
                return false;
            }
        }
        return false;
    }

    public static boolean isWspSupportVoiceBroadcast(ScanResult scanResult) {
        if (checkScaleType(scanResult) == ScaleType.SCALE_BLE_DOUBLE_WSP) {
            SparseArray<byte[]> data =
                    scanResult.getScanRecord().getManufacturerSpecificData();
            byte[] manufacturerData = data.valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(manufacturerData));
            if (manufacturerData.length > 18) {
                // Bit 0 of byte 18. This needs an entry longer than 18 bytes, beyond the 15 that
                // the WSP type guarantees, hence the separate length check.
                int multiLanguage = manufacturerData[18] & 0x1;
                return multiLanguage == 1;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否支持语音播报功能");
                return false;
            }
        }
        return false;
    }


    public static boolean isWspSupportReadDeviceInfo(ScanResult scanResult) {
        if (checkScaleType(scanResult) == ScaleType.SCALE_BLE_DOUBLE_WSP) {
            SparseArray<byte[]> data =
                    scanResult.getScanRecord().getManufacturerSpecificData();
            byte[] manufacturerData = data.valueAt(0);
            if (manufacturerData.length > 18) {
                // Bit 2 of byte 18: 0x04 gives true and 0xFB gives false.
                int supportDataType = manufacturerData[18] >> 2 & 0x1;
                QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(manufacturerData) + " 是否支持设备信息读取：" + supportDataType);
                return supportDataType == 1;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否支持设备信息读取");
                return false;
            }
        }
        return false;
    }


    public static boolean isWspSurpportEight(ScanResult scanResult) {
        if (checkScaleType(scanResult) == ScaleType.SCALE_BLE_DOUBLE_WSP) {
            SparseArray<byte[]> data =
                    scanResult.getScanRecord().getManufacturerSpecificData();
            byte[] manufacturerData = data.valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(manufacturerData));
            if (manufacturerData.length > 8) {
                // Bit 4 of byte 8: 0x10 gives true.
                boolean dataEight = ((manufacturerData[8] >> 4) & 0x1) == 1;
                return dataEight;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否支持八电极");
                return false;
            }
        }
        return false;
    }


    public static boolean isWspResistanceDisrupt(ScanResult scanResult) {
        if (checkScaleType(scanResult) == ScaleType.SCALE_BLE_DOUBLE_WSP) {
            SparseArray<byte[]> data =
                    scanResult.getScanRecord().getManufacturerSpecificData();
            byte[] manufacturerData = data.valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(manufacturerData));
            if (manufacturerData.length > 7) {
                // Masked to 0-255 and compared with 1, so only the exact value 1 counts; 0x03
                // gives false even though its low bit is set.
                int isDisrupt = manufacturerData[7] & 0xFF;
                return isDisrupt == 1;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否阻抗扰乱");
                return false;
            }
        }
        return false;
    }


    /**
     * For the two double-mode broadcast types, reports whether the record names some other phone
     * as connected. Three record bytes in reverse order are compared with the last three octets of
     * this device's MAC, also reversed. FFFFFF, or a match with this device, gives false; any
     * other value gives true. Other types or short records give false.
     */
    public static boolean checkoutBroadCastConnected(ScanResult scanResult){
        int scaleType = checkScaleType(scanResult);
        if(scaleType == ScaleType.SCALE_BROADCAST_DOUBLE_QS1){
            byte[] scanRecord = scanResult.getScanRecord().getBytes();
            if(scanRecord.length > 21){
                // Example: bytes 19, 20, 21 = 0xCC, 0xBB, 0xAA give "AABBCC", and a local MAC
                // 11:22:33:CC:BB:AA gives s[5]+s[4]+s[3] = "AABBCC", so the result is false. The
                // comparison is case-sensitive and needs at least six colon-separated parts from
                // getMacFromHardware.
                String macPrefix = String.format("%02X%02X%02X", scanRecord[21], scanRecord[20], scanRecord[19]);
                String[] s = MacUtils.getMacFromHardware().split(":");
                String macOther = s[5]+ s[4] + s[3];
                if(macPrefix.equals("FFFFFF")){
                    return false;
                }else if (!macPrefix.equals("FFFFFF") && macPrefix.equals(macOther)) {
                    return false;
                }else{
                    return true;
                }
            }else{
                QNLogUtils.logAndWrite(TAG, "广播秤广播异常，无法获取是否已连接");
            }
        }else if(scaleType == ScaleType.SCALE_BROADCAST_DOUBLE_FOODIET){
            byte[] scanRecord = scanResult.getScanRecord().getBytes();
            if(scanRecord.length > 19){
                // Same comparison for the kitchen double type, using bytes 16-18 and needing more
                // than 19 bytes.
                String macPrefix = String.format("%02X%02X%02X", scanRecord[18], scanRecord[17], scanRecord[16]);
                String[] s = MacUtils.getMacFromHardware().split(":");
                String macOther = s[5]+ s[4] + s[3];
                if(macPrefix.equals("FFFFFF")){
                    return false;
                }else if (!macPrefix.equals("FFFFFF") && macPrefix.equals(macOther)) {
                    return false;
                }else{
                    return true;
                }
            }else{
                QNLogUtils.logAndWrite(TAG, "厨房秤广播异常，无法获取是否已连接");
            }
        }
        return false;
    }

    public static int checkBroadCastType(ScanResult scanResult){
        int scaleType = checkScaleType(scanResult);
        //只做广播秤校验
        int type = -1;
        // Only QS1 double scans with more than 22 raw bytes are read, and the result is bit 4 of
        // byte 22, 0 or 1. Example: 0x10 gives 1. Every other case returns -1.
        if(scaleType == ScaleType.SCALE_BROADCAST_DOUBLE_QS1) {
            byte[] scanRecord = scanResult.getScanRecord().getBytes();
            if(scanRecord.length > 22) {
                //判断双向标识
                //1bit 0不支持，1支持
                type = (scanRecord[22] >> 4) & 0x1;
            }
        }
        return type;
    }
}
