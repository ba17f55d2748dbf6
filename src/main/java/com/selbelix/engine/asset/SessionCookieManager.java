/*
 * A cookie manager that stores cookies as its parent does. It also saves the session cookie header
 * from responses to the session URL into shared persistent storage, so that syncCookies can load
 * it into a new store.
 */
package com.selbelix.engine.asset;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.List;
import java.util.Map;

import com.selbelix.engine.core.providers.PersistentStorageProvider.StorageScope;

class SessionCookieManager extends CookieManager {

	final AssetLoader owner;
	final String sessionUrl;
	
	SessionCookieManager(AssetLoader owner, CookieStore store, CookiePolicy cookiePolicy, String sessionUrl) {
		super(store, cookiePolicy);
		this.owner = owner;
		this.sessionUrl = sessionUrl;
	}
	
	@Override
	public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
		// Only an exact string match with the session URL counts. The first Set-Cookie value that
		// contains the session name is stored whole.
		if (uri.toString().equals(sessionUrl)) {
			if (responseHeaders.containsKey("Set-Cookie")) {
				List<String> cookies = responseHeaders.get("Set-Cookie");
				for (String cookie : cookies) {
					if (cookie.contains("wixSession")) {
						owner.persistentStorage.put(cookie, "wixSession", String.class, StorageScope.Shared);
						break;
					}
				}
			}
		}
		super.put(uri, responseHeaders);
	}

}
