package com.selbelix.engine.core;

import com.selbelix.engine.core.providers.PersistentStorageProvider;
import com.selbelix.engine.core.providers.PersistentStorageProvider.StorageScope;
import com.selbelix.engine.general.NetworkConnectionReceiver;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The engine's analytics, configured from CoreConfig. Owns the installation id: made once, then
 * kept in storage.
 */
public class AnalyticsManager implements EngineModule {

    private static AnalyticsManager instance = null;

    public static synchronized AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    Map<String, Object> settings = new HashMap<String, Object>();

    @Override
    public void configure(Map<String, Object> properties) {
        settings = properties;
    }

    @Override
    public void clearCaches(boolean expensiveData) {
    }

    @Override
    public void onNetworkChange(NetworkConnectionReceiver.ConnectionEvent event) {
    }

    private PersistentStorageProvider storage() {
        Object provider = settings.get("analytics-persistent-provider");
        return provider != null ? (PersistentStorageProvider) provider : PersistentStorageFactory.getInstance();
    }

    public synchronized String getInstallationId() {
        String id = (String) storage().get("installation-id", String.class, StorageScope.Shared);
        if (id == null) {
            id = UUID.randomUUID().toString();
            storage().put(id, "installation-id", String.class, StorageScope.Shared);
        }
        return id;
    }
}
