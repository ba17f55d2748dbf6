/*
 * Gives each topology service the key under which its entry is read. Every method returns
 * TopologyHelper's environment key for the given config, so all services share one key. A service
 * that needs a different key changes only its own method.
 */
package com.selbelix.engine.topology;

import com.selbelix.engine.app.TopologyHelper;
import com.selbelix.engine.core.AppConfig;

/**
 * The key under each service of the topology whose entry the app uses: the environment's.
 */
public class TopologyKeys {

    /**
     * The result depends only on the config passed in. The service's name plays no part.
     */
    public static String ecommerce(AppConfig config) {
        return TopologyHelper.getEnvironmentKey(config);
    }

    public static String contact(AppConfig config) {
        return TopologyHelper.getEnvironmentKey(config);
    }

    public static String selbelixAnalytics(AppConfig config) {
        return TopologyHelper.getEnvironmentKey(config);
    }

    public static String wixAnalytics(AppConfig config) {
        return TopologyHelper.getEnvironmentKey(config);
    }

    public static String fingerprint(AppConfig config) {
        return TopologyHelper.getEnvironmentKey(config);
    }

    public static String mall(AppConfig config) {
        return TopologyHelper.getEnvironmentKey(config);
    }

    public static String notifications(AppConfig config) {
        return TopologyHelper.getEnvironmentKey(config);
    }

    public static String settings(AppConfig config) {
        return TopologyHelper.getEnvironmentKey(config);
    }
}
