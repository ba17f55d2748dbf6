/*
 * Copies the module list and root module id from the app's module settings into a fresh map under
 * new key names. The source keys may start with either a lower-case or a capitalized first letter.
 */
package com.selbelix.engine.providerconfig;

import com.selbelix.engine.core.AppConfig;

import java.util.HashMap;
import java.util.Map;

public class ModulesConfig implements ConfigSource {

    // Falls back to the source key with a capitalized first letter
    private void copyModuleField(Map<String, Object> target, String targetKey, String sourceKey) {
        if (AppConfig.getInstance().getModuleSettings() != null && AppConfig.getInstance().getModuleSettings().containsKey(sourceKey)) {
            target.put(targetKey, AppConfig.getInstance().getModuleSettings().get(sourceKey));
        } else if (AppConfig.getInstance().getModuleSettings() != null) {
            // For example, rootModule becomes RootModule. If neither spelling exists, the target
            // key is not added at all, and an exact match always wins over the capitalized one.
            sourceKey = String.valueOf(sourceKey.charAt(0)).toUpperCase()
                    + sourceKey.substring(1);
            if (AppConfig.getInstance().getModuleSettings().containsKey(sourceKey)) {
                target.put(targetKey, AppConfig.getInstance().getModuleSettings().get(sourceKey));
            }
        }
    }

    @Override
    public Map<String, Object> build() {
        HashMap<String, Object> result = new HashMap<String, Object>();
        copyModuleField(result, "modules", "modules");
        copyModuleField(result, "root-module-id", "rootModule");

        return result;
    }

}
