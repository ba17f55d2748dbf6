/*
 * Keeps the map from configure and reads from it the storage provider, endpoint URL, Volley queue
 * and app instance id. getInstallationId reads the id from shared-scope storage, making and
 * storing a random UUID on first use. Its synchronization keeps two callers on this instance from
 * each making an id. trackEvent builds a JSON body from the values plus the event name and both
 * ids, and posts it without reading the reply. Cache clearing and network changes are ignored.
 */
package com.selbelix.engine.core;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.selbelix.engine.core.providers.PersistentStorageProvider;
import com.selbelix.engine.core.providers.PersistentStorageProvider.StorageScope;
import com.selbelix.engine.general.NetworkConnectionReceiver;

import org.json.JSONException;
import org.json.JSONObject;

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
        // Replaces the whole map rather than merging, so settings from an earlier configure call
        // are dropped.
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
        // Without the "analytics-persistent-provider" setting, the instance from
        // PersistentStorageFactory stores the id.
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

    /**
     * Posts an event to the analytics endpoint: its name and values, with the installation and
     * the app instance that send it.
     */
    public void trackEvent(String event, Map<String, String> values) {
        String url = (String) settings.get("selbelix-analytics-url");
        RequestQueue queue = (RequestQueue) settings.get("volley-request-queue");
        // With no URL or no queue configured, the event is dropped without a request.
        if (url == null || queue == null) return;
        JSONObject body = new JSONObject(values);
        try {
            body.put("event", event);
            body.put("installation-id", getInstallationId());
            // These keys override any same-named entries in values, since put replaces them.
            body.put("app-instance-id", settings.get("app-instance-id"));
        } catch (JSONException e) {
            return;
        }
        queue.add(new JsonObjectRequest(Request.Method.POST, url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        }, null));
    }
}
