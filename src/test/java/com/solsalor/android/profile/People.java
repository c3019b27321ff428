package com.solsalor.android.profile;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.solsalor.android.ServerTest;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.InitActivity;
import com.solsalor.stubserver.Store;
import com.solsalor.stubserver.StubServer;


import org.robolectric.Robolectric;

import static com.solsalor.android.Windows.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The people of the profile tests on the stub server: alice (public, unverified, two badges), bob
 * (public), carol (private) and dave, whose follow request to alice waits. Plus a look at the
 * texts of every window shown (popups included).
 */
abstract class People extends ServerTest {
    static final String ALICE = "a11ce000-0000-4000-8000-000000000001", BOB = "b0b00000-0000-4000-8000-000000000002",
            CAROL = "ca201000-0000-4000-8000-000000000003", DAVE = "da7e0000-0000-4000-8000-000000000004";

    People() {
        super(People::seed);
    }

    static void seed(StubServer server) {
        user(server, ALICE, "alice", "public", false);
        user(server, BOB, "bob", "public", true);
        user(server, CAROL, "carol", "private", true);
        user(server, DAVE, "dave", "public", true);
        follow(server, DAVE, ALICE, "pending");
        for (String badge : new String[]{"badge-welcome", "badge-maker"}) {
            JsonObject ub = new JsonObject();
            ub.addProperty("user_id", ALICE);
            ub.addProperty("badge_id", badge);
            server.store.add("user_badge", ub);
        }
    }

    static JsonObject user(StubServer server, String id, String nick, String privacy, boolean verified) {
        JsonObject u = new JsonObject();
        u.addProperty("id", id);
        u.addProperty("email", nick + "@mail.example");
        u.addProperty("password", nick + "pass1");
        u.addProperty("nick", nick);
        u.addProperty("name", nick.substring(0, 1).toUpperCase() + nick.substring(1));
        u.addProperty("description", "I am " + nick);
        u.addProperty("profile_privacy", privacy);
        u.addProperty("email_verified", verified);
        u.addProperty("terms_accepted", true);
        u.addProperty("level", "epic");
        u.addProperty("reputation", 7);
        return server.store.add("user", u);
    }

    static JsonObject follow(StubServer server, String from, String to, String status) {
        JsonObject f = new JsonObject();
        f.addProperty("user_id", from);
        f.addProperty("target_id", to);
        f.addProperty("status", status);
        return server.store.add("follow", f);
    }

    static String status(StubServer server, String from, String to) {
        return Store.str(server.store.first("follow", "user_id", from, "target_id", to), "status");
    }

    /**
     * Logs the nick in by the app's own request (saving the user as LoginActivity does), then starts
     * the app: InitActivity loads the config and hands over to MainActivity; returns that intent.
     */
    static Intent logIn(String nick) throws Exception {
        assertEquals("logged in as " + nick, TestServer.logIn(nick + "@mail.example", nick + "pass1"));
        InitActivity init = Robolectric.buildActivity(InitActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        TestServer.waitUntil("the config", init::isFinishing);
        return shadowOf(init).getNextStartedActivity();
    }
}
