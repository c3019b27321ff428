/*
 * Robolectric tests that drive the profile screens against the stub server from People. Each
 * screen is reached as a user would reach it, either through the bottom bar or through an intent
 * carrying a user id, and the tests then poll with TestServer.waitUntil until the server's answer
 * reaches the views. Each test first picks the viewer with logIn. Some tests change server.store
 * between taps so that the next request fails or succeeds. The checks cover both the views and the
 * store, such as follow status and report rows. SettingsTest and ThingiverseTest reuse the three
 * static helpers here.
 */
package com.solsalor.android.profile;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.solsalor.android.R;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.LoginActivity;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.activities.ProfileActivity;
import com.solsalor.android.fragments.ProfileFragment;
import com.solsalor.android.model.Report;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.search.SearchListFragment;
import com.solsalor.android.views.CustomTextInputLayout;
import com.solsalor.stubserver.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import static com.solsalor.android.Windows.*;
import static com.solsalor.android.profile.People.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Own and other profiles: header, tabs, follow, share, report, private accounts. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends People {
    /**
     * Casts without a null check, so calling this before the view exists throws; waitForHeader
     * checks findViewById for null before calling it.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The "user_id" extra picks whose profile loads. setup() runs create, start and resume, so the
     * profile request is already under way on return, but callers still have to wait for the
     * header.
     */
    static ProfileActivity openProfile(String userId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("user_id", userId);
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    static void waitForHeader(Activity a, String nick) throws Exception {
        // The header counts as loaded only when nickView exists and shows exactly this nick, so a
        // blank header before the answer, or another user's header, does not pass.
        TestServer.waitUntil("the profile of " + nick, () -> a.findViewById(R.id.nickView) != null && nick.equals(text(a, R.id.nickView)));
    }

    @Test
    public void ownProfileFromTheBottomBar() throws Exception {
        // The intent returned by logIn launches MainActivity as the signed-in viewer.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, logIn("alice")).setup().get();
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).getChildAt(4).performClick();
        // Child 4 of the bottom bar puts the profile fragment inside main itself, so the header
        // wait runs on main rather than on a new activity.
        waitForHeader(main, "alice");
        assertEquals("I am alice", text(main, R.id.descriptionView));
        assertEquals(main.getString(R.string.epic), text(main, R.id.levelView));
        assertTrue(text(main, R.id.badgesTextView).contains("2"));
        // The own profile shows three tabs, no follow button and a visible fab.
        // otherProfileAndRetry checks the reverse for someone else's page.
        assertEquals(3, ((TabLayout) main.findViewById(R.id.appbartabs)).getTabCount());
        assertEquals(View.GONE, main.findViewById(R.id.follow).getVisibility());
        assertTrue(((FloatingActionButton) main.findViewById(R.id.fab)).isShown());
        ProfileFragment profile = (ProfileFragment) main.currentFragment;
        assertEquals(3, profile.pagerAdapter.getCount());
        // The first pager page must be attached, and no SearchListFragment may be left in the
        // fragment manager.
        assertTrue(profile.pagerAdapter.getItem(0).isAdded());
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            assertFalse(f instanceof SearchListFragment);
        TestServer.waitUntil("the models tab", () -> shown().contains(main.getString(R.string.your_3d_models)));

        // With the saved user cleared, the same bottom-bar tap must start LoginActivity instead of
        // showing the profile.
        UserApi.clearSavedUser(main);
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).getChildAt(4).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherProfileAndRetry() throws Exception {
        logIn("alice");
        // Removing bob from the store makes the first load fail, so the error and retry button
        // show. Bob is then re-added as public, and only the retry brings his header.
        server.store.remove("user", BOB);
        ProfileActivity activity = openProfile(BOB);
        TestServer.waitUntil("the error", () -> shown().contains(activity.getString(R.string.unable_to_load_profile)));
        user(server, BOB, "bob", "public", true);
        activity.findViewById(R.id.retryBtn).performClick();
        waitForHeader(activity, "bob");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.follow).getVisibility());
        assertFalse(((FloatingActionButton) activity.findViewById(R.id.fab)).isShown());
    }

    @Test
    public void followAndUnfollow() throws Exception {
        logIn("alice");
        ProfileActivity bobPage = openProfile(BOB);
        waitForHeader(bobPage, "bob");
        // A follow of public bob is accepted at once. Carol's follow instead ends in a pending
        // request, and her followers list answers with the private-account notice.
        bobPage.findViewById(R.id.followBtn1443).performClick();
        TestServer.waitUntil("following bob", () -> "Following".equals(text(bobPage, R.id.followText)));
        assertEquals("accepted", status(server, ALICE, BOB));

        ProfileActivity carolPage = openProfile(CAROL);
        waitForHeader(carolPage, "carol");
        carolPage.findViewById(R.id.followBtn1443).performClick();
        TestServer.waitUntil("the request", () -> carolPage.getString(R.string.request_sent).equals(text(carolPage, R.id.followText)));
        assertEquals("pending", status(server, ALICE, CAROL));
        carolPage.findViewById(R.id.followersView).performClick();
        assertTrue(shown().contains(carolPage.getString(R.string.this_account_is_private)));

        // Tapping follow on an already followed profile asks for confirmation. After buttonNext
        // the stored status becomes null and the label returns to Follow.
        bobPage.findViewById(R.id.followBtn1443).performClick();
        tap(R.id.buttonNext);
        TestServer.waitUntil("unfollowed", () -> "Follow".equals(text(bobPage, R.id.followText)));
        assertEquals(null, status(server, ALICE, BOB));
    }

    @Test
    public void shareAndReport() throws Exception {
        logIn("alice");
        ProfileActivity bobPage = openProfile(BOB);
        waitForHeader(bobPage, "bob");
        bobPage.findViewById(R.id.shareBtn2).performClick();
        // Sharing someone else's profile shows baseUrl + "/s/u/" + id. Sharing one's own profile,
        // at the end of this test, shows the invite link baseUrl + "/i/" + id.
        TestServer.waitUntil("bob's link", () -> shown().contains(server.baseUrl + "/s/u/" + BOB));

        bobPage.findViewById(R.id.moreBtn2).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // On another user's page the more menu hides Settings; SettingsTest checks the mirror
        // case, with Report hidden on one's own page.
        assertFalse(menu.getMenu().findItem(R.id.action_settings).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_report));
        // The reason field is clicked only once it has a click listener, that is, once the report
        // form has wired it.
        TestServer.waitUntil("the report form", () -> ((CustomTextInputLayout) find(R.id.reasonView)).getEditText().hasOnClickListeners());
        ((CustomTextInputLayout) find(R.id.reasonView)).getEditText().performClick();
        TestServer.waitUntil("the reasons", () -> shown().contains(Report.ReportReason.SPAM.getLabel(bobPage)));
        tapText(Report.ReportReason.SPAM.getLabel(bobPage));
        tap(R.id.optionsHeader);
        tap(R.id.buttonNext);
        TestServer.waitUntil("the report", () -> shown().contains(bobPage.getString(R.string.report_sent)));
        // The submitted report is stored with target_id bob, target_type "user" and reason "spam".
        JsonObject report = server.store.first("report", "target_id", BOB);
        assertEquals("user", Store.str(report, "target_type"));
        assertEquals("spam", Store.str(report, "reason"));

        ProfileActivity own = openProfile(ALICE);
        waitForHeader(own, "alice");
        own.findViewById(R.id.shareBtn2).performClick();
        TestServer.waitUntil("the invite link", () -> shown().contains(server.baseUrl + "/i/" + ALICE));
    }

    @Test
    public void rejectedRequestStaysAndItsTapDoesNothing() throws Exception {
        // A rejected request is seeded before login. It still reads as "request sent", tapping
        // follow opens no new window and leaves the status rejected, and the badges view is
        // blocked by the private notice.
        follow(server, ALICE, CAROL, "rejected");
        logIn("alice");
        ProfileActivity carolPage = openProfile(CAROL);
        waitForHeader(carolPage, "carol");
        assertEquals(carolPage.getString(R.string.request_sent), text(carolPage, R.id.followText));
        // The window count taken here is compared after settle(2), to prove the tap opened
        // nothing.
        int windows = windows().size();
        carolPage.findViewById(R.id.followBtn1443).performClick();
        TestServer.settle(2);
        assertEquals(windows, windows().size());
        assertEquals("rejected", status(server, ALICE, CAROL));
        carolPage.findViewById(R.id.badgesView).performClick();
        assertTrue(shown().contains(carolPage.getString(R.string.this_account_is_private)));
    }

    @Test
    public void followFailsOrNeedsALogin() throws Exception {
        logIn("alice");
        ProfileActivity davePage = openProfile(DAVE);
        waitForHeader(davePage, "dave");
        // Dave is removed only after his header has loaded, so the page is on screen but the
        // follow call fails and the label stays Follow.
        server.store.remove("user", DAVE);
        davePage.findViewById(R.id.followBtn1443).performClick();
        TestServer.waitUntil("the failure", () -> shown().contains(davePage.getString(R.string.unable_to_follow_user)));
        assertEquals("Follow", text(davePage, R.id.followText));

        // Without a saved user, the follow tap starts LoginActivity instead of calling the server.
        UserApi.clearSavedUser(davePage);
        davePage.findViewById(R.id.followBtn1443).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(davePage).getNextStartedActivity().getComponent().getClassName());
    }
}
