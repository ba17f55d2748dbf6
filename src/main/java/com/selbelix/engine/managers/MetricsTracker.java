/*
 * A lazily created singleton. Each public method names one event and passes key-value pairs to
 * track, which packs them into a map for the AnalyticsManager singleton.
 */
package com.selbelix.engine.managers;

import com.selbelix.engine.core.AnalyticsManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The mall's usage events, sent to the analytics endpoint through the engine's AnalyticsManager.
 */
public class MetricsTracker {

    private static MetricsTracker instance = null;

    /**
     * synchronized stops two threads from each creating an instance on first use.
     */
    public static synchronized MetricsTracker getInstance() {
        if (instance == null) {
            instance = new MetricsTracker();
        }
        return instance;
    }

    public void trackSearch(String query) {
        track("mall-search", "query", query);
    }

    public void trackAppSelected(String appId, String source) {
        track("mall-app-selected", "app-id", appId, "source", source);
    }

    public void trackAppLoaded(String appId) {
        track("mall-app-loaded", "app-id", appId);
    }

    private void track(String event, String... keysAndValues) {
        Map<String, String> values = new HashMap<String, String>();
        // Arguments are read as key, value pairs; an odd trailing key is dropped, and a null value
        // is stored as null.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        AnalyticsManager.getInstance().trackEvent(event, values);
    }
}
