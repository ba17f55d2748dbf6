package com.selbelix.engine.modules;

/**
 * A part of the app that the configuration's "modules" list describes; ModuleManager creates it,
 * hands it its data and carries events to it.
 */
public interface Module extends ModuleNode {

    ModuleData getModuleData();

    void setModuleData(ModuleData data);

    void onEvent(String event, Object data, Module sender);

    /** An event from a node that is no module reaches the module without its sender. */
    @Override
    default void onEvent(String event, Object data, ModuleNode sender) {
        onEvent(event, data, sender instanceof Module ? (Module) sender : null);
    }
}
