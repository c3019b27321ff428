/*
 * Exercises the app's notification features end to end under Robolectric, with the stub server
 * holding notifications, users and comments and recording each call it receives. Each test logs in
 * or launches through the Notes helpers, drives the screens as a user would, then checks both the
 * views and the server's store or call log. Pushes are handed straight to the messaging service
 * with the process marked foreground or background. Deep links and opened files go through the
 * launcher, whose routing decides the next screen. closeScreens ends the screens opened through
 * Notes after each test so they do not carry over.
 */
package com.solsalor.android.notifications;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.solsalor.android.R;
import com.solsalor.android.ServerTest;
import com.solsalor.android.TestServer;
import com.solsalor.android.actions.FilePicker;
import com.solsalor.android.activities.InitActivity;
import com.solsalor.android.activities.LoginActivity;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.activities.NotificationActivity;
import com.solsalor.android.activities.SubscriptionCancelledActivity;
import com.solsalor.android.activities.SubscriptionMonthFreeActivity;
import com.solsalor.android.auth.RegisterFragment;
import com.solsalor.android.auth.RegisterTermsFragment;
import com.solsalor.android.auth.SocialLoginFragment;
import com.solsalor.android.helpers.ScoreHolder;
import com.solsalor.android.model.Notification;
import com.solsalor.android.views.CustomTextInputLayout;
import com.solsalor.stubserver.Store;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.solsalor.android.Windows.texts;
import static com.solsalor.android.Windows.waitPopup;
import static com.solsalor.android.notifications.Notes.ME;
import static com.solsalor.android.notifications.Notes.badge;
import static com.solsalor.android.notifications.Notes.launch;
import static com.solsalor.android.notifications.Notes.list;
import static com.solsalor.android.notifications.Notes.note;
import static com.solsalor.android.notifications.Notes.rows;
import static com.solsalor.android.notifications.Notes.show;
import static com.solsalor.android.notifications.Notes.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notification jobs, through the screens as the app reaches them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest extends ServerTest {
    @After
    public void closeScreens() throws Exception {
        // Activities opened through Notes.show are torn down here once the app's pending calls are
        // answered.
        Notes.closeAll();
    }

    /**
     * Builds the VIEW intent that a tapped link or an opened file produces; the deep-link tests
     * launch the app with it.
     */
    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void badgeShowsTheUnreadCount() throws Exception {
        Notes.logIn();
        // Three unread notes plus a fourth that is flipped to read after storing. The expected
        // count of 3 shows that read notes are not counted.
        for (int i = 0; i < 3; i++) note(server, "new_follower", ME);
        note(server, "new_follower", ME).addProperty("read", true);

        MainActivity main = launch(new Intent(Intent.ACTION_MAIN));
        // badge reads the badge view's visibility and value by reflection, so 3 means the badge is
        // shown with that number.
        TestServer.waitUntil("the badge", () -> badge(main) == 3);
    }

    @Test
    public void listShowsRowsMarksThemReadAndClearsTheBadge() throws Exception {
        Notes.logIn();
        note(server, "new_follower", ME);
        note(server, "new_badge", "badge-welcome");
        MainActivity main = launch(new Intent(Intent.ACTION_MAIN));
        TestServer.waitUntil("the badge", () -> badge(main) == 2);

        main.findViewById(R.id.alertsBtn).performClick();
        // MainActivity is paused as a covered screen would be, then the notification list is shown
        // from the intent that the alerts tap started.
        Notes.pause(main);
        NotificationActivity screen = show(NotificationActivity.class, started(main));
        TestServer.waitUntil("the rows", () -> screen.adapter != null && screen.adapter.getItemCount() == 2);
        // The first row holds the note stored second, so the list puts that one on top.
        View row = rows(screen).getChildAt(0);
        assertEquals("Title new_badge", ((TextView) row.findViewById(R.id.titleView)).getText().toString());
        Spanned subtitle = (Spanned) ((TextView) row.findViewById(R.id.subtitleView)).getText();
        assertEquals("bob did new_badge", subtitle.toString());
        // The <strong> markup in the stored subtitle is dropped from the text and becomes one
        // style span over "bob", characters 0 to 3.
        assertEquals(1, subtitle.getSpans(0, 3, StyleSpan.class).length);
        assertTrue(((TextView) row.findViewById(R.id.dateView)).getText().toString().endsWith("ago"));
        // Unread rows are drawn with the unread colour as a plain colour background.
        assertEquals(screen.getColor(R.color.colorUnreadNotification), ((ColorDrawable) row.findViewById(R.id.newContainer).getBackground()).getColor());

        // Showing the list marks every note read on the server, and after that MainActivity's
        // badge hides, so badge returns 0.
        TestServer.waitUntil("all read on the server", () -> server.store.where("notification", "read", "false").isEmpty());
        TestServer.waitUntil("the badge hidden", () -> badge(main) == 0);
    }

    @Test
    public void listPagesOnScrollUntilEmpty() throws Exception {
        Notes.logIn();
        // Twenty-five notes with created_at values 1000 to 1024. The first page holds 20, so page
        // 2 must bring the remaining 5.
        for (int i = 0; i < 25; i++) note(server, "new_follower", ME).addProperty("created_at", 1000 + i);
        NotificationActivity screen = list();
        assertEquals(20, screen.adapter.getItemCount());

        // Four scrolls to the end: page 2 must be requested exactly once and page 3 never, so
        // paging stops once all 25 rows are loaded.
        for (int turn = 0; turn < 4; turn++) {
            RecyclerView rv = rows(screen);
            // rows lays the list out before and after the scroll, so the scroll takes effect on
            // measured, bound rows.
            rv.scrollToPosition(screen.adapter.getItemCount() - 1);
            rows(screen);
            TestServer.waitUntil("the next page", () -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) screen.findViewById(R.id.swipe)).isRefreshing());
        }
        assertEquals(25, screen.adapter.getItemCount());
        assertEquals(1, server.calls.stream().filter("GET /notifications?page=2"::equals).count());
        assertEquals(0, server.calls.stream().filter("GET /notifications?page=3"::equals).count());
    }

    @Test
    public void emptyListAndLoadErrorWithRetry() throws Exception {
        Notes.logIn();
        NotificationActivity empty = list();
        // With no notes at all, the results flipper shows child 1.
        assertEquals(1, ((ViewFlipper) empty.findViewById(R.id.resultsViewFlipper)).getDisplayedChild());

        note(server, "new_follower", ME);
        // A note now exists but the next list request fails, so the main flipper shows child 2
        // with the error text.
        server.failNext.put("GET /notifications", 500);
        NotificationActivity screen = list();
        ViewFlipper flipper = screen.findViewById(R.id.main_view_flipper);
        assertEquals(2, flipper.getDisplayedChild());
        assertEquals("Error loading notifications", ((TextView) screen.findViewById(R.id.errorTxt)).getText().toString());

        // Retry loads again with nothing queued to fail, giving the single row and switching the
        // main flipper to child 1.
        screen.findViewById(R.id.retryBtn).performClick();
        TestServer.waitUntil("the row", () -> screen.adapter != null && screen.adapter.getItemCount() == 1);
        assertEquals(1, flipper.getDisplayedChild());
    }

    @Test
    public void deleteSelectedRowsAndKeepTheSelectionOnError() throws Exception {
        Notes.logIn();
        // The first stored note is expected to survive. Rows 0 and 1 are deleted and this one
        // remains, so it is the bottom row.
        String kept = Store.str(note(server, "new_follower", ME), "id");
        note(server, "new_follower", ME);
        note(server, "new_follower", ME);
        NotificationActivity screen = list();
        RecyclerView rv = rows(screen);
        // A long press starts selection on row 0; a plain click then adds row 1 and makes the
        // delete action visible.
        rv.getChildAt(0).performLongClick();
        rows(screen).getChildAt(1).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.deleteItems).getVisibility());
        assertEquals(View.VISIBLE, rows(screen).getChildAt(1).findViewById(R.id.selectedView).getVisibility());

        screen.findViewById(R.id.deleteItems).performClick();
        waitPopup("Notifications deleted");
        assertEquals(1, screen.adapter.getItemCount());
        assertEquals(kept, ((Notification) screen.adapter.items.get(0)).id);
        assertEquals(1, server.store.all("notification").size());
        assertEquals(View.GONE, screen.findViewById(R.id.deleteItems).getVisibility());

        // Second round: the remaining row is selected, but the server's table is emptied first, so
        // the delete fails. The row, the selection and the delete action must stay.
        rows(screen).getChildAt(0).performLongClick();
        server.store.table("notification").clear();
        screen.findViewById(R.id.deleteItems).performClick();
        waitPopup("Unable to delete notifications");
        assertEquals(1, screen.adapter.getItemCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.deleteItems).getVisibility());
    }

    @Test
    public void deleteWithEveryRowDeselectedSendsNothing() throws Exception {
        Notes.logIn();
        note(server, "new_follower", ME);
        NotificationActivity screen = list();
        rows(screen).getChildAt(0).performLongClick();
        // A long press selects the only row and a click deselects it. After the app settles, no
        // DELETE request may have gone out and the note must still be stored.
        rows(screen).getChildAt(0).performClick();
        screen.findViewById(R.id.deleteItems).performClick();
        TestServer.settle(5);
        assertFalse(server.calls.stream().anyMatch(c -> c.startsWith("DELETE /notifications")));
        assertEquals(1, server.store.all("notification").size());
    }

    @Test
    public void replyNotificationOpensTheRootPublication() throws Exception {
        Notes.logIn();
        // Builds a comment on a publication and a reply to that comment from another user. The
        // note targets the reply, yet a tap must open the publication under the parent comment.
        JsonObject comment = new JsonObject();
        comment.addProperty("receiver_id", "pub-welcome");
        comment.addProperty("receiver_type", "publication");
        comment.addProperty("user_id", ME);
        comment.addProperty("text", "first");
        String parent = Store.str(server.store.add("comment", comment), "id");
        JsonObject reply = new JsonObject();
        reply.addProperty("receiver_id", parent);
        reply.addProperty("receiver_type", "comment");
        reply.addProperty("user_id", Notes.user(server, "bob"));
        reply.addProperty("text", "a reply");
        note(server, "new_comment", Store.str(server.store.add("comment", reply), "id"));

        NotificationActivity screen = list();
        rows(screen).getChildAt(0).performClick();
        Intent next = started(screen);
        assertEquals("PublicationActivity", next.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        assertEquals("pub-welcome", next.getStringExtra("publication_id"));
        // The tap shows loading popups; the test waits until all of them are closed again.
        TestServer.waitUntil("the loading popups closed", () -> Notes.popups().isEmpty());
    }

    @Test
    public void inviteRewardThanksTheInviteeAndOpensTheProfile() throws Exception {
        Notes.logIn();
        String bob = Notes.user(server, "bob");
        // The reward note's target is the invited user, whose nick the thanks screen must show in
        // its title.
        note(server, "subscription_month_free", bob);
        NotificationActivity screen = list();
        rows(screen).getChildAt(0).performClick();
        SubscriptionMonthFreeActivity thanks = show(SubscriptionMonthFreeActivity.class, started(screen));
        TestServer.waitUntil("the nick", () -> texts(thanks.findViewById(R.id.titleView)).contains("Thank you for invite bob"));

        // The invite button fetches the user's invite link from the server.
        thanks.findViewById(R.id.inviteBtnView).performClick();
        TestServer.waitUntil("the invite link", () -> server.calls.contains("GET /invite/user/link"));

        // Tapping the image opens the invited user's profile and finishes the thanks screen.
        thanks.findViewById(R.id.imageView).performClick();
        Intent next = started(thanks);
        assertEquals(bob, next.getStringExtra("user_id"));
        assertTrue(next.getComponent().getClassName().endsWith("ProfileActivity"));
        assertTrue(thanks.isFinishing());
    }

    @Test
    public void cancelledSubscriptionOffersPremium() throws Exception {
        Notes.logIn();
        note(server, "subscription_cancelled", ME);
        NotificationActivity screen = list();
        rows(screen).getChildAt(0).performClick();
        Intent next = started(screen);
        assertEquals(SubscriptionCancelledActivity.class.getName(), next.getComponent().getClassName());
        Activity cancelled = show(SubscriptionCancelledActivity.class, next);
        assertEquals("Subscription canceled", ((TextView) cancelled.findViewById(R.id.subtitleView)).getText().toString());

        // Renew must open the premium screen and finish the cancelled-subscription screen.
        cancelled.findViewById(R.id.renewBtnView).performClick();
        assertEquals("PremiumActivity", Notes.startedName(cancelled));
        assertTrue(cancelled.isFinishing());
    }

    /**
     * Builds a push payload as a JSON string. It carries its own id and the current time because
     * it is never stored on the server.
     */
    private String pushed(String type, String target) {
        JsonObject n = new JsonObject();
        n.addProperty("id", Store.id());
        n.addProperty("type", type);
        n.addProperty("receiver_id", ME);
        n.addProperty("target_id", target);
        n.addProperty("created_at", Store.now());
        n.addProperty("title", "Pushed " + type);
        n.addProperty("subtitle", "<strong>bob</strong> pushed");
        n.addProperty("read", false);
        return n.toString();
    }

    /** The unread counts the app posts: the home screen asks the server twice as it starts (created, started). */
    public static class Counts {
        /**
         * Each score received, in arrival order; the test waits for the two startup counts before
         * it pushes.
         */
        final List<Integer> posted = new ArrayList<>();

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onCount(ScoreHolder count) {
            posted.add(count.score);
        }
    }

    @Test
    public void foregroundPushShowsABannerCountsAndRoutes() throws Exception {
        Notes.logIn();
        Counts counts = new Counts();
        EventBus.getDefault().register(counts);
        MainActivity main = launch(new Intent(Intent.ACTION_MAIN));
        // Both startup counts must be in before the push, so the push's own count is not confused
        // with them.
        TestServer.waitUntil("the unread counts", () -> counts.posted.size() == 2);
        TestServer.waitUntil("idle", () -> true);

        // A foreground push must show a popup banner with its title and raise the badge to 1.
        // Tapping the banner's container routes to the profile named by target_id.
        Notes.push(pushed("follower_request_accepted", "someone"), true);
        waitPopup("Pushed follower_request_accepted");
        assertEquals(1, badge(main));
        Notes.popups().get(0).findViewById(R.id.container).performClick();
        // opened passes over other screens MainActivity started and returns the profile's intent.
        assertEquals("someone", Notes.opened(main, "ProfileActivity").getStringExtra("user_id"));
    }

    @Test
    public void foregroundPushOnTheListComesFirst() throws Exception {
        Notes.logIn();
        note(server, "new_follower", ME);
        NotificationActivity screen = list();
        Notes.push(pushed("new_badge", "badge-welcome"), true);
        // On the list screen a foreground push is added at the top; the check follows the push
        // with no wait.
        assertEquals(2, screen.adapter.getItemCount());
        assertEquals("Pushed new_badge", ((Notification) screen.adapter.items.get(0)).title);
    }

    @Test
    public void backgroundPushTapOpensItsScreenThroughTheLauncher() throws Exception {
        Notes.logIn();
        // A background push must post a system notification whose text has the <strong> tags
        // stripped.
        Notes.push(pushed("follower_request_accepted", "someone"), false);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Pushed follower_request_accepted", shown.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        assertEquals("bob pushed", shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());

        // The tap's saved intent targets InitActivity. Launching it must route on to the profile
        // and leave no notification extra on MainActivity's intent.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(InitActivity.class.getName(), tap.getComponent().getClassName());
        MainActivity main = launch(tap);
        assertEquals("someone", Notes.opened(main, "ProfileActivity").getStringExtra("user_id"));
        assertFalse(main.getIntent().hasExtra("notification"));
    }

    @Test
    public void shareLinkOpensTheGroup() throws Exception {
        // The share link must resolve to InitActivity through the package manager, and routing
        // must then open the group named in the path.
        Intent link = view("https://service.example/s/g/group-makers");
        assertEquals(InitActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        assertEquals("group-makers", Notes.opened(launch(link), "GroupActivity").getStringExtra("group_id"));
    }

    @Test
    public void webLinkOpensTheProfile() throws Exception {
        assertEquals(ME, Notes.opened(launch(view("https://service.example/user/" + ME)), "ProfileActivity").getStringExtra("user_id"));
        // The profile web link is looked up through the share link item endpoint exactly once.
        assertEquals(1, server.calls.stream().filter(c -> c.startsWith("GET /share/link/item")).count());
    }

    @Test
    public void inviteLinkIsSentOnRegisterAndRewardsTheInviter() throws Exception {
        // Launching the invite link must keep the inviter id and its utm parameters until
        // registration. The new user is then stored with invite_referral and referral, and the
        // inviter gets a subscription_month_free note targeting the new user.
        launch(view("https://service.example/i/" + ME + "?utm_source=a"));
        LoginActivity login = show(LoginActivity.class, new Intent());
        TestServer.waitUntil("the sign-in choice", () -> login.currentFragment() instanceof SocialLoginFragment);
        login.findViewById(R.id.newAccountBtn).performClick();
        TestServer.waitUntil("the register form", () -> login.currentFragment() instanceof RegisterFragment);
        ((CustomTextInputLayout) login.findViewById(R.id.emailView)).getEditText().setText("invited@notes.example");
        ((CustomTextInputLayout) login.findViewById(R.id.passwordView)).getEditText().setText("secret123");
        login.findViewById(R.id.registerBtn).performClick();
        TestServer.waitUntil("the terms screen", () -> login.currentFragment() instanceof RegisterTermsFragment);

        JsonObject invited = server.store.first("user", "email", "invited@notes.example");
        assertEquals(ME, Store.str(invited, "invite_referral"));
        assertTrue(Store.str(invited, "referral").contains("\"utm_source\":\"a\""));
        JsonObject reward = server.store.first("notification", "receiver_id", ME);
        assertEquals("subscription_month_free", Store.str(reward, "type"));
        assertEquals(Store.str(invited, "id"), Store.str(reward, "target_id"));
    }

    @Test
    public void openedStlFileGoesToTheFileCreation() throws Exception {
        // A small text STL is written under the cache directory and opened by file URI. Routing
        // must reach FilesCreateActivity with one STL item named after the file without its
        // extension.
        File stl = new File(RuntimeEnvironment.getApplication().getCacheDir(), "download/part.stl");
        stl.getParentFile().mkdirs();
        Files.write(stl.toPath(), "solid part\nendsolid part\n".getBytes());
        Intent opened = new Intent(Intent.ACTION_VIEW, Uri.fromFile(stl));
        Intent next = Notes.opened(launch(opened), "FilesCreateActivity");
        @SuppressWarnings("unchecked")
        ArrayList<FilePicker.FileItem> items = (ArrayList<FilePicker.FileItem>) next.getSerializableExtra("file_holders");
        assertEquals(FilePicker.FileType.STL, items.get(0).type);
        assertEquals("part", items.get(0).name);
    }
}
