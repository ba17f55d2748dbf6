package com.selbelix.engine.app;

import com.selbelix.engine.core.AppConfig;
import com.selbelix.engine.helpers.ValueParser;

/**
 * Picks the environment whose topology URLs the app uses.
 */
public class TopologyHelper {

    public static String getEnvironmentKey(AppConfig config) {
        String key = ValueParser.toStr(config.getConfiguration().get("environment"));
        return key != null ? key : "production";
    }
}
