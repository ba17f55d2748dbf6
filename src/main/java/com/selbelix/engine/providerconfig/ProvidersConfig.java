/*
 * Maps provider role names to the shared singletons that fill them: analytics, configuration
 * loading, request queues and persistent storage. A mall provider is added only in mall builds, so
 * consumers must not assume that key exists in other builds.
 */
package com.selbelix.engine.providerconfig;

import com.selbelix.engine.AppFlavor;
import com.selbelix.engine.asset.AssetLoader;
import com.selbelix.engine.core.AnalyticsManager;
import com.selbelix.engine.core.MallManager;
import com.selbelix.engine.core.PersistentStorageFactory;
import com.selbelix.engine.general.AppDelegate;

import java.util.HashMap;
import java.util.Map;

public class ProvidersConfig implements ConfigSource {
    @Override
    public Map<String, Object> build() {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("analytics-provider", AnalyticsManager.getInstance());
        result.put("configuration-loader-provider", AppDelegate.getInstance());
        result.put("request-queue-provider", AssetLoader.getInstance());
        result.put("persistent-storage-provider", PersistentStorageFactory.getInstance());

        if (AppFlavor.isMall())
            result.put("mall-provider", MallManager.getInstance());

        return result;
    }
}
