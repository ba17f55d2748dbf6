/*
 * Checks how the provider config builders turn the loaded AppConfig map into the key/value maps
 * the engine is handed, covering the bundled file, edits to the live map and a downloaded file
 * with the mall flavour. The tests change AppConfig.getInstance().getConfiguration() in place, and
 * each builder is built again after a change, because build() reads the configuration when it is
 * called. The @After method removes any downloaded file, empties the mall app list and reloads
 * AppConfig, so every test starts from the bundled state.
 */
package com.selbelix.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.selbelix.engine.asset.AssetLoader;
import com.selbelix.engine.core.AppConfig;
import com.selbelix.engine.core.MallManager;
import com.selbelix.engine.core.PersistentStorageFactory;
import com.selbelix.engine.helpers.ValueParser;
import com.selbelix.engine.providerconfig.CartConfig;
import com.selbelix.engine.providerconfig.CoreConfig;
import com.selbelix.engine.providerconfig.FontConfig;
import com.selbelix.engine.providerconfig.ModulesConfig;
import com.selbelix.engine.providerconfig.NotificationsConfig;
import com.selbelix.engine.providerconfig.PersistencyConfig;
import com.selbelix.engine.providerconfig.ProvidersConfig;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SettingsMapsTest extends EngineTestCase {

    /**
     * The appInstanceId held in the bundled configuration; the core and persistency maps each
     * repeat it under their own key.
     */
    private static final String INSTANCE = "1b4e28ba-2fa1-11d2-883f-0016d3cca427";

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void reloadBundledConfiguration() {
        // The downloaded file is deleted before load() so that load() falls back to the bundled
        // asset; otherwise the mall flavour file from the last test would be read again.
        new File(app.getFilesDir(), "bundle/config.plist").delete();
        // Apps added by the mall test would otherwise appear in later persistency maps.
        MallManager.getInstance().getApps().clear();
        AppConfig.getInstance().load(app);
    }

    @Test
    public void mapsComeFromTheBundledConfiguration() {
        Map<String, Object> core = new CoreConfig().build();
        assertEquals("http://localhost:18089/selbelixAnalytics", core.get("selbelix-analytics-url"));
        assertEquals(INSTANCE, core.get("app-instance-id"));
        // manifest-version goes along with the instance id: the test below drops both when
        // appInstanceId is removed.
        assertEquals(1, core.get("manifest-version"));
        assertEquals("2", core.get("app-mode-id"));
        // The storage provider is passed as the singleton object itself, so identity is checked
        // rather than equality.
        assertSame(PersistentStorageFactory.getInstance(), core.get("analytics-persistent-provider"));

        Map<String, Object> cart = new CartConfig().build();
        assertEquals("http://localhost:18089/ecommerce", cart.get("endPointUrl"));
        assertTrue(((Map<?, ?>) cart.get("cart-currency-formats")).containsKey("USD"));
        // the device's language is asked for where the cart settings say so
        HashMap<String, Object> settings = new HashMap<String, Object>();
        settings.put("RequestLanguageByDeviceLocale", true);
        // The flag is placed under topology, ecommerce, production, the branch used when no
        // environment key is set.
        ValueParser.toMap(ValueParser.getNested(AppConfig.getInstance().getConfiguration(), new String[] { "topology", "ecommerce", "production" })).put("settings", settings);
        Locale device = Locale.getDefault();
        // With the default locale set to France the requested language must be "fr"; the next
        // lines put the device locale back for later code.
        Locale.setDefault(Locale.FRANCE);
        assertEquals("fr", new CartConfig().build().get("cart-user-requested-language"));
        Locale.setDefault(device);
        assertEquals(INSTANCE, new PersistencyConfig().build().get("persistency-app-instance-id"));
        // In the standalone flavour the providers map carries no mall provider at all.
        assertFalse(new ProvidersConfig().build().containsKey("mall-provider"));
        // font-urls is present as an empty list, not absent.
        assertTrue(((List<?>) new FontConfig().build().get("font-urls")).isEmpty());
    }

    @Test
    public void topologyFollowsTheEnvironmentKey() {
        // With environment "staging" the builder looks up that branch of the topology, finds no
        // endpoint and yields null; once the key is removed, the production url is used again.
        AppConfig.getInstance().getConfiguration().put("environment", "staging");
        assertNull(new NotificationsConfig().build().get("endpoint-url"));
        AppConfig.getInstance().getConfiguration().remove("environment");
        assertEquals("http://localhost:18089/notifications", new NotificationsConfig().build().get("endpoint-url"));
    }

    @Test
    public void instanceIdKeysAreLeftOutWithoutAnInstanceId() {
        // Without appInstanceId every key built from it is left out of the maps rather than stored
        // as null.
        AppConfig.getInstance().getConfiguration().remove("appInstanceId");
        Map<String, Object> core = new CoreConfig().build();
        assertFalse(core.containsKey("app-instance-id"));
        assertFalse(core.containsKey("manifest-version"));
        assertFalse(new PersistencyConfig().build().containsKey("persistency-app-instance-id"));
        // get() is used here, so the key being absent and the key holding null both pass.
        assertNull(new NotificationsConfig().build().get("app-id"));
    }

    @Test
    public void moduleSettingsFallBackToTheCapitalisedKey() {
        Map<String, Object> settings = AppConfig.getInstance().getConfiguration();
        // With only RootModule set, its value 7 is used; once rootModule is set to 3, the
        // lowercase key wins.
        settings.remove("rootModule");
        settings.put("RootModule", 7);
        assertEquals(7, new ModulesConfig().build().get("root-module-id"));
        settings.put("rootModule", 3);
        assertEquals(3, new ModulesConfig().build().get("root-module-id"));
    }

    @Test
    public void theMallFlavourComesFromADownloadedConfiguration() throws Exception {
        // A file at filesDir/bundle/config.plist takes the place of the bundled asset. It is
        // written as a copy of the bundled text with the standalone string changed to mall, so
        // only the flavour differs.
        File downloaded = new File(app.getFilesDir(), "bundle/config.plist");
        downloaded.getParentFile().mkdirs();
        String bundled = new String(app.getAssets().open("app/config.plist").readAllBytes(), "UTF-8");
        Files.write(downloaded.toPath(), bundled.replace("<string>standalone</string>", "<string>mall</string>").getBytes("UTF-8"));
        // load() must run after the file is written so that AppConfig reads the new content.
        AppConfig.getInstance().load(app);
        // One app has an id and one has null; the migration list below holds only "a1", so apps
        // without an id are skipped.
        MallManager.getInstance().getApps().addAll(Arrays.asList(new MallManager.MallApp("a1"), new MallManager.MallApp(null)));

        assertTrue(AppFlavor.isMall());
        assertEquals("00000000-0000-0000-0000-000000000000", new NotificationsConfig().build().get("app-id"));
        // In the mall flavour the providers map hands over the MallManager singleton itself.
        assertSame(MallManager.getInstance(), new ProvidersConfig().build().get("mall-provider"));
        assertEquals(Arrays.asList("a1"), new PersistencyConfig().build().get("persistency-tenant-ids-migration"));
        // The request queue provider is the AssetLoader singleton.
        assertSame(AssetLoader.getInstance(), new ProvidersConfig().build().get("request-queue-provider"));
    }
}
