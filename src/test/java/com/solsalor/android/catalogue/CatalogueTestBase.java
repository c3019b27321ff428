package com.solsalor.android.catalogue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solsalor.android.ServerTest;
import com.solsalor.android.TestServer;
import com.solsalor.android.Windows;
import com.solsalor.android.activities.InitActivity;
import com.solsalor.android.activities.MainActivity;

import org.robolectric.Robolectric;

/** The catalogue tests' server and what they share: the screens opened as the app opens them, laid out. */
abstract class CatalogueTestBase extends ServerTest {
    static final String UMA = "d1000000-0000-4000-8000-0000000000a1", MAKER = "7c2d9e41-3b5a-4f60-8e1d-9a0b2c4d6e11";
    /** The launcher, then MainActivity as it routes there, set up. */
    static MainActivity launch() throws Exception {
        Activity init = Robolectric.buildActivity(InitActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        TestServer.waitUntil("the launcher to route", () -> shadowOf(init).peekNextStartedActivity() != null);
        return open(MainActivity.class, shadowOf(init).getNextStartedActivity());
    }

    /** The launcher once, so the app holds the server's config as on any start. */
    static void loadConfig() throws Exception {
        Activity init = Robolectric.buildActivity(InitActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        TestServer.waitUntil("the config", init::isFinishing);
    }

    /** The activity the intent names, set up. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A plain activity to start screens from, as their callers do. */
    static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The fragment of this type the activity holds (a pager page, say), or null. */
    static <T> T page(androidx.fragment.app.FragmentActivity a, Class<T> type) {
        for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The activity the screen started next (consumed), waited for. */
    static Intent next(Activity from) throws Exception {
        TestServer.waitUntil("a started activity", () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Lays the activity's window out as on a 480x800 screen, so lists bind their rows; returns its root. */
    static View layOut(Activity a) {
        return Windows.layOut(a.getWindow().getDecorView());
    }

    /** A material of the brand Sunfil stored on the server (a new id for null). */
    JsonObject material(String id, String title) {
        JsonObject m = new JsonObject();
        m.addProperty("id", id);
        m.addProperty("title", title);
        m.addProperty("type", "pla");
        m.addProperty("diameter", "175");
        m.addProperty("brand_id", "brand-sunfil");
        m.add("media", new JsonArray());
        return server.store.add("material", m);
    }
}
