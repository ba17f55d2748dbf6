package com.selbelix.engine;

import com.selbelix.engine.core.AppConfig;

/**
 * The build flavour, as the bundled configuration's "appFlavor" names it.
 */
public class AppFlavor {

    public static boolean isMall() {
        return "mall".equals(AppConfig.getInstance().getFlavor());
    }

    public static boolean isStandalone() {
        return "standalone".equals(AppConfig.getInstance().getFlavor());
    }
}
