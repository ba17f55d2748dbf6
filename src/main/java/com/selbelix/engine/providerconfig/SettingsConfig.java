/*
 * Builds the settings component's map: the endpoint URL looked up under topology, settings, the
 * variant from TopologyKeys.settings, then url, plus the app instance id and the service type. The
 * AssetLoader is passed whole as the request-queue provider.
 */
package com.selbelix.engine.providerconfig;

import com.selbelix.engine.asset.AssetLoader;
import com.selbelix.engine.core.AppConfig;
import com.selbelix.engine.helpers.ValueParser;
import com.selbelix.engine.topology.TopologyKeys;

import java.util.HashMap;
import java.util.Map;

public class SettingsConfig implements ConfigSource {

    @Override
    public Map<String, Object> build() {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("end-point-url", ValueParser.getNested(AppConfig.getInstance().getConfiguration(), new String[] {
                "topology", "settings", TopologyKeys.settings(AppConfig.getInstance()),
                "url" }));
        // Stored even when null, unlike CoreConfig, which skips the key.
        result.put("app-instance-id", AppConfig.getInstance().getAppInstanceId());
        result.put("request-queue-provider", AssetLoader.getInstance());
        result.put("app-service-type", AppConfig.getInstance().getAppServiceType());

        return result;
    }
}
