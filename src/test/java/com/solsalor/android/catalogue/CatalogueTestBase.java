package com.solsalor.android.catalogue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solsalor.android.ServerTest;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.InitActivity;
import com.solsalor.android.activities.MainActivity;

import org.robolectric.Robolectric;

/** The catalogue tests' server and what they share: reading and tapping the windows as a user does. */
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
        View v = a.getWindow().getDecorView();
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        return v;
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

    /** The visible texts under v, one per line ("" for none). */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** The texts of every window: the activities and the popups over them. */
    static String screen() {
        StringBuilder sb = new StringBuilder();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) collect(root, sb);
        return sb.toString();
    }

    /** Taps the first visible view under root showing the text (or its nearest clickable parent). */
    static void tap(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no view shows " + text + " in\n" + texts(root));
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    /** Taps the text in the newest window showing it (a popup before the screen under it). */
    static void tap(String text) {
        java.util.List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = roots.size() - 1; i >= 0; i--)
            if (find(roots.get(i), text) != null) {
                tap(roots.get(i), text);
                return;
            }
        throw new AssertionError("nothing shows " + text + " in\n" + screen());
    }

    /** Taps the shown view with this id in the newest window that has one (a popup's row, say). */
    static void tapId(int id) {
        java.util.List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = roots.get(i).findViewById(id);
            if (v != null && v.isShown()) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("nothing shown with that id in\n" + screen());
    }

    static View find(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        return null;
    }
}
