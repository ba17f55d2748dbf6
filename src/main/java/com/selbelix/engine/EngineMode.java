package com.selbelix.engine;

import com.selbelix.engine.core.AppConfig;

/**
 * How the app runs, as the configuration's "appMode" says.
 */
public class EngineMode {

    public static boolean isPreview() {
        return "preview".equals(AppConfig.getInstance().getConfiguration().get("appMode"));
    }
}
