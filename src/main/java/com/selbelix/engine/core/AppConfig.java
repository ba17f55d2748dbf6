package com.selbelix.engine.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.content.Intent;

import com.selbelix.engine.AppFlavor;
import com.selbelix.engine.asset.AssetLoader;
import com.selbelix.engine.asset.ConfigCallback;
import com.selbelix.engine.core.providers.ResourceFilePathProvider;
import com.selbelix.engine.general.AppDelegate;
import com.selbelix.engine.helpers.PlistReader;
import com.selbelix.engine.helpers.ValueParser;

import java.io.InputStream;
import java.util.HashMap;

/**
 * The app's configuration: the property list that the start reads (a downloaded copy before the
 * bundled one), and where the app's resources live.
 */
public class AppConfig implements ResourceFilePathProvider {

    public static final String CONFIGURATION_FILE = "config.plist";

    private static AppConfig instance = null;

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    private HashMap<String, Object> configuration = new HashMap<String, Object>();
    private String flavor;
    private String appId;
    private HashMap<String, Object> previous;
    private Object update;

    /**
     * Reads the configuration and the flavour that it names.
     */
    public void load(Context context) {
        HashMap<String, Object> loaded = null;
        InputStream in = AssetLoader.getInstance().openStream(CONFIGURATION_FILE, context);
        if (in != null) {
            loaded = PlistReader.fromStream(in);
        }
        configuration = loaded != null ? loaded : new HashMap<String, Object>();
        flavor = ValueParser.toStr(configuration.get("appFlavor"));
    }

    public String getFlavor() {
        return flavor;
    }

    public HashMap<String, Object> getConfiguration() {
        return configuration;
    }

    public HashMap<String, Object> getConfig() {
        return getConfiguration();
    }

    public String getAppInstanceId() {
        return ValueParser.toStr(configuration.get("appInstanceId"));
    }

    public String getAppServiceType() {
        return ValueParser.toStr(configuration.get("appServiceType"));
    }

    /**
     * An "@2x" image of the app's resources (downloaded before bundled), scaled from its 320 dpi
     * to the given density (BitmapDecoder.getBaseDimension); null when there is none.
     */
    public Bitmap loadBitmap(String name, int baseDimension) {
        InputStream in = AssetLoader.getInstance().openStream(name, AppDelegate.getInstance().getApplicationContext());
        if (in == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDensity = 320;
        options.inTargetDensity = baseDimension;
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (java.io.IOException e) {
            }
        }
    }

    public boolean isMallEnabled() {
        return AppFlavor.isMall();
    }

    /** The app previews itself (back menu and update notices): "visualizerEnabled", else the mall's. */
    public boolean isVisualizerEnabled() {
        Boolean enabled = ValueParser.toBoolean(configuration.get("visualizerEnabled"));
        return enabled != null ? enabled : isMallEnabled();
    }

    public HashMap<String, Object> getModuleSettings() {
        return configuration;
    }

    /** The mall app whose configuration is loaded; null in the mall itself. */
    public String getAppId() {
        return appId;
    }

    public void clear() {
        appId = null;
    }

    /**
     * Downloads the mall app's configuration and makes it the app's, broadcasting
     * confUpdateStart, confUpdateProgress ("Progress" 0-100) and confUpdateComplete; getAppId
     * stays empty when it does not load.
     */
    public void loadApp(final String id) {
        previous = configuration;
        final Object tag = update = new Object();
        broadcast(new Intent("com.selbelix.confUpdateStart"));
        AssetLoader.getInstance().fetchStream(MallManager.getInstance().endpoint + "/apps/" + id + "/config",
                AssetLoader.CachePolicy.NoCache, new ConfigCallback() {
            @Override
            public void onConfigLoaded(HashMap<String, Object> config, Object tag) {
                if (tag == update && config != null) {
                    configuration = config;
                    appId = id;
                    broadcast(new Intent("com.selbelix.confUpdateProgress").putExtra("Progress", 100));
                }
                finishUpdate(tag);
            }

            @Override
            public void onConfigFailed(Throwable error, Object tag) {
                finishUpdate(tag);
            }
        }, tag);
    }

    private void finishUpdate(Object tag) {
        if (tag == update) {
            update = null;
            broadcast(new Intent("com.selbelix.confUpdateComplete"));
        }
    }

    private static void broadcast(Intent intent) {
        AppDelegate.getInstance().sendBroadcast(intent);
    }

    /** The running loadApp, if any, is dropped: it changes and broadcasts nothing more. */
    public void stopUpdate() {
        update = null;
    }

    /** Back to the configuration that the last loadApp replaced. */
    public void restore() {
        if (previous != null) {
            configuration = previous;
            previous = null;
        }
    }

    @Override
    public String getFilesPath(String path) {
        return path == null ? "bundle" : "bundle/" + path;
    }

    @Override
    public String getAssetsPath(String path) {
        return path == null ? "app" : "app/" + path;
    }
}
