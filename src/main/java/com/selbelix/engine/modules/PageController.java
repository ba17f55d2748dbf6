/*
 * Builds a page whose view is a white vertical column of the view modules listed in its "Views"
 * property, wrapped in a scroll view. ModuleManager constructs it with a Context and then hands it
 * its data. createView makes new instances of those modules each time it runs.
 */
package com.selbelix.engine.modules;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.selbelix.engine.ModuleController;
import com.selbelix.engine.helpers.ValueParser;

import java.util.List;

/**
 * The plain controller module: a page that shows, top to bottom, the view modules whose Ids its
 * "Views" property lists.
 */
public class PageController extends ModuleController implements Module {

    private final Context context;
    /**
     * Starts as an empty ModuleData, so createView still works, showing an empty page, before any
     * data has been set.
     */
    private ModuleData moduleData = new ModuleData();

    public PageController(Context context) {
        this.context = context;
    }

    @Override
    public ModuleData getModuleData() {
        return moduleData;
    }

    @Override
    public void setModuleData(ModuleData data) {
        moduleData = data;
    }

    @Override
    public void onEvent(String event, Object data, Module sender) {
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(0xFFFFFFFF);
        // Views keep the list's order from top to bottom. An entry that is not an integer, has no
        // configured module, or whose Type is not a View is skipped.
        List<Object> views = ValueParser.toList(moduleData.properties.get("Views"));
        if (views != null) {
            for (Object id : views) {
                Integer moduleId = ValueParser.toInteger(id);
                // Each view is registered, so it hears posted events. Its parent is this page,
                // which openModule walks up to when it looks for a navigation stack.
                Module module = moduleId == null ? null : ModuleManager.getInstance().createModule(moduleId, context, true, this);
                if (module instanceof View) {
                    page.addView((View) module);
                }
            }
        }
        // A page taller than the screen (a long form) scrolls.
        ScrollView scroll = new ScrollView(context);
        // Stretches a short page to the full height, so the white background fills the screen.
        scroll.setFillViewport(true);
        scroll.addView(page);
        return scroll;
    }
}
