package com.solsalor.android.printable;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solsalor.android.R;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.PrintableItemActivity;
import com.solsalor.android.network.api.ConfigApi;
import com.solsalor.stubserver.StubServer;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

    /** Every text shown in a window (activities and popups), laid out as on a 480x800 screen. */
    static String shown() {
        StringBuilder sb = new StringBuilder();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            texts(root, sb);
        }
        return sb.toString();
    }

    /** The texts shown in one activity's window. */
    static String shown(Activity a) {
        shown();
        StringBuilder sb = new StringBuilder();
        texts(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    static void waitShown(String text) throws Exception {
        TestServer.waitUntil(text, () -> shown().contains(text));
    }

    private static void texts(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    /** The shown view with this id in the newest window that has one. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(int id) {
        shown();
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = roots.get(i).findViewById(id);
            if (v != null && v.isShown()) return (T) v;
        }
        throw new AssertionError("nothing shown with that id in\n" + shown());
    }

    /** The count an ImageBadgeView (a heart, a comment icon) shows. */
    static int badge(View view) throws Exception {
        java.lang.reflect.Field value = ru.nikartm.support.ImageBadgeView.class.getDeclaredField("badgeValue");
        value.setAccessible(true);
        return value.getInt(view);
    }

    /** Taps the newest shown text that contains this one (or its nearest clickable parent). */
    static void tapText(String text) {
        shown();
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = withText(roots.get(i), text);
            if (v != null) {
                while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no text shown: " + text + " in\n" + shown());
    }

    private static View withText(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
