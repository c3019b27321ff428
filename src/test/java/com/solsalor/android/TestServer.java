package com.solsalor.android;

import android.os.Looper;

import com.solsalor.android.network.ClientFactory;
import com.solsalor.stubserver.StubServer;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the job tests: the replacement server started in-process on a free port of 127.0.0.1,
 * with the host settings pointing the app at it, and a bounded wait that idles the main looper.
 */
public final class TestServer {
    private static StubServer server;

    private TestServer() {
    }

    /** A fresh server for a test; every host setting points at it, and the app's HTTP client is new. */
    public static StubServer start() throws Exception {
        stop();
        Field client = ClientFactory.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(null, null);
        server = StubServer.start(0);
        for (String host : new String[]{"solsalor.api", "solsalor.viewer", "solsalor.relay", "solsalor.thingiverse"})
            System.setProperty(host, server.baseUrl);
        return server;
    }

    public static void stop() {
        if (server != null)
            server.stop();
        server = null;
    }

    /** Idles the main looper until the condition holds, failing after ten seconds. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call()))
                return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
