/*
 * Gives the fingerprint component the analytics singleton, the service type and its endpoint URL.
 * The URL is read from the configuration at topology, fingerprint, the variant from
 * TopologyKeys.fingerprint, then url, and is stored as getNested returns it, without a cast.
 */
package com.selbelix.engine.providerconfig;

import com.selbelix.engine.core.AnalyticsManager;
import com.selbelix.engine.core.AppConfig;
import com.selbelix.engine.helpers.ValueParser;
import com.selbelix.engine.topology.TopologyKeys;

import java.util.HashMap;
import java.util.Map;

public class FingerprintConfig implements ConfigSource {

    @Override
    public Map<String, Object> build() {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("fingerprint-analytics-provider", AnalyticsManager.getInstance());
        result.put("fingerprint-end-point-url", ValueParser.getNested(AppConfig.getInstance().getConfiguration(), new String[] { "topology",
                "fingerprint", TopologyKeys.fingerprint(AppConfig.getInstance()), "url" }));
        result.put("fingerprint-app-service-type", AppConfig.getInstance().getAppServiceType());

        return result;
    }
}
