package com.solsalor.android.home;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solsalor.android.ServerTest;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.InitActivity;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.stubserver.Store;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The home area's tests: a fresh server, the seeded user, the app started from its launcher; and reading the screen as a user does. */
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

    /** Every window's root: the activities and the popups shown over them. */
    static List<View> roots() {
        return WindowManagerGlobal.getInstance().getWindowViews();
    }

    static boolean visible(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
            if (p.getVisibility() != View.VISIBLE) return false;
        return true;
    }

    /** The visible text views of any window whose text contains the given text. */
    static List<TextView> withText(String text) {
        List<TextView> out = new ArrayList<>();
        for (View root : roots()) collect(root, text, out);
        return out;
    }

    private static void collect(View v, String text, List<TextView> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), text, out);
    }

    static boolean shows(String text) {
        return !withText(text).isEmpty();
    }

    /** Taps the last shown view with the text (or its nearest clickable parent). */
    static void tap(String text) {
        List<TextView> views = withText(text);
        if (views.isEmpty()) throw new AssertionError("nothing shows " + text);
        View v = views.get(views.size() - 1);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    /** Lays the list out on a phone-sized screen so its cards are bound. */
    static void layOut(View view) {
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /** The card view of the list item at the position (scrolled to it). */
    static View card(RecyclerView list, int position) throws Exception {
        TestServer.waitUntil("card " + position, () -> {
            list.scrollToPosition(position);
            layOut(list);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
