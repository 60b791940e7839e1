package com.dravanex.scale.adapter;

/**
 * Holds an optional level adapter; null means DefaultFatAndBmiLevelAdapter is used.
 */
public class LevelAdapterManager {

    private static final LevelAdapterManager INSTANCE = new LevelAdapterManager();

    /**
     * Volatile, so a reader on another thread sees the adapter most recently set, without locking.
     */
    private volatile FatAndBmiLevelAdapter levelAdapter;

    private LevelAdapterManager() {
    }

    public static LevelAdapterManager getInstance() {
        return INSTANCE;
    }

    public FatAndBmiLevelAdapter getLevelAdapter() {
        return levelAdapter;
    }
}
