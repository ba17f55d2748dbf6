package com.selbelix.engine.modules;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.selbelix.engine.graphics.ColorUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * One module's entry of the configuration: its id, its Properties and its Drawables (parsed).
 */
public class ModuleData {

    public Integer id;
    public String type;
    public final HashMap<String, Object> properties = new HashMap<String, Object>();
    /** The Properties under the name that view modules read them by. */
    public final HashMap<String, Object> params = properties;
    public HashMap<String, Drawable> drawables = new HashMap<String, Drawable>();
    /** The module that asked for this one to be created, if any. */
    public WeakReference<Module> parent = new WeakReference<Module>(null);
    /** The module that the TargetModule property names, if any: where a view module sends its results. */
    public WeakReference<ModuleNode> targetModule;
    /** The module is a form (a BasicFormView). */
    public boolean isForm;

    /** The colour of the named Drawable; the default when there is no such colour. */
    public int getColor(String name, int defaultColor) {
        Drawable d = drawables.get(name);
        return d instanceof ColorDrawable ? ((ColorDrawable) d).getColor() : defaultColor;
    }

    /** The named Drawable; one of the default colour when there is none. */
    public Drawable getDrawable(String name, int defaultColor) {
        Drawable d = drawables.get(name);
        return d != null ? d : new ColorUtils(defaultColor);
    }
}
