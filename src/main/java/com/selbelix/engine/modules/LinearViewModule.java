package com.selbelix.engine.modules;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The LinearLayout base of a view module: ModuleManager hands it its data, then initModule builds
 * the view.
 */
public class LinearViewModule extends LinearLayout implements Module {

    private ModuleData moduleData = new ModuleData();

    public LinearViewModule(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    @Override
    public ModuleData getModuleData() {
        return moduleData;
    }

    @Override
    public void setModuleData(ModuleData data) {
        moduleData = data;
        initModule();
    }

    /** Builds the view from the module data; a subclass's own. */
    public void initModule() {
    }

    @Override
    public void onEvent(String event, Object data, Module sender) {
    }
}
