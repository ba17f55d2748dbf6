package com.selbelix.engine.modules;

import android.content.Context;
import android.util.AttributeSet;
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

    public LinearViewModule(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public LinearViewModule(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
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

    /** A view module hears events from any node; a subclass's own. */
    @Override
    public void onEvent(String event, Object data, ModuleNode sender) {
    }

    @Override
    public void onEvent(String event, Object data, Module sender) {
        onEvent(event, data, (ModuleNode) sender);
    }
}
