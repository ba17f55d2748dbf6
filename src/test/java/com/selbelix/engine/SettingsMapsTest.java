package com.selbelix.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selbelix.engine.asset.AssetLoader;
import com.selbelix.engine.core.AppConfig;
import com.selbelix.engine.core.PersistentStorageFactory;
import com.selbelix.engine.providerconfig.CartConfig;
import com.selbelix.engine.providerconfig.CoreConfig;
import com.selbelix.engine.providerconfig.ModulesConfig;
import com.selbelix.engine.providerconfig.NotificationsConfig;
import com.selbelix.engine.providerconfig.ResourceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsMapsTest {

    @Test
    public void mapsComeFromTheBundledConfiguration() {
        Map<String, Object> core = new CoreConfig().build();
        assertEquals("http://localhost:18089/selbelixAnalytics", core.get("selbelix-analytics-url"));
        assertEquals("1b4e28ba-2fa1-11d2-883f-0016d3cca427", core.get("app-instance-id"));
        assertEquals(1, core.get("manifest-version"));
        assertEquals("2", core.get("app-mode-id"));
        assertSame(PersistentStorageFactory.getInstance(), core.get("analytics-persistent-provider"));

        Map<String, Object> notifications = new NotificationsConfig().build();
        assertEquals("http://localhost:18089/notifications", notifications.get("endpoint-url"));
        assertEquals("1b4e28ba-2fa1-11d2-883f-0016d3cca427", notifications.get("app-id"));

        Map<String, Object> cart = new CartConfig().build();
        assertEquals("http://localhost:18089/ecommerce", cart.get("endPointUrl"));
        assertTrue(((Map<?, ?>) cart.get("cart-currency-formats")).containsKey("USD"));

        assertSame(AppConfig.getInstance(), new ResourceConfig().build().get("resource-file-path-provider"));
        assertFalse(AssetLoader.getInstance().listAssets(".plist", AppConfig.getInstance() == null ? null : org.robolectric.RuntimeEnvironment.getApplication()).isEmpty());
        assertNull(new ModulesConfig().build().get("root-module-id"));
    }
}
