package com.solsalor.android.files;

import static com.solsalor.android.Windows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.solsalor.android.TestServer;
import com.solsalor.android.Windows;
import com.solsalor.android.activities.FilesActivity;
import com.solsalor.android.model.section.Filter2;
import com.solsalor.android.network.api.ConfigApi;
import com.solsalor.android.search.SearchFragment2;
import com.solsalor.stubserver.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the cloud files tests share: the seeded user, screens reached as the app reaches them, cards, popups. */
final class Cloud {
    private Cloud() {
    }

    /** The seeded cloud user (root: cube.stl, cube.gcode; "Prints" #FF8800 with "Parts", stand.stl, stand.gcode; "Empty"), logged in, with the saved config. */
    static StubServer start(String email, String password) throws Exception {
        StubServer server = TestServer.start();
        TestServer.logIn(email, password);
        ConfigApi.saveConfig(RuntimeEnvironment.getApplication(), server.store.config.toString());
        return server;
    }

    static StubServer start() throws Exception {
        return start("cloud@files.example", "cloud123");
    }

    /** An activity started by the launch, as a plain host starts it. */
    static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** FilesActivity opened as its callers open it (ProfileFragment: NORMAL, no filters), its root list shown. */
    static FilesActivity files(SearchFragment2.SelectionMode mode, ArrayList<Filter2> filters) throws Exception {
        Activity host = host();
        FilesActivity.launch(host, mode, "", null, filters);
        FilesActivity files = next(host, FilesActivity.class);
        TestServer.waitUntil("the file list", () -> files.getSearchFragment().result != null);
        return files;
    }

    /** Builds the activity the screen started last (asserting which one). */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The card of the list on top holding this title, laid out as on a phone; null when none. */
    static View card(FilesActivity a, String title) {
        layOut(a);
        View v = a.getSearchFragment().getView() == null ? null : Windows.find(a.getSearchFragment().getView(), title);
        while (v != null && !(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    static void layOut(Activity a) {
        Windows.layOut(a.getWindow().getDecorView());
    }

    /** Waits for the card, then taps it. */
    static void tap(FilesActivity a, String title) throws Exception {
        TestServer.waitUntil("the card " + title, () -> card(a, title) != null);
        card(a, title).performClick();
    }

    static void longPress(FilesActivity a, String title) throws Exception {
        TestServer.waitUntil("the card " + title, () -> card(a, title) != null);
        card(a, title).performLongClick();
    }

    /** Opens a folder card and waits for its list. */
    static void open(FilesActivity a, String folder, String folderId) throws Exception {
        tap(a, folder);
        TestServer.waitUntil("the folder " + folder, () -> folderId.equals(a.getFolderPath()) && a.getSearchFragment().result != null);
    }

    static final String USER_ID = "c1000000-0000-4000-8000-0000000000f1";

    /** The seeded cloud user's files in a folder (null = root), by title. */
    static List<String> stored(StubServer server, String folderId) {
        List<String> titles = new ArrayList<>();
        synchronized (server.store) {
            for (JsonObject f : server.store.where("file", "user_id", USER_ID, "folder_id", folderId)) titles.add(f.get("title").getAsString());
        }
        titles.sort(null);
        return titles;
    }

    /** Like TestServer.waitUntil, but the server answers nothing while the condition is read, so a passing state is seen. */
    static void waitHolding(StubServer server, String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            synchronized (server.store) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
