/*
 * Builds the categories URL from the endpoint setting, maxItems and the options, then queues a
 * JSON GET on AssetLoader's queue, with this object as both Volley listeners. On success, each
 * JSON object becomes a Category with all of its keys copied, and the delegate hears the batch and
 * then the completion flag. On a parse or network error it hears only the error. The delegate must
 * be set before load, since the callbacks call it without a null check.
 */
package com.selbelix.engine.cart.providers;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.selbelix.engine.asset.AssetLoader;
import com.selbelix.engine.cart.CategoryList;
import com.selbelix.engine.cart.model.Category;
import com.selbelix.engine.cart.model.LoadOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * The category list of the cart's ecommerce endpoint: GET {endPointUrl}/categories?limit=maxItems
 * (and the options' parameters) answers {"categories": [{"Id": .., "Title": ..}, ..], "more": bool};
 * the load is complete when no more categories are left out or maxItems of them have come.
 */
public class ConfigurableCategoryList extends CategoryList implements Response.Listener<JSONObject>, Response.ErrorListener {

    private final String endpoint;
    private LoadOptions options = new LoadOptions();

    public ConfigurableCategoryList(Map<String, Object> cartSettings) {
        endpoint = (String) cartSettings.get("endPointUrl");
    }

    public void setOptions(LoadOptions options) {
        this.options = options;
    }

    @Override
    public void load() {
        Uri.Builder url = Uri.parse(endpoint + "/categories").buildUpon();
        // A maxItems of 0 or less sends no limit parameter.
        if (maxItems > 0) {
            url.appendQueryParameter("limit", String.valueOf(maxItems));
        }
        if (options.getParameters() != null) {
            for (Map.Entry<String, String> p : options.getParameters().entrySet()) {
                url.appendQueryParameter(p.getKey(), p.getValue());
            }
        }
        AssetLoader.getInstance().addToQueue(new JsonObjectRequest(Request.Method.GET, url.toString(), (JSONObject) null, this, this));
    }

    @Override
    public void onResponse(JSONObject response) {
        ArrayList<Category> received = new ArrayList<Category>();
        try {
            JSONArray list = response.getJSONArray("categories");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                Category category = new Category();
                for (Iterator<String> keys = item.keys(); keys.hasNext();) {
                    String key = keys.next();
                    category.properties.put(key, item.get(key));
                }
                received.add(category);
            }
        } catch (JSONException e) {
            delegate.onCategoryListError(this, e);
            return;
        }
        delegate.onCategoriesReceived(this, received);
        // Complete when "more" is absent or false, or when maxItems is positive and reached. For
        // example, maxItems 10 with 10 received and "more": true counts as complete, while
        // maxItems 0 with "more": true does not.
        delegate.onCategoryListLoaded(this, !response.optBoolean("more") || (maxItems > 0 && received.size() >= maxItems));
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        delegate.onCategoryListError(this, error);
    }
}
