package com.solsalor.android.account;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;

import com.solsalor.android.views.CustomTextInputLayout;

import static org.robolectric.Shadows.shadowOf;

/** What a user does on the account screens: typing, tapping, the screens it starts. */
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

    /** True when the screen has started an activity of this class (the started ones are taken off). */
    static boolean started(Activity screen, Class<? extends Activity> activity) {
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; )
            if (next.getComponent() != null && activity.getName().equals(next.getComponent().getClassName()))
                return true;
        return false;
    }
}
