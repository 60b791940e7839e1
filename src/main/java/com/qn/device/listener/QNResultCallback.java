package com.qn.device.listener;

/**
 * Result of an SDK call: a CheckStatus code and its message. May be called on a worker thread.
 */
public interface QNResultCallback {
    /**
     * code is 0 on success, and otherwise a CheckStatus error code above 1000.
     */
    void onResult(int code, String msg);
}
