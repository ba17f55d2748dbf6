package com.selbelix.engine.modules;

/**
 * Creates the app's modules and carries events between them.
 */
public class ModuleManager {

    private static ModuleManager instance = null;

    public static synchronized ModuleManager getInstance() {
        if (instance == null) {
            instance = new ModuleManager();
        }
        return instance;
    }
}
