package com.selbelix.engine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.selbelix.engine.asset.AssetLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * What the tests of the started app share: the stub server, waiting on the main looper, and a
 * quiet engine for each test. Robolectric keeps the engine's singletons from one test to the next
 * but drops the answers that a test left pending, and Volley holds back a request for a URL while
 * an earlier one for it is unfinished.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestCase {

    @BeforeClass
    public static void startServer() throws IOException {
        StubServer.start();
    }

    /**
     * The app's start registers for push in the background and modules make requests: before and
     * after each test that work is let finish, the request queue is stopped and dropped, and what
     * it had sent is let reach the stub server, so that no test hears another's requests.
     */
    @Before
    @After
    public void quietEngine() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 500 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
            Thread.sleep(10);
        }
        RequestQueue queue = ReflectionHelpers.getField(AssetLoader.getInstance(), "requestQueue");
        if (queue != null) queue.stop();
        ReflectionHelpers.setField(AssetLoader.getInstance(), "requestQueue", null);
        ReflectionHelpers.setField(AssetLoader.getInstance(), "imageLoader", null);
        for (int i = 0, seen = -1; i < 40 && seen != StubServer.requests("").size(); i++) {
            seen = StubServer.requests("").size();
            Thread.sleep(50);
        }
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, its clock and the real one in 10 ms steps until done, 5 s at most. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
