package com.selbelix.engine.modules;

/**
 * What ModuleManager carries events to and from: every module, and any other part of the app that
 * sends or hears module events.
 */
public interface ModuleNode {

    void onEvent(String event, Object data, ModuleNode sender);
}
