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
        for (View root : windows()) sb.append(shownTexts(layOut(root)));
        return sb.toString();
    }

    /** The texts shown in one activity's window. */
    public static String shown(Activity a) {
        return shownTexts(layOut(a.getWindow().getDecorView()));
    }

    /** Whether a window shows a text that contains this one. */
    public static boolean shows(String text) {
        return shown().contains(text);
    }

    /** Lays the view's window out as on a 480x800 screen, so lists bind their rows; returns its root. */
    public static View layOut(View v) {
        View root = v.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return root;
    }

    /** The visible texts under the view, one per line ("" for none). */
    public static String texts(View v) {
        if (v == null || v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** The texts under the view while it shows in a window ("" when it does not). */
    private static String shownTexts(View v) {
        return v.isShown() ? texts(v) : "";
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

    /** The first shown text view under v holding exactly this text, or null. */
    public static View find(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    public static void tap(int id) {
        find(id).performClick();
    }

    /** Taps the newest shown text that contains this one (or its nearest clickable parent). */
    public static void tapText(String text) {
        shown();
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--)
            if (roots.get(i).isShown() && withText(roots.get(i), text) != null) {
                tapText(roots.get(i), text);
                return;
            }
        throw new AssertionError("no text shown: " + text + " in\n" + shown());
    }

    /** Taps the first visible text under the root that contains this one (or its nearest clickable parent). */
    public static void tapText(View root, String text) {
        View v = withText(root, text);
        if (v == null) throw new AssertionError("no view shows " + text + " in\n" + texts(root));
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    /** The first visible text view under v that contains this text, or null. */
    public static View withText(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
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
        return p != null && p.isShowing() ? shownTexts(p.getContentView()) : "";
    }

    public static void waitPopup(String text) throws Exception {
        TestServer.waitUntil("a popup saying " + text, () -> popupText().contains(text));
    }

    /** Taps the latest popup's view with this id (its confirm or next button). */
    public static void tapPopup(int id) {
        popup().getContentView().findViewById(id).performClick();
    }
}
