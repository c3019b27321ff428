package com.solsalor.android.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.solsalor.android.views.CustomTextInputLayout;

import static org.robolectric.Shadows.shadowOf;

/** What a user does and sees on the account screens: typing, tapping, the message popups. */
final class Ui {
    private Ui() {
    }

    static void type(Activity activity, int fieldId, String text) {
        ((CustomTextInputLayout) activity.findViewById(fieldId)).getEditText().setText(text);
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The keyboard's Done key in a field. */
    static void done(Activity activity, int fieldId) {
        ((CustomTextInputLayout) activity.findViewById(fieldId)).getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Taps the shown view with this id in a popup window (not in the screen). */
    static void tapInPopup(Activity screen, int id) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            View v = root == null || root == screen.getWindow().getDecorView() ? null : root.findViewById(id);
            if (v != null && v.isShown()) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no popup shows view " + id);
    }

    /** True when the screen has started an activity of this class (the started ones are taken off). */
    static boolean started(Activity screen, Class<? extends Activity> activity) {
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; )
            if (next.getComponent() != null && activity.getName().equals(next.getComponent().getClassName()))
                return true;
        return false;
    }

    /** True when a shown window (a message popup or the screen) has a visible text containing text. */
    static boolean shows(String text) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root != null && root.isShown() && has(root, text))
                return true;
        }
        return false;
    }

    private static boolean has(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (has(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
