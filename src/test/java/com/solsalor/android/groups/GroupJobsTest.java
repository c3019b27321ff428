/*
 * Robolectric tests of the My groups list, with its paging, errors and empty state, and of the
 * group screen, invites, joining, leaving, sharing and posting, all run against the test server.
 * The helper group(id) builds GroupActivity and waits until the group and its post area are
 * settled, so tests can read the adapter right away. server.failNext makes the next request to a
 * given route fail with the status stored for it, which drives the error and retry paths. Each
 * test checks both what the screens show and what server.store holds; several keep a My groups
 * fragment open to see it follow changes made on a group screen.
 */
package com.solsalor.android.groups;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.solsalor.android.R;
import com.solsalor.android.ServerTest;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.GroupActivity;
import com.solsalor.android.activities.LoginActivity;
import com.solsalor.android.activities.SearchActivity;
import com.solsalor.android.model.section.Section;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.activities.ProfileActivity;
import com.solsalor.android.activities.PublicationCreateActivity;
import com.solsalor.android.model.Group;
import com.solsalor.android.views.HorizontalImagesView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.solsalor.android.fragments.GroupsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My groups, the group screen (open, info, join, leave, share, post) and invites, through the screens. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest extends ServerTest {
    private static GroupActivity group(String id) throws Exception {
        GroupActivity activity = Robolectric.buildActivity(GroupActivity.class, new Intent().putExtra("group_id", id)).setup().get();
        // The wait covers three settled states: no posts adapter at all, posts loaded into the
        // adapter, or the no-publications view shown.
        TestServer.waitUntil("the group", () -> activity.group != null && (activity.adapter == null || activity.adapter.items != null
                || activity.findViewById(R.id.no_publications).getVisibility() == View.VISIBLE));
        return activity;
    }

    @Test
    public void myGroupsShowsCardsAndPagesAgainAfterARefresh() throws Exception {
        Ui.logIn("owner");
        GroupsFragment groups = Ui.myGroups();
        RecyclerView list = Ui.laidOut(groups.rootView, R.id.rv_groups);
        String card = Ui.texts(list.getChildAt(0));
        // The first card must carry the title, the access and visibility line, the member count
        // and a further "2".
        assertTrue(card, card.contains("Benchy Lovers") && card.contains("Access free / Visibility public") && card.contains("Members: 3") && card.contains("2"));
        // The first page holds 20 groups.
        assertEquals(20, groups.adapter.getItemCount());

        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < 2; i++) {  // the second scroll to the end finds no page 2
                // Scrolling to the last row loads page 1, which adds 2 groups for 22; the second
                // scroll finds no more, so the count stays 22.
                list.scrollToPosition(groups.adapter.getItemCount() - 1);
                Ui.laidOut(groups.rootView, R.id.rv_groups);
                TestServer.waitUntil("page 1", () -> !((SwipeRefreshLayout) groups.rootView.findViewById(R.id.swipe)).isRefreshing());
            }
            assertEquals(22, groups.adapter.getItemCount());
            // After the refresh the list is back to 20. The second round proves paging starts
            // again at page 1 rather than being treated as already exhausted.
            groups.reload();  // pull to refresh
            TestServer.waitUntil("page 0", () -> groups.adapter != null && groups.adapter.getItemCount() == 20);
            list = Ui.laidOut(groups.rootView, R.id.rv_groups);
        }
    }

    @Test
    public void aFailedNextPageIsAskedAgain() throws Exception {
        Ui.logIn("owner");
        GroupsFragment groups = Ui.myGroups();
        // Only the next call to this route fails with 500, so the first loadNextPage fails and the
        // second gets page 1, giving 20 + 2 = 22.
        server.failNext.put("GET /groups/user", 500);
        for (int i = 0; i < 2; i++) {  // page 1 fails, then is asked again
            groups.loadNextPage();
            TestServer.waitUntil("the answer", () -> !((SwipeRefreshLayout) groups.rootView.findViewById(R.id.swipe)).isRefreshing());
        }
        assertEquals(22, groups.adapter.getItemCount());
    }

    @Test
    public void myGroupsErrorOffersRetryAndNoGroupsLeadsToSearch() throws Exception {
        Ui.logIn("member");
        // The failure is set before the list opens, so the first page fails and the error page
        // shows; Retry then loads the member's 2 groups.
        server.failNext.put("GET /groups/user", 500);
        GroupsFragment groups = Ui.myGroups();
        TestServer.waitUntil("the error page", () -> Ui.texts(groups.getActivity().findViewById(R.id.errorTxt)).contains("Unable to load groups"));
        groups.getActivity().findViewById(R.id.retryBtn).performClick();
        TestServer.waitUntil("the list after a retry", () -> groups.adapter != null && groups.adapter.getItemCount() == 2);

        TestServer.stop();
        // A restarted server has nobody logged in, so the list is empty and shows the no-groups
        // view with its search button.
        server = TestServer.start();  // nobody logged in here: no groups
        GroupsFragment none = Ui.myGroups();
        assertEquals(View.VISIBLE, none.rootView.findViewById(R.id.no_groups).getVisibility());
        none.rootView.findViewById(R.id.search_groups).performClick();
        Intent search = shadowOf(none.getActivity()).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // The search must be opened for groups.
        assertEquals(Section.Target.GROUP, search.getSerializableExtra("target"));
    }

    @Test
    public void inviteFriendsSharesTheInviteLinkOrAsksToLogIn() throws Exception {
        Ui.logIn("owner");
        GroupsFragment groups = Ui.myGroups();
        groups.rootView.findViewById(R.id.inviteBtnView).performClick();
        // The invite link is the server's base URL plus /i/ and the user's id; it is also saved on
        // the user record.
        String link = server.baseUrl + "/i/" + Ui.OWNER_ID;
        Ui.waitPopup(link);
        assertEquals(link, server.store.get("user", Ui.OWNER_ID).get("invite_link").getAsString());

        // A failed link request shows "Unable to invite" instead of a link.
        server.failNext.put("GET /invite/user/link", 500);
        groups.rootView.findViewById(R.id.inviteBtnView).performClick();
        Ui.waitPopup("Unable to invite");

        // With the saved user cleared, the invite button leads to the log-in screen; the wait
        // allows that start to come after the click.
        UserApi.clearSavedUser(groups.getActivity());
        groups.rootView.findViewById(R.id.inviteBtnView).performClick();
        TestServer.waitUntil("the log-in screen", () -> LoginActivity.class.getName().equals(
                shadowOf(groups.getActivity()).getNextStartedActivity().getComponent().getClassName()));
    }

    @Test
    public void loggedOutJoinPostAndCreateLeadToLogIn() throws Exception {
        // No one is logged in here, so join, the post fab and the My groups fab each lead to
        // LoginActivity.
        GroupActivity activity = group("group-benchy");
        activity.findViewById(R.id.joinView).performClick();
        assertEquals("LoginActivity", Ui.started(activity));
        activity.findViewById(R.id.fab).performClick();
        assertEquals("LoginActivity", Ui.started(activity));
        GroupsFragment groups = Ui.myGroups();
        groups.rootView.findViewById(R.id.fab).performClick();
        assertEquals("LoginActivity", Ui.started(groups.getActivity()));
    }

    @Test
    public void openGroupShowsHeaderPostsAndMembersStrip() throws Exception {
        Ui.logIn("member");
        GroupActivity activity = group("group-benchy");
        assertTrue(Ui.texts(activity.findViewById(R.id.groupNameView)).contains("Benchy Lovers"));
        // The member sees the group's 2 posts.
        assertEquals(2, activity.adapter.items.size());
        HorizontalImagesView strip = activity.findViewById(R.id.horizontal_images);
        TestServer.waitUntil("the members strip", () -> strip.getList() != null);
        assertEquals(3, strip.getList().size());  // owner, admin, member; the banned one is left out
        strip.onItemClick(strip.getList().get(0));  // tap an avatar
        // Tapping the first avatar opens the owner's profile, passed as user_id.
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(Ui.OWNER_ID, profile.getStringExtra("user_id"));

        // group-later does not exist yet, so the screen shows the load error; the record added
        // next has just id, title, access and privacy, and Retry must show it.
        GroupActivity later = Robolectric.buildActivity(GroupActivity.class, new Intent().putExtra("group_id", "group-later")).setup().get();
        TestServer.waitUntil("the error page", () -> Ui.texts(later.findViewById(R.id.errorTxt)).contains("Unable to load group"));
        JsonObject g = new JsonObject();
        g.addProperty("id", "group-later");
        g.addProperty("title", "Later");
        g.addProperty("access", "free");
        g.addProperty("privacy", "public");
        server.store.add("group", g);
        later.findViewById(R.id.retryBtn).performClick();
        TestServer.waitUntil("the group after a retry", () -> Ui.texts(later.findViewById(R.id.groupNameView)).contains("Later"));
    }

    @Test
    public void infoShowsSubjectsAndRolesAndBackReturnsToPosts() throws Exception {
        Ui.logIn("owner");
        GroupActivity activity = group("group-benchy");
        activity.findViewById(R.id.infoView).performClick();
        String info = Ui.texts(activity.findViewById(R.id.group_activity_container));
        // Each row of the owner's info page is checked on its own, so a failure names the missing
        // row.
        for (String row : new String[]{"Members: 3", "Boats, towers", "Access free", "Visibility public", "PrintCo One", "French", "Spain"})
            assertTrue(row + " in\n" + info, info.contains(row));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editView).getVisibility());
        // Back from info returns to the post list and leaves the screen open.
        activity.onBackPressed();
        assertTrue(activity.findViewById(R.id.rv) != null && !activity.isFinishing());

        Ui.logIn("member");  // a plain member: no access/privacy rows; a group without subjects: the defaults
        GroupActivity resin = group("group-resin");
        resin.findViewById(R.id.infoView).performClick();
        info = Ui.texts(resin.findViewById(R.id.group_activity_container));
        assertTrue(info, info.contains("Worldwide") && !info.contains("Access private"));
    }

    @Test
    public void joiningAFreeGroupMakesAMemberAndTopsMyGroups() throws Exception {
        Ui.logIn("requester");
        GroupsFragment myGroups = Ui.myGroups();
        assertEquals(View.VISIBLE, myGroups.rootView.findViewById(R.id.no_groups).getVisibility());
        GroupActivity activity = group("group-benchy");
        // The add icon marks a non-member; tapping the join container joins this free group at
        // once.
        assertEquals(R.drawable.ic_add_primary, activity.findViewById(R.id.joinView).getTag());
        activity.findViewById(R.id.buttonJoinContainer).performClick();
        Ui.waitPopup("Joined to group");
        // After the reload the user is a member: the check icon, the members strip and the post
        // fab all appear, and the stored membership is accepted.
        TestServer.waitUntil("the reload as member", () -> activity.group.member != null);
        assertEquals(R.drawable.ic_check_circle_primary, activity.findViewById(R.id.joinView).getTag());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.horizontal_images).getVisibility());
        assertTrue(((FloatingActionButton) activity.findViewById(R.id.fab)).isOrWillBeShown());
        assertEquals("accepted", server.store.first("member", "group_id", "group-benchy", "user_id", "b1000000-0000-4000-8000-000000000004").get("status").getAsString());
        // The joined group is first in the My groups list, which was empty before.
        assertEquals("group-benchy", ((Group) myGroups.adapter.items.get(0)).id);
    }

    @Test
    public void askingToJoinARequestGroupLeavesItPending() throws Exception {
        Ui.logIn("newcomer");
        GroupActivity activity = group("group-resin");
        // A non-member of this group sees the join prompt and the info page, not the posts.
        assertTrue(Ui.texts(activity.findViewById(R.id.textInfo)).contains("Join this group to see the discussion"));
        assertTrue(Ui.texts(activity.findViewById(R.id.group_activity_container)).contains("Members: 3"));  // the info page, not posts
        activity.findViewById(R.id.joinView).performClick();
        // Joining here sends a request: the prompt changes, the membership is stored as pending,
        // and one notification is stored for each of the owner and the admin.
        Ui.waitPopup("Request sent");
        assertTrue(Ui.texts(activity.findViewById(R.id.textInfo)).contains("Admins will receive your request"));
        assertEquals("pending", server.store.first("member", "group_id", "group-resin", "user_id", "b1000000-0000-4000-8000-000000000006").get("status").getAsString());
        assertEquals(2, server.store.where("notification", "type", "member_group_request").size());  // the owner and the admin
    }

    @Test
    public void leavingAsksFirstAndTheSoleOwnerCannotLeave() throws Exception {
        Ui.logIn("member");
        GroupsFragment myGroups = Ui.myGroups();
        // The member starts with 2 groups; leaving asks first through a popup and then drops the
        // list to 1.
        assertEquals(2, myGroups.adapter.getItemCount());
        GroupActivity activity = group("group-benchy");
        activity.findViewById(R.id.joinView).performClick();
        Ui.tap(Ui.popup().getContentView(), "Leave group");
        Ui.waitPopup("Leave succeed");
        TestServer.waitUntil("the reload as non-member", () -> activity.group.member == null);
        assertEquals(R.drawable.ic_add_primary, activity.findViewById(R.id.joinView).getTag());
        assertEquals(1, myGroups.adapter.getItemCount());

        Ui.logIn("owner");
        GroupActivity resin = group("group-resin");
        resin.findViewById(R.id.joinView).performClick();
        Ui.tap(Ui.popup().getContentView(), "Leave group");
        // The owner of group-resin is refused, and the owner's membership record is still stored.
        Ui.waitPopup("Unable to leave the group");
        assertTrue(server.store.get("member", "mb-resin-owen") != null);
    }

    @Test
    public void sharingAGroupAsksForALinkOnce() throws Exception {
        Ui.logIn("member");
        GroupActivity activity = group("group-benchy");
        HorizontalImagesView strip = activity.findViewById(R.id.horizontal_images);
        TestServer.waitUntil("the members strip", () -> strip.getList() != null);
        // The share link is the base URL plus /s/g/ and the group id, and it is saved on the group
        // record.
        strip.onHeaderClick();  // the "+" tile
        String link = server.baseUrl + "/s/g/group-benchy";
        Ui.waitPopup(link);
        assertEquals(link, server.store.get("group", "group-benchy").get("share_link").getAsString());
    }

    @Test
    public void postingIsForAcceptedMembersAndTheNewPostTopsTheList() throws Exception {
        Ui.logIn("member");
        GroupActivity activity = group("group-benchy");
        activity.findViewById(R.id.fab).performClick();
        PublicationCreateActivity create = Ui.next(activity);
        // The post screen opens with the group id already set, so the new post belongs to this
        // group.
        assertEquals("group-benchy", create.publication.groupId);
        ((TextInputLayout) create.findViewById(R.id.publicationText)).getEditText().setText("Printed a benchy in PETG");
        create.findViewById(R.id.buttonNext).performClick();
        // The new post joins the 2 existing ones at the top of the list.
        TestServer.waitUntil("the new post on top", () -> activity.adapter.items.size() == 3);
        assertEquals("Printed a benchy in PETG", activity.adapter.items.get(0).text);

        Ui.logIn("newcomer");
        GroupActivity outsider = group("group-benchy");
        // A logged-in non-member is refused with the must-be-a-member popup, not sent to log in.
        outsider.findViewById(R.id.fab).performClick();
        Ui.waitPopup("You have to be a member of the group before posting");
    }
}
