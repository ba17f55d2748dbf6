/*
 * Assembles the settings map for the cart component: shared analytics and broadcast singletons,
 * and the ecommerce settings block and endpoint URL read from the app configuration under the
 * topology variant that TopologyKeys.ecommerce picks. It also adds instance and installation ids
 * and a currency-format table read from a bundled plist. The currency and language keys come from
 * the device locale, and only when the settings block asks for them.
 */
package com.selbelix.engine.providerconfig;

import android.content.Context;

import com.selbelix.engine.asset.AssetLoader;
import com.selbelix.engine.core.AnalyticsManager;
import com.selbelix.engine.core.AppConfig;
import com.selbelix.engine.general.AppDelegate;
import com.selbelix.engine.helpers.PlistReader;
import com.selbelix.engine.helpers.ValueParser;
import com.selbelix.engine.modules.ModuleManager;
import com.selbelix.engine.topology.TopologyKeys;

import java.io.InputStream;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CartConfig implements ConfigSource {

    /**
     * Tries the asset stream first, then PlistReader.fromFile with the same name. It ends with an
     * empty map, so the caller always gets a non-null value even when both reads fail.
     */
    private Map<String, Object> buildCurrencyFormats() {
        HashMap<String, Object> formats = null;
        Context appContext = AppDelegate.getInstance().getApplicationContext();
        InputStream in = AssetLoader.getInstance().openStream("currencyformats.plist", appContext);
        if (in != null)
            formats = PlistReader.fromStream(in);
        if (formats == null)
            formats = PlistReader.fromFile("currencyformats.plist", appContext);
        if (formats == null)
            formats = new HashMap<String, Object>();

        return formats;
    }

    @Override
    public Map<String, Object> build() {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("cart-analytics-provider", AnalyticsManager.getInstance());
		result.put("cart-event-broadcast-provider", ModuleManager.getInstance());
        HashMap<String, Object> cartSettings = ValueParser.toMap(ValueParser.getNested(AppConfig.getInstance().getConfiguration(), new String[] {
                "topology", "ecommerce", TopologyKeys.ecommerce(AppConfig.getInstance()),
                "settings" }));
        // When toMap yields null, cart-conf and both keys taken from the locale are left out of
        // the map entirely rather than stored as null.
        if (cartSettings != null) {
            result.put("cart-conf", cartSettings);
            Locale l = Locale.getDefault();
            if (l != null) {

                Boolean requestCurrency = ValueParser.toBoolean(cartSettings
                        .get("RequestCurrencyByDeviceLocale"));
                // A null flag counts as off. For a default locale of en_US the stored code is USD.
                if (requestCurrency != null && requestCurrency) {
                    result.put("cart-user-requested-currency", Currency.getInstance(l)
                            .getCurrencyCode());
                }

                Boolean requestLanguage = ValueParser.toBoolean(cartSettings
                        .get("RequestLanguageByDeviceLocale"));
                // Stores only the language part of the locale, for example en for en_US, without
                // the country.
                if (requestLanguage != null && requestLanguage) {
                    result.put("cart-user-requested-language", l.getLanguage());
                }
            }
        }
        result.put("appInstanceId", AppConfig.getInstance().getAppInstanceId());
        result.put("cart-currency-formats", buildCurrencyFormats());
        result.put("endPointUrl", (String) ValueParser.getNested(AppConfig.getInstance().getConfiguration(), new String[] {
                "topology", "ecommerce", TopologyKeys.ecommerce(AppConfig.getInstance()), "url" }));
        result.put("cart-installation-id", AnalyticsManager.getInstance().getInstallationId());

        return result;
    }
}
