/*
 * Runs the mall side of the engine: configure reads the endpoint, the request queue and the
 * notifications provider from its map, then rebuilds the list of opened apps from a comma-joined
 * id string in Shared storage. search and loadAppDetails build URLs on that endpoint, queue Volley
 * JSON requests, and parse the replies into Section and App objects or an AppDetails for the
 * listener; failures reach the listener as the error's string. setCurrentApp adds a newly opened
 * id, writes the whole list back and registers every id as a notification topic. configure must
 * run before search or loadAppDetails, since both use endpoint and requestQueue.
 */
package com.selbelix.engine.core;

import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.selbelix.engine.core.providers.NetworkRequestProvider;
import com.selbelix.engine.core.providers.PersistentStorageProvider.StorageScope;
import com.selbelix.engine.general.AppDelegate;
import com.selbelix.engine.general.NetworkConnectionReceiver;
import com.selbelix.engine.push.providers.NotificationsProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The mall: searches its catalogue and loads an app's details at the mall endpoint, and keeps the
 * apps of the mall that this device has opened (their ids in the engine's storage, restored when
 * it is configured). Configured from MallConfig's map.
 */
public class MallManager implements EngineModule {

    /** An app of the mall that this device has opened, as the context that it runs in: the app's. */
    public static class MallApp extends ContextWrapper {
        /**
         * The id that isAppInstalled matches on, and that is stored and registered as a topic.
         */
        private final String appId;

        public MallApp(String appId) {
            // Every MallApp wraps the application object as its base context, so AppDelegate must
            // already be created.
            super(AppDelegate.getInstance());
            this.appId = appId;
        }

        public String getAppId() {
            return appId;
        }
    }

    /** An app of the catalogue, as a search lists it. */
    public static class App {
        /**
         * The raw JSON is kept and read on each getter call; optString gives "" for a missing key.
         */
        private final JSONObject data;

        App(JSONObject data) {
            this.data = data;
        }

        public String getId() { return data.optString("id"); }
        public String getName() { return data.optString("name"); }
        public String getKey() { return data.optString("key"); }
        public String getIconUrl() { return data.optString("iconUrl"); }
        public String getStoreUrl() { return data.optString("storeUrl"); }
    }

    public static class AppDetails {
        private final JSONObject data;

        AppDetails(JSONObject data) {
            this.data = data;
        }

        public String getAppId() { return data.optString("appId"); }
        public String getScreenshotUrl() { return data.optString("screenshotUrl"); }
    }

    public static class Section {
        private final String title;
        private final List<App> apps = new ArrayList<App>();

        /**
         * A missing "apps" array leaves the list empty, because the loop condition checks for null
         * before each step.
         */
        Section(JSONObject data) {
            title = data.optString("title");
            JSONArray list = data.optJSONArray("apps");
            for (int i = 0; list != null && i < list.length(); i++) {
                apps.add(new App(list.optJSONObject(i)));
            }
        }

        public String getTitle() { return title; }
        public List<App> getApps() { return apps; }
    }

    public interface SearchListener {
        void onSearchResults(String query, List<Section> sections);
        void onSearchFailed(String errorMessage);
    }

    public interface DetailsListener {
        void onAppDetailsLoaded(AppDetails details);
        void onAppDetailsFailed(String message);
    }

    private static MallManager instance = null;

    /**
     * Lazily created shared instance; synchronized so two threads cannot each create one.
     */
    public static synchronized MallManager getInstance() {
        if (instance == null) {
            instance = new MallManager();
        }
        return instance;
    }

    /**
     * Opened apps in opening order; the stored string and the topic list keep this order.
     */
    private final List<MallApp> apps = new ArrayList<MallApp>();
    private MallApp currentApp;
    String endpoint;
    private NetworkRequestProvider requestQueue;
    private NotificationsProvider notifications;

    @Override
    public void configure(Map<String, Object> properties) {
        // A missing key leaves the field null, and a value of the wrong type throws
        // ClassCastException.
        endpoint = (String) properties.get("mall-endpoint");
        requestQueue = (NetworkRequestProvider) properties.get("request-queue-provider");
        notifications = (NotificationsProvider) properties.get("notifications-provider");
        // Cleared before restoring, so that configuring again (configureEngine can run more than
        // once) does not duplicate entries.
        apps.clear();
        // Stored as ids joined by commas; for example "a1,b2" restores two MallApps, "a1" and
        // "b2".
        String opened = (String) PersistentStorageFactory.getInstance().get("mall-opened-apps", String.class, StorageScope.Shared);
        for (String appId : opened != null ? TextUtils.split(opened, ",") : new String[0]) {
            apps.add(new MallApp(appId));
        }
    }

    @Override
    public void clearCaches(boolean expensiveData) {
    }

    @Override
    public void onNetworkChange(NetworkConnectionReceiver.ConnectionEvent event) {
    }

    /**
     * Returns the live list, so a caller's changes show up in isAppInstalled and in the next
     * stored string.
     */
    public List<MallApp> getApps() {
        return apps;
    }

    /** The sections of the catalogue whose apps match the query; the answer names its query. */
    public void search(final String query, final SearchListener listener) {
        // The query is sent as one encoded parameter; for example "red shoes" becomes
        // "/search?query=red%20shoes" on the endpoint.
        String url = endpoint + "/search?query=" + Uri.encode(query);
        // A null request body makes Volley send a GET.
        requestQueue.addToQueue(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                List<Section> sections = new ArrayList<Section>();
                // A reply without "sections" still reports success, with an empty list.
                JSONArray list = response.optJSONArray("sections");
                for (int i = 0; list != null && i < list.length(); i++) {
                    sections.add(new Section(list.optJSONObject(i)));
                }
                listener.onSearchResults(query, sections);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onSearchFailed(String.valueOf(error));
            }
        }));
    }

    public void loadAppDetails(String appId, final DetailsListener listener) {
        // Uri.encode also encodes "/", so an id such as "a/b" stays one path segment, "a%2Fb".
        requestQueue.addToQueue(new JsonObjectRequest(endpoint + "/apps/" + Uri.encode(appId), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onAppDetailsLoaded(new AppDetails(response));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onAppDetailsFailed(String.valueOf(error));
            }
        }));
    }

    /**
     * A linear scan over the opened apps; appId must be non-null, since equals is called on it.
     */
    public boolean isAppInstalled(String appId) {
        for (MallApp app : apps) {
            if (appId.equals(app.getAppId())) return true;
        }
        return false;
    }

    /**
     * The loaded app becomes the current one and counts as opened on this device; the device then
     * gets the notifications of every app it has opened (their ids are the topics).
     */
    public void setCurrentApp(Bitmap screenshot, Bitmap icon, AppDetails details) {
        // The current app is replaced on every call, even when the id is already in the list.
        currentApp = new MallApp(details.getAppId());
        // An id that is already opened changes nothing in storage or in the topic registration.
        if (!isAppInstalled(details.getAppId())) {
            apps.add(currentApp);
            // Topics are all opened ids including the new one; with "a1" already stored and "b2"
            // opened, "a1,b2" is saved and both are registered.
            List<String> topics = new ArrayList<String>();
            for (MallApp app : apps) {
                topics.add(app.getAppId());
            }
            PersistentStorageFactory.getInstance().put(TextUtils.join(",", topics), "mall-opened-apps", String.class, StorageScope.Shared);
            // A notifications provider is optional; without one, the ids are still saved.
            if (notifications != null) {
                notifications.registerTopics(topics);
            }
        }
    }

    public MallApp getCurrentApp() {
        return currentApp;
    }
}
