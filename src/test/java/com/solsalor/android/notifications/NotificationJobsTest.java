package com.solsalor.android.notifications;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.InitActivity;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        TestServer.stop();
    }

    @Test
    public void explore() throws Exception {
        Activity init = Robolectric.buildActivity(InitActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        TestServer.waitUntil("main", () -> shadowOf(init).peekNextStartedActivity() != null);
        Intent next = shadowOf(init).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestServer.waitUntil("idle", () -> true);
        System.out.println("unread " + main.unreadCount);
    }
}
