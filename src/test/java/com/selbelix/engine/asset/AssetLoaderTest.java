/*
 * Tests how AssetLoader resolves a name to a downloaded file or a bundled asset, fetches plists
 * and images from the stub server, caches images in memory and keeps the session cookie. Callbacks
 * append what they receive to results, and each test uses await to wait until the list reaches the
 * expected size. The loader is a singleton shared by all tests, so @After deletes the downloaded
 * config and resets the session.
 */
package com.selbelix.engine.asset;

import com.selbelix.engine.EngineTestCase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.android.volley.VolleyError;

import com.selbelix.engine.core.PersistentStorageFactory;
import com.selbelix.engine.core.providers.PersistentStorageProvider.StorageScope;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.CookieHandler;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import stubserver.StubServer;

public class AssetLoaderTest extends EngineTestCase {

    /**
     * Base url of the stub server's file folder; AssetImageViewTest uses it as well.
     */
    static final String FILES = "http://localhost:18089/files/";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AssetLoader loader = AssetLoader.getInstance();
    private final List<Object> results = new ArrayList<Object>();

    @After
    public void dropDownloads() {
        new File(app.getFilesDir(), "bundle/config.plist").delete();
        loader.resetSession();
    }

    /**
     * Adds either the bitmap or the error to results in arrival order, so a test can count
     * replies.
     */
    private BitmapCallback recorder() {
        return new BitmapCallback() {
            public void onBitmapReady(Bitmap bitmap, Object tag) { results.add(bitmap); }
            public void onError(Throwable error, Object tag) { results.add(error); }
        };
    }

    @Test
    public void aDownloadedFileWinsOverTheBundledAsset() throws Exception {
        // A bare name resolves to the bundled app asset, and text after a second question mark is
        // dropped: "w=10&h=5?x" yields h=5, not "5?x". A name made only of question marks gives
        // null.
        assertEquals("file:///android_asset/app/config.plist", loader.resolveUri("config.plist?v=2?x", app).buildUpon().clearQuery().build().toString());
        assertEquals("10", loader.resolveUri("config.plist?w=10&h=5?x", app).getQueryParameter("w"));
        assertEquals("5", loader.resolveUri("config.plist?w=10&h=5?x", app).getQueryParameter("h"));
        assertNull(loader.resolveUri("???", app));
        // With no download present, openStream reads the bundled file, which holds appInstanceId.
        String bundled = new String(loader.openStream("config.plist", app).readAllBytes(), "UTF-8");
        assertTrue(bundled.contains("appInstanceId"));

        File downloaded = new File(app.getFilesDir(), "bundle/config.plist");
        downloaded.getParentFile().mkdirs();
        Files.write(downloaded.toPath(), "downloaded".getBytes("UTF-8"));
        // Once the file exists under filesDir/bundle, resolveUri returns its path with the query
        // kept, and openStream reads the new content; a name found in neither place gives a null
        // stream.
        assertEquals(downloaded.getPath(), loader.resolveUri("config.plist?v=2", app).getPath());
        assertEquals("v=2", loader.resolveUri("config.plist?v=2", app).getQuery());
        assertEquals("downloaded", new String(loader.openStream("config.plist", app).readAllBytes(), "UTF-8"));
        assertNull(loader.openStream("missing.plist", app));

        // Only names with the suffix are listed. The bundled config.plist is missing from the
        // list, so the download replaces the asset of the same name, and it comes first.
        List<String> plists = loader.listAssets(".plist", app);
        assertEquals(Arrays.asList("file://" + downloaded.getPath(), "file:///android_asset/app/currencyformats.plist"), plists);
    }

    @Test
    public void fetchStreamHandsTheParsedListOrTheFailureToItsListener() throws Exception {
        // Each reply adds two entries, the config or the error followed by the tag, which is why
        // the waits count in twos.
        ConfigCallback listener = new ConfigCallback() {
            public void onConfigLoaded(HashMap<String, Object> config, Object tag) { results.add(config); results.add(tag); }
            public void onConfigFailed(Throwable error, Object tag) { results.add(error); results.add(tag); }
        };
        loader.fetchStream(FILES + "remote.plist", AssetLoader.CachePolicy.Cache, listener, 1);
        await(() -> results.size() == 2);
        HashMap<?, ?> config = (HashMap<?, ?>) results.get(0);
        assertEquals("Remote", config.get("title"));
        // The plist array comes back as a list holding an integer, a boolean and a double.
        assertEquals(Arrays.asList(1, true, 2.5), config.get("items"));
        assertEquals(1, results.get(1));

        loader.fetchStream(FILES + "missing.plist", AssetLoader.CachePolicy.Cache, listener, 2);
        await(() -> results.size() == 4);
        // A missing file reaches onConfigFailed as a VolleyError, still with its tag.
        assertTrue(results.get(2) instanceof VolleyError);
        assertEquals(2, results.get(3));
    }

    @Test
    public void requestImageUsesTheMemoryCacheUnlessNoCacheOrCleared() throws Exception {
        String url = FILES + "logo.png";
        // The cache is emptied and the request log cleared so that the server counts below start
        // from zero.
        loader.clearCaches(true);
        StubServer.clearRequests();
        loader.requestImage(url, recorder(), "t", 0, 0);
        await(() -> results.size() == 1);
        assertTrue(results.get(0) instanceof Bitmap);
        // The second call is answered from the memory cache at once: results has two entries
        // without any wait, and the server has seen one request.
        loader.requestImage(url, recorder(), "t", 0, 0);
        assertEquals(2, results.size());
        assertEquals(1, StubServer.requests("/files/logo.png").size());

        // The trailing false skips the cache, and clearCaches(true) empties it, so each of these
        // calls reaches the server again.
        loader.requestImage(url, recorder(), "t", 0, 0, false);
        await(() -> results.size() == 3);
        assertEquals(2, StubServer.requests("/files/logo.png").size());
        loader.clearCaches(true);
        loader.requestImage(url, recorder(), "t", 0, 0);
        await(() -> results.size() == 4);
        assertEquals(3, StubServer.requests("/files/logo.png").size());

        // an escaped url is requested as it is; its error status reaches the callback
        loader.requestImage(FILES + "missing%20logo.png", recorder(), "t", 0, 0);
        await(() -> results.size() == 5);
        assertTrue(results.get(4) instanceof VolleyError);
        // The stub server records the decoded path.
        assertEquals(1, StubServer.requests("/files/missing logo.png").size());
    }

    @Test
    public void aPostProcessorGetsTheBitmapAndHandsOnItsOwn() throws Exception {
        final Bitmap processed = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // The post processor receives the downloaded bitmap and the callback. The recorder gets
        // only what the processor passes on, so results holds the tag and then the processed
        // bitmap.
        loader.requestImage(FILES + "logo.png", recorder(), "t", 0, 0, (bitmap, callback, tag) -> {
            results.add(tag);
            callback.onBitmapReady(processed, "processed");
        });
        await(() -> results.size() == 2);
        assertEquals(Arrays.asList("t", processed), results);
    }

    @Test
    public void theSessionCookieFromTheLoginUrlIsKeptAndRestored() throws Exception {
        String login = "http://localhost:18089/wixLogin";
        // After syncCookies, cookies set through the default CookieHandler reach the loader. A
        // session cookie set for a url other than the login url is not stored.
        loader.syncCookies();
        CookieHandler.getDefault().put(URI.create(FILES), Collections.singletonMap("Set-Cookie", Arrays.asList("wixSession=other")));
        assertNull(PersistentStorageFactory.getInstance().get("wixSession", String.class, StorageScope.Shared));

        // From the login url the session cookie is stored in shared storage, even among other
        // cookies and with attributes.
        CookieHandler.getDefault().put(URI.create(login), Collections.singletonMap("Set-Cookie", Arrays.asList("a=1", "wixSession=s1; Path=/")));
        assertNotNull(PersistentStorageFactory.getInstance().get("wixSession", String.class, StorageScope.Shared));
        // The default handler is replaced with a new CookieManager; after syncing again the loader
        // still reports a session.
        CookieHandler.setDefault(new java.net.CookieManager());
        loader.syncCookies();
        assertTrue(loader.hasSession());

        // resetSession clears the session flag and the stored cookie alike.
        loader.resetSession();
        assertFalse(loader.hasSession());
        assertNull(PersistentStorageFactory.getInstance().get("wixSession", String.class, StorageScope.Shared));
    }
}
