package sdk.ble.core.config;

import com.qn.device.out.QNConfig;

/**
 * Holds the one QNConfig the whole SDK reads. QNBleApi installs it, scanning and the broadcast
 * device read or replace it. It may be null until something sets it.
 */
public class QNConfigManager {

    private static final QNConfigManager INSTANCE = new QNConfigManager();

    /**
     * Volatile, so a config set on one thread is seen on others at once; changes made inside a
     * QNConfig are not covered.
     */
    private volatile QNConfig config;

    private QNConfigManager() {
    }

    public static QNConfigManager getInstance() {
        return INSTANCE;
    }

    public QNConfig getConfig() {
        return config;
    }

    public void setConfig(QNConfig config) {
        this.config = config;
    }
}
