/*
 * Tests the followers and following lists that a profile's follower count opens: accepting,
 * rejecting and deleting follow requests, loading more pages on scroll, pull to refresh, opening a
 * profile from a row, and the invite offered when the following list is empty. The helpers reach
 * into the ViewPager and the fragments to find lists and rows by the nick shown on each row.
 * Followers and follow statuses are created on the stub server through People before the screen is
 * opened.
 */
package com.solsalor.android.profile;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.solsalor.android.R;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.FollowersActivity;
import com.solsalor.android.activities.ProfileActivity;
import com.solsalor.android.followers.FollowersFragment;
import com.solsalor.stubserver.Store;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.solsalor.android.Windows.*;
import static com.solsalor.android.profile.People.*;
import static com.solsalor.android.profile.ProfileTest.openProfile;
import static com.solsalor.android.profile.ProfileTest.waitForHeader;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Followers and following lists, follow requests, paging. */
@RunWith(RobolectricTestRunner.class)
public class FollowersTest extends People {
    /** The followers screen as the profile's follower count opens it. */
    private FollowersActivity openFollowers(String userId, String nick) throws Exception {
        // The follower click only records an intent, so the screen is built from that intent and
        // set up.
        ProfileActivity profile = openProfile(userId);
        waitForHeader(profile, nick);
        profile.findViewById(R.id.followersView).performClick();
        Intent next = shadowOf(profile).getNextStartedActivity();
        return Robolectric.buildActivity(FollowersActivity.class, next).setup().get();
    }

    /**
     * Getting the fragment from the pager adapter with the ViewPager gives the page at that
     * position; the tests use 0 for followers and 1 for following.
     */
    private static FollowersFragment page(FollowersActivity activity, int position) {
        return (FollowersFragment) activity.pagerAdapter.instantiateItem((ViewPager) activity.findViewById(R.id.pager), position);
    }

    private static RecyclerView list(FollowersFragment fragment) {
        return fragment.rootView.findViewById(R.id.rv);
    }

    /** The shown row of the user with this nick. */
    private static View row(FollowersFragment fragment, String nick) {
        // Only the rows the RecyclerView has attached are scanned, so a row that is not laid out
        // counts as missing and gives null.
        RecyclerView rv = list(fragment);
        for (int i = 0; i < rv.getChildCount(); i++)
            if (nick.equals(((TextView) rv.getChildAt(i).findViewById(R.id.userNameTextView)).getText().toString()))
                return rv.getChildAt(i);
        return null;
    }

    private static void pullToRefresh(FollowersFragment fragment) throws Exception {
        // SwipeRefreshLayout has no public getter for its listener, so its private mListener is
        // read by reflection; setting refreshing first and then calling onRefresh acts like a pull
        // gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout swipe = fragment.rootView.findViewById(R.id.swipe);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private static String status(View row) {
        return ((TextView) row.findViewById(R.id.statusTextView)).getText().toString();
    }

    @Test
    public void ownRequestsAcceptRejectDelete() throws Exception {
        // The seed already has dave waiting on alice; this adds a second pending request, from
        // bob.
        follow(server, BOB, ALICE, "pending");
        logIn("alice");
        FollowersActivity activity = openFollowers(ALICE, "alice");
        FollowersFragment followers = page(activity, 0);
        TestServer.waitUntil("the requests", () -> row(followers, "dave") != null && row(followers, "bob") != null);
        assertEquals(activity.getString(R.string.request_received), status(row(followers, "dave")));

        row(followers, "dave").findViewById(R.id.acceptView).performClick();
        // Accepting turns the row's status into "Follower since …" and sets the server's follow
        // row to accepted.
        TestServer.waitUntil("dave accepted", () -> status(row(followers, "dave")).startsWith("Follower since "));
        assertEquals("accepted", People.status(server, DAVE, ALICE));

        row(followers, "bob").findViewById(R.id.rejectView).performClick();
        // Reject asks for confirmation, which buttonNext gives; deleting the rejected request
        // needs the same step.
        tap(R.id.buttonNext);
        TestServer.waitUntil("bob rejected", () -> activity.getString(R.string.rejected).equals(status(row(followers, "bob"))));
        assertEquals("rejected", People.status(server, BOB, ALICE));
        row(followers, "bob").findViewById(R.id.deleteView).performClick();
        tap(R.id.buttonNext);
        TestServer.waitUntil("bob's row gone", () -> row(followers, "bob") == null);
        assertNull(People.status(server, BOB, ALICE));

        // Removing dave, alice's last follower, after confirmation empties the list, so the empty
        // message shows.
        row(followers, "dave").findViewById(R.id.optionsView).performClick();
        tap(R.id.buttonNext);
        TestServer.waitUntil("the empty list", () -> shown().contains(activity.getString(R.string.you_don_t_have_followers)));
        assertNull(People.status(server, DAVE, ALICE));
    }

    @Test
    public void listsPagesAndRowTap() throws Exception {
        // Twenty-five fans follow bob, one page plus five more at 20 rows a page; bob's own
        // pending request to dave is not counted among the follows shown in following, which holds
        // only carol.
        for (int i = 0; i < 25; i++)
            follow(server, user(server, null, "fan" + (100 + i), "public", true).get("id").getAsString(), BOB, "accepted");
        follow(server, BOB, CAROL, "accepted");
        follow(server, BOB, DAVE, "pending");
        logIn("alice");
        FollowersActivity activity = openFollowers(BOB, "bob");
        FollowersFragment followers = page(activity, 0), following = page(activity, 1);
        TestServer.waitUntil("the first page", () -> followers.adapter != null && followers.adapter.getItemCount() == 20);
        TestServer.waitUntil("bob's following", () -> following.adapter != null && following.adapter.getItemCount() == 1);
        TestServer.waitUntil("carol's row", () -> row(following, "carol") != null);

        RecyclerView rv = list(followers);
        // Each scroll to the bottom asks for the next page; the wait also needs refreshing to be
        // off, so the next scroll does not start while a load is still running.
        for (int expected : new int[]{25, 25}) {
            rv.scrollBy(0, 100000);
            TestServer.waitUntil("the next page", () -> followers.adapter.getItemCount() == expected && !((SwipeRefreshLayout) followers.rootView.findViewById(R.id.swipe)).isRefreshing());
        }
        // Both scrolls leave 25 items, page at 2 and hasMore false, and a third scroll leaves page
        // at 2, so nothing is requested after the end.
        assertFalse(followers.hasMore);
        assertEquals(2, followers.page);
        rv.scrollBy(0, 100000);
        assertEquals(2, followers.page);

        // The later created_at is what puts dave among the 20 rows of the first page, which the
        // wait expects after the refresh.
        follow(server, DAVE, BOB, "accepted").addProperty("created_at", Store.now() + 60);
        pullToRefresh(followers);
        // A refresh starts over from page 0 with a single page of 20 rows.
        TestServer.waitUntil("the refreshed list", () -> followers.page == 0 && followers.adapter.getItemCount() == 20 && row(followers, "dave") != null);

        // Tapping a row's name opens ProfileActivity for that user, whose id is in the user_id
        // extra.
        row(following, "carol").findViewById(R.id.userNameTextView).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(CAROL, next.getStringExtra("user_id"));
    }

    @Test
    public void ownEmptyFollowingOffersAnInvite() throws Exception {
        logIn("bob");
        FollowersActivity activity = openFollowers(BOB, "bob");
        activity.selectPage(FollowersActivity.FollowersPage.FOLLOWING);
        TestServer.waitUntil("the empty list", () -> shown().contains(activity.getString(R.string.you_don_t_follow_anyone)));
        tap(R.id.inviteBtnView);
        // The invite shows a link made from the server's base URL, "/i/" and the user's own id.
        TestServer.waitUntil("the invite link", () -> shown().contains(server.baseUrl + "/i/" + BOB));
    }
}
