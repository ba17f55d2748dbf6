package com.selbelix.engine.modules;

/**
 * A part of the app that the configuration's "modules" list describes; ModuleManager creates it,
 * hands it its data and carries events to it.
 */
public interface Module {

    ModuleData getModuleData();

    void setModuleData(ModuleData data);

    void onEvent(String event, Object data, Module sender);
}
