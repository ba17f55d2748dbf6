package com.selbelix.engine.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps of the mall that this device has opened.
 */
public class MallManager {

    public static class MallApp {
        private final String appId;

        public MallApp(String appId) {
            this.appId = appId;
        }

        public String getAppId() {
            return appId;
        }
    }

    private static MallManager instance = null;

    public static synchronized MallManager getInstance() {
        if (instance == null) {
            instance = new MallManager();
        }
        return instance;
    }

    private final List<MallApp> apps = new ArrayList<MallApp>();

    public List<MallApp> getApps() {
        return apps;
    }
}
