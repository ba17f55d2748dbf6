package com.selbelix.engine.modules;

import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * One module's entry of the configuration: its id, its Properties and its Drawables (parsed).
 */
public class ModuleData {

    public Integer id;
    public String type;
    public HashMap<String, Object> properties = new HashMap<String, Object>();
    public HashMap<String, Drawable> drawables = new HashMap<String, Drawable>();
    /** The module that asked for this one to be created, if any. */
    public WeakReference<Module> parent = new WeakReference<Module>(null);
}
