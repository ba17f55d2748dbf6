/*
 * A null map, the default, adds no parameters to a load's URL.
 */
package com.selbelix.engine.cart.model;

import java.util.Map;

/**
 * Extra query parameters of a load.
 */
public class LoadOptions {

    private Map<String, String> parameters;

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }
}
