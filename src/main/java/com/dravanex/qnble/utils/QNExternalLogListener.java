package com.dravanex.qnble.utils;

/**
 * Receives every line the library logs through {@link QNLogUtils}.
 */
public interface QNExternalLogListener {

    /**
     * Called on the logging thread for every line, with "tag: message".
     */
    void onExternalLog(String content);

    /**
     * @return how many log files the listener wants kept
     */
    int maxFileSave();
}
