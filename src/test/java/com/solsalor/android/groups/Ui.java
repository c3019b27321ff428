package com.solsalor.android.groups;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.solsalor.android.R;
import com.solsalor.android.adapters.MultipleSelectionAdapter;
import com.solsalor.android.TestServer;
import com.solsalor.android.Windows;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.fragments.GroupsFragment;
import com.solsalor.stubserver.Seed;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** What the group tests share: the seeded people, reading and tapping a screen as a user does, popups. */
public final class Ui {
    static final String OWNER_ID = "b1000000-0000-4000-8000-000000000001";

    private Ui() {
    }

    /** Logs in one of the seeded group people by name: owner, admin, member, requester, banned, newcomer. */
    static void logIn(String who) throws Exception {
        TestServer.logIn(who + "@groups.example", who + "123");
    }

    /** MainActivity on its groups tab (tab 1), once the first answer has landed. */
    static GroupsFragment myGroups() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) main.findViewById(R.id.bottom_navigation)).getChildAt(1).performClick();
        TestServer.waitUntil("my groups", () -> main.currentFragment instanceof GroupsFragment && main.currentFragment.getView() != null
                && !((SwipeRefreshLayout) main.currentFragment.getView().findViewById(R.id.swipe)).isRefreshing());
        return (GroupsFragment) main.currentFragment;
    }

    /** The next activity the screen started, built and shown. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        TestServer.waitUntil("a started activity", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return (T) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** The activity class the screen started next (consumed), or null. */
    public static String started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    /** Lays out a list so its rows are bound, as on a 480x800 screen. */
    static RecyclerView laidOut(View root, int id) {
        return laidOut((RecyclerView) root.findViewById(id));
    }

    /** The visible texts under v, one per line. */
    public static String texts(View v) {
        return Windows.texts(v);
    }

    /** Taps the first visible view under root showing the text (or its nearest clickable parent). */
    public static void tap(View root, String text) {
        Windows.tapText(root, text);
    }

    /** Lets a frame pass (layout, global-layout listeners), as the screen would before a user touches it. */
    public static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Types into the text field of a TextInputLayout. */
    static void type(View root, int layoutId, String text) {
        ((TextInputLayout) root.findViewById(layoutId)).getEditText().setText(text);
    }

    /** Taps a picker field (a CustomTextInputLayout whose text field opens a chooser). */
    static void tapField(View root, int layoutId) {
        frame();
        ((TextInputLayout) root.findViewById(layoutId)).getEditText().performClick();
    }

    /** A PNG in a gallery folder (padded to the given size), handed over as a gallery would. */
    static Uri picture(String name, int size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gallery/" + name);
        file.getParentFile().mkdirs();
        byte[] png = Seed.png();
        java.nio.file.Files.write(file.toPath(), java.util.Arrays.copyOf(png, Math.max(size, png.length)));
        Uri uri = Uri.fromFile(file);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new java.io.FileInputStream(file);
            } catch (java.io.FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }

    /** Answers the activity's latest request for a result. */
    static Intent answer(Activity activity, Intent data) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        frame();
        return request;
    }

    /** Taps the row showing the text in a popup's list (scrolled to it, as a user would). */
    static void tapRow(RecyclerView rv, String text) {
        java.util.List<?> items = ((com.solsalor.android.adapters.BaseCardAdapter<?>) rv.getAdapter()).items;
        for (int i = 0; i < items.size(); i++)
            if (((MultipleSelectionAdapter.SelectableItem) items.get(i)).title.equals(text)) {
                rv.scrollToPosition(i);
                laidOut(rv);
                tap(rv, text);
                return;
            }
        throw new AssertionError("no row " + text);
    }

    static RecyclerView laidOut(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv;
    }

    /** The latest popup window shown (message bar, confirmation, share sheet ...). */
    public static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The texts of the latest popup. */
    public static String popupText() {
        PopupWindow p = popup();
        return p == null ? "" : texts(p.getContentView());
    }

    /** Waits until the latest popup shows the text. */
    public static void waitPopup(String text) throws Exception {
        try {
            TestServer.waitUntil("a popup saying " + text, () -> popupText().contains(text));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; the latest popup shows: " + popupText());
        }
    }
}
