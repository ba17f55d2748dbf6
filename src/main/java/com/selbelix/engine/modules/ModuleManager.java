package com.selbelix.engine.modules;

import android.content.Context;

import com.selbelix.engine.ModuleController;
import com.selbelix.engine.controllers.NavigationController;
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
    private final HashMap<String, List<WeakReference<ModuleNode>>> subscribers = new HashMap<String, List<WeakReference<ModuleNode>>>();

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
            Integer target = ValueParser.toInteger(data.properties.get("TargetModule"));
            if (target != null) {
                data.targetModule = new WeakReference<ModuleNode>(findModule(target, module));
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

    /**
     * The live module with that id (the newest registered one), else the root screen's instance;
     * null without a root screen.
     */
    public ModuleNode findModule(int id, ModuleNode requester) {
        synchronized (this) {
            for (int i = registered.size() - 1; i >= 0; i--) {
                Module module = registered.get(i).get();
                if (module != null && Integer.valueOf(id).equals(module.getModuleData().id)) {
                    return module;
                }
            }
        }
        if (!(requester instanceof RootModule) && AppDelegate.getInstance().getRootModule() == null) return null;
        return getModule(id, requester instanceof Module ? (Module) requester : null);
    }

    /**
     * Shows the module's controller: pushed onto the requester's navigation stack (that of the
     * controller that holds the requester), or as the popup when the requester is in none. A title
     * names the controller.
     */
    public void openModule(int id, ModuleNode requester, boolean animated, String title) {
        ModuleNode module = findModule(id, requester);
        if (!(module instanceof ModuleController)) return;
        ModuleController controller = (ModuleController) module;
        if (title != null) {
            ModuleController.TabInfo info = controller.getTabInfo() != null ? controller.getTabInfo() : new ModuleController.TabInfo();
            info.setTitle(title);
            controller.setTabInfo(info);
        }
        Module holder = requester instanceof Module ? (Module) requester : null;
        while (holder != null && !(holder instanceof ModuleController)) {
            holder = holder.getModuleData().parent.get();
        }
        NavigationController navigation = holder != null ? ((ModuleController) holder).navigationController : null;
        AppDelegate.getInstance().getRootModule().presentController(controller, navigation, animated);
    }

    public void sendEvent(String event, Object data, ModuleNode sender, ModuleNode target) {
        if (target != null) {
            target.onEvent(event, data, sender);
        }
    }

    /** The node hears the events of that name that are posted. */
    public synchronized void subscribe(String event, ModuleNode node) {
        List<WeakReference<ModuleNode>> nodes = subscribers.get(event);
        if (nodes == null) {
            nodes = new ArrayList<WeakReference<ModuleNode>>();
            subscribers.put(event, nodes);
        }
        nodes.add(new WeakReference<ModuleNode>(node));
    }

    /** Sends the event to every registered module and every subscriber of the event, once each, but the sender. */
    public void postEvent(String event, Object data, Module sender) {
        List<ModuleNode> targets = new ArrayList<ModuleNode>();
        synchronized (this) {
            for (int i = registered.size() - 1; i >= 0; i--) {
                if (registered.get(i).get() == null) {
                    registered.remove(i);
                }
            }
            List<WeakReference<? extends ModuleNode>> nodes = new ArrayList<WeakReference<? extends ModuleNode>>(registered);
            if (subscribers.containsKey(event)) {
                nodes.addAll(subscribers.get(event));
            }
            for (WeakReference<? extends ModuleNode> ref : nodes) {
                ModuleNode node = ref.get();
                if (node != null && node != sender && !targets.contains(node)) {
                    targets.add(node);
                }
            }
        }
        for (ModuleNode node : targets) {
            node.onEvent(event, data, (ModuleNode) sender);
        }
    }
}
