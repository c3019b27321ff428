/*
 * Checks how the launcher routes. launchMain runs it as the home screen would and follows its
 * started intent into a set-up MainActivity, a helper other tests reuse. One test checks that the
 * link, file and notification extras reach main's intent. The other checks that a failing /config
 * keeps the launcher open on a retry button that then routes to main.
 */
package com.solsalor.android.account;

import android.content.Intent;

import com.solsalor.android.R;
import com.solsalor.android.ServerTest;
import com.solsalor.android.TestServer;
import com.solsalor.android.model.Notification;
import com.solsalor.android.activities.InitActivity;
import com.solsalor.android.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The launcher hands its extras to main; a failed /config shows the error view and retries. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends ServerTest {
    /** The launcher as the home screen starts it, and the main screen it opens. */
    static MainActivity launchMain() throws Exception {
        InitActivity init = Robolectric.buildActivity(InitActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // The launcher routes by starting the next screen and finishing, so finishing marks that
        // it has decided.
        TestServer.waitUntil("the launcher to route", init::isFinishing);
        Intent next = shadowOf(init).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Building main from the launcher's own intent keeps whatever extras the launcher passed
        // on.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    @Test
    public void savedUserGoesToMainWithTheLaunchExtras() throws Exception {
        // The config requires log-in, and the log-in below saves a user, so the launcher starts
        // with a saved user.
        server.store.config.addProperty("login_required", true);
        TestServer.logIn("maker@solsalor.example", "maker123");
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("link", server.baseUrl + "/s/u/x").putExtra("file_uri", "file:///none.stl")
                .putExtra("notification", new Notification());
        InitActivity init = Robolectric.buildActivity(InitActivity.class, launch).setup().get();
        TestServer.waitUntil("the launcher to route", init::isFinishing);
        Intent next = shadowOf(init).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.baseUrl + "/s/u/x", next.getStringExtra("link"));
        assertEquals("file:///none.stl", next.getStringExtra("file_uri"));
        assertNotNull(next.getSerializableExtra("notification"));
    }

    @Test
    public void configErrorShowsRetryThatRoutes() throws Exception {
        // Stores a 500 under "GET /config" in the server's failNext map, so the launcher's config
        // request fails.
        server.failNext.put("GET /config", 500);
        InitActivity init = Robolectric.buildActivity(InitActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        TestServer.waitUntil("the error view", () -> init.findViewById(R.id.retryBtn).isShown());
        // Still open, so the launcher stayed on the error view instead of routing.
        assertFalse(init.isFinishing());

        // The retried request must now get through and route to main.
        init.findViewById(R.id.retryBtn).performClick();
        TestServer.waitUntil("the launcher to route", init::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(init).getNextStartedActivity().getComponent().getClassName());
    }
}
