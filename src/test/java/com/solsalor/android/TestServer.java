package com.solsalor.android;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.network.ClientFactory;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.network.api.UserRequest;
import com.solsalor.stubserver.Relay;
import com.solsalor.stubserver.StubServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Dispatcher;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
        // A fresh EventBus too: the default one keeps the earlier tests' activities subscribed and, when a test
        // ends with a post to the main thread still queued, never delivers to the main thread again.
        Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        server = StubServer.start(0);
        // no rate prompt unless a test asks for it: it lands on the home screen whenever /rate answers
        server.store.config.addProperty("rate_app_enabled", false);
        for (String host : new String[]{"solsalor.api", "solsalor.viewer", "solsalor.relay", "solsalor.thingiverse"})
            System.setProperty(host, server.baseUrl);
        System.setProperty("solsalor.relay", server.baseUrl + Relay.NSP);
        // the Wi-Fi address the LAN scan takes its block from: this machine only
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        return server;
    }

    /** Stops the server once the app's HTTP calls in flight are done, so that no late answer lands in the next test. */
    public static void stop() throws Exception {
        settle(2);
        if (server != null)
            server.stop();
        server = null;
    }

    /** Ends the screens a test opened, newest first, once the app's calls in flight are answered (their EventBus registrations go with them). */
    public static void closeAll(List<ActivityController<?>> open) throws Exception {
        settle(2);
        Collections.reverse(open);
        for (ActivityController<?> c : open)
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        open.clear();
    }

    /**
     * Idles the main looper until the app's HTTP calls in flight are done and none follows for the given rounds
     * of 20 ms (the start waits longer, for the sockets' answers), a minute at most.
     */
    public static void settle(int quietRounds) throws Exception {
        Dispatcher calls = ClientFactory.getClient(RuntimeEnvironment.getApplication()).dispatcher();
        long end = System.currentTimeMillis() + 60_000;
        for (int quiet = 0; quiet < quietRounds && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = calls.runningCallsCount() + calls.queuedCallsCount() == 0 ? quiet + 1 : 0;
        }
    }

    /**
     * Logs a user in through the app's own request, keeping the cookies and the saved user as the
     * log-in screen does; returns what happened.
     */
    public static String logIn(String email, String password) throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        Context context = RuntimeEnvironment.getApplication();
        new UserRequest(context).login(email, password, new UserRequest.UserCallback() {
            @Override
            public void onUserLoaded(UserProfile user) {
                UserApi.saveUser(context, new Gson().toJson(user));
                result.set("logged in as " + user.nick);
            }

            @Override
            public void handleError(int code, ErrorMapper.ErrorType errorType) {
                result.set("log-in failed: " + code + " " + errorType);
            }

            @Override
            public void dismissError() {
            }
        });
        waitUntil("the log-in", () -> result.get() != null);
        return result.get();
    }

    /** Makes a seeded user a subscriber: billing never answers paid, so only a test gives one. */
    public static void subscribe(StubServer server, String email) {
        JsonObject sub = new JsonObject();
        sub.addProperty("status", "active");
        sub.addProperty("plan_id", "plan-month");
        sub.addProperty("expiration_date", 2000000000L);
        server.store.first("user", "email", email).add("subscription", sub);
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
