/*
 * Gives the resource component the context plus two singletons: AppConfig as the source of
 * resource file paths and the persistent storage factory for asset storage.
 */
package com.selbelix.engine.providerconfig;

import com.selbelix.engine.core.AppConfig;
import com.selbelix.engine.core.PersistentStorageFactory;
import com.selbelix.engine.general.AppDelegate;

import java.util.HashMap;
import java.util.Map;

public class ResourceConfig implements ConfigSource {

    @Override
    public Map<String, Object> build() {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("context", AppDelegate.getInstance().getContext());
        result.put("resource-file-path-provider", AppConfig.getInstance());
        result.put("asset-persistent-storage-provider", PersistentStorageFactory.getInstance());

        return result;
    }
}
