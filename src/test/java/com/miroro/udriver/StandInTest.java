package com.miroro.udriver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dispatch.DispatchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Base of the tests that run the app against the dispatch stand-in, started afresh for each test
 * on the app's default ports.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    protected DispatchServer server;
    protected TMobile app;

    @Before
    public void startStandIn() throws IOException {
        restart(data -> { });
        app = (TMobile) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopStandIn() throws IOException {
        server.close();
    }

    /** Starts the stand-in again with its data file changed; the app connects again. */
    protected void restart(Consumer<JsonObject> change) throws IOException {
        if (server != null) {
            server.close();
        }
        JsonObject data = JsonParser.parseString(Files.readString(Paths.get("stubs/dispatch/data.json"))).getAsJsonObject();
        change.accept(data);
        server = new DispatchServer(data, 9100, 9101);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); System.nanoTime() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    /** The next message of that type that the stand-in receives, skipping others. */
    protected JsonObject request(int type) throws InterruptedException {
        return received(message -> message.has("type") && message.get("type").getAsInt() == type);
    }

    protected JsonObject received(Predicate<JsonObject> wanted) throws InterruptedException {
        JsonObject[] found = new JsonObject[1];
        waitFor(() -> {
            for (JsonObject message; (message = server.received.poll()) != null; ) {
                if (wanted.test(message)) {
                    found[0] = message;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
