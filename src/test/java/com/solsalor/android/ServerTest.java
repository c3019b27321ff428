package com.solsalor.android;

import com.solsalor.stubserver.StubServer;

import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;

/** A test class whose every test gets a fresh replacement server holding the seed and its area's records. */
public abstract class ServerTest {
    private final Consumer<StubServer> records;
    protected StubServer server;

    protected ServerTest() {
        this(server -> {
        });
    }

    protected ServerTest(Consumer<StubServer> records) {
        this.records = records;
    }

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
        records.accept(server);
    }

    @After
    public void stopServer() {
        TestServer.stop();
    }
}
