package com.selbelix.engine.modules;

import android.content.Context;

import com.selbelix.engine.general.AppDelegate;
import com.selbelix.engine.graphics.ColorUtils;
import com.selbelix.engine.helpers.ErrorLogger;
import com.selbelix.engine.helpers.ValueParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the app's modules and carries events between them.
 *
 * The configuration's module format (ModulesConfig's map: "modules" and "root-module-id", from the
 * configuration's "modules" and "rootModule"):
 * <pre>
 *   rootModule   integer: the Id of the root module
 *   modules      array of dicts, one a module:
 *     Id           integer, unique
 *     Type         the module's class: a plain name is a class of com.selbelix.engine.modules or
 *                  of its packages root and view (SideMenuTabBarController, PageController,
 *                  LinearViewModule); a dotted name is a full class name
 *     Properties   dict: the module's own keys (the root's Tabs, SideMenuSections, ...; a
 *                  PageController's Views: the Ids of the view modules that it shows)
 *     Drawables    dict: name to colour "#RRGGBBAA" (ModuleData.drawables, by ColorUtils)
 *     AppData      the root module's only: app-wide schemes and Colors (getAppData)
 * </pre>
 * A module class implements Module and has a public constructor taking a Context: a view module
 * (a View, such as a LinearViewModule) or a controller module (a ModuleController, such as
 * PageController) is made by createModule or getModule and gets its data through setModuleData.
 * The root module is the launcher activity: Android makes it, and AppDelegate.initialize hands it
 * its data (loadRootModule).
 */
public class ModuleManager {

    private static final String[] PACKAGES = { "com.selbelix.engine.modules.", "com.selbelix.engine.modules.root.", "com.selbelix.engine.modules.view." };

    private static ModuleManager instance = null;

    public static synchronized ModuleManager getInstance() {
        if (instance == null) {
            instance = new ModuleManager();
        }
        return instance;
    }

    private final HashMap<Integer, HashMap<String, Object>> entries = new HashMap<Integer, HashMap<String, Object>>();
    private Integer rootModuleId;
    private final List<WeakReference<Module>> registered = new ArrayList<WeakReference<Module>>();

    /** Reads ModulesConfig's map. */
    public void configure(Map<String, Object> settings) {
        entries.clear();
        List<Object> modules = ValueParser.toList(settings.get("modules"));
        if (modules != null) {
            for (Object module : modules) {
                HashMap<String, Object> entry = ValueParser.toMap(module);
                Integer id = entry == null ? null : ValueParser.toInteger(entry.get("Id"));
                if (id != null) {
                    entries.put(id, entry);
                }
            }
        }
        rootModuleId = ValueParser.toInteger(settings.get("root-module-id"));
    }

    /** A fresh copy of the module's data; null when the configuration has no such module. */
    public ModuleData getModuleData(int id) {
        HashMap<String, Object> entry = entries.get(id);
        if (entry == null) return null;
        ModuleData data = new ModuleData();
        data.id = id;
        data.type = ValueParser.toStr(entry.get("Type"));
        HashMap<String, Object> properties = ValueParser.toMap(entry.get("Properties"));
        if (properties != null) {
            data.properties.putAll(properties);
        }
        HashMap<String, Object> drawables = ValueParser.toMap(entry.get("Drawables"));
        if (drawables != null) {
            for (Map.Entry<String, Object> d : drawables.entrySet()) {
                data.drawables.put(d.getKey(), ColorUtils.parseDrawable(ValueParser.toStr(d.getValue())));
            }
        }
        return data;
    }

    /** Hands the root module its data from the configuration. */
    public void loadRootModule(RootModule root) {
        if (rootModuleId != null && entries.containsKey(rootModuleId)) {
            root.setModuleData(getModuleData(rootModuleId));
        }
    }

    /** The root module's AppData. */
    public HashMap<String, Object> getAppData(Object requester) {
        HashMap<String, Object> root = rootModuleId == null ? null : entries.get(rootModuleId);
        return root == null ? null : ValueParser.toMap(root.get("AppData"));
    }

    /** The module hears the events that are posted. */
    public synchronized void register(Module module) {
        registered.add(new WeakReference<Module>(module));
    }

    /** The root screen's one instance of the module, made the first time it is asked for. */
    public Module getModule(int id, Module requester) {
        RootModule root = requester instanceof RootModule ? (RootModule) requester : AppDelegate.getInstance().getRootModule();
        Module module = root.modules.get(id);
        if (module == null) {
            module = createModule(id, root, true, requester);
            if (module != null) {
                root.modules.put(id, module);
            }
        }
        return module;
    }

    /** A new instance of the module; null when it is not configured or its Type makes no Module. */
    public Module createModule(int id, Context context, boolean register, Module parent) {
        ModuleData data = getModuleData(id);
        if (data == null || data.type == null) return null;
        try {
            Module module = (Module) moduleClass(data.type).getConstructor(Context.class).newInstance(context);
            data.parent = new WeakReference<Module>(parent);
            module.setModuleData(data);
            if (register) {
                register(module);
            }
            return module;
        } catch (Exception e) {
            ErrorLogger.report(e, data.type);
            return null;
        }
    }

    private static Class<?> moduleClass(String type) throws ClassNotFoundException {
        if (type.contains(".")) return Class.forName(type);
        for (String prefix : PACKAGES) {
            try {
                return Class.forName(prefix + type);
            } catch (ClassNotFoundException e) {
            }
        }
        throw new ClassNotFoundException(type);
    }

    public void sendEvent(String event, Object data, Module sender, Module target) {
        if (target != null) {
            target.onEvent(event, data, sender);
        }
    }

    /** Sends the event to every registered module but the sender. */
    public void postEvent(String event, Object data, Module sender) {
        List<Module> targets = new ArrayList<Module>();
        synchronized (this) {
            for (int i = registered.size() - 1; i >= 0; i--) {
                Module module = registered.get(i).get();
                if (module == null) {
                    registered.remove(i);
                } else if (module != sender && !targets.contains(module)) {
                    targets.add(0, module);
                }
            }
        }
        for (Module module : targets) {
            module.onEvent(event, data, sender);
        }
    }
}
