/*
 * Follows the push registration that AppDelegate.configureEngine starts: the device token is
 * fetched, sent to the stub server's notifications registrations path, the installation id is
 * stored, and topic lists are sent once that id exists. The static helpers read shared storage,
 * run the main looper for a while, and filter recorded requests by path. registered() waits for
 * the stored installation id, which marks the start's registration as done. Later starts are
 * simulated by calling configureEngine again.
 */
package com.selbelix.engine.general;

import com.selbelix.engine.EngineTestCase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.selbelix.engine.core.AppConfig;
import com.selbelix.engine.core.PersistentStorageFactory;
import com.selbelix.engine.core.providers.PersistentStorageProvider.StorageScope;
import com.selbelix.engine.helpers.PushRegistrar;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** Push registration as the app's start runs it against the stub server's notifications endpoint. */
public class PushRegistrationTest extends EngineTestCase {

    /**
     * Keys ending in "Version" are stored as Integer and the others as String; the read must ask
     * for the matching type.
     */
    static Object stored(String key) {
        return PersistentStorageFactory.getInstance().get(key, key.endsWith("Version") ? Integer.class : String.class, StorageScope.Shared);
    }

    /**
     * Three rounds of a 150 ms sleep followed by idling the main looper give background work time
     * to post back and run. It is used where a test checks that nothing was sent, since there is
     * no event to wait for.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            Thread.sleep(150);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * sent("") is used below to check that nothing reached the notifications endpoint.
     */
    static List<StubServer.Recorded> sent(String what) {
        return StubServer.requests("/notifications/" + what);
    }

    /** The registration that the start sent, once its installation id is stored. */
    static StubServer.Recorded registered() throws Exception {
        await(() -> stored("MnsInstallationId") != null);
        List<StubServer.Recorded> sent = sent("registrations");
        // The last registration is returned, since a test may cause more than one.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void firstStartRegistersTheTokenAndStoresTheInstallationId() throws Exception {
        StubServer.Recorded registration = registered();
        String token = (String) stored("GcmRegistrationId");
        // The token begins with the prefix asserted here, and GcmRegIdAppVersion holds version 1
        // next to it.
        assertTrue(token.startsWith("418204926653:"));
        assertEquals(1, stored("GcmRegIdAppVersion"));
        assertEquals("app-instance-id=1b4e28ba-2fa1-11d2-883f-0016d3cca427&version=1.0.0&app-service-type=standalone", registration.query);
        assertEquals(token, new JSONObject(registration.body).getString("registrationId"));
        // The stub server keeps the token under the returned installation id.
        assertEquals(token, StubServer.installations.get(stored("MnsInstallationId")));
    }

    @Test
    public void laterStartReusesTheStoredIdUnlessTheVersionChanged() throws Exception {
        registered();
        String token = (String) stored("GcmRegistrationId");
        StubServer.clearRequests();
        // A second start with the same app version sends the stored token again instead of
        // fetching a new one.
        AppDelegate.getInstance().configureEngine();
        await(() -> !sent("registrations").isEmpty());
        assertEquals(token, new JSONObject(sent("registrations").get(0).body).getString("registrationId"));
        assertEquals(token, stored("GcmRegistrationId"));

        // Storing version 0, which differs from the current 1, makes the next start fetch a new
        // token, send it and write version 1 again.
        PersistentStorageFactory.getInstance().put(0, "GcmRegIdAppVersion", Integer.class, StorageScope.Shared);
        StubServer.clearRequests();
        AppDelegate.getInstance().configureEngine();
        await(() -> !sent("registrations").isEmpty());
        String fresh = (String) stored("GcmRegistrationId");
        assertNotEquals(token, fresh);
        assertEquals(fresh, new JSONObject(sent("registrations").get(0).body).getString("registrationId"));
        assertEquals(1, stored("GcmRegIdAppVersion"));
    }

    @Test
    public void topicsGoOutOnlyWithAnInstallationId() throws Exception {
        // Topics asked for before an installation id exists are dropped: even after registration
        // finishes and the looper has run, nothing goes to the topics path.
        PushRegistrar.getInstance().registerTopics(Collections.singletonList("early"));
        registered();
        settle();
        assertTrue(sent("topics").isEmpty());

        PushRegistrar.getInstance().registerTopics(Arrays.asList("shop", "blog"));
        await(() -> !sent("topics").isEmpty());
        // After the id is stored, the body carries that id and the app names in the order given.
        JSONObject body = new JSONObject(sent("topics").get(0).body);
        assertEquals(stored("MnsInstallationId"), body.getString("installationId"));
        assertEquals("[\"shop\",\"blog\"]", body.getJSONArray("apps").toString());
        assertEquals("[\"shop\",\"blog\"]", StubServer.topics.get(stored("MnsInstallationId")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void previewAndMissingPlayServicesSendNothing() throws Exception {
        registered();
        // The token is removed, and preview mode is set with its own instance id and endpoint;
        // configureEngine then sends nothing and stores no token.
        PersistentStorageFactory.getInstance().remove("GcmRegistrationId", StorageScope.Shared);
        StubServer.clearRequests();
        Map<String, Object> config = AppConfig.getInstance().getConfiguration();
        config.put("appMode", "preview");
        config.put("appInstanceId", "preview-app");
        Map<String, Object> notifications = (Map<String, Object>) ((Map<String, Object>) config.get("topology")).get("notifications");
        ((Map<String, Object>) notifications.get("production")).put("url", "http://localhost:18089/notifications/preview");
        AppDelegate.getInstance().configureEngine();
        settle();
        assertTrue(sent("").isEmpty());
        assertNull(stored("GcmRegistrationId"));
        // the preview's settings are kept: topics go to its endpoint
        PushRegistrar.getInstance().registerTopics(Collections.singletonList("shop"));
        await(() -> !sent("preview/topics").isEmpty());
        // The query starts with the preview instance id.
        assertTrue(sent("preview/topics").get(0).query.startsWith("app-instance-id=preview-app&"));

        config.put("appMode", "live");
        StubServer.clearRequests();
        // In live mode with Play Services reported unavailable nothing is sent either; the finally
        // block makes them available again for the tests that follow.
        GooglePlayServicesUtil.setAvailable(false);
        try {
            AppDelegate.getInstance().configureEngine();
            settle();
        } finally {
            GooglePlayServicesUtil.setAvailable(true);
        }
        assertTrue(sent("").isEmpty());
        assertNull(stored("GcmRegistrationId"));
    }
}
