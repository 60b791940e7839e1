package com.qn.device.out;

/**
 * A measurement read from a share code, with the serial number of the scale that made it.
 */
public class QNShareData {
    /**
     * 6 hex digits.
     */
    private String sn;
    private QNScaleData qnScaleData;

    public String getSn() {
        return sn;
    }

    /**
     * Stored as given; the six-digit form is not checked here.
     */
    public void setSn(String sn) {
        this.sn = sn;
    }

    public QNScaleData getQNScaleData() {
        return qnScaleData;
    }

    public void setQNScaleData(QNScaleData qnScaleData) {
        this.qnScaleData = qnScaleData;
    }

    @Override
    public String toString() {
        // Includes the whole measurement through QNScaleData.toString.
        return "QNShareData{" + "sn='" + sn + '\'' + ", qnScaleData=" + qnScaleData + '}';
    }
}
