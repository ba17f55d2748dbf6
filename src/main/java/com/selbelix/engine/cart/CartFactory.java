package com.selbelix.engine.cart;

import com.selbelix.engine.cart.providers.ConfigurableCategoryList;

/**
 * Makes the cart's objects by name, from the cart's settings.
 */
public class CartFactory {

    private static CartFactory instance = null;

    public static synchronized CartFactory getInstance() {
        if (instance == null) {
            instance = new CartFactory();
        }
        return instance;
    }

    /** "CategoryList": the category list of the ecommerce endpoint; null for an unknown name. */
    @SuppressWarnings("unchecked")
    public <T> T create(String name) {
        if ("CategoryList".equals(name)) {
            return (T) new ConfigurableCategoryList(CartManager.getSettings());
        }
        return null;
    }
}
