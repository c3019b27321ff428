package com.solsalor.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** What the tests read and tap across every window shown (activities, dialogs, popups), laid out as on a 480x800 screen. */
public final class Windows {
    private Windows() {
    }

    /** The root view of every window shown, the newest last. */
    public static List<View> windows() {
        return new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
    }

    /** Every text shown in a window, the oldest window first. */
    public static String shown() {
        StringBuilder sb = new StringBuilder();
        for (View root : windows()) {
            layOut(root);
            texts(root, sb);
        }
        return sb.toString();
    }

    /** The texts shown in one activity's window. */
    public static String shown(Activity a) {
        View root = a.getWindow().getDecorView();
        layOut(root);
        StringBuilder sb = new StringBuilder();
        texts(root, sb);
        return sb.toString();
    }

    private static void layOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    private static void texts(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    /** The shown view with this id in the newest window that has one. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(int id) {
        shown();
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = roots.get(i).findViewById(id);
            if (v != null && v.isShown()) return (T) v;
        }
        throw new AssertionError("nothing shown with that id in\n" + shown());
    }

    public static void tap(int id) {
        find(id).performClick();
    }

    /** Taps the newest shown text that contains this one (or its nearest clickable parent). */
    public static void tapText(String text) {
        shown();
        List<View> roots = windows();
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

    /** The count an ImageBadgeView (a heart, a comment icon) shows. */
    public static int badge(View view) throws Exception {
        java.lang.reflect.Field value = ru.nikartm.support.ImageBadgeView.class.getDeclaredField("badgeValue");
        value.setAccessible(true);
        return value.getInt(view);
    }

    /** The latest popup window (message bar, confirmation, name entry). */
    public static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The texts of the latest popup window, while it shows. */
    public static String popupText() {
        PopupWindow p = popup();
        StringBuilder sb = new StringBuilder();
        if (p != null && p.isShowing()) texts(p.getContentView(), sb);
        return sb.toString();
    }

    public static void waitPopup(String text) throws Exception {
        TestServer.waitUntil("a popup saying " + text, () -> popupText().contains(text));
    }

    /** Taps the latest popup's view with this id (its confirm or next button). */
    public static void tapPopup(int id) {
        popup().getContentView().findViewById(id).performClick();
    }
}
