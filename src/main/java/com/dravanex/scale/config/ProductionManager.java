/*
 * One eagerly created instance, and its volatile field makes a config set on one thread visible to
 * readers on others.
 */
package com.dravanex.scale.config;

/**
 * Holds the factory settings; null means the normal (non-factory) flow.
 */
public class ProductionManager {

    private static final ProductionManager INSTANCE = new ProductionManager();

    private volatile ProductionConfig productionConfig;

    private ProductionManager() {
    }

    public static ProductionManager getInstance() {
        return INSTANCE;
    }

    public ProductionConfig getProductionConfig() {
        return productionConfig;
    }

    /**
     * Null switches back to the normal flow, and the object is stored as given.
     */
    public void setProductionConfig(ProductionConfig productionConfig) {
        this.productionConfig = productionConfig;
    }
}
