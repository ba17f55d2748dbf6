/*
 * Collects the asset paths that listAssets reports for the .ttf and .otf suffixes into one list,
 * TrueType entries first, and hands it to the font component together with the context.
 */
package com.selbelix.engine.providerconfig;

import com.selbelix.engine.asset.AssetLoader;
import com.selbelix.engine.general.AppDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FontConfig implements ConfigSource {

    @Override
    public Map<String, Object> build() {
        Map<String, Object> result = new HashMap<String, Object>();
        // The font-urls key is present even when no fonts are found; the list is then empty.
        List<String> fonts = new ArrayList<String>();
        fonts.addAll(AssetLoader.getInstance().listAssets(".ttf", AppDelegate.getInstance().getContext()));
        fonts.addAll(AssetLoader.getInstance().listAssets(".otf", AppDelegate.getInstance().getContext()));
        result.put("context", AppDelegate.getInstance().getContext());
        result.put("font-urls", fonts);
        return result;
    }
}
