/*
 * Exercises the Explore tab signed out: exploring, opening a list, searching by text, loading
 * more, opening an item and suggesting by mail. shown lays out the main window and returns the top
 * fragment's view, so text lookups see bound list rows. explore and materials chain from the app
 * launch to the explore page, then to the materials list. Tests check texts on screen, the request
 * bodies the server recorded in lastBody, started intents, and card colours across a redraw.
 */
package com.solsalor.android.catalogue;

import static com.solsalor.android.Windows.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solsalor.android.R;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.LoginActivity;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.activities.MaterialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** The Explore tab, signed out: explore, open a list, text search, load more, open an item, suggest by mail. */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest extends CatalogueTestBase {

    /** The fragment shown on top, laid out. */
    static View shown(MainActivity main) {
        // Layout runs before each read, so RecyclerViews have bound the rows whose texts the tests
        // look for.
        layOut(main);
        return main.currentFragment == null ? null : main.currentFragment.getView();
    }

    static MainActivity explore() throws Exception {
        MainActivity main = launch();
        TestServer.waitUntil("explore", () -> texts(shown(main)).contains("Popular materials"));
        return main;
    }

    static MainActivity materials() throws Exception {
        MainActivity main = explore();
        tapText(shown(main), "Materials");
        TestServer.waitUntil("the materials", () -> texts(shown(main)).contains("ASA Black"));
        return main;
    }

    /** The RecyclerView of the n-th card group shown. */
    static RecyclerView group(MainActivity main, int n) {
        // Each child of containerSearch is one card group; its rv_search_group holds the cards.
        return ((ViewGroup) shown(main).findViewById(R.id.containerSearch)).getChildAt(n).findViewById(R.id.rv_search_group);
    }

    @Test
    public void guestExploresOpensAListAndAnItemAndGoesBack() throws Exception {
        MainActivity main = explore();
        // Explore is bottom navigation item 2.
        assertEquals(2, main.bottomNavigation.getCurrentItem());
        assertTrue(texts(shown(main)).contains("Catalogue"));
        // The back arrow is hidden at the top of Explore and shown inside a list.
        assertEquals(View.GONE, shown(main).findViewById(R.id.backView).getVisibility());

        tapText(shown(main), "Materials");
        TestServer.waitUntil("the materials", () -> texts(shown(main)).contains("ASA Black"));
        assertEquals(View.VISIBLE, shown(main).findViewById(R.id.backView).getVisibility());
        JsonObject body = server.lastBody.get("POST /search");
        assertEquals("material", body.get("target").getAsString());
        // The "search" field holds a JSON object encoded as a string, so it is parsed a second
        // time.
        JsonObject query = JsonParser.parseString(body.get("search").getAsString()).getAsJsonObject();
        assertEquals("all", query.get("grouping").getAsString());
        // The first request asks for page 0.
        assertEquals(0, query.get("page").getAsInt());

        tapText(shown(main), "PLA Red");
        // Waits for the started intent and takes it off the queue.
        Intent item = next(main);
        assertEquals(MaterialActivity.class.getName(), item.getComponent().getClassName());
        assertEquals("mat-pla-red", item.getStringExtra("material_id"));
        assertEquals(MaterialActivity.MaterialPage.INIT, item.getSerializableExtra("material_page"));

        // The first back returns from the list to Explore; only the second one finishes main.
        main.onBackPressed();
        assertTrue(texts(shown(main)).contains("Popular materials"));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void textSearchStacksItsResults() throws Exception {
        MainActivity main = materials();
        ((SearchView) shown(main).findViewById(R.id.searchView)).setQuery("pla", true);
        // "pla" matches both PLA titles but not "ABS White".
        TestServer.waitUntil("the hits", () -> texts(shown(main)).contains("PLA Blue"));
        assertTrue(texts(shown(main)).contains("PLA-PHA Natural"));
        assertFalse(texts(shown(main)).contains("ABS White"));

        ((SearchView) shown(main).findViewById(R.id.searchView)).setQuery("zzz", true);
        // A query with no hits shows the empty message instead of rows.
        TestServer.waitUntil("no hits", () -> texts(shown(main)).contains("No results found"));
    }

    @Test
    public void moreAppendsPagesUntilTheLast() throws Exception {
        // Ten more materials on the server make the first page full, at 20 items.
        for (int i = 1; i <= 10; i++) material(null, "Extra " + i);
        MainActivity main = materials();
        RecyclerView list = group(main, 0);
        View more = ((View) list.getParent()).findViewById(R.id.moreLinearView);
        assertEquals(20, list.getAdapter().getItemCount());

        // With the server stopped the "more" request fails. The button stays visible so it can be
        // tried again.
        TestServer.stop();
        more.performClick();
        TestServer.waitUntil("the failure", () -> shows("Please try it later"));
        assertEquals(View.VISIBLE, more.findViewById(R.id.moreLinearButton).getVisibility());

        // The restarted server is given the ten extras again so the next page can be served.
        server = TestServer.start();
        for (int i = 1; i <= 10; i++) material(null, "Extra " + i);
        more.performClick();
        // 20 items plus the 3 on the last page make 23. After the last page the "more" row is
        // hidden.
        TestServer.waitUntil("the last page", () -> list.getAdapter().getItemCount() == 23);
        assertEquals(View.GONE, more.getVisibility());
        JsonObject body = server.lastBody.get("POST /search/more");
        assertEquals("material", body.get("target").getAsString());
        // The "more" request asks for page 1, the page after the first.
        assertEquals(1, JsonParser.parseString(body.get("search").getAsString()).getAsJsonObject().get("page").getAsInt());
    }

    @Test
    public void suggestionsGoByMail() throws Exception {
        MainActivity main = materials();
        shown(main).findViewById(R.id.addView).performClick();
        Intent mail = next(main);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The suggestion opens a mailto with the address's "@" encoded as %40.
        assertTrue(mail.getDataString().startsWith("mailto:suggestion%40company.example?"));

        MaterialActivity m = MaterialScreensTest.materialScreen("mat-pla-red", null);
        TestServer.waitUntil("the material", () -> "PLA Red".equals(text(m, R.id.nameView)));
        m.findViewById(R.id.moreView).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The notify-error menu item mails a report naming the material as "PLA Red
        // (mat-pla-red)".
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_notify_error));
        String proposal = Uri.decode(next(m).getDataString());
        assertTrue(proposal, proposal.startsWith("mailto:") && proposal.contains("PLA Red (mat-pla-red)"));
        // Reporting while signed out starts the log-in screen.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_report));
        assertEquals(LoginActivity.class.getName(), next(m).getComponent().getClassName());
    }

    @Test
    public void aRedrawKeepsTheCardColours() throws Exception {
        MainActivity main = explore();
        // The colours are read before the redraw and compared after it.
        int[] before = colours(group(main, 0));
        RecyclerView first = group(main, 0);
        main.onRetry();
        // The wait lasts until the group is a new RecyclerView instance, so the colours compared
        // are from the redrawn cards.
        TestServer.waitUntil("the redraw", () -> texts(shown(main)).contains("Popular materials") && group(main, 0) != first);
        assertArrayEquals(before, colours(group(main, 0)));
    }

    static int[] colours(RecyclerView grid) {
        int[] c = new int[grid.getChildCount()];
        for (int i = 0; i < c.length; i++)
            c[i] = ((CardView) grid.getChildAt(i).findViewById(R.id.card_container)).getCardBackgroundColor().getDefaultColor();
        // The first group is expected to lay out exactly six cards.
        assertEquals(6, c.length);
        return c;
    }
}
