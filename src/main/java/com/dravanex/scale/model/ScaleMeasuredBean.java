/*
 * Pairs one raw scale reading with the user it belongs to and a protocol type, and turns them into
 * final results through generate. generate either just derives BMI from a height the scale
 * measured, or it does more. In that fuller path it corrects resistance through the adapter held
 * by ResistanceAdjustManager, subtracts clothing weight, computes the body and heart indices, and
 * refreshes BMI. The correction step may return a different bean, so later steps read data and
 * user from whatever it returned.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ResistanceAdjust;
import com.dravanex.scale.config.ResistanceAdjustManager;

import java.math.BigDecimal;

public class ScaleMeasuredBean implements Parcelable {
    private static final String    TAG                   = "ScaleMeasuredBean";
    /**
     * 测量的数据
     */
    private              BleScaleData data;
    /**
     * 测量的用户
     */
    private              BleUser   user;
    /**
     * 协议
     */
    private int scaleProtocolType;

    public ScaleMeasuredBean() {
    }

    public BleScaleData getData() {
        return data;
    }

    public void setData(BleScaleData data) {
        this.data = data;
    }

    public BleUser getUser() {
        return user;
    }

    public void setUser(BleUser user) {
        this.user = user;
    }

    @Override
    public String toString() {
        return "ScaleMeasuredBean{" + "data=" + data + ", user=" + user + ", scaleProtocolType=" + scaleProtocolType + '}';
    }

    public int getScaleProtocolType() {
        return scaleProtocolType;
    }

    public void setScaleProtocolType(int scaleProtocolType) {
        this.scaleProtocolType = scaleProtocolType;
    }

    /**
     * Logs and returns null when no user is set. data must be set beforehand, since it is read
     * without a check. The reading is changed in place, and the returned bean may be this or one
     * produced by the adjustment adapter.
     */
    public ScaleMeasuredBean generate() {
        if (user == null) {
            QNLogUtils.logAndWrite("生成测量数据时，没有设置用户信息");
            return null;
        }
        ScaleMeasuredBean scaleMeasuredBean = this;
        BleScaleData bleScaleData = scaleMeasuredBean.getData();
        double scaleHeight = bleScaleData.getHeight();
        // When the scale measured a height and reports height mode 1, only BMI is computed, and
        // the mode becomes 2 if getResistance50 is positive. Correction, clothes subtraction and
        // index calculation are all skipped on this path.
        if (scaleHeight > 0 && bleScaleData.getHeightMode() == 1) {
            bleScaleData.setBmi(calcBmi(scaleHeight, bleScaleData.getWeight()));
            if (bleScaleData.getResistance50() > 0) {
                bleScaleData.setHeightMode(2);
            }
        } else {
            // Method 7 goes through the eight-electrode correction; every other method goes
            // through the general correction.
            int measureType = bleScaleData.getMethod();
            if (measureType == 7) {
                scaleMeasuredBean = fixBleEightElectrodesData(this);
            } else {
                scaleMeasuredBean = fixData(this);
            }
            // Re-read from the corrected bean, because the adapter may hand back a different
            // object than this.
            bleScaleData = scaleMeasuredBean.getData();
            BleUser bleUser = scaleMeasuredBean.getUser();
            //如果衣物重量大于体重的一半，那么体重取一半
            double weight = bleScaleData.getWeight() - bleUser.getClothesWeight();
            // Clothes heavier than half the weight are not subtracted; the weight is halved
            // instead. Weight 60 with clothes 2 gives 58, but with clothes 35 (more than 30) it
            // gives 30.
            if (bleUser.getClothesWeight() > (bleScaleData.getWeight() / 2.0)) {
                weight = (bleScaleData.getWeight() / 2.0);
                QNLogUtils.logAndWrite(TAG, "generate--" + "生成测量数据时的衣物重量大于体重的一半");
            }
            bleScaleData.setWeight(weight);
            //计算数据，包括体脂等指标
            if (scaleHeight > 0) {
                // With a height measured by the scale, indices are initialised with that height;
                // otherwise init gets only the method and the user.
                bleScaleData.initHeightScale(measureType, bleUser, scaleHeight);
            } else {
                bleScaleData.init(measureType, bleUser);
            }
            if (bleScaleData.getHeartRate() > 0) {
                // The heart index uses the profile height and the clamped age from BleUser, not
                // the height the scale measured, together with the weight after the clothes
                // adjustment.
                bleScaleData.setHeartIndex(bleScaleData.calcHeartIndex(bleUser.getHeight(), bleUser.calcAge(), bleUser.getGender(), bleScaleData.getWeight(), bleScaleData.getHeartRate()));
            }
            // BMI is recomputed after init, from the scale height and the clothes-adjusted weight,
            // and it replaces any BMI that init set.
            if (scaleHeight > 0) {
                //如果身高有值，那么设置bmi值
                bleScaleData.setBmi(calcBmi(scaleHeight, bleScaleData.getWeight()));
                if (bleScaleData.getResistance50() > 0) {
                    bleScaleData.setHeightMode(2);
                }
            }
        }
        return scaleMeasuredBean;
    }

    /**
     * True only for protocol type 0 combined with method 7.
     */
    public boolean isBleElectrodesMeasure() {
        return scaleProtocolType == 0 && data.getMethod() == 7;
    }

    /**
     * 计算bmi值
     */
    private double calcBmi(double height, double weightKg) {
        // Height is taken in centimetres and converted to metres. String.valueOf gives BigDecimal
        // the decimal text of the quotient before rounding half-up to one place: 65 kg at 170 cm
        // is 65 / 2.89 = 22.49..., which gives 22.5. Callers pass only positive heights; a zero
        // height would give Infinity, which BigDecimal cannot parse.
        double heightM = height / 100.0;
        double heightSquare = Math.pow(heightM, 2);
        BigDecimal bigDecimal = new BigDecimal(String.valueOf(weightKg / heightSquare));
        bigDecimal = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP);
        return bigDecimal.doubleValue();
    }

    /**
     * 修正电阻值
     */
    private ScaleMeasuredBean fixData(ScaleMeasuredBean scaleMeasuredBean) {
        // Runs the adapter only when one is registered and the reading is not flagged as
        // eight-electrode data; otherwise the bean comes back unchanged. The bean is logged before
        // and after.
        QNLogUtils.companyLog(TAG, "调整之前:" + scaleMeasuredBean);
        ResistanceAdjust mResistanceAdapter = ResistanceAdjustManager.getInstance().getAdjustAdapter();
        if (mResistanceAdapter != null && !scaleMeasuredBean.data.isEightData()) {
            scaleMeasuredBean = mResistanceAdapter.adjustResistance(scaleMeasuredBean);
        }
        QNLogUtils.companyLog(TAG, "调整之后:" + scaleMeasuredBean);
        return scaleMeasuredBean;
    }

    /**
     * 修正单蓝牙八电极电阻值
     */
    private ScaleMeasuredBean fixBleEightElectrodesData(ScaleMeasuredBean scaleMeasuredBean) {
        QNLogUtils.companyLog(TAG, "单蓝牙八电极调整之前:" + scaleMeasuredBean);
        ResistanceAdjust mResistanceAdapter = ResistanceAdjustManager.getInstance().getAdjustAdapter();
        // Correction needs an adapter and a true isBleElectrodesMeasure. This path is reached only
        // for method 7, so in effect protocol type 0 is the added condition.
        if (mResistanceAdapter != null && scaleMeasuredBean.isBleElectrodesMeasure()) {
            scaleMeasuredBean = mResistanceAdapter.bleEightElectrodesAdjustResistance(scaleMeasuredBean);
        }
        QNLogUtils.companyLog(TAG, "单蓝牙八电极调整之后:" + scaleMeasuredBean);
        return scaleMeasuredBean;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes data, then user, then protocol type, the same order the Parcel constructor reads
        // back.
        dest.writeParcelable(this.data, flags);
        dest.writeParcelable(this.user, flags);
        dest.writeInt(this.scaleProtocolType);
    }

    protected ScaleMeasuredBean(Parcel in) {
        this.data = in.readParcelable(BleScaleData.class.getClassLoader());
        this.user = in.readParcelable(BleUser.class.getClassLoader());
        this.scaleProtocolType = in.readInt();
    }

    /**
     * Static CREATOR that Android uses to rebuild beans and allocate typed arrays from a Parcel.
     */
    public static final Creator<ScaleMeasuredBean> CREATOR = new Creator<ScaleMeasuredBean>() {
        @Override
        public ScaleMeasuredBean createFromParcel(Parcel source) {
            return new ScaleMeasuredBean(source);
        }

        @Override
        public ScaleMeasuredBean[] newArray(int size) {
            return new ScaleMeasuredBean[size];
        }
    };
}
