package com.miroro.udriver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dispatch.DispatchServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Runs the dispatch stand-in on the app's default ports, and waits for what the app does.
 */
public final class StandIn {
    private StandIn() {
    }

    public static DispatchServer start(Consumer<JsonObject> change) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(Paths.get("stubs/dispatch/data.json"))).getAsJsonObject();
        change.accept(data);
        return new DispatchServer(data, 9100, 9101);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); System.nanoTime() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    /** The next request of that type that the stand-in receives, skipping others. */
    public static JsonObject request(DispatchServer server, int type) throws InterruptedException {
        JsonObject[] found = new JsonObject[1];
        waitFor(() -> {
            for (JsonObject message; (message = server.received.poll()) != null; ) {
                if (message.has("type") && message.get("type").getAsInt() == type) {
                    found[0] = message;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
