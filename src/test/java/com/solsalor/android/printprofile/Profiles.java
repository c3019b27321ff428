package com.solsalor.android.printprofile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.solsalor.android.R;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.InitActivity;
import com.solsalor.android.activities.PrintProfileActivity;

import com.solsalor.android.views.CustomTextInputLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the print profile tests share: the seeded users paula (A) and quinn (B) and their profiles
 * (seed.json), screens opened as the app opens them, and the texts of every window shown.
 */
final class Profiles {
    static final String A = "f1500000-0000-4000-8000-00000000000a", B = "f1500000-0000-4000-8000-00000000000b";
    /** A's public Cura profile (PLA Blue, Sunfil Delta, a make), B's Cura one differing by three keys, A's Slic3r one, B's private one. */
    static final String A_CURA = "pp-paula-cura", B_CURA = "pp-quinn-cura", A_SLIC3R = "pp-paula-slic3r", B_PRIVATE = "pp-quinn-private";

    private static final List<ActivityController<?>> opened = new java.util.ArrayList<>();

    private Profiles() {
    }

    static void logIn(String nick) throws Exception {
        assertEquals("logged in as " + nick, TestServer.logIn(nick + "@profiles.example", nick + "123"));
    }

    /** The launcher once (the config loaded), then the activity it routes to: MainActivity's intent. */
    static Intent start(Intent launcher) throws Exception {
        InitActivity init = Robolectric.buildActivity(InitActivity.class, launcher).setup().get();
        TestServer.waitUntil("the launcher", init::isFinishing);
        return shadowOf(init).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Ends every screen the test opened, so their EventBus registrations end with the test. */
    static void closeAll() {
        for (ActivityController<?> c : opened)
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        opened.clear();
    }

    /** The print profile screen as its callers start it, once it shows the profile's title. */
    static PrintProfileActivity screen(String id, String title) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrintProfileActivity.class).putExtra("print_profile_id", id)
                .putExtra("print_profile_page", PrintProfileActivity.PrintProfilePage.INIT);
        PrintProfileActivity a = open(PrintProfileActivity.class, intent);
        if (title != null) TestServer.waitUntil(title, () -> title.equals(text(a, com.solsalor.android.R.id.titleItemView)));
        return a;
    }

    /** The activity the screen started next (consumed), waited for. */
    static Intent next(Activity from) throws Exception {
        TestServer.waitUntil("a started activity", () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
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

    /** The texts shown in one activity's window, laid out as on a 480x800 screen. */
    static String shown(Activity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        StringBuilder sb = new StringBuilder();
        texts(root, sb);
        return sb.toString();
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

    static void tap(int id) {
        find(id).performClick();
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

    static final byte[] INI = ("# generated by Slic3r 1.3.0 on 2021-03-01\nlayer_height = 0.25\nfill_density = 30%\ntemperature = 200\n"
            + "bed_temperature = 55\nfill_pattern = honeycomb\n").getBytes(StandardCharsets.UTF_8);

    /** A local file (in a temp dir) with this name and content, as a document picker hands it over. */
    static Uri file(String name, byte[] content) throws Exception {
        File f = new File(Files.createTempDirectory("picked").toFile(), name);
        Files.write(f.toPath(), content);
        return Uri.fromFile(f);
    }

    /** The text of a wizard field. */
    static String field(int id) {
        return ((CustomTextInputLayout) find(id)).getEditText().getText().toString();
    }

    /** Taps a picker field once it takes taps, picks the option in the popup and confirms. */
    static void choose(int field, String option) throws Exception {
        TestServer.waitUntil("the field", () -> ((CustomTextInputLayout) find(field)).getEditText().hasOnClickListeners());
        ((CustomTextInputLayout) find(field)).getEditText().performClick();
        tapText(option);
        tap(R.id.optionsHeader);
    }
}
