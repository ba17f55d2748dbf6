/*
 * Resolves typeface names. configure maps each font URL's file name without its extension to the
 * URL and empties the typeface cache. getTypeface returns the two platform names directly, and
 * otherwise loads a mapped font from the assets or from a file on first use and caches it. Both
 * methods are synchronized, so a lookup never sees the maps half rebuilt.
 */
package com.selbelix.engine.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;

import com.selbelix.engine.core.EngineModule;
import com.selbelix.engine.general.NetworkConnectionReceiver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Typefaces by name: "System" and "SystemLight" are the platform's, any other name is the app's
 * font file of that name (from FontConfig's font-urls), and an unknown name gives the default.
 */
public class FontManager implements EngineModule {

    private static FontManager instance = null;

    public static synchronized FontManager getInstance() {
        if (instance == null) {
            instance = new FontManager();
        }
        return instance;
    }

    private Context context;
    /**
     * Keyed by file name without its extension; a later URL with the same name replaces an earlier
     * one.
     */
    private final Map<String, String> fontUrls = new HashMap<String, String>();
    private final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void configure(Map<String, Object> properties) {
        context = (Context) properties.get("context");
        fontUrls.clear();
        typefaces.clear();
        List<String> urls = (List<String>) properties.get("font-urls");
        if (urls != null) {
            for (String url : urls) {
                // For example ".../fonts/Brand-Bold.ttf" gives "Brand-Bold"; dot > 0 keeps a name
                // such as ".ttf" whole.
                String name = Uri.parse(url).getLastPathSegment();
                int dot = name.lastIndexOf('.');
                fontUrls.put(dot > 0 ? name.substring(0, dot) : name, url);
            }
        }
    }

    public synchronized Typeface getTypeface(String name) {
        if ("System".equals(name)) return Typeface.DEFAULT;
        if ("SystemLight".equals(name)) return Typeface.create("sans-serif-light", Typeface.NORMAL);
        // The cache is checked first; a font that failed to load is not cached, so it is tried
        // again on the next call.
        Typeface typeface = typefaces.get(name);
        String url = fontUrls.get(name);
        if (typeface == null && url != null) {
            try {
                String assetPrefix = "file:///android_asset/";
                typeface = url.startsWith(assetPrefix)
                        ? Typeface.createFromAsset(context.getAssets(), url.substring(assetPrefix.length()))
                        : Typeface.createFromFile(Uri.parse(url).getPath());
                typefaces.put(name, typeface);
            } catch (RuntimeException e) {
                typeface = null;
            }
        }
        return typeface != null ? typeface : Typeface.DEFAULT;
    }

    @Override
    public void clearCaches(boolean expensiveData) {
    }

    @Override
    public void onNetworkChange(NetworkConnectionReceiver.ConnectionEvent event) {
    }
}
