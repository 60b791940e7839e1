package com.dravanex.qnble.scanner;

/**
 * Holds the scan config of the process; a default one until setConfig is called.
 */
public class ScanConfigManager {

    private static final ScanConfigManager INSTANCE = new ScanConfigManager();

    /**
     * Volatile so a config set on one thread is seen by the next radio start on another.
     */
    private volatile ScanConfig config = ScanConfig.builder().build();

    private ScanConfigManager() {
    }

    public static ScanConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * Must not be null: the next radio start calls getScanMode() on it.
     */
    public void setConfig(ScanConfig config) {
        this.config = config;
    }

    public ScanConfig getConfig() {
        return config;
    }
}
