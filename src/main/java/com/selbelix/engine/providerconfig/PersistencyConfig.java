/*
 * Gathers ids for the persistence layer: the current app instance id when present and, in mall
 * builds, the non-null app ids of every MallManager app, listed for migration.
 */
package com.selbelix.engine.providerconfig;

import com.selbelix.engine.AppFlavor;
import com.selbelix.engine.core.AppConfig;
import com.selbelix.engine.core.MallManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PersistencyConfig implements ConfigSource {

    @Override
    public Map<String, Object> build() {
        Map<String, Object> result = new HashMap<String, Object>();
        ArrayList<String> tenantIds = new ArrayList<String>();

        if (AppConfig.getInstance().getAppInstanceId() != null) {
            result.put("persistency-app-instance-id", AppConfig.getInstance().getAppInstanceId());
        }

        if (AppFlavor.isMall()) {
            for (MallManager.MallApp mallApp : MallManager.getInstance().getApps()) {
                if (mallApp.getAppId() != null) {
                    tenantIds.add(mallApp.getAppId());
                }
            }
        }
        // The list key is left out rather than stored empty, so standalone builds and malls
        // without usable ids never carry it.
        if (tenantIds.size() > 0) {
            result.put("persistency-tenant-ids-migration", tenantIds);
        }

        return result;
    }
}
