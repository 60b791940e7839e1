package com.qn.device.listener;

/**
 * Receives every line the SDK logs.
 */
public interface QNLogListener {
    /**
     * One call per logged line; log holds the whole line.
     */
    void onLog(String log);
}
