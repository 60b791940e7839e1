/*
 * Builds byte payloads for scale commands and hands each one to the AddWSPCmd given at
 * construction, tagged with a characteristic UUID in the Bluetooth base-UUID form and, for
 * per-user settings, a user index. Each method fills one WspCmd, logs its bytes in hex and queues
 * it with addWspCmd; syncUserInfo and both deleteUser overloads queue several commands by calling
 * other methods here. Every command on 0000ffe2, and the three WiFi-scan commands on 0000fff2,
 * ends with a checksum byte equal to the low eight bits of the sum of the bytes before it. Most
 * multi-byte numbers go low byte first, but the OTA file size, the voice-flag word and the target
 * weight go high byte first. The only state is the command sink, so call order matters only as the
 * order in which commands reach it.
 */
package com.dravanex.scale.wsp.send;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.model.IndicateConfig;
import com.dravanex.scale.model.WspCmd;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.wsp.ble.AddWSPCmd;
import com.dravanex.scale.wsp.model.send.UserInfo;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.scale.wsp.model.send.VoiceBroadcastConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;

/**
 * 发送相关
 */
public class WspSendManager implements WspSend {
    /**
     * Log tag shared by every QNLogUtils call in this class.
     */
    private static final String TAG = "WspSendManager";

    /**
     * Sink for every command built here; each queued command goes through one addWspCmd call, and
     * nothing else is read from it.
     */
    private AddWSPCmd scaleWspBleManager;


    /**
     * The sink is stored as given and used by every send method; no null check is made here.
     */
    public WspSendManager(AddWSPCmd scaleWspBleManager) {
        this.scaleWspBleManager = scaleWspBleManager;
    }

    /**
     * Encodes the instant as ten bytes: year low byte first, then month, day, hour, minute and
     * second, then the weekday, then two zero bytes.
     */
    @Override
    public void syncTime(Date date) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("00002a2b-0000-1000-8000-00805f9b34fb");
        List<Byte> datas = new ArrayList<>();
        Calendar currentTime = Calendar.getInstance();
        currentTime.setTime(date);
        // Setting the zone after setTime keeps the instant and makes the following field reads use
        // UTC rather than the device zone. For example, a local 08:00 in a zone eight hours ahead
        // reads back as 00:00.
        currentTime.setTimeZone(new SimpleTimeZone(0, "UTC"));

        int year = currentTime.get(Calendar.YEAR);
        // Calendar months are zero-based, so one is added and January goes out as 1.
        int month = currentTime.get(Calendar.MONTH) + 1;
        int date_of_month = currentTime.get(Calendar.DATE);
        int hour_of_day = currentTime.get(Calendar.HOUR_OF_DAY);
        int minute = currentTime.get(Calendar.MINUTE);
        int second = currentTime.get(Calendar.SECOND);
        // Calendar counts Sunday as 1 and Monday as 2. Subtracting one gives Monday 1 through
        // Saturday 6, and Sunday's 0 is replaced by 7.
        int week = (currentTime.get(Calendar.DAY_OF_WEEK) - 1) == 0 ? 7 : (currentTime.get(Calendar.DAY_OF_WEEK) - 1);

        // Year is split into two bytes, low first: 2024 (0x07E8) is sent as E8 07.
        datas.add((byte) (year & 0xff));
        datas.add((byte) ((year >> 8) & 0xff));
        datas.add((byte) month);
        datas.add((byte) date_of_month);
        datas.add((byte) hour_of_day);
        datas.add((byte) minute);
        datas.add((byte) second);
        datas.add((byte) week);
        datas.add((byte) 0x00);
        datas.add((byte) 0x00);
        wspCmd.setData(ConvertUtils.listToBytes(datas));
        QNLogUtils.logAndWrite(TAG, "同步时间命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(datas)));
        QNLogUtils.logAndWrite(TAG, "同步时间命令:" + currentTime.getTime().getTime());
        scaleWspBleManager.addWspCmd(wspCmd);

    }

    /**
     * Payload is opcode 0x01 followed by the key, low byte first. Key 0x1234 gives 01 34 12, and
     * only the low sixteen bits of the key are sent.
     */
    @Override
    public void registerUser(int key) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("00002a9f-0000-1000-8000-00805f9b34fb");
        List<Byte> datas = new ArrayList<>();
        datas.add((byte) 0x01);
        datas.add((byte) (key & 0xFF));
        datas.add((byte) ((key >> 8) & 0xFF));
        wspCmd.setData(ConvertUtils.listToBytes(datas));
        QNLogUtils.logAndWrite(TAG, "注册用户命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(datas)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }


    /**
     * Queues the visit command first and then the gender, height, birthday, age and algorithm
     * commands, in that order. Only the visit command carries the key in its bytes; the later ones
     * carry the user index only on the WspCmd object, not in their payloads.
     */
    @Override
    public void syncUserInfo(UserInfo uerInfo) {
        //访问用户
        QNLogUtils.logAndWrite(TAG, "设置用户信息如下命令");
        visitUser(uerInfo.getUserIndex(), uerInfo.getKey());
        //设置性别
        setUserGender(uerInfo.getUserIndex(), uerInfo.getGender());
        //设置身高
        setUserHeight(uerInfo.getUserIndex(), uerInfo.getHeight());
        //设置出生日期
        setUserBirthDay(uerInfo.getUserIndex(), uerInfo.getDate());
        //设置年龄
        setUserAge(uerInfo.getUserIndex(), uerInfo.getAge());

        // Both birth date and age are sent, and each setter applies its own limits, so the age
        // sent may differ from what the birth date implies.
        setUserAlgorithm(uerInfo.getUserIndex(), uerInfo.getAlgorithm(), uerInfo.getSportLevel());
    }


    /**
     * Payload is opcode 0x02, the user index as one byte, then the key low byte first. Index 1
     * with key 0x1234 gives 02 01 34 12.
     */
    @Override
    public void visitUser(int userIndex, int key) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUserIndex(userIndex);
        wspCmd.setUuid("00002a9f-0000-1000-8000-00805f9b34fb");
        List<Byte> datas = new ArrayList<>();
        datas.add((byte) 0x02);
        datas.add((byte) userIndex);
        datas.add((byte) (key & 0xFF));
        datas.add((byte) ((key >> 8) & 0xFF));
        wspCmd.setData(ConvertUtils.listToBytes(datas));
        QNLogUtils.logAndWrite(TAG, "访问用户命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(datas)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }


    /**
     * Sends the gender value as a single byte; only its low eight bits survive the cast.
     */
    @Override
    public void setUserGender(int userIndex, int gender) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("00002a8c-0000-1000-8000-00805f9b34fb");
        wspCmd.setUserIndex(userIndex);
        List<Byte> datas = new ArrayList<>();
        datas.add((byte) gender);

        wspCmd.setData(ConvertUtils.listToBytes(datas));
        QNLogUtils.logAndWrite(TAG, "设置用户性别命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(datas)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * Height is clamped to 40..240 before encoding, so a value such as 250 goes out as 240 and 30
     * goes out as 40.
     */
    @Override
    public void setUserHeight(int userIndex, int height) {
        if (height < 40) {
            QNLogUtils.logAndWrite(TAG, "设置用户身高，用户身高为" + height + ",改为" + 40);
            height = 40;
        } else if (height > 240) {
            QNLogUtils.logAndWrite(TAG, "设置用户身高，用户身高为" + height + ",改为" + 240);
            height = 240;
        }
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUserIndex(userIndex);
        wspCmd.setUuid("00002a8e-0000-1000-8000-00805f9b34fb");
        List<Byte> datas = new ArrayList<>();
        // Two bytes, low first. After clamping, the high byte is always zero, for example 175 is
        // sent as AF 00.
        datas.add((byte) (height & 0xff));
        datas.add((byte) ((height >> 8) & 0xff));

        wspCmd.setData(ConvertUtils.listToBytes(datas));
        QNLogUtils.logAndWrite(TAG, "设置用户身高命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(datas)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * Sends year (low byte first), one-based month and day. For example, 1990-05-20 gives C6 07 05
     * 14.
     */
    @Override
    public void setUserBirthDay(int userIndex, Date date) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUserIndex(userIndex);
        wspCmd.setUuid("00002a85-0000-1000-8000-00805f9b34fb");

        // Unlike syncTime, the calendar here keeps the default zone, so the date fields are read
        // in device-local time.
        Calendar birthday = Calendar.getInstance();
        birthday.setTime(date);
        int year = birthday.get(Calendar.YEAR);
        int month = birthday.get(Calendar.MONTH) + 1;
        int day = birthday.get(Calendar.DAY_OF_MONTH);
        List<Byte> datas = new ArrayList<>();
        datas.add((byte) (year & 0xff));
        datas.add((byte) ((year >> 8) & 0xff));
        datas.add((byte) month);
        datas.add((byte) day);

        wspCmd.setData(ConvertUtils.listToBytes(datas));
        QNLogUtils.logAndWrite(TAG, "设置用户出生日期命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(datas)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * Age is clamped to 3..80 and sent as one byte, so 2 becomes 3 and 90 becomes 80.
     */
    @Override
    public void setUserAge(int userIndex, int age) {
        if (age < 3) {
            QNLogUtils.logAndWrite(TAG, "设置用户年龄，用户年龄为" + age + ",改为" + 3 + "岁");
            age = 3;
        } else if (age > 80) {
            QNLogUtils.logAndWrite(TAG, "设置用户年龄，用户年龄为" + age + ",改为" + 80 + "岁");
            age = 80;
        }
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUserIndex(userIndex);
        wspCmd.setUuid("00002a80-0000-1000-8000-00805f9b34fb");

        List<Byte> datas = new ArrayList<>();
        datas.add((byte) age);
        wspCmd.setData(ConvertUtils.listToBytes(datas));
        QNLogUtils.logAndWrite(TAG, "设置用户年龄命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(datas)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * Sends algorithm then sport level, one byte each; any bits above the low eight of either
     * value are dropped by the casts.
     */
    @Override
    public void setUserAlgorithm(int userIndex, int algorithm, int sportLevel) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUserIndex(userIndex);
        wspCmd.setUuid("00002aff-0000-1000-8000-00805f9b34fb");
        List<Byte> datas = new ArrayList<>();
        datas.add((byte) algorithm);
        datas.add((byte) sportLevel);
        wspCmd.setData(ConvertUtils.listToBytes(datas));
        QNLogUtils.logAndWrite(TAG, "设置用户算法命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(datas)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * Queues two commands: a visit for this user with its key, then the bare opcode 0x03 on the
     * same UUID.
     */
    @Override
    public void deleteUser(int userIndex, int key) {
        visitUser(userIndex, key);
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUserIndex(userIndex);
        wspCmd.setUuid("00002a9f-0000-1000-8000-00805f9b34fb");
        List<Byte> datas = new ArrayList<>();
        datas.add((byte) 0x03);
        wspCmd.setData(ConvertUtils.listToBytes(datas));
        QNLogUtils.logAndWrite(TAG, "删除用户命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(datas)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * Packs all listed users into one 0x05 command as a bitmask where index n sets bit n-1;
     * indices of zero or below are skipped, and duplicates only set the same bit again.
     */
    @Override
    public void deleteUserWithDefined(ArrayList<VisitUser> users) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");

        int delete = 0;
        for (VisitUser u : users) {
            if (u.getUserIndex() > 0) {
                // Users 1 and 3 give mask 0b101 = 5, so the payload is 05 05 00 followed by
                // checksum 0x0A. Only bits 0..15 are sent, so indices above 16 do not appear in
                // the payload.
                delete |= (0x1 << (u.getUserIndex() - 1));
            }
        }
        List<Byte> datas = new ArrayList<>();
        datas.add((byte) 0x05);
        datas.add((byte) (delete & 0xFF));
        datas.add((byte) ((delete >> 8) & 0xFF));
        // Checksum as in the other ffe2 commands; an empty list gives 05 00 00 05.
        int value = 0;
        for (int i = 0; i < datas.size(); i++) {
            value += datas.get(i);
        }
        datas.add((byte) value);

        wspCmd.setData(ConvertUtils.listToBytes(datas));
        QNLogUtils.logAndWrite(TAG, "自定义协议删除用户命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(datas)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * Calls the single-user deleteUser for each entry, so each user adds a visit command and a
     * delete command to the queue; an empty list queues nothing.
     */
    @Override
    public void deleteUser(ArrayList<VisitUser> users) {
        for (VisitUser u : users) {
            deleteUser(u.getUserIndex(), u.getKey());
        }
    }


    /**
     * Queues a command with a UUID only; no payload is set. The same holds for readBodySupport,
     * readWeight, readBody and readSN.
     */
    @Override
    public void readWeightSupport() {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("00002a9e-0000-1000-8000-00805f9b34fb");
        QNLogUtils.logAndWrite(TAG, "读取体重支持特征命令");
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    @Override
    public void readBodySupport() {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("00002a9b-0000-1000-8000-00805f9b34fb");
        QNLogUtils.logAndWrite(TAG, "读取人体成分支持特征命令");
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    @Override
    public void readWeight() {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("00002a9d-0000-1000-8000-00805f9b34fb");
        QNLogUtils.logAndWrite(TAG, "使能体重数据命令");
        scaleWspBleManager.addWspCmd(wspCmd);
    }


    @Override
    public void readBody() {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("00002a9c-0000-1000-8000-00805f9b34fb");
        QNLogUtils.logAndWrite(TAG, "使能人体成分数据命令");
        scaleWspBleManager.addWspCmd(wspCmd);
    }


    /**
     * The given bytes are sent unchanged; no checksum or header is added here, so the caller must
     * supply a complete frame.
     */
    @Override
    public void sendWIFIData(byte[] datas) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000fff2-0000-1000-8000-00805f9b34fb");
        wspCmd.setData(datas);

        QNLogUtils.logAndWrite(TAG, "发送WIFI配置或者服务配置数据命令：" + ConvertUtils.bytesToHexStr(datas));
        scaleWspBleManager.addWspCmd(wspCmd);
    }


    /**
     * Fixed payload 03 01 00 followed by checksum 04.
     */
    @Override
    public void readWeightUnit() {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");

        List<Byte> datas = new ArrayList<>();
        datas.add((byte) 0x03);
        datas.add((byte) 0x01);
        datas.add((byte) 0x00);

        int value = 0;
        for (int i = 0; i < datas.size(); i++) {
            value += datas.get(i);
        }
        datas.add((byte) value);
        wspCmd.setData(ConvertUtils.listToBytes(datas));

        QNLogUtils.logAndWrite(TAG, "发送读取体重单位命令：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(datas)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * Opcode 0x03 with second byte 0x00 and the unit as the third byte. For unit 1 the bytes are
     * 03 00 01 and the checksum is 04.
     */
    @Override
    public void writeWeightUnit(int unit) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");

        List<Byte> datas = new ArrayList<>();
        datas.add((byte) 0x03);
        datas.add((byte) 0x00);
        datas.add((byte) unit);

        int value = 0;
        // Bytes are summed as signed values, but only the low eight bits are kept by the cast
        // below, so the result equals the unsigned sum taken mod 256.
        for (int i = 0; i < datas.size(); i++) {
            value += datas.get(i);
        }
        datas.add((byte) value);
        wspCmd.setData(ConvertUtils.listToBytes(datas));

        QNLogUtils.logAndWrite(TAG, "发送设置体重单位命令：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(datas)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }


    /**
     * Payload comes from CmdBuilder rather than from the in-class checksum pattern used by the
     * other fff2 commands.
     */
    @Override
    public void queryWifiConnectStatus() {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000fff2-0000-1000-8000-00805f9b34fb");

        byte[] datas = CmdBuilder.buildCmd(0x76, 1);
        wspCmd.setData(datas);

        QNLogUtils.logAndWrite(TAG, "查询WIFI连接命令：" + ConvertUtils.bytesToHexStr(datas));
        scaleWspBleManager.addWspCmd(wspCmd);
    }


    /**
     * Fixed payload 06 01 00 followed by checksum 07.
     */
    @Override
    public void notifyScaleDelayDisconnectTime() {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");

        List<Byte> datas = new ArrayList<>();
        datas.add((byte) 0x06);
        datas.add((byte) 0x01);
        datas.add((byte) 0x00);

        int value = 0;
        for (int i = 0; i < datas.size(); i++) {
            value += datas.get(i);
        }
        datas.add((byte) value);
        wspCmd.setData(ConvertUtils.listToBytes(datas));

        QNLogUtils.logAndWrite(TAG, "通知秤息屏连接时间：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(datas)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }


    /**
     * Weight is sent as a count of 0.05 steps, truncated toward zero, in two bytes low first.
     */
    @Override
    public void updateScaleMeasureRecord(int userIndex, double weight) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
        // For 60.0 the quotient is 1200 (0x04B0); with user index 1 the frame is 07 01 B0 04 BC.
        // Counts above 65535 (over 3276.75) lose their upper bits.
        int weight_tmp = (int) ((weight / 0.05));
        int low = weight_tmp & 0xff;
        int high = (weight_tmp >> 8) & 0xff;

        List<Byte> datas = new ArrayList<>();
        datas.add((byte) 0x07);
        datas.add((byte) userIndex);
        datas.add((byte) low);
        datas.add((byte) high);
        int value = 0;
        for (int i = 0; i < datas.size(); i++) {
            value += datas.get(i);
        }
        datas.add((byte) value);
        wspCmd.setData(ConvertUtils.listToBytes(datas));

        QNLogUtils.logAndWrite(TAG, "更新用户最新测量记录：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(datas)));

        scaleWspBleManager.addWspCmd(wspCmd);
    }


    /**
     * Latitude bytes go first and longitude bytes follow, the reverse of the parameter order. No
     * length or separator is written between them, so the field boundary depends on the string
     * lengths alone.
     */
    @Override
    public void setScaleLocationInfo(String longitude, String latitude) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");

        List<Byte> datas = new ArrayList<>();
        datas.add((byte) 0x08);
        byte[] latitudeArray = ConvertUtils.strToAscii(latitude);
        for (int i = 0; i < latitudeArray.length; i++) {
            datas.add(latitudeArray[i]);
        }

        byte[] longitudeArray = ConvertUtils.strToAscii(longitude);
        for (int i = 0; i < longitudeArray.length; i++) {
            datas.add(longitudeArray[i]);
        }

        int value = 0;
        for (int i = 0; i < datas.size(); i++) {
            value += datas.get(i);
        }
        datas.add((byte) value);
        wspCmd.setData(ConvertUtils.listToBytes(datas));

        QNLogUtils.logAndWrite(TAG, "设置秤端位置信息：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(datas)));
        QNLogUtils.logAndWrite(TAG, "longitude=" + longitude + "，latitude=" + latitude);

        scaleWspBleManager.addWspCmd(wspCmd);
    }


    /**
     * Frame is 0x09, user index, a length byte, up to five upper-cased name characters, then the
     * checksum.
     */
    @Override
    public void setScaleUserName(int userIndex, int userNameLength, String userNameString) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");

        List<Byte> datas = new ArrayList<>();

        datas.add((byte) 0x09);

        datas.add((byte) userIndex);


        // The length byte comes from the caller's value capped at 5, not from the string, so it
        // can differ from the number of name bytes appended.
        userNameLength = userNameLength > 5 ? 5 : userNameLength;
        datas.add((byte) userNameLength);

        // A null name throws here. Upper-casing uses the default locale, and an empty name adds no
        // name bytes.
        userNameString = userNameString.toUpperCase();
        if (userNameString.length() > 0) {
            byte[] userNameArray = ConvertUtils.strToAscii(userNameString);
            // At most the first five characters are copied. For example, "alice7" is sent as the
            // bytes of "ALICE".
            int length = userNameString.length() > 5 ? 5 : userNameString.length();
            for (int i = 0; i < length; i++) {
                datas.add(userNameArray[i]);
            }
        }

        int value = 0;
        for (int i = 0; i < datas.size(); i++) {
            value += datas.get(i);
        }
        datas.add((byte) value);
        wspCmd.setData(ConvertUtils.listToBytes(datas));

        QNLogUtils.logAndWrite(TAG, "设置秤端用户名：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(datas)));

        scaleWspBleManager.addWspCmd(wspCmd);
    }


    /**
     * Turns the ten display flags into bits 0..9 of a mask and sends it after opcode 0x0A and the
     * control type.
     */
    @Override
    public void setScaleControlIndicate(int controlType, IndicateConfig indicateConfig) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");

        int temp = 0;
        if (indicateConfig.isShowUserName())
            temp = temp | 0x001;
        if (indicateConfig.isShowBmi())
            temp = temp | 0x002;
        if (indicateConfig.isShowBone())
            temp = temp | 0x004;
        if (indicateConfig.isShowFat())
            temp = temp | 0x008;
        if (indicateConfig.isShowMuscle())
            temp = temp | 0x010;
        if (indicateConfig.isShowWater())
            temp = temp | 0x020;
        if (indicateConfig.isShowHeartRate())
            temp = temp | 0x040;
        if (indicateConfig.isShowWeather())
            temp = temp | 0x080;
        if (indicateConfig.isWeightExtend())
            temp = temp | 0x100;
        if (indicateConfig.isSound())
            temp = temp | 0x200;


        List<Byte> datas = new ArrayList<>();

        datas.add((byte) 0x0A);

        datas.add((byte) controlType);

        // Mask goes low byte first; only bit 8 (weight extend) and bit 9 (sound) reach the high
        // byte. For example, user name, BMI and sound give 0x203, sent as 03 02.
        datas.add((byte) (temp & 0xff));
        datas.add((byte) ((temp >> 8) & 0xff));

        int value = 0;
        for (int i = 0; i < datas.size(); i++) {
            value += datas.get(i);
        }
        datas.add((byte) value);
        wspCmd.setData(ConvertUtils.listToBytes(datas));

        QNLogUtils.logAndWrite(TAG, "APP设置/读取秤端控制显示指标：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(datas)));

        scaleWspBleManager.addWspCmd(wspCmd);
    }


    /**
     * Frame is 04 01, the flag byte, the file size as four bytes, then the checksum.
     */
    @Override
    public void startOTA(int flagInfo, long fileSize) {

        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");

        List<Byte> datas = new ArrayList<>();

        datas.add((byte) 0x04);

        datas.add((byte) 0x01);

        datas.add((byte) flagInfo);


        // File size is sent high byte first, unlike most fields here, and only its low 32 bits are
        // sent: 0x12345 goes out as 00 01 23 45.
        datas.add((byte) ((fileSize & 0xFF000000L) >> 24));
        datas.add((byte) ((fileSize & 0x00FF0000L) >> 16));
        datas.add((byte) ((fileSize & 0x0000FF00L) >> 8));
        datas.add((byte) (fileSize & 0x000000FFL));

        int value = 0;
        for (int i = 0; i < datas.size(); i++) {
            value += datas.get(i);
        }
        datas.add((byte) value);
        wspCmd.setData(ConvertUtils.listToBytes(datas));

        QNLogUtils.logAndWrite(TAG, "设置OTA命令：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(datas)));
        scaleWspBleManager.addWspCmd(wspCmd);

    }


    @Override
    public void readSN() {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("00002a25-0000-1000-8000-00805f9b34fb");

        QNLogUtils.logAndWrite(TAG, "读取SN命令");
        scaleWspBleManager.addWspCmd(wspCmd);
    }


    /**
     * Fixed frame 55 04 01 followed by checksum 0x5A.
     */
    @Override
    public void startWifiScan() {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000fff2-0000-1000-8000-00805f9b34fb");
        List<Byte> datas = new ArrayList<>();
        datas.add((byte) 0x55);
        datas.add((byte) 0x04);
        datas.add((byte) 0x01);
        int value = 0;
        for (int i = 0; i < datas.size(); i++) {
            value += datas.get(i);
        }
        datas.add((byte) value);
        wspCmd.setData(ConvertUtils.listToBytes(datas));

        QNLogUtils.logAndWrite(TAG, "开启wifi扫描命令：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(datas)));

        scaleWspBleManager.addWspCmd(wspCmd);
    }


    /**
     * Frame 57 04 followed by the caller's byte; the checksum changes with that byte, for example
     * packInfo 0x01 gives 0x5C.
     */
    @Override
    public void writeWifiReply(byte packInfo) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000fff2-0000-1000-8000-00805f9b34fb");
        List<Byte> datas = new ArrayList<>();
        datas.add((byte) 0x57);
        datas.add((byte) 0x04);
        datas.add(packInfo);
        int value = 0;
        for (int i = 0; i < datas.size(); i++) {
            value += datas.get(i);
        }
        datas.add((byte) value);
        wspCmd.setData(ConvertUtils.listToBytes(datas));

        QNLogUtils.logAndWrite(TAG, "回复秤端扫描WIFI：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(datas)));

        scaleWspBleManager.addWspCmd(wspCmd);
    }


    /**
     * Fixed frame 59 04 01 followed by checksum 0x5E.
     */
    @Override
    public void writeWifiScanOver() {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000fff2-0000-1000-8000-00805f9b34fb");
        List<Byte> datas = new ArrayList<>();
        datas.add((byte) 0x59);
        datas.add((byte) 0x04);
        datas.add((byte) 0x01);
        int value = 0;
        for (int i = 0; i < datas.size(); i++) {
            value += datas.get(i);
        }
        datas.add((byte) value);
        wspCmd.setData(ConvertUtils.listToBytes(datas));

        QNLogUtils.logAndWrite(TAG, "回复秤端收到wifi结束扫描：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(datas)));

        scaleWspBleManager.addWspCmd(wspCmd);
    }


    /**
     * Frame is 0x0E, the broadcast type byte, a zero byte, then the checksum. Type 1 gives 0E 01
     * 00 0F.
     */
    @Override
    public void playVoiceBroadcast(int voiceBroadcastType) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");

        List<Byte> datas = new ArrayList<>();

        datas.add((byte) 0x0E);

        datas.add((byte) voiceBroadcastType);

        datas.add((byte) 0x00);

        int value = 0;
        for (int i = 0; i < datas.size(); i++) {
            value += datas.get(i);
        }
        datas.add((byte) value);
        wspCmd.setData(ConvertUtils.listToBytes(datas));

        QNLogUtils.logAndWrite(TAG, "APP控制固定语音播放命令：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(datas)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }


    /**
     * Always builds a 12-byte frame: opcode, mute flag, user index, voice style, two flag bytes,
     * weight type, weight trend, two target-weight bytes, schedule and checksum.
     */
    @Override
    public void setUserVoiceBroadcast(VoiceBroadcastConfig voiceBroadcastConfig) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");

        List<Byte> datas = new ArrayList<>();

        datas.add((byte) 0x0F);
        // Mute is encoded as 0x00 and unmuted as 0x01.
        if (voiceBroadcastConfig.isMute()) {
            datas.add((byte) 0x00);
        } else {
            datas.add((byte) 0x01);
        }

        int userIndex = voiceBroadcastConfig.getUserIndex();
        // A user index of zero or less is replaced by 0xFF.
        if (userIndex > 0) {
            datas.add((byte) userIndex);
        } else {
            datas.add((byte) 0xFF);
        }

        datas.add((byte) voiceBroadcastConfig.getVoiceStyle());

        // Four voice options set bits 0..3, so the high flag byte written next is always zero. For
        // example, weight plus body fat gives 00 03.
        int temp = 0;
        if (voiceBroadcastConfig.isVoiceWeight()) temp = temp | 0x0001;
        if (voiceBroadcastConfig.isVoiceBodyfat()) temp = temp | 0x0002;
        if (voiceBroadcastConfig.isVoiceWeightTrend()) temp = temp | 0x0004;
        if (voiceBroadcastConfig.isVoiceWeightTargetDistance()) temp = temp | 0x0008;

        // The flag word goes high byte first, unlike the low-first mask in
        // setScaleControlIndicate.
        datas.add((byte) ((temp >> 8) & 0xFF));
        datas.add((byte) (temp & 0xFF));

        datas.add((byte) voiceBroadcastConfig.getWeightType());

        datas.add((byte) voiceBroadcastConfig.getWeightTrend());

        double weight = voiceBroadcastConfig.getDestWeight();
        // Target weight is sent in hundredths, rounded. For example, 65.5 gives 6550 (0x1996),
        // sent as 19 96. Values of 655.36 or more do not fit in the two bytes.
        int weightTemp = (int) Math.round(weight * 100);

        datas.add((byte) ((weightTemp >> 8) & 0xFF));
        datas.add((byte) (weightTemp & 0xFF));

        datas.add((byte) voiceBroadcastConfig.getDestWeighSchedule());

        int value = 0;
        for (int i = 0; i < datas.size(); i++) {
            value += datas.get(i);
        }
        datas.add((byte) value);

        wspCmd.setData(ConvertUtils.listToBytes(datas));
        QNLogUtils.logAndWrite(TAG, "设置用户语音功能：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(datas)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * Fixed frame 10 01 00 11.
     */
    @Override
    public void readWspDeviceInfo() {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");


        List<Byte> datas = new ArrayList<>();
        datas.add((byte) 0x10);
        datas.add((byte) 0x01);//data1长度
        datas.add((byte) 0x00);
        // Unlike the other ffe2 commands, this checksum is a constant and is not computed. It
        // equals 0x10 + 0x01 + 0x00, so it must be recomputed by hand if any byte above changes.
        datas.add((byte) 0x11);//校验和

        wspCmd.setData(ConvertUtils.listToBytes(datas));


        QNLogUtils.logAndWrite(TAG, "读取WSP设备支持信息：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(datas)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

}
