/*
 * Starts InitActivity with the launcher intent, waits until it finishes and returns the intent of
 * the screen it started next. Without login_required in config it goes to MainActivity. With
 * login_required it goes to LoginActivity with from_init set, unless a login was saved first.
 */
package com.solsalor.android.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ViewFlipper;

import com.solsalor.android.R;
import com.solsalor.android.ServerTest;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.InitActivity;
import com.solsalor.android.activities.LoginActivity;
import com.solsalor.android.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher as the manifest declares it loads /config and routes on it. */
@RunWith(RobolectricTestRunner.class)
public class InitActivityTest extends ServerTest {
    private Intent launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        InitActivity activity = Robolectric.buildActivity(InitActivity.class, launcher).setup().get();
        TestServer.waitUntil("the launcher to route", activity::isFinishing);
        // The flipper is still on its first child when the launcher finishes.
        assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.main_view_flipper)).getDisplayedChild());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void freshStartRoutesOnTheConfig() throws Exception {
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());

        server.store.config.addProperty("login_required", true);
        Intent next = launch();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("from_init", false));
    }

    @Test
    public void savedLogInGoesToTheMainScreen() throws Exception {
        server.store.config.addProperty("login_required", true);
        // TestServer.logIn reports success with a message that starts with "logged in"; the saved
        // login then sends the launcher past LoginActivity.
        assertTrue(TestServer.logIn("team@solsalor.example", "solsalor1").startsWith("logged in"));
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }
}
