/*
 * Robolectric tests that drive the member management screen against the stub server, checking both
 * the rows on screen and the records left in the server store. Each test logs in a seeded user,
 * opens the group screen, taps "View all" on its members strip and waits for every tab to load
 * before reading rows through the Ui helpers. The group screen is kept in the group field, so
 * tests can later read its strip size or the viewer's own member. Because of that, members must
 * run before stripSize or any use of group.
 */
package com.solsalor.android.groups;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.solsalor.android.R;
import com.solsalor.android.ServerTest;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.GroupActivity;
import com.solsalor.android.activities.InitActivity;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.activities.MemberActivity;
import com.solsalor.android.members.MembersFragment;
import com.solsalor.android.model.GroupMember;
import com.solsalor.android.model.Notification;
import com.solsalor.android.views.HorizontalImagesView;
import com.solsalor.android.views.popup.EditMemberPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Member management in MemberActivity (tabs, requests, roles, bans) reached from the group screen or a notification. */
@RunWith(RobolectricTestRunner.class)
public class MemberJobsTest extends ServerTest {
    /**
     * Set by each members call and overwritten by the next one; it stays alive behind the member
     * screen, so strip changes made from there can be read on it.
     */
    private GroupActivity group;

    /** The group screen, then its members strip's "View all". */
    private MemberActivity members(String who, String groupId) throws Exception {
        // Logging in first matters because the group screen is built right after and loads as that
        // user.
        Ui.logIn(who);
        group = Robolectric.buildActivity(GroupActivity.class, new Intent().putExtra("group_id", groupId)).setup().get();
        HorizontalImagesView strip = group.findViewById(R.id.horizontal_images);
        // The "View all" tap would find nothing until the strip has received its list from the
        // server.
        TestServer.waitUntil("the members strip", () -> strip.getList() != null);
        Ui.tap(strip, "View all");
        // Consumes the intent the group screen started and builds the activity it names.
        MemberActivity activity = Ui.next(group);
        // A tab counts as loaded once any one holds: its adapter is set, it has no more pages, or
        // its list is shown; waiting on each tab keeps later row reads from racing the server.
        for (int i = 0; i < activity.pagerAdapter.getCount(); i++) {
            MembersFragment tab = tab(activity, i);
            TestServer.waitUntil("tab " + i, () -> tab.adapter != null || tab.hasMore == false || tab.rootView.findViewById(R.id.rv).isShown());
        }
        // One frame lets layout and global-layout listeners run before a test taps anything.
        Ui.frame();
        return activity;
    }

    /**
     * Asks the pager adapter for the fragment at the position, passing the pager view from the
     * activity's layout. Tabs are 0 for admins and owners, 1 for members and 2 for requests.
     */
    private static MembersFragment tab(MemberActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.pager);
        return (MembersFragment) activity.pagerAdapter.instantiateItem(pager, position);
    }

    /** The rows of a tab, each as its visible texts. */
    private static String rows(MemberActivity activity, int position) {
        MembersFragment tab = tab(activity, position);
        // A tab without an adapter reads as the empty string; otherwise the list is laid out at
        // 480x800 so its rows are bound before their texts are joined.
        return tab.adapter == null ? "" : Ui.texts(Ui.laidOut(tab.rootView, R.id.rv));
    }

    /** The row of a tab showing the nick. */
    private static View row(MemberActivity activity, int position, String nick) {
        RecyclerView rv = Ui.laidOut(tab(activity, position).rootView, R.id.rv);
        for (int i = 0; i < rv.getChildCount(); i++)
            if (Ui.texts(rv.getChildAt(i)).startsWith(nick + "\n")) return rv.getChildAt(i);
        throw new AssertionError("no row " + nick + " in\n" + Ui.texts(rv));
    }

    private static int stripSize(GroupActivity group) {
        // Fails with a NullPointerException if the strip has no list yet; members waits for that
        // list, so call this after it.
        return ((HorizontalImagesView) group.findViewById(R.id.horizontal_images)).getList().size();
    }

    @Test
    public void tabsListAdminsMembersAndRequestsEachWithItsFilters() throws Exception {
        MemberActivity activity = members("admin", "group-resin");
        // An admin gets three tabs, including requests; the plain member below gets two.
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.appbartabs)).getTabCount());
        // (?s) lets . cross line breaks, so this only checks that owen's row comes before ada's.
        assertTrue(rows(activity, 0).matches("(?s)owen\n.*ada\n.*"));  // owners first
        assertEquals("max", rows(activity, 1).split("\n")[0]);
        assertTrue(rows(activity, 2).contains("rita") && rows(activity, 2).contains("ben") && rows(activity, 2).contains("Waiting approval"));

        MemberActivity plain = members("member", "group-benchy");
        assertEquals(2, ((TabLayout) plain.findViewById(R.id.appbartabs)).getTabCount());
        assertTrue(rows(plain, 1).contains("Member since") && !rows(plain, 1).contains("ben"));  // banned members are not for plain members
        assertEquals(View.GONE, row(plain, 1, "max").findViewById(R.id.viewFlipperAdmin).getVisibility());
    }

    @Test
    public void membersPageAgainAfterARefresh() throws Exception {
        // The store is locked while the extra rows go in, since the stub server reads it from its
        // own thread.
        synchronized (server.store) {
            // The 21 accepted rows added here push the members tab past one page.
            for (int i = 0; i < 21; i++) {
                JsonObject m = new JsonObject();
                m.addProperty("group_id", "group-benchy");
                m.addProperty("user_id", "b1000000-0000-4000-8000-000000000003");
                m.addProperty("type", "user");
                m.addProperty("status", "accepted");
                server.store.add("member", m);
            }
        }
        MembersFragment tab = tab(members("member", "group-benchy"), 1);
        for (int round = 0; round < 2; round++) {
            // The first page holds 20 rows.
            TestServer.waitUntil("page 0", () -> tab.adapter != null && tab.adapter.getItemCount() == 20);
            for (int i = 0; i < 2; i++) {  // the second finds no page 2
                tab.loadNextPage();
                // Refreshing on the swipe layout turning off is the sign that the page request has
                // finished.
                TestServer.waitUntil("the next page", () -> !((SwipeRefreshLayout) tab.rootView.findViewById(R.id.swipe)).isRefreshing());
            }
            // Twenty rows from page 0 plus the rest from page 1 make 22; the second loadNextPage
            // adds none. The second round checks that paging starts over from page 0 after reload.
            assertEquals(22, tab.adapter.getItemCount());
            tab.reload();  // pull to refresh
        }
    }

    @Test
    public void acceptingARequestMovesItToMembersAndTheStrip() throws Exception {
        MemberActivity activity = members("admin", "group-resin");
        // Read before accepting, so that the check below can count the one row the accept adds.
        int strip = stripSize(group);
        row(activity, 2, "rita").findViewById(R.id.acceptView).performClick();
        Ui.waitPopup("Member accepted");
        assertTrue(!rows(activity, 2).contains("rita") && rows(activity, 2).contains("ben"));
        assertTrue(rows(activity, 1).contains("max") && rows(activity, 1).contains("rita"));
        assertTrue(!rows(activity, 0).contains("rita"));
        assertEquals(strip + 1, stripSize(group));
        // The store is checked as well, so the change is known to have reached the server and not
        // only the screen.
        assertEquals("accepted", server.store.get("member", "mb-resin-rita").get("status").getAsString());
    }

    @Test
    public void rejectingARequestDiscardsIt() throws Exception {
        MemberActivity activity = members("admin", "group-resin");
        row(activity, 2, "ben").findViewById(R.id.rejectView).performClick();
        // Rejecting asks for confirmation first; only the tap on the popup's button sends the
        // request.
        Ui.tap(Ui.popup().getContentView(), "Discard request");
        Ui.waitPopup("Request discarded");
        assertTrue(!rows(activity, 2).contains("ben") && rows(activity, 2).contains("rita"));
        assertTrue(!rows(activity, 1).contains("ben") && !rows(activity, 0).contains("ben"));
        assertNull(server.store.get("member", "mb-resin-ben"));
    }

    @Test
    public void changingARoleMovesTheRowBetweenAdminsAndMembers() throws Exception {
        MemberActivity activity = members("owner", "group-benchy");
        // The owner promotes max from the members tab; his row should then appear among the
        // admins.
        row(activity, 1, "max").findViewById(R.id.editMember).performClick();
        Ui.tap(Ui.popup().getContentView(), "Admin");
        Ui.tap(Ui.popup().getContentView(), "Save");
        Ui.waitPopup("Member edited");
        assertTrue(rows(activity, 0).contains("max") && rows(activity, 0).contains("owen") && !rows(activity, 1).contains("max"));

        row(activity, 0, "ada").findViewById(R.id.editMember).performClick();
        Ui.tap(Ui.popup().getContentView(), "Member");  // one radio group: member replaces admin
        Ui.tap(Ui.popup().getContentView(), "Save");
        Ui.waitPopup("Member edited");
        assertTrue(rows(activity, 1).contains("ada") && !rows(activity, 0).contains("ada"));
        // The server stores a plain member's type as "user".
        assertEquals("user", server.store.get("member", "mb-benchy-ada").get("type").getAsString());

        // the sole owner demoting themself: the server keeps one owner
        GroupMember owner = group.group.member;
        // Built directly with the owner as both the viewer and the edited member; the empty
        // callback means only the popup message and the store show the outcome.
        EditMemberPopup popup = new EditMemberPopup(activity, owner, owner, (edited, role) -> { });
        popup.showPopup();
        Ui.tap(popup.getContentView(), "Member");
        Ui.tap(popup.getContentView(), "Save");
        Ui.waitPopup("The group needs one owner at least");
        // The refused demotion leaves owen's stored type unchanged.
        assertEquals("owner", server.store.get("member", "mb-benchy-owen").get("type").getAsString());
    }

    @Test
    public void banningUnbanningAndRemovingMembers() throws Exception {
        MemberActivity activity = members("owner", "group-benchy");
        int strip = stripSize(group);
        row(activity, 1, "max").findViewById(R.id.deleteMember).performClick();
        Ui.tap(Ui.popup().getContentView(), "Ban member");  // the label ticks the ban box
        // Checks that the confirm button's label switched to the ban action before it is pressed.
        assertTrue(Ui.texts(Ui.popup().getContentView().findViewById(R.id.buttonNext)).contains("Ban member"));
        Ui.popup().getContentView().findViewById(R.id.buttonNext).performClick();
        Ui.waitPopup("Member banned");
        assertTrue(Ui.texts(row(activity, 1, "max")).contains("Banned only admins owners can see this"));
        // A banned member drops out of the group screen's strip.
        assertEquals(strip - 1, stripSize(group));

        // ben is already banned in the seed, so his edit popup offers to lift the ban, and the
        // request is sent from that single tap.
        row(activity, 1, "ben").findViewById(R.id.editMember).performClick();
        Ui.tap(Ui.popup().getContentView(), "Disable ban");
        Ui.waitPopup("Member banned status removed");
        assertTrue(Ui.texts(row(activity, 1, "ben")).contains("Member since"));
        assertEquals("accepted", server.store.get("member", "mb-benchy-ben").get("status").getAsString());

        // Once unbanned, ben's row shows a delete control again, and deleting removes his record
        // from the store.
        row(activity, 1, "ben").findViewById(R.id.deleteMember).performClick();
        Ui.tap(Ui.popup().getContentView(), "Delete member");
        Ui.waitPopup("Member deleted");
        assertTrue(!rows(activity, 1).contains("ben"));
        assertNull(server.store.get("member", "mb-benchy-ben"));
    }

    @Test
    public void controlsFollowTheViewersRole() throws Exception {
        // The viewer is the admin, and ada's row is the viewer's own.
        MemberActivity activity = members("admin", "group-benchy");
        assertEquals(View.GONE, row(activity, 0, "owen").findViewById(R.id.viewFlipperAdmin).getVisibility());  // no controls on owners
        assertEquals(View.GONE, row(activity, 0, "ada").findViewById(R.id.viewFlipperAdmin).getVisibility());  // nor on one's own card
        View max = row(activity, 1, "max");
        assertEquals(View.VISIBLE, max.findViewById(R.id.viewFlipperAdmin).getVisibility());
        assertEquals(View.VISIBLE, max.findViewById(R.id.deleteMember).getVisibility());
        // Banned rows hide delete with INVISIBLE, which still keeps its space in the row, unlike
        // GONE.
        assertEquals(View.INVISIBLE, row(activity, 1, "ben").findViewById(R.id.deleteMember).getVisibility());  // banned rows: no delete
        max.findViewById(R.id.editMember).performClick();
        View popup = Ui.popup().getContentView();
        assertEquals(View.GONE, popup.findViewById(R.id.ownerView).getVisibility());  // admins cannot grant owner
        // The edit popup opens with max's current role, plain member, selected.
        assertTrue(((RadioButton) popup.findViewById(R.id.singleUserView)).isChecked());
    }

    @Test
    public void aRequestNotificationOpensTheRequestsTab() throws Exception {
        Ui.logIn("admin");
        Notification notification = new Notification();
        notification.type = Notification.NotificationType.MEMBER_GROUP_REQUEST;
        // The target is the pending member's record id, not the group id; the screen works out
        // group-resin from it.
        notification.targetId = "mb-resin-rita";  // the pending member, as the server sends it
        // Going through InitActivity with a notification extra follows the path a tapped
        // notification takes.
        InitActivity init = Robolectric.buildActivity(InitActivity.class, new Intent(Intent.ACTION_MAIN).putExtra("notification", notification)).setup().get();
        MainActivity main = Ui.next(init);
        Intent started;
        // Drains the screens MainActivity starts until one is MemberActivity, dropping any other
        // screen started before it.
        do {  // the rate prompt may come first
            TestServer.waitUntil("a started screen", () -> shadowOf(main).peekNextStartedActivity() != null);
            started = shadowOf(main).getNextStartedActivity();
        } while (!started.getComponent().getClassName().equals(MemberActivity.class.getName()));
        // Builds the member screen from the captured intent, so it sees the same extras the
        // notification path put there.
        MemberActivity activity = Robolectric.buildActivity(MemberActivity.class, started).setup().get();
        assertEquals(MemberActivity.MemberPage.REQUESTS, activity.page);
        // The REQUESTS page is pager item 2.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("group-resin", activity.group.id);
    }
}
