package com.dravanex.qnble.scanner;

import android.bluetooth.le.ScanSettings;

/**
 * Settings {@link BleScanService} scans with.
 */
public class ScanConfig {

    /**
     * A ScanSettings.SCAN_MODE_ value. Builder has no setter, so every config built here scans in
     * low latency mode.
     */
    private final int scanMode;

    private ScanConfig(Builder builder) {
        this.scanMode = builder.scanMode;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return a ScanSettings scan mode
     */
    public int getScanMode() {
        return scanMode;
    }

    public static class Builder {
        // Low latency: broadcast scales stream their readings in advertisements.
        private int scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;

        private Builder() {
        }

        public ScanConfig build() {
            return new ScanConfig(this);
        }
    }
}
