package com.selbelix.engine.cart.model;

import java.util.HashMap;

/**
 * The named values that an event carries between modules.
 */
public class EventPayload {

    public final HashMap<String, Object> values = new HashMap<String, Object>();
}
