/*
 * Robolectric tests that run the notification code against the stub server inherited from
 * ServerTest. They cover NotificationHandler's routing of each type to a screen and the server
 * lookups behind some types, DeepLinkHandler's path routing, push delivery, row selection and
 * deletion, and paging of the list. Before each test Notes logs a user in, and after it every
 * screen is closed, so each test builds its own list screen with Notes.list(). Started screens are
 * read back one at a time from the host's shadow, so each dispatch is checked before the next, and
 * a null read means nothing was started.
 */
package com.solsalor.android.notifications;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solsalor.android.R;
import com.solsalor.android.ServerTest;
import com.solsalor.android.TestServer;
import com.solsalor.android.actions.DeepLinkHandler;
import com.solsalor.android.actions.NotificationHandler;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.activities.NotificationActivity;
import com.solsalor.android.model.Notification;
import com.solsalor.android.model.UserProfile;
import com.solsalor.stubserver.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;

import static com.solsalor.android.Windows.waitPopup;
import static com.solsalor.android.notifications.Notes.ME;
import static com.solsalor.android.notifications.Notes.list;
import static com.solsalor.android.notifications.Notes.note;
import static com.solsalor.android.notifications.Notes.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the notification jobs rest on: routing by type, lookups, link parsing, push delivery, selection and paging. */
@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest extends ServerTest {
    @Before
    public void logIn() throws Exception {
        Notes.logIn();
    }

    @After
    public void closeScreens() throws Exception {
        Notes.closeAll();
    }

    /**
     * Builds a Notification as one arrives from the server, by turning a JsonObject into the model
     * through Gson, so the keys must match the model's JSON mapping; the id is fresh from
     * Store.id() and title and subtitle are fixed.
     */
    private static Notification notification(String type, String target) {
        JsonObject n = new JsonObject();
        n.addProperty("id", Store.id());
        n.addProperty("type", type);
        n.addProperty("target_id", target);
        n.addProperty("title", "t");
        n.addProperty("subtitle", "s");
        return new Gson().fromJson(n, Notification.class);
    }

    @Test
    public void eachTypeOpensItsScreen() throws Exception {
        // Each row holds the type, the target id, the expected screen's simple class name, the
        // extra key and the expected extra value; a null key checks the class only, and the
        // follower and badge rows ignore the target and expect the logged-in user ME.
        String[][] table = {
                {"publication_edited", "p1", "PublicationActivity", "publication_id", "p1"},
                {"member_group_request_accepted", "g1", "GroupActivity", "group_id", "g1"},
                {"member_type_modified", "g1", "GroupActivity", "group_id", "g1"},
                {"follower_request_accepted", "u1", "ProfileActivity", "user_id", "u1"},
                {"user_invited", "u1", "ProfileActivity", "user_id", "u1"},
                {"new_level", "u1", "ProfileActivity", "user_id", "u1"},
                {"new_printer_status", "pr1", "PrinterControlActivity", "printer_id", "pr1"},
                {"thingiverse_file_imported", "pi1", "PrintableItemActivity", "printable_item_id", "pi1"},
                {"subscription_month_free", "u1", "SubscriptionMonthFreeActivity", "user_id", "u1"},
                {"subscription_free_cancelled", "x", "SubscriptionCancelledActivity", null, null},
                {"subscription_free_near_to_expire", "x", "SubscriptionFreeNearToExpire", null, null},
                {"follower_request", "x", "FollowersActivity", "user", ME},
                {"new_follower", "x", "FollowersActivity", "user", ME},
                {"new_badge", "x", "BadgesActivity", "user", ME},
        };
        NotificationActivity host = list();
        // The handler is bound to the list screen as its host, so every screen it starts is
        // recorded on that screen's shadow.
        NotificationHandler handler = new NotificationHandler(host);
        for (String[] row : table) {
            handler.dispatch(notification(row[0], row[1]));
            Intent next = shadowOf(host).getNextStartedActivity();
            // The pattern strips everything up to the last dot, so a full class name ending in
            // .ProfileActivity compares as ProfileActivity; the type is the message, so a failure
            // names its row.
            assertEquals(row[0], row[2], next.getComponent().getClassName().replaceAll(".*\\.", ""));
            Serializable extra = row[3] == null ? null : next.getSerializableExtra(row[3]);
            // A UserProfile extra is compared by its id: the new_badge row passes when the user
            // extra's id equals ME.
            assertEquals(row[0], row[4], extra instanceof UserProfile ? ((UserProfile) extra).id : extra);
        }
        // These types must start nothing; any started intent left on the shadow would make the
        // assertion fail.
        for (String silent : new String[]{"test", "email_verified", "chat_message"}) {
            handler.dispatch(notification(silent, "x"));
            assertNull(silent, shadowOf(host).getNextStartedActivity());
        }
    }

    /**
     * Adds a record of the given kind to the stub store from alternating key and value arguments
     * and returns its id; the arguments must come in pairs, since index i + 1 is read for every
     * key.
     */
    private String add(String kind, String... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) o.addProperty(keyValues[i], keyValues[i + 1]);
        return Store.str(server.store.add(kind, o), "id");
    }

    @Test
    public void lookupsOpenTheRealTargetAndCloseTheirPopup() throws Exception {
        String bob = Notes.user(server, "bob");
        NotificationActivity host = list();
        NotificationHandler handler = new NotificationHandler(host);

        // For new_like the target is a like record, so the handler has to fetch it and route by
        // the like's receiver_type; here a print profile opens on its INIT page.
        handler.dispatch(notification("new_like", add("like", "receiver_id", "pp-pla-standard", "receiver_type", "print_profile", "user_id", bob)));
        Intent profile = Notes.opened(host, "PrintProfileActivity");
        assertEquals("pp-pla-standard", profile.getStringExtra("print_profile_id"));
        assertEquals("INIT", String.valueOf(profile.getSerializableExtra("print_profile_page")));

        handler.dispatch(notification("comment_mention", add("comment", "receiver_id", "pi-cube", "receiver_type", "printable_item", "user_id", bob)));
        // A mention in a comment on a printable item opens that item on its COMMENTS page.
        assertEquals("COMMENTS", String.valueOf(Notes.opened(host, "PrintableItemActivity").getSerializableExtra("material_page")));

        // The same pending member record routes two ways: member_group_new opens the member's
        // profile, while member_group_request opens the member screen on its REQUESTS page.
        String member = add("member", "group_id", "group-makers", "user_id", bob, "type", "user", "status", "pending");
        handler.dispatch(notification("member_group_new", member));
        assertEquals(bob, Notes.opened(host, "ProfileActivity").getStringExtra("user_id"));
        handler.dispatch(notification("member_group_request", member));
        Intent requests = Notes.opened(host, "MemberActivity");
        assertEquals("REQUESTS", String.valueOf(requests.getSerializableExtra("member_page")));

        String comment = add("comment", "receiver_id", "pub-welcome", "receiver_type", "publication", "user_id", bob, "text", "rude");
        // A report on a comment opens the publication named by the report's parent_id and carries
        // the report itself as an extra.
        handler.dispatch(notification("reported_item", add("report", "target_id", comment, "target_type", "comment", "parent_id", "pub-welcome", "user_id", ME, "reason", "spam")));
        Intent reported = Notes.opened(host, "PublicationActivity");
        assertEquals("pub-welcome", reported.getStringExtra("publication_id"));
        assertTrue(reported.hasExtra("report"));
        // Each lookup shows a loading popup while it waits; all of them must be closed once the
        // screens have opened.
        TestServer.waitUntil("the loading popups closed", () -> Notes.popups().isEmpty());

        // Both ids are unknown to the store, so the lookups fail on the server; the test waits
        // until the later request arrives, lets pending work settle, then expects no popup left
        // and no screen opened.
        handler.dispatch(notification("new_comment", "no-such-comment"));
        handler.dispatch(notification("new_like", "no-such-like"));
        TestServer.waitUntil("both lookups answered", () -> server.calls.stream().anyMatch(c -> c.contains("no-such-like")));
        TestServer.settle(2);
        TestServer.waitUntil("the loading popups closed", () -> Notes.popups().isEmpty());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void linksRouteByTheirPath() throws Exception {
        NotificationActivity host = list();
        DeepLinkHandler links = new DeepLinkHandler(host);

        // An invite link of the form /s/i/<id> starts nothing and only stores the id under
        // invite_referral in the default preferences.
        links.handleDeepLink(Uri.parse("https://service.example/s/i/" + ME));
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(ME, PreferenceManager.getDefaultSharedPreferences(host).getString("invite_referral", null));

        // A /s/mp/<id> link opens that model printer on its ACCESSORIES page, and its query
        // parameters are saved as JSON under referral, checked here by substring.
        links.handleDeepLink(Uri.parse("https://service.example/s/mp/mp-printco-one/?utm_source=x"));
        Intent printer = shadowOf(host).getNextStartedActivity();
        assertEquals("mp-printco-one", printer.getStringExtra("model_printer_id"));
        assertEquals("ACCESSORIES", String.valueOf(printer.getSerializableExtra("model_printer_page")));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host).getString("referral", "").contains("\"utm_source\":\"x\""));

        // An unknown short code and an unknown group must both start nothing; the wait keys on a
        // GET /share/link/item call reaching the server before settling.
        links.handleDeepLink(Uri.parse("https://service.example/s/zz/1"));
        links.handleDeepLink(Uri.parse("https://service.example/group/no-such-group"));
        TestServer.waitUntil("the lookup answered", () -> server.calls.stream().anyMatch(c -> c.startsWith("GET /share/link/item")));
        TestServer.settle(2);
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void pushesWithoutDataOrToPausedScreensShowNothing() throws Exception {
        NotificationActivity screen = list();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Pushes with no data, under either flag value, must show neither an in-app popup nor a
        // system notification.
        Notes.push(null, true);
        Notes.push(null, false);
        assertTrue(Notes.popups().isEmpty());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // Once the list screen is paused, even a complete push shows no popup.
        Notes.pause(screen);
        Notes.push("{\"id\":\"n1\",\"type\":\"new_follower\",\"title\":\"Paused\",\"subtitle\":\"s\",\"created_at\":1000}", true);
        assertTrue(Notes.popups().isEmpty());
    }

    @Test
    public void eachBackgroundPushCarriesItsOwnNotification() throws Exception {
        // After two background pushes, the notification at index 0 of the manager's list must
        // carry the second push's id in its content intent, so each push holds its own data rather
        // than reusing an earlier one's extras.
        Notes.push("{\"id\":\"first\",\"type\":\"new_follower\",\"title\":\"One\",\"subtitle\":\"s\"}", false);
        Notes.push("{\"id\":\"second\",\"type\":\"new_badge\",\"title\":\"Two\",\"subtitle\":\"s\"}", false);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification shown = shadowOf(manager).getAllNotifications().get(0);
        Notification carried = (Notification) shadowOf(shown.contentIntent).getSavedIntent().getSerializableExtra("notification");
        assertEquals("second", carried.id);
    }

    @Test
    public void aRowTappedTwiceInSelectionIsKeptAndBackLeavesSelectionFirst() throws Exception {
        // Two notifications are stored; kept is the first one added.
        String kept = Store.str(note(server, "new_follower", ME), "id");
        note(server, "new_follower", ME);
        NotificationActivity screen = list();
        // A long click enters selection on row 0, and tapping row 1 twice selects then unselects
        // it, so deleting removes only the long-clicked row and one record, kept, stays in the
        // store.
        rows(screen).getChildAt(0).performLongClick();
        rows(screen).getChildAt(1).performClick();
        rows(screen).getChildAt(1).performClick();
        screen.findViewById(R.id.deleteItems).performClick();
        waitPopup("Notifications deleted");
        assertEquals(kept, Store.str(server.store.all("notification").get(0), "id"));
        assertEquals(1, server.store.all("notification").size());

        // With selection active, the first back leaves selection and hides the delete button
        // without finishing; only the second back finishes the screen.
        rows(screen).getChildAt(0).performLongClick();
        screen.findViewById(R.id.backView).performClick();
        assertFalse(screen.isFinishing());
        assertEquals(android.view.View.GONE, screen.findViewById(R.id.deleteItems).getVisibility());
        screen.findViewById(R.id.backView).performClick();
        assertTrue(screen.isFinishing());
    }

    /**
     * Scrolls to the last loaded row, which asks for the next page, then waits until the swipe
     * indicator stops refreshing, which marks the end of that page request.
     */
    private static void scrollToEnd(NotificationActivity screen) throws Exception {
        RecyclerView rv = rows(screen);
        rv.scrollToPosition(screen.adapter.getItemCount() - 1);
        rows(screen);
        TestServer.waitUntil("the page", () -> !((SwipeRefreshLayout) screen.findViewById(R.id.swipe)).isRefreshing());
    }

    @Test
    public void aRefreshPagesAgainAfterTheEndAndANextPageErrorShowsAPopup() throws Exception {
        // Twenty-one notifications with distinct created_at values give a first page of 20 and a
        // second of 1; the second scroll to the end finds no more, so hasMore is false.
        for (int i = 0; i < 21; i++) note(server, "new_follower", ME).addProperty("created_at", 1000 + i);
        NotificationActivity screen = list();
        scrollToEnd(screen);
        scrollToEnd(screen);
        assertFalse(screen.hasMore);

        // onRetry reloads from the first page after the end was reached; scrolling must then fetch
        // the rest again, giving 21 rows and exactly two requests for page=1.
        screen.onRetry();
        TestServer.waitUntil("the reload", () -> screen.adapter != null && screen.adapter.getItemCount() == 20);
        scrollToEnd(screen);
        assertEquals(21, screen.adapter.getItemCount());
        assertEquals(2, server.calls.stream().filter("GET /notifications?page=1"::equals).count());

        // The next GET /notifications answers 500, so the next-page request made by this scroll
        // fails and the error popup must appear.
        server.failNext.put("GET /notifications", 500);
        scrollToEnd(screen);
        waitPopup("Unable to loas more groups");
    }
}
