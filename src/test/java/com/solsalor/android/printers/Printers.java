/*
 * Shared helpers for the printer tests, most of which forward to Ui or TestServer. A test calls
 * start first to get a StubServer with Rita logged in, then tab to open MainActivity on its
 * printers tab. It then uses the helpers to read the printer cards, fetch a printer through the
 * app's own PrinterApi, answer result requests, fill or read text fields, pick rows in popups and
 * copy stored server records. Several helpers call frame after acting so that posted UI work runs
 * before the test checks anything.
 */
package com.solsalor.android.printers;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solsalor.android.R;
import com.solsalor.android.TestServer;
import com.solsalor.android.groups.Ui;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.adapters.BaseCardAdapter;
import com.solsalor.android.adapters.MultipleSelectionAdapter;
import com.solsalor.android.fragments.UserPrintersFragment;
import com.solsalor.android.model.Printer2;
import com.solsalor.android.network.api.ConfigApi;
import com.solsalor.stubserver.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** What the printer tests share: the seeded printer owner (Rita A with an OctoPrint key, Rita B with none), screens, popups. */
final class Printers {
    static final String RITA = "e1800000-0000-4000-8000-000000000018";

    /**
     * Private constructor: the class holds only static helpers and is never instantiated.
     */
    private Printers() {
    }

    /** A fresh server, Rita logged in, the saved config, the camera allowed. */
    static StubServer start() throws Exception {
        // The server must be running before logIn, which goes through it.
        StubServer server = TestServer.start();
        TestServer.logIn("rita@printers.example", "rita123");
        // Saves the server's own config into the app, so the app reads the same config the stub
        // serves.
        ConfigApi.saveConfig(RuntimeEnvironment.getApplication(), server.store.config.toString());
        // Granting these up front lets the app's permission checks pass without a system dialog
        // stopping the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return server;
    }

    /** MainActivity on its printers tab (tab 3), once the list has loaded. */
    static UserPrintersFragment tab() throws Exception {
        // setup() runs create, start and resume, so the activity is fully shown before the tab is
        // clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) main.findViewById(R.id.bottom_navigation)).getChildAt(3).performClick();
        // Waits for three things in turn: the fragment switched, its view exists and the swipe
        // refresh has stopped. A check on the fragment type alone would return before the list
        // finished loading.
        TestServer.waitUntil("the printers tab", () -> main.currentFragment instanceof UserPrintersFragment && main.currentFragment.getView() != null
                && !((SwipeRefreshLayout) main.currentFragment.getView().findViewById(R.id.swipe)).isRefreshing());
        // Lets the adapter updates posted after loading run, so cards() sees the loaded items.
        frame();
        return (UserPrintersFragment) main.currentFragment;
    }

    /** The titles of the printer cards. */
    static List<String> cards(UserPrintersFragment f) {
        List<String> titles = new ArrayList<>();
        // With no adapter yet the result is an empty list rather than an exception; every item is
        // cast to Printer2.
        if (f.printerAdapter != null)
            for (Object p : f.printerAdapter.items) titles.add(((Printer2) p).title);
        return titles;
    }

    /** A printer as the server answers it (GET /printer/user through the app's own request). */
    static Printer2 printer(String id) throws Exception {
        // An AtomicReference holds the answer because the callback may run on another thread while
        // the test thread polls it.
        java.util.concurrent.atomic.AtomicReference<Printer2> got = new java.util.concurrent.atomic.AtomicReference<>();
        new com.solsalor.android.network.api.PrinterApi(RuntimeEnvironment.getApplication()).fetchUserPrinter(id, new com.solsalor.android.network.api.PrinterApi.UserPrinterCallback() {
            @Override
            public void onUserPrinter(Printer2 printer) {
                got.set(printer);
            }

            @Override
            public void handleError(int code, com.solsalor.android.network.ErrorMapper.ErrorType errorType) {
                // Any error answer throws with its HTTP code from inside the callback, so the
                // reference is never set by a failure.
                throw new AssertionError("GET /printer/user " + code);
            }

            @Override
            public void dismissError() {
            }
        });
        // Polls until the callback has stored a printer, so the value returned is never null.
        TestServer.waitUntil("the printer " + id, () -> got.get() != null);
        return got.get();
    }

    static <T extends Activity> T next(Activity from) throws Exception {
        return Ui.next(from);
    }

    static String started(Activity from) {
        return Ui.started(from);
    }

    /** Answers the activity's latest request for a result, checking its request code. */
    static void answer(Activity activity, int code, Intent data) {
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Only the low 16 bits are compared, because requests started from a fragment can carry
        // extra high bits; 0x10010 & 0xffff gives 16. A missing request or a different code fails
        // with the code actually seen.
        if (request == null || (request.requestCode & 0xffff) != code)
            throw new AssertionError("no request " + code + ": " + (request == null ? null : request.requestCode));
        // The answer is always RESULT_OK; frame then runs the UI work the result triggers.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        frame();
    }

    static String texts(View v) {
        return Ui.texts(v);
    }

    static void tap(View root, String text) {
        Ui.tap(root, text);
    }

    static void frame() {
        Ui.frame();
    }

    static void type(Activity a, int layoutId, String text) {
        ((TextInputLayout) a.findViewById(layoutId)).getEditText().setText(text);
    }

    /** Taps a picker field (a CustomTextInputLayout whose text field opens a chooser). */
    static void tapField(Activity a, int layoutId) {
        // The first frame lets the field get its click listener; the second lets the chooser it
        // opens appear.
        frame();
        ((TextInputLayout) a.findViewById(layoutId)).getEditText().performClick();
        frame();
    }

    static String field(Activity a, int layoutId) {
        return ((TextInputLayout) a.findViewById(layoutId)).getEditText().getText().toString();
    }

    static RecyclerView laidOut(RecyclerView rv) {
        // Measures the list at exactly 480 by 800 and lays it out, so it creates views for its
        // rows; without this it has no children and tap cannot find the row's text.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv;
    }

    /** Picks the row showing the text in the latest popup's list. */
    static void pickRow(String text) {
        // Uses the first RecyclerView found in the latest popup and matches rows by exact title,
        // taking the first match.
        RecyclerView rv = findList(popup().getContentView());
        List<?> items = ((BaseCardAdapter<?>) rv.getAdapter()).items;
        for (int i = 0; i < items.size(); i++)
            if (((MultipleSelectionAdapter.SelectableItem) items.get(i)).title.equals(text)) {
                // Scrolls before layout so the matching row falls inside the 800-pixel window that
                // gets laid out.
                rv.scrollToPosition(i);
                laidOut(rv);
                tap(rv, text);
                frame();
                return;
            }
        // Reached only when no row has that title.
        throw new AssertionError("no row " + text);
    }

    /**
     * Depth-first search in child order that returns the first RecyclerView found, or null if
     * there is none.
     */
    private static RecyclerView findList(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView rv = findList(((ViewGroup) v).getChildAt(i));
                if (rv != null) return rv;
            }
        return null;
    }

    static PopupWindow popup() {
        return Ui.popup();
    }

    static String popupText() {
        return Ui.popupText();
    }

    static void waitPopup(String text) throws Exception {
        Ui.waitPopup(text);
    }

    /** A stored record of the server, copied under its lock. */
    static JsonObject stored(StubServer server, String kind, String id) {
        // Locking on the store keeps the read consistent with the server's writes to it.
        synchronized (server.store) {
            JsonObject o = server.store.get(kind, id);
            // The deep copy means later server changes don't alter the object the test holds; an
            // absent record gives null.
            return o == null ? null : o.deepCopy();
        }
    }
}
