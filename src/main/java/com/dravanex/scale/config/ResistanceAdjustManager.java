package com.dravanex.scale.config;

/**
 * Holds the optional resistance correction; null (no correction) when none is set.
 */
public class ResistanceAdjustManager {

    private static final ResistanceAdjustManager INSTANCE = new ResistanceAdjustManager();

    /**
     * Volatile and null by default. Callers treat null as "use the measured resistances".
     */
    private volatile ResistanceAdjust adjustAdapter;

    private ResistanceAdjustManager() {
    }

    public static ResistanceAdjustManager getInstance() {
        return INSTANCE;
    }

    public ResistanceAdjust getAdjustAdapter() {
        return adjustAdapter;
    }
}
