/*
 * Robolectric tests of the home tab's feed run against the stub server: paging through
 * publications, the empty and error states with retry, a link preview inside a card, and liking
 * with its rollback. Each test first seeds server.store. Then feed() logs in, launches through the
 * launcher and waits until the first load has ended, so that card() can scroll to a view holder
 * and lay it out. server.failNext maps a request line to the status the server answers with, and
 * most tests act on the seeded welcome publication, pub-welcome.
 */
package com.solsalor.android.home;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.solsalor.android.R;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.activities.SearchActivity;
import com.solsalor.android.fragments.HomeFragment;
import com.solsalor.android.model.section.Section;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.solsalor.android.Windows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The paged feed, link preview and like on the home tab. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest extends HomeTestBase {

    static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.rv);
    }

    /**
     * Valid only while the home tab is current; on another tab the cast throws ClassCastException.
     */
    static HomeFragment home(MainActivity main) {
        return (HomeFragment) main.currentFragment;
    }

    /** The home tab once its first page is shown. */
    MainActivity feed() throws Exception {
        logIn();
        MainActivity main = launch();
        // Waiting on the refresh spinner as well as the adapter means the first load has ended,
        // not just started.
        TestServer.waitUntil("the feed", () -> home(main).adapter != null && !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) main.findViewById(R.id.swipe)).isRefreshing());
        // Lays out the list once so view holders for the first page exist before any card() call.
        layOut(list(main));
        return main;
    }

    @Test
    public void feedShowsCardsAndPages() throws Exception {
        // 24 new publications plus the seeded welcome make 25 items, and publication() stamps each
        // later one as newer, so print 24 leads the feed.
        for (int i = 1; i <= 24; i++) publication("group-makers", ME, "Print number " + i);
        // A created_at of 1 makes the welcome the oldest item, so it lands last, at position 24 on
        // the second page.
        server.store.get("publication", "pub-welcome").addProperty("created_at", 1);
        MainActivity main = feed();
        RecyclerView list = list(main);
        // The first page holds 20 of the 25 items.
        assertEquals(20, list.getAdapter().getItemCount());
        View first = card(list, 0);
        assertEquals("solsalor", ((TextView) first.findViewById(R.id.userNameTextView)).getText().toString());
        assertEquals("Makers", ((TextView) first.findViewById(R.id.groupNameTextView)).getText().toString());
        assertTrue(shows("Print number 24"));

        // Bringing position 19, the first page's last card, into view asks for the next page: 20 +
        // 5 = 25 items.
        card(list, 19);
        TestServer.waitUntil("the second page", () -> list.getAdapter().getItemCount() == 25);
        View welcome = card(list, 24);
        assertTrue(shows("Welcome to the makers group"));
        // badge reads the private visibleBadge field of each badge view: the model badge is on and
        // the material badge is off.
        assertTrue(PublicationScreenTest.badge(welcome.findViewById(R.id.modelView)));
        assertFalse(PublicationScreenTest.badge(welcome.findViewById(R.id.materialView)));

        // The third request returns nothing, which clears hasMore.
        TestServer.waitUntil("the empty third page", () -> !home(main).hasMore);
        // Arms a failure for the next feed request; if scrolling back down asked for another page,
        // the entry would be used up and gone from the map.
        server.failNext.put("GET /publications", 500);
        list.scrollToPosition(0);
        card(list, 24);
        assertTrue("no request past the end", server.failNext.containsKey("GET /publications"));
        // The count stays at 25 because no page was added.
        assertEquals(25, list.getAdapter().getItemCount());

        server.failNext.remove("GET /publications");
        // Reloads and scrolls while the reload is in flight, then waits until an adapter is
        // present again.
        home(main).reload();
        list.scrollBy(0, -400);
        TestServer.waitUntil("the reloaded first page, after a scroll while it reloads", () -> home(main).adapter != null);
    }

    @Test
    public void feedEmptyAndError() throws Exception {
        // Without the welcome publication the store holds no publication, so the first page is
        // empty.
        server.store.remove("publication", "pub-welcome");
        logIn();
        MainActivity main = launch();
        TestServer.waitUntil("the empty feed", () -> main.findViewById(R.id.no_publications).getVisibility() == View.VISIBLE);
        assertTrue(shows(main.getString(R.string.no_publications)));
        // The empty state's button opens search aimed at groups.
        main.findViewById(R.id.search_groups).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(Section.Target.GROUP, search.getSerializableExtra("target"));

        // The new publication is in place but the next feed request fails, so the reload shows the
        // error page and the retry brings back exactly one card.
        publication("group-makers", ME, "Back again");
        server.failNext.put("GET /publications", 500);
        home(main).reload();
        TestServer.waitUntil("the error page", () -> shows(main.getString(R.string.unable_to_load_publications)));
        main.findViewById(R.id.retryBtn).performClick();
        TestServer.waitUntil("the cards", () -> home(main).adapter != null && home(main).adapter.getItemCount() == 1);
        layOut(list(main));
        assertTrue(shows("Back again"));
    }

    @Test
    public void linkPreviewReadsThePage() throws Exception {
        // The text carries a link to a stub server page, which the card fetches to build its
        // preview.
        publication("group-makers", ME, "Look at " + server.baseUrl + "/page/Benchy");
        MainActivity main = feed();
        View card = card(list(main), 0);
        // The list is laid out again on each poll so that a preview arriving later gets drawn.
        TestServer.waitUntil("the preview", () -> { layOut(list(main)); return shows("A page about Benchy"); });
        TextView title = card.findViewById(R.id.rich_link_title);
        assertEquals("Benchy", title.getText().toString());
        ImageView picture = card.findViewById(R.id.rich_link_image);
        TestServer.waitUntil("the page's picture", () -> picture.getDrawable() != null);
        // The body keeps its words but drops the link itself, which now appears only in the
        // preview.
        assertTrue(shows("Look at"));
        assertFalse(shows("/page/Benchy"));
        // Tapping the preview opens the link with ACTION_VIEW.
        card.findViewById(R.id.rich_link_card).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.baseUrl + "/page/Benchy", view.getDataString());
    }

    @Test
    public void likeIsStoredAndTakenBack() throws Exception {
        MainActivity main = feed();
        View like = card(list(main), 0).findViewById(R.id.likeViewBadge);
        like.performClick();
        // A like is a store record whose receiver_id is the publication; the first tap adds one
        // and the second removes it.
        TestServer.waitUntil("the like", () -> server.store.where("like", "receiver_id", "pub-welcome").size() == 1);
        TestServer.waitUntil("the count", () -> home(main).adapter.items.get(0).likesCount == 1);
        // The badge's tag holds the drawable id, which tells liked from not liked.
        assertEquals(R.drawable.ic_heart, like.getTag());
        like.performClick();
        TestServer.waitUntil("the unlike", () -> server.store.where("like", "receiver_id", "pub-welcome").isEmpty());
        assertEquals(R.drawable.ic_heart_line, like.getTag());
    }

    @Test
    public void likeRolledBackOnError() throws Exception {
        MainActivity main = feed();
        View like = card(list(main), 0).findViewById(R.id.likeViewBadge);
        // With the like request failing, the icon still turns filled at once and only returns to
        // the outline after the error.
        server.failNext.put("POST /like", 500);
        like.performClick();
        assertEquals(R.drawable.ic_heart, like.getTag());
        TestServer.waitUntil("the rollback", () -> R.drawable.ic_heart_line == (Integer) like.getTag());
        assertTrue(server.store.where("like", "receiver_id", "pub-welcome").isEmpty());
    }

    @Test
    public void nonMemberCannotLike() throws Exception {
        // Without logIn the app opens on another tab, so the home tab is tapped to reach the
        // public feed.
        MainActivity main = launch();
        main.bottomNavigation.getChildAt(0).performClick();
        TestServer.waitUntil("the public feed", () -> home(main).adapter != null);
        card(list(main), 0).findViewById(R.id.likeViewBadge).performClick();
        TestServer.waitUntil("the message", () -> shows(main.getString(R.string.you_aren_t_member_of_the_group)));
        // The refused like leaves no like record at all.
        assertTrue(server.store.all("like").isEmpty());
    }
}
