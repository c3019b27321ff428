package com.solsalor.android.home;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solsalor.android.ServerTest;
import com.solsalor.android.TestServer;
import com.solsalor.android.Windows;
import com.solsalor.android.activities.InitActivity;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.stubserver.Store;

import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The home area's tests: a fresh server, the seeded user, the app started from its launcher. */
abstract class HomeTestBase extends ServerTest {
    static final String ME = "5a1f0c2e-0d7b-4e3a-9c1d-2b6f8e4a7c01";
    void logIn() throws Exception {
        TestServer.logIn("team@solsalor.example", "solsalor1");
    }

    /** The launcher, then the screen it routes to, set up. */
    MainActivity launch() throws Exception {
        Activity init = Robolectric.buildActivity(InitActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        TestServer.waitUntil("the launcher to route", () -> shadowOf(init).peekNextStartedActivity() != null);
        Intent next = shadowOf(init).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** The activity a started intent names, set up. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A publication stored in a group by a user, newest of all. */
    JsonObject publication(String group, String user, String text) {
        JsonObject p = new JsonObject();
        p.addProperty("group_id", group);
        p.addProperty("user_id", user);
        p.addProperty("text", text);
        p.addProperty("allow_attachments", true);
        p.add("media", new JsonArray());
        p.add("attachments", new JsonArray());
        p.addProperty("created_at", Store.now() + server.store.all("publication").size());
        return server.store.add("publication", p);
    }

    /** The card view of the list item at the position (scrolled to it). */
    static View card(RecyclerView list, int position) throws Exception {
        TestServer.waitUntil("card " + position, () -> {
            list.scrollToPosition(position);
            Windows.layOut(list);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
