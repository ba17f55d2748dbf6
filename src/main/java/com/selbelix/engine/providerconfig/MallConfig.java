/*
 * Builds the mall component's settings: its endpoint URL from the topology section that
 * TopologyKeys.mall picks, plus the service type. Several singletons are passed whole as providers
 * for request queues, configuration, analytics and push notifications.
 */
package com.selbelix.engine.providerconfig;

import com.selbelix.engine.asset.AssetLoader;
import com.selbelix.engine.core.AnalyticsManager;
import com.selbelix.engine.core.AppConfig;
import com.selbelix.engine.helpers.PushRegistrar;
import com.selbelix.engine.helpers.ValueParser;
import com.selbelix.engine.topology.TopologyKeys;

import java.util.HashMap;
import java.util.Map;

public class MallConfig implements ConfigSource {

    @Override
    public Map<String, Object> build() {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("mall-endpoint", ValueParser.getNested(AppConfig.getInstance().getConfiguration(), new String[] { "topology", "mall",
                TopologyKeys.mall(AppConfig.getInstance()), "url" }));
        // Unlike CoreConfig and ContactConfig, this stores the loader itself rather than the
        // result of getRequestQueue.
        result.put("request-queue-provider", AssetLoader.getInstance());
        result.put("configuration-provider", AppConfig.getInstance());
        result.put("app-service-type", AppConfig.getInstance().getAppServiceType());
        result.put("analytics-provider", AnalyticsManager.getInstance());
        result.put("notifications-provider", PushRegistrar.getInstance());

        return result;
    }
}
