package com.selbelix.engine.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selbelix.engine.AppFlavor;
import com.selbelix.engine.asset.AssetLoader;
import com.selbelix.engine.core.providers.ResourceFilePathProvider;
import com.selbelix.engine.general.AppDelegate;
import com.selbelix.engine.helpers.FileBitmapUtils;
import com.selbelix.engine.helpers.PlistReader;
import com.selbelix.engine.helpers.ValueParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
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
    private byte[] previousFile;
    private boolean replaced;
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
     * Downloads the mall app's configuration into the downloaded copy (bundle/config.plist), which
     * the next load takes up, broadcasting confUpdateStart, confUpdateProgress ("Progress" 0-100)
     * and confUpdateComplete; getAppId stays empty when it does not load.
     */
    public void loadApp(final String id) {
        final File file = FileBitmapUtils.getFile(getFilesPath(CONFIGURATION_FILE), AppDelegate.getInstance());
        previousFile = read(file);
        replaced = true;
        final Object tag = update = new Object();
        broadcast(new Intent("com.selbelix.confUpdateStart"));
        String url = MallManager.getInstance().endpoint + "/apps/" + id + "/config";
        AssetLoader.getInstance().addToQueue(new Request<byte[]>(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                finishUpdate(tag);
            }
        }) {
            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                return Response.success(response.data, null);
            }

            @Override
            protected void deliverResponse(byte[] data) {
                if (tag == update && PlistReader.fromStream(new ByteArrayInputStream(data)) != null && write(file, data)) {
                    appId = id;
                    broadcast(new Intent("com.selbelix.confUpdateProgress").putExtra("Progress", 100));
                }
                finishUpdate(tag);
            }
        });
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

    private static byte[] read(File file) {
        try {
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean write(File file, byte[] data) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The running loadApp, if any, is dropped: it changes and broadcasts nothing more. */
    public void stopUpdate() {
        update = null;
    }

    /** Back to the downloaded copy (or none) that the last loadApp found. */
    public void restore() {
        if (!replaced) return;
        replaced = false;
        File file = FileBitmapUtils.getFile(getFilesPath(CONFIGURATION_FILE), AppDelegate.getInstance());
        if (previousFile != null) {
            write(file, previousFile);
        } else {
            file.delete();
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
