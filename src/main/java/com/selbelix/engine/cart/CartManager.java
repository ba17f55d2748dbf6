package com.selbelix.engine.cart;

import com.selbelix.engine.providerconfig.CartConfig;

import java.util.Map;

/**
 * The cart's settings, built from CartConfig the first time the engine needs them after the
 * engine was configured.
 */
public class CartManager {

    private static Map<String, Object> settings = null;

    public static synchronized void ensureInitialized() {
        if (settings == null) {
            settings = new CartConfig().build();
        }
    }

    public static synchronized void reset() {
        settings = null;
    }

    public static synchronized Map<String, Object> getSettings() {
        ensureInitialized();
        return settings;
    }
}
