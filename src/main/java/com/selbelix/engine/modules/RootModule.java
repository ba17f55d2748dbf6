package com.selbelix.engine.modules;

import android.view.Menu;

import com.selbelix.engine.BaseRootActivity;
import com.selbelix.engine.ModuleController;
import com.selbelix.engine.controllers.NavigationController;
import com.selbelix.engine.general.NetworkConnectionReceiver;

import java.util.HashMap;

/**
 * The root module: the activity that shows the app's module controllers. ModuleManager hands it
 * its module data (AppDelegate.initialize), which calls onModuleDataLoaded.
 */
public abstract class RootModule extends BaseRootActivity implements Module {

    private ModuleData moduleData = new ModuleData();
    /** This screen's module instances by id (ModuleManager.getModule). */
    final HashMap<Integer, Module> modules = new HashMap<Integer, Module>();

    @Override
    public ModuleData getModuleData() {
        return moduleData;
    }

    @Override
    public void setModuleData(ModuleData data) {
        moduleData = data;
        modules.clear();
        onModuleDataLoaded();
    }

    /** The module data has arrived: the screen builds itself from it. */
    public void onModuleDataLoaded() {
    }

    public boolean isOptionsMenuEnabled() {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return isOptionsMenuEnabled() && super.onPrepareOptionsMenu(menu);
    }

    /** The device's network has changed (AppDelegate hands on the connectivity broadcast). */
    public void onNetworkStateChanged(NetworkConnectionReceiver.NetworkState state) {
    }

    /** Back goes to Android's own handling while fragments are stacked. */
    public boolean shouldDeferBackPress() {
        return getSupportFragmentManager().getBackStackEntryCount() > 0;
    }

    @Override
    public void onEvent(String event, Object data, Module sender) {
    }

    /** The navigation controller in front. */
    public abstract Object getActiveController();

    public abstract long getTimestamp();

    public abstract ModuleController navigateTo(ModuleController controller, boolean animated);

    public abstract void presentController(ModuleController controller, NavigationController navigation, boolean animated);

    public abstract void switchToTab(Object tab, boolean animated);

    public abstract void showBackMenu();

    public abstract void hideBackMenu();
}
