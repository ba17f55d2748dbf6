/*
 * Builds the contact component's settings: app instance and installation ids, a fixed version
 * label, the shared Volley request queue and the service type. The root URL is read from the
 * configuration under topology, contact, the variant key that TopologyKeys.contact picks, then
 * url.
 */
package com.selbelix.engine.providerconfig;

import com.selbelix.engine.asset.AssetLoader;
import com.selbelix.engine.core.AnalyticsManager;
import com.selbelix.engine.core.AppConfig;
import com.selbelix.engine.helpers.ValueParser;
import com.selbelix.engine.topology.TopologyKeys;

import java.util.HashMap;
import java.util.Map;

public class ContactConfig implements ConfigSource {

    @Override
    public Map<String, Object> build() {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("app-instance-id", AppConfig.getInstance().getAppInstanceId());
        result.put("app-installation-id", AnalyticsManager.getInstance().getInstallationId());
        result.put("version", "1.0.0");
        result.put("volley-request-queue", AssetLoader.getInstance().getRequestQueue());
        // The cast to String throws ClassCastException if the value at that path has some other
        // type.
        result.put("root-url", (String) ValueParser.getNested(AppConfig.getInstance().getConfiguration(), new String[] {
                "topology", "contact", TopologyKeys.contact(AppConfig.getInstance()),"url" }));
        result.put("app-service-type", AppConfig.getInstance().getAppServiceType());

        return result;
    }
}
