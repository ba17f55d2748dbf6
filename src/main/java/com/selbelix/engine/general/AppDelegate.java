/*
 * Sets up the engine when the process starts. onCreate stores the static instance, configures the
 * asset loader, loads AppConfig, runs configureEngine, and registers for connectivity broadcasts.
 * configureEngine rebuilds the engineModules list, and that list alone receives network changes
 * and memory-trim requests. The current activity and the root module are held through weak
 * references, so the application never keeps them alive. initialize configures ModuleManager and
 * gives any registered root module its data.
 */
package com.selbelix.engine.general;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.selbelix.engine.AppFlavor;
import com.selbelix.engine.BaseRootActivity;
import com.selbelix.engine.asset.AssetLoader;
import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.core.AnalyticsManager;
import com.selbelix.engine.core.AppConfig;
import com.selbelix.engine.core.EngineModule;
import com.selbelix.engine.core.MallManager;
import com.selbelix.engine.fonts.FontManager;
import com.selbelix.engine.helpers.PushRegistrar;
import com.selbelix.engine.modules.ModuleManager;
import com.selbelix.engine.modules.RootModule;
import com.selbelix.engine.providerconfig.CoreConfig;
import com.selbelix.engine.providerconfig.FontConfig;
import com.selbelix.engine.providerconfig.MallConfig;
import com.selbelix.engine.providerconfig.ModulesConfig;
import com.selbelix.engine.providerconfig.NotificationsConfig;
import com.selbelix.engine.providerconfig.ResourceConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The Application: reads the app's configuration and configures the engine's modules with the
 * maps of their ConfigSources.
 */
public class AppDelegate extends Application {

    private static AppDelegate instance = null;

    public static AppDelegate getInstance() {
        return instance;
    }

    /**
     * Modules that receive network and memory events; rebuilt by each configureEngine call.
     */
    private final List<EngineModule> engineModules = new ArrayList<EngineModule>();
    /**
     * Weak, so a finished activity can be collected; get() then returns null.
     */
    private WeakReference<BaseRootActivity> currentActivity = new WeakReference<BaseRootActivity>(null);
    private WeakReference<RootModule> rootModule = new WeakReference<RootModule>(null);

    /** The mall's back menu has had its first refresh in this process. */
    public static boolean mallMenuRefreshed = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, because PersistentStorageFactory, MallApp and the receiver
        // reach the application through getInstance().
        instance = this;
        // Configured only here, while configureEngine adds the same loader to the list again each
        // time.
        AssetLoader.getInstance().configure(new ResourceConfig().build());
        AppConfig.getInstance().load(this);
        configureEngine();
        // Registered once per process; each broadcast goes to onNetworkChange.
        registerReceiver(new NetworkConnectionReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Hands each engine module the settings of its ConfigSource; the cart's are built again.
     */
    public void configureEngine() {
        CartManager.reset();
        // Cleared so that a second call, as a back-menu refresh makes, does not add modules twice.
        engineModules.clear();
        engineModules.add(AssetLoader.getInstance());
        AnalyticsManager.getInstance().configure(new CoreConfig().build());
        engineModules.add(AnalyticsManager.getInstance());
        FontManager.getInstance().configure(new FontConfig().build());
        engineModules.add(FontManager.getInstance());
        // PushRegistrar is configured but not added to the list, so it gets no network or memory
        // events.
        PushRegistrar.getInstance().configure(new NotificationsConfig().build());
        // The mall module is configured and listed only in the mall flavor.
        if (AppFlavor.isMall()) {
            MallManager.getInstance().configure(new MallConfig().build());
            engineModules.add(MallManager.getInstance());
        }
    }

    public BaseRootActivity getCurrentActivity() {
        return currentActivity.get();
    }

    public void setCurrentActivity(BaseRootActivity activity) {
        currentActivity = new WeakReference<BaseRootActivity>(activity);
    }

    public void registerRootModule(RootModule root) {
        rootModule = new WeakReference<RootModule>(root);
    }

    public RootModule getRootModule() {
        return rootModule.get();
    }

    /**
     * Configures ModuleManager with the module settings (null: ModulesConfig's, from the current
     * configuration) and hands the registered root module its data; then runs the completion.
     */
    public void initialize(Map<String, Object> moduleSettings, Runnable completion) {
        // With null settings, ModulesConfig is built at this point from the configuration that is
        // currently loaded.
        ModuleManager.getInstance().configure(moduleSettings != null ? moduleSettings : new ModulesConfig().build());
        RootModule root = getRootModule();
        // Without a registered root module, only ModuleManager is configured before the completion
        // runs.
        if (root != null) {
            ModuleManager.getInstance().loadRootModule(root);
        }
        if (completion != null) {
            completion.run();
        }
    }

    public Context getContext() {
        return getApplicationContext();
    }

    /**
     * Called by the receiver; modules get the coarse event, and the root module gets the current
     * network type.
     */
    void onNetworkChange(NetworkConnectionReceiver.ConnectionEvent event) {
        for (EngineModule module : engineModules) {
            module.onNetworkChange(event);
        }
        RootModule root = getRootModule();
        if (root != null) {
            root.onNetworkStateChanged(NetworkConnectionReceiver.currentState(this));
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        for (EngineModule module : engineModules) {
            // Low memory always asks for expensive data to be cleared as well.
            module.clearCaches(true);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        for (EngineModule module : engineModules) {
            // Levels at or above TRIM_MEMORY_MODERATE (60), such as COMPLETE (80), clear expensive
            // data; a lower level such as UI_HIDDEN (20) passes false.
            module.clearCaches(level >= TRIM_MEMORY_MODERATE);
        }
    }
}
