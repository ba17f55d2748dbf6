package com.selbelix.engine.cart;

import com.selbelix.engine.helpers.ValueParser;

/**
 * The cart's view of the app it runs in, from CartConfig's settings.
 */
public class CartSession {

    private static CartSession instance = null;

    public static synchronized CartSession getInstance() {
        if (instance == null) {
            instance = new CartSession();
        }
        return instance;
    }

    public String getAppInstanceId() {
        return ValueParser.toStr(CartManager.getSettings().get("appInstanceId"));
    }
}
