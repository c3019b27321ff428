package com.solsalor.android;

import com.solsalor.stubserver.StubServer;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;

/** A test class whose every test gets a fresh replacement server holding the seed and its area's records. */
public abstract class ServerTest {
    private final Callable<StubServer> start;
    protected StubServer server;

    protected ServerTest() {
        this(server -> {
        });
    }

    protected ServerTest(Consumer<StubServer> records) {
        this(() -> {
            StubServer server = TestServer.start();
            records.accept(server);
            return server;
        });
    }

    /** Starts each test's server with an area's own starter (one that also logs a user in, say). */
    protected ServerTest(Callable<StubServer> start) {
        this.start = start;
    }

    @Before
    public void startServer() throws Exception {
        server = start.call();
    }

    @After
    public void stopServer() throws Exception {
        TestServer.stop();
    }
}
