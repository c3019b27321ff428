package com.solsalor.android.printable;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solsalor.android.R;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.PrintableItemActivity;
import com.solsalor.android.network.api.ConfigApi;
import com.solsalor.stubserver.StubServer;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static com.solsalor.android.Windows.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the 3D model tests share: the seeded users piper (A: cloud STLs vase.stl, compressed, and
 * base.stl; the item "Spiral vase"), boris (B: "Wall hook", no share link) and cora (C: storage
 * nearly full), screens opened as the app opens them, and the texts of every window shown.
 */
final class Models {
    static final String A = "a1600000-0000-4000-8000-00000000000a", B = "a1600000-0000-4000-8000-00000000000b";
    static final String VASE = "pi-vase", HOOK = "pi-hook";

    private Models() {
    }

    /** A fresh server whose "Spiral vase" has 5 likes, with the config the start saves. */
    static StubServer start() throws Exception {
        StubServer server = TestServer.start();
        for (String u : new String[]{"e1000000-0000-4000-8000-000000000001", "e1000000-0000-4000-8000-000000000002",
                "e1000000-0000-4000-8000-000000000003", "e1000000-0000-4000-8000-000000000004", "d1000000-0000-4000-8000-0000000000a1"}) {
            JsonObject like = new JsonObject();
            like.addProperty("user_id", u);
            like.addProperty("receiver_id", VASE);
            like.addProperty("receiver_type", "printable_item");
            server.store.add("like", like);
        }
        ConfigApi.saveConfig(RuntimeEnvironment.getApplication(), server.store.config.toString());
        return server;
    }

    static void logIn(String nick) throws Exception {
        assertEquals("logged in as " + nick, TestServer.logIn(nick + "@models.example", nick.equals("cora") ? "cora1234" : nick + "123"));
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The item screen as its callers start it, once it shows the item's title. */
    static PrintableItemActivity screen(String id, PrintableItemActivity.ItemPage page, String title) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrintableItemActivity.class).putExtra("printable_item_id", id).putExtra("material_page", page);
        PrintableItemActivity a = open(PrintableItemActivity.class, intent);
        if (title != null) TestServer.waitUntil(title, () -> title.equals(((TextView) a.findViewById(R.id.titleItemView)).getText().toString()));
        return a;
    }

    /** The activity the screen started next (consumed), waited for. */
    static Intent next(Activity from) throws Exception {
        TestServer.waitUntil("a started activity", () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    static void waitShown(String text) throws Exception {
        TestServer.waitUntil(text, () -> shown().contains(text));
    }
}
