/*
 * Builds the notifications component's settings: an endpoint URL from the topology section that
 * TopologyKeys.notifications picks, the request-queue and persistent-storage singletons, the
 * service type and the application context. It also adds an app id that depends on the build
 * flavor.
 */
package com.selbelix.engine.providerconfig;

import com.selbelix.engine.AppFlavor;
import com.selbelix.engine.asset.AssetLoader;
import com.selbelix.engine.core.AppConfig;
import com.selbelix.engine.core.PersistentStorageFactory;
import com.selbelix.engine.general.AppDelegate;
import com.selbelix.engine.helpers.ValueParser;
import com.selbelix.engine.topology.TopologyKeys;

import java.util.HashMap;
import java.util.Map;

public class NotificationsConfig implements ConfigSource {

    @Override
    public Map<String, Object> build() {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("endpoint-url", (String) ValueParser.getNested(
                AppConfig.getInstance().getConfiguration(), new String[] { "topology",
						"notifications", TopologyKeys.notifications(AppConfig.getInstance()), "url" }));
        result.put("request-queue-provider", AssetLoader.getInstance());
        result.put("app-service-type", AppConfig.getInstance().getAppServiceType());
        // Mall builds send a fixed literal id and standalone builds send the appInstanceId value
        // from the configuration. Any other flavor leaves app-id out.
        if (AppFlavor.isMall())
            result.put("app-id", "00000000-0000-0000-0000-000000000000");
        else if (AppFlavor.isStandalone())
            result.put("app-id", AppConfig.getInstance().getConfiguration().get("appInstanceId"));

        result.put("context", AppDelegate.getInstance().getApplicationContext());
        result.put("notifications-persistent-provider", PersistentStorageFactory.getInstance());

        return result;
    }
}
