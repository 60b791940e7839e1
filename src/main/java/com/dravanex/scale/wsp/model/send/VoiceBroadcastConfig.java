/*
 * Holds one user's voice-broadcast settings as plain fields with getters and setters, and lets the
 * object be sent through a Parcel, for example as the argument of WspSend.setUserVoiceBroadcast.
 * The protected Parcel constructor and writeToParcel must visit all twelve fields in the same
 * order and with the same widths. Booleans take one byte each, followed by ints, then the double,
 * then the last int. A new field must be added to both methods at the same position, or every
 * later field is read out of line.
 */
package com.dravanex.scale.wsp.model.send;

import android.os.Parcel;
import android.os.Parcelable;

public class VoiceBroadcastConfig implements Parcelable {

    //是否开启静音
    private boolean isMute;

    /**
     * Starts at -1 rather than 0, so a config on which setUserIndex was never called carries -1
     * through the parcel and can be told apart from index 0.
     */
    private int userIndex = -1;

    //语音播报方式
    private int voiceStyle;

    //语音提示类型
    private int voiceTypeH;

    //是否播报体重
    private boolean isVoiceWeight;

    //是否播报体脂
    private boolean isVoiceBodyfat;

    //是否播报趋势
    private boolean isVoiceWeightTrend;

    //是否播报目标距离
    private boolean isVoiceWeightTargetDistance;

    private int weightType;

    private int weightTrend;

    //目标距离
    private double destWeight;

    /**
     * Written last by both parcel methods, so a field appended after it must be appended in both.
     */
    private int destWeighSchedule;

    public boolean isMute() {
        return isMute;
    }

    public void setMute(boolean mute) {
        isMute = mute;
    }

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public int getVoiceStyle() {
        return voiceStyle;
    }

    public void setVoiceStyle(int voiceStyle) {
        this.voiceStyle = voiceStyle;
    }

    public int getVoiceTypeH() {
        return voiceTypeH;
    }

    public void setVoiceTypeH(int voiceTypeH) {
        this.voiceTypeH = voiceTypeH;
    }

    public boolean isVoiceWeight() {
        return isVoiceWeight;
    }

    public void setVoiceWeight(boolean voiceWeight) {
        isVoiceWeight = voiceWeight;
    }

    public boolean isVoiceBodyfat() {
        return isVoiceBodyfat;
    }

    public void setVoiceBodyfat(boolean voiceBodyfat) {
        isVoiceBodyfat = voiceBodyfat;
    }

    public boolean isVoiceWeightTrend() {
        return isVoiceWeightTrend;
    }

    public void setVoiceWeightTrend(boolean voiceWeightTrend) {
        isVoiceWeightTrend = voiceWeightTrend;
    }

    public boolean isVoiceWeightTargetDistance() {
        return isVoiceWeightTargetDistance;
    }

    public void setVoiceWeightTargetDistance(boolean voiceWeightTargetDistance) {
        isVoiceWeightTargetDistance = voiceWeightTargetDistance;
    }

    public int getWeightType() {
        return weightType;
    }

    public void setWeightType(int weightType) {
        this.weightType = weightType;
    }

    public int getWeightTrend() {
        return weightTrend;
    }

    public void setWeightTrend(int weightTrend) {
        this.weightTrend = weightTrend;
    }

    public double getDestWeight() {
        return destWeight;
    }

    public void setDestWeight(double destWeight) {
        this.destWeight = destWeight;
    }

    public int getDestWeighSchedule() {
        return destWeighSchedule;
    }

    public void setDestWeighSchedule(int destWeighSchedule) {
        this.destWeighSchedule = destWeighSchedule;
    }

    /**
     * Leaves every flag false and every number zero, except userIndex, which stays -1.
     */
    public VoiceBroadcastConfig(){}

    protected VoiceBroadcastConfig(Parcel in) {
        // Any nonzero byte reads as true, and writeToParcel only ever writes 1 or 0.
        isMute = in.readByte() != 0;
        userIndex = in.readInt();
        voiceStyle = in.readInt();
        voiceTypeH = in.readInt();
        isVoiceWeight = in.readByte() != 0;
        isVoiceBodyfat = in.readByte() != 0;
        isVoiceWeightTrend = in.readByte() != 0;
        isVoiceWeightTargetDistance = in.readByte() != 0;
        weightType = in.readInt();
        weightTrend = in.readInt();
        // The double sits between weightTrend and destWeighSchedule, so reading it with readInt or
        // moving it would shift every value after it.
        destWeight = in.readDouble();
        destWeighSchedule = in.readInt();
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances, and createFromParcel simply
     * delegates to the protected constructor.
     */
    public static final Creator<VoiceBroadcastConfig> CREATOR = new Creator<VoiceBroadcastConfig>() {
        @Override
        public VoiceBroadcastConfig createFromParcel(Parcel in) {
            return new VoiceBroadcastConfig(in);
        }

        @Override
        public VoiceBroadcastConfig[] newArray(int size) {
            return new VoiceBroadcastConfig[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor: isMute, userIndex, voiceStyle, voiceTypeH, the
        // four broadcast flags, weightType, weightTrend, destWeight, destWeighSchedule.
        dest.writeByte((byte) (isMute ? 1 : 0));
        dest.writeInt(userIndex);
        dest.writeInt(voiceStyle);
        dest.writeInt(voiceTypeH);
        dest.writeByte((byte) (isVoiceWeight ? 1 : 0));
        dest.writeByte((byte) (isVoiceBodyfat ? 1 : 0));
        dest.writeByte((byte) (isVoiceWeightTrend ? 1 : 0));
        dest.writeByte((byte) (isVoiceWeightTargetDistance ? 1 : 0));
        dest.writeInt(weightType);
        dest.writeInt(weightTrend);
        dest.writeDouble(destWeight);
        dest.writeInt(destWeighSchedule);
    }
}
