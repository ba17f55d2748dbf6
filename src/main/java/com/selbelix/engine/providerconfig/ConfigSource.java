/*
 * Contract for a component's configuration: build returns its settings keyed by string.
 */
package com.selbelix.engine.providerconfig;

import java.util.Map;

public interface ConfigSource {

    Map<String, Object> build();

}
