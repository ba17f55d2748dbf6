/*
 * A single shared loader for images, plist configs and local resources, plus the session cookie
 * handling that its network requests use. configure must run first. It supplies the Context that
 * builds the Volley request queue and the providers that map a path to the files directory or to
 * the bundled assets. The queue, the image loader and its bitmap cache are created lazily, queue
 * first. Building the queue installs a SessionCookieManager, seeded from persistent storage, as
 * the default cookie handler. Image answers pass through a ResponseForwarder to a BitmapCallback,
 * and streams are parsed as plists for a ConfigCallback.
 */
package com.selbelix.engine.asset;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.selbelix.engine.app.TopologyHelper;
import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.core.AppConfig;
import com.selbelix.engine.core.EngineModule;
import com.selbelix.engine.core.providers.NetworkRequestProvider;
import com.selbelix.engine.core.providers.PersistentStorageProvider;
import com.selbelix.engine.core.providers.PersistentStorageProvider.StorageScope;
import com.selbelix.engine.core.providers.ResourceFilePathProvider;
import com.selbelix.engine.general.BitmapLruCache;
import com.selbelix.engine.general.HttpStackConfig;
import com.selbelix.engine.general.NetworkConnectionReceiver;
import com.selbelix.engine.helpers.BitmapPostProcessor;
import com.selbelix.engine.helpers.FileBitmapUtils;
import com.selbelix.engine.helpers.PlistReader;
import com.selbelix.engine.helpers.ValueParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class AssetLoader implements NetworkRequestProvider, EngineModule {
	
	/**
	 * The class is a singleton.
	 */
	public static synchronized AssetLoader getInstance() {
		// Synchronized, so concurrent first calls still create only one instance. The private
		// constructor leaves creation to this method.
		if (instance == null) {
			instance = new AssetLoader();
		}
		return instance;
	}


	private static AssetLoader instance = null; 
	private AssetLoader() {}
	
	public static String stripConfScheme(String url) {
		if (url.startsWith("conf://") == false) return null;
		return url.substring("conf://".length());
	}
	
	static HashMap<String, Object> readConfig(InputStream stream) {
		return PlistReader.parse(stream);
	}
	
	
	////////////////////////////////////////////////////////////
	// Internal Data

	private Context context;
	private AssetImageLoader imageLoader;
	private RequestQueue requestQueue;
	private ResourceFilePathProvider resourcePathProvider;
	/**
	 * Package-private so that SessionCookieManager can save the session cookie into it.
	 */
	PersistentStorageProvider persistentStorage;


	/**
	 * Provides a uri for a given path.
	 */
	public Uri resolveUri(String path, Context context) {
		Uri ret = null;
		// Splits at '?': the first part is the resource path and the next part, if any, is
		// attached again as the query. A path made only of '?' splits into nothing and yields
		// null.
		String[] pathComponents = path.split("\\?");
		if (pathComponents.length != 0) {
			String pathComponent = pathComponents[0];
			String query = null;
			if (pathComponents.length > 1) {
				query = pathComponents[1];
			}
			// A copy in the files directory wins over the bundled asset. The asset URI is built
			// without checking that the asset exists.
			File f = FileBitmapUtils.getFile(resourcePathProvider.getFilesPath(pathComponent), context);
			if (f.exists()) {
				ret = Uri.fromFile(f);
			}
			if (ret == null) {
				ret = Uri.parse("file:///android_asset/" + resourcePathProvider.getAssetsPath(pathComponent));
			}
			if (query != null) {
				// encodedQuery keeps the query text as given, without escaping it again. For
				// example, a.png?v=2 resolves to the chosen file or asset URI followed by ?v=2.
				ret = ret.buildUpon().encodedQuery(query).build();
			}
		}
		return ret;	
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	// Image requests

	/**
	 * The image callback in the form that names the loader: the bitmap, or a status code (0: the
	 * callback gets no code), with the request's tag.
	 */
	public static abstract class ImageAssetLoaderDelegate implements BitmapCallback {
		public abstract void onImageLoaded(AssetLoader loader, Bitmap image, Object identifier);

		public abstract void onImageFailed(AssetLoader loader, int statusCode, Object identifier);

		@Override
		public void onBitmapReady(Bitmap bitmap, Object tag) {
			onImageLoaded(getInstance(), bitmap, tag);
		}

		@Override
		public void onError(Throwable error, Object tag) {
			onImageFailed(getInstance(), 0, tag);
		}
	}
	
	/**
	 * These overloads default to using the cache and to no post-processor.
	 */
	public ImageLoader.ImageContainer requestImage(String url, BitmapCallback callback, Object tag, int requestedWidth, int requestedHeight) {
		return requestImage(url, callback, tag, requestedWidth, requestedHeight, true, null);
	}

	public ImageLoader.ImageContainer requestImage(String url, BitmapCallback callback, Object tag, int requestedWidth, int requestedHeight, BitmapPostProcessor postProcessor) {
		return requestImage(url, callback, tag, requestedWidth, requestedHeight, true, postProcessor);
	}

	
	public ImageLoader.ImageContainer requestImage(String url, BitmapCallback callback, Object tag, int requestedWidth, int requestedHeight, boolean useCache) {
		return requestImage(url, callback, tag, requestedWidth, requestedHeight, useCache, null);
	}

	/**
	 * A url that is already a legal URI is kept as it is, its percent-escapes too. Else the
	 * multi-part URI constructor quotes illegal characters, so a space becomes %20. If parsing
	 * fails, the url is passed on unchanged.
	 */
	public ImageLoader.ImageContainer requestImage(String url, BitmapCallback callback, Object tag, int requestedWidth, int requestedHeight, boolean useCache, BitmapPostProcessor postProcessor) {
		// Encodes the URL so spaces and non-ascii characters are supported.
		try {
			URL encodedUrl = new URL(url);
			URI encodedUri;
			try {
				encodedUri = encodedUrl.toURI();
			} catch (URISyntaxException e) {
				// This constructor quotes '%' too, so it is kept for urls that are not legal URIs.
				encodedUri = new URI(encodedUrl.getProtocol(), encodedUrl.getUserInfo(), encodedUrl.getHost(), encodedUrl.getPort(), encodedUrl.getPath(), encodedUrl.getQuery(), encodedUrl.getRef());
			}
			url = encodedUri.toURL().toString();
		} catch (Exception e) {}
		// Each call gets its own ResponseForwarder holding the callback, the tag and the
		// post-processor. The returned container lets the caller cancel the request.
		return getImageLoader().get(url, new ResponseForwarder(this, postProcessor, callback, tag), requestedWidth, requestedHeight, useCache);
	}
	
	
	@Override
	public void addToQueue(Request<?> request) {
		// Requests added here run on the same lazily created queue and response cache as the image
		// and stream requests.
		getRequestQueue().add(request);
	}

	@Override
	public void onNetworkChange(NetworkConnectionReceiver.ConnectionEvent event) {
	}

	/**
	 * Passes a Volley stream response on to a ConfigCallback along with the caller's tag. A null
	 * listener drops both outcomes.
	 */
	private class StreamResponseListener implements Response.ErrorListener, Response.Listener<InputStream> {

		private ConfigCallback listener;
		private Object tag;
		
		public StreamResponseListener(ConfigCallback listener, Object tag) {
			this.listener = listener;
			this.tag = tag;
		}
		
		@Override
		public void onErrorResponse(VolleyError error) {
			// An error that wraps no exception, such as an error status, is handed on itself.
			if (listener != null) listener.onConfigFailed(error.getCause() != null ? error.getCause() : error, tag);
		}

		@Override
		public void onResponse(InputStream response) {
			// The body is parsed as a plist before the listener sees it.
			if (listener != null) listener.onConfigLoaded(readConfig(response), tag);
		}

	}
	
	/**
	 * fetchStream and AssetImageView tell apart only NoCache, which turns caching off. The other
	 * three values cache alike there.
	 */
	public static enum CachePolicy {
		NoCache("NoCache"),
		NoCacheLookup("NoCacheLookup"),
		Cache("Cache"),
		CacheImportant("CacheImportant");

		CachePolicy(String value) {
			this.value = value;
		}
		
		String value;

		/**
		 * Matches the value string case-sensitively. Null or an unknown value, such as nocache,
		 * falls back to Cache.
		 */
		public static CachePolicy fromValue(String cachePolicy) {
			if (cachePolicy != null) {
				for (CachePolicy c : CachePolicy.values()) {
					if (c.getValue().equals(cachePolicy)) {
						return c;
					}
				}
			}
			return CachePolicy.Cache;
		}
		
		public String getValue() {
			return this.value;
		}

	};
	
	/**
	 * Fetches the url as a raw stream on the shared queue. The listener then gets either the
	 * parsed plist or the failure, together with the tag.
	 */
	public void fetchStream(String url, CachePolicy cachePolicy, ConfigCallback listener, Object tag) {
		StreamResponseListener streamResponseListener = new StreamResponseListener(listener, tag); 
		Request<?> request = new InputStreamRequest(url, 
													streamResponseListener,
													streamResponseListener);
		request.setShouldCache(cachePolicy != CachePolicy.NoCache);
		getRequestQueue().add(request);
	}
	
	@Override
	public void configure(Map<String, Object> properties) {
		// The Context is taken only while none is set, so a later configure cannot replace it. The
		// two providers are replaced on every call, and become null if their key is missing.
		if (context == null) {
			context = (Context)properties.get("context");
		}
		resourcePathProvider = (ResourceFilePathProvider)properties.get("resource-file-path-provider");
		persistentStorage = (PersistentStorageProvider)properties.get("asset-persistent-storage-provider");
	}
	
	/**
	 * In-memory bitmap cache behind the image loader, created together with it.
	 */
	private BitmapLruCache imageCache;

	
	@Override
	public void clearCaches(boolean expensiveData) {
		// The memory cache is always emptied. The queue's stored responses are cleared only for
		// expensiveData, and only once the queue exists.
		if (imageCache != null) imageCache.evictAll();
		if (expensiveData) {
			if (requestQueue != null && requestQueue.getCache() != null) {
				requestQueue.getCache().clear();
			}
		}
	}
	
	
	/**
	 * Synchronized lazy creation, so only one queue exists, and configure must already have set
	 * the context. Cookies are synced once, just before the queue is built, so the default handler
	 * is in place when HurlStack's HttpURLConnection requests run.
	 */
	public synchronized RequestQueue getRequestQueue() {
		CartManager.ensureInitialized();
		if (requestQueue == null) {
			syncCookies();
			requestQueue = Volley.newRequestQueue(context, new com.android.volley.toolbox.HurlStack(new HttpStackConfig()));
		}
		return requestQueue;
	}
	
	/**
	 * Returns a list of all assets that have the given suffix.
	 */

	public ArrayList<String> listAssets(String suffix, Context context) {
		ArrayList<String> ret = new ArrayList<String>();
		// Entries are deduplicated by bare file name, so a name in the files directory hides the
		// bundled asset of the same name. For example, a.plist present in both yields only its
		// file URI.
		HashSet<String> registered = new HashSet<String>();

		// List assets saved in the internal files directory.
		String bundleDirectory = resourcePathProvider.getFilesPath(null);
		// A missing directory or a listing error ends this scan with what was found so far, and
		// the asset scan still runs.
		try {
			File files = new File(context.getFilesDir(), bundleDirectory);
			if (files != null && files.isDirectory()) {
				File[] listing = files.listFiles();
				for (File f : listing) {
					String filename = f.getName();
					if (filename != null && filename.endsWith(suffix) && registered.contains(filename) == false) {
						registered.add(filename);
						ret.add(Uri.fromFile(f).toString());
					}
				}
			}
		} catch (Exception e) {}
		
		// List assets in the bundle.
		bundleDirectory = resourcePathProvider.getAssetsPath(null);
		try {
			// The suffix test is a plain case-sensitive endsWith, so an empty suffix matches every
			// name.
			String[] files = context.getAssets().list(bundleDirectory);
			for (String f : files) {
				if (f != null && f.endsWith(suffix) && registered.contains(f) == false) {
					registered.add(f);
					ret.add(Uri.parse("file:///android_asset/" + bundleDirectory + "/" + f).toString());
				}
			}
		} catch (IOException e) {}
		
		return ret;
	}

	
	/**
	 * Returns an open stream that the caller must close, preferring the files directory over the
	 * bundled assets. Returns null when neither source opens.
	 */
	public InputStream openStream(String path, Context context) {
		InputStream stream = null;
		
		// First, look for files on the internally saved directory.
		File f = FileBitmapUtils.getFile(resourcePathProvider.getFilesPath(path), context);
		if (f.exists()) {
			try {
				stream = new BufferedInputStream(new FileInputStream(f));
			} catch (FileNotFoundException e) {}
		}
		
		// Then look for assets in the bundle.
		if (stream != null) {
			return stream;
		} else {
			path = resourcePathProvider.getAssetsPath(path);
			try {
				stream = context.getAssets().open(path);
			} catch (IOException e) {}
		}
		
		return stream;
	}
	
	/**
	 * Deletes the stored session cookie, then rebuilds the cookie handler so that the in-memory
	 * store loses the cookie too.
	 */
	public void resetSession() {
		persistentStorage.remove("wixSession", StorageScope.Shared);
		syncCookies();
	}
	
	public void syncCookies() {
		// The session URL is read from the app config under topology, then the login entry, then
		// the current environment key, then url.
		final String sessionUrl = (String)ValueParser.getNested(AppConfig.getInstance().getConfig(), new String[] { "topology", "wixLogin", TopologyHelper.getEnvironmentKey(AppConfig.getInstance()), "url" });
		// A null store makes CookieManager use its default in-memory store, so each sync starts
		// empty apart from the restored cookie.
		CookieManager cookieManager = new SessionCookieManager(this, null, CookiePolicy.ACCEPT_ALL, sessionUrl);
		List<HttpCookie> cookies;

		String cookie = (String)persistentStorage.get("wixSession", String.class, StorageScope.Shared);

		if (cookie != null) {
			// The stored value is a whole Set-Cookie header, as SessionCookieManager saves it.
			// Every cookie parsed from it is filed under the session URL.
			cookies = HttpCookie.parse(cookie);
			URI uri = URI.create(sessionUrl);
			for (HttpCookie c : cookies) {
				cookieManager.getCookieStore().add(uri, c);
			}
		}
		
		// Installs the manager for the whole process. HttpURLConnection, and with it HurlStack,
		// consults this default handler.
		CookieHandler.setDefault(cookieManager);
	}
	
	/**
	 * Relies on the default handler being a CookieManager, as syncCookies installs one. Returns
	 * true only when that store holds an unexpired session cookie.
	 */
	public boolean hasSession() {
		CookieManager manager = (CookieManager)CookieHandler.getDefault();
		List<HttpCookie> cookies = manager.getCookieStore().getCookies();
		for (HttpCookie cookie : cookies) {
			if (cookie.getName().equals("wixSession") && cookie.hasExpired() == false) {
				return true;
			}
		}
		
		return false;
	}
	
	public synchronized AssetImageLoader getImageLoader() {
		// The queue must exist first, because the image loader is built directly on the
		// requestQueue field.
		getRequestQueue();
		if (imageLoader == null) {
			if (imageCache == null) {
				imageCache = new BitmapLruCache();
			}
			imageLoader = new AssetImageLoader(requestQueue, imageCache);
		}
		return imageLoader;
	}
	
}
