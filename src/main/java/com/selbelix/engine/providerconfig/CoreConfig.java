/*
 * Builds the core settings map from app-wide singletons and the parsed configuration: context,
 * codebase version, two analytics endpoint URLs looked up by topology variant, app mode fields,
 * the shared request queue and persistent storage. Instance id and manifest version are added only
 * when an instance id exists, so consumers must treat those keys as optional.
 */
package com.selbelix.engine.providerconfig;

import com.selbelix.engine.asset.AssetLoader;
import com.selbelix.engine.core.AppConfig;
import com.selbelix.engine.core.PersistentStorageFactory;
import com.selbelix.engine.general.AppDelegate;
import com.selbelix.engine.helpers.ValueParser;
import com.selbelix.engine.topology.TopologyKeys;

import java.util.HashMap;
import java.util.Map;

public class CoreConfig implements ConfigSource {

    @Override
    public Map<String, Object> build() {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("context", AppDelegate.getInstance().getContext());
        result.put("codebase-version", "7.3.0");
        // Unlike the endpoint lookups in several other sources, these values are stored without a
        // cast.
        result.put("selbelix-analytics-url", ValueParser.getNested(AppConfig.getInstance().getConfiguration(), new String[] {"topology", "selbelixAnalytics", TopologyKeys.selbelixAnalytics(AppConfig.getInstance()),"url"}));
        result.put("wix-analytics-url", ValueParser.getNested(AppConfig.getInstance().getConfiguration(), new String[] {"topology", "wixAnalytics", TopologyKeys.wixAnalytics(AppConfig.getInstance()),"url"}));
        // appModeId goes through ValueParser.toStr so it is stored as text, while appMode is
        // stored as whatever type the configuration holds.
        result.put("app-mode-id", ValueParser.toStr(AppConfig.getInstance().getConfiguration().get("appModeId")));
        result.put("app-mode", AppConfig.getInstance().getConfiguration().get("appMode"));
        if (AppConfig.getInstance().getAppInstanceId() != null){
            result.put("app-instance-id", AppConfig.getInstance().getAppInstanceId());
            if (AppConfig.getInstance().getConfiguration() != null)
                result.put("manifest-version", AppConfig.getInstance().getConfiguration().get("configurationVersion"));
        }
        result.put("volley-request-queue", AssetLoader.getInstance().getRequestQueue());
        result.put("analytics-persistent-provider", PersistentStorageFactory.getInstance());

        return result;
    }
}
