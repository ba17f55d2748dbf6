package com.selbelix.engine.asset;

import java.util.HashMap;

/**
 * Hears the result of fetchStream: the parsed property list, or the failure.
 */
public interface ConfigCallback {

	void onConfigLoaded(HashMap<String, Object> config, Object tag);

	void onConfigFailed(Throwable error, Object tag);
}
