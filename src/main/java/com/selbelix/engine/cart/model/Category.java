package com.selbelix.engine.cart.model;

import java.util.HashMap;

/**
 * A category of the shop, with the properties that the endpoint gives it (Id, Title, ...).
 */
public class Category {

    public final HashMap<String, Object> properties = new HashMap<String, Object>();
}
