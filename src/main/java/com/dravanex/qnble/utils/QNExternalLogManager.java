package com.dravanex.qnble.utils;

/**
 * Holds the one external log listener of the process.
 */
public class QNExternalLogManager {

    private static final QNExternalLogManager INSTANCE = new QNExternalLogManager();

    /**
     * Volatile so a listener set on one thread is seen by loggers on others.
     */
    private volatile QNExternalLogListener qnExternalLogListener;

    private QNExternalLogManager() {
    }

    public static QNExternalLogManager getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces any earlier listener; null removes it.
     */
    public void setQnExternalLogListener(QNExternalLogListener listener) {
        qnExternalLogListener = listener;
    }

    public QNExternalLogListener getQnExternalLogListener() {
        return qnExternalLogListener;
    }
}
