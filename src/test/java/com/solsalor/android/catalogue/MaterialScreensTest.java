/*
 * Robolectric tests open the material and model printer screens and check what they show once the
 * stub server answers. materialScreen() and printerScreen() call each activity's static start from
 * host(), take the intent it fired with next() and build the activity from it; other test classes
 * reuse them. Loads are asynchronous, so each check polls with waitUntil and lays the window out
 * on every round. Tests also change the store between steps, such as adding a missing material
 * before retrying, and finish by opening preview cards from a feed post's attachment badges.
 */
package com.solsalor.android.catalogue;

import static com.solsalor.android.Windows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solsalor.android.R;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.activities.MaterialActivity;
import com.solsalor.android.activities.ModelPrinterActivity;
import com.solsalor.android.fragments.detail.MediaFragment;
import com.solsalor.stubserver.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The material and model printer screens and their preview cards. */
@RunWith(RobolectricTestRunner.class)
public class MaterialScreensTest extends CatalogueTestBase {

    /**
     * start() only fires an intent. next(from) takes that intent and open() creates the activity
     * from it.
     */
    static MaterialActivity materialScreen(String id, MaterialActivity.MaterialPage page) throws Exception {
        Activity from = host();
        MaterialActivity.start(from, id, page);
        return open(MaterialActivity.class, next(from));
    }

    static ModelPrinterActivity printerScreen(String id) throws Exception {
        Activity from = host();
        // With a null page the pager stays on its first tab, item 0.
        ModelPrinterActivity.start(from, id, null);
        return open(ModelPrinterActivity.class, next(from));
    }

    @Test
    public void materialScreenShowsItsTabs() throws Exception {
        MaterialActivity a = materialScreen("mat-pla-red", null);
        TestServer.waitUntil("the print profiles tab", () -> texts(layOut(a)).contains("PLA standard"));
        String shown = texts(layOut(a));
        for (String s : new String[]{"PLA Red", "Sunfil", "Easy to print PLA", "PLA\n", "1.75 mm", "190 - 220 ºC", "Red\n"})
            assertTrue(s, shown.contains(s));
        MediaFragment makes = page(a, MediaFragment.class);
        // The makes tab loads alongside the other tabs and finds the one seeded make of this
        // material.
        TestServer.waitUntil("the makes tab", () -> makes.adapter != null && makes.adapter.getItemCount() == 1);

        // The link button starts an external ACTION_VIEW intent carrying the material's web
        // address.
        a.findViewById(R.id.linkView).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://sunfil.example/pla-red", web.getDataString());
    }

    @Test
    public void aMaterialThatFailsToLoadIsRetried() throws Exception {
        // "mat-late" is not in the store at first, so loading fails and the error with its retry
        // button is shown.
        MaterialActivity a = materialScreen("mat-late", MaterialActivity.MaterialPage.COMMENTS);
        TestServer.waitUntil("the error", () -> texts(layOut(a)).contains("Unable to load material"));
        // The material is added to the store between the failure and the retry, so the retry finds
        // it.
        material("mat-late", "Late PLA");
        a.findViewById(R.id.retryBtn).performClick();
        TestServer.waitUntil("the material", () -> texts(layOut(a)).contains("Late PLA"));
        // The requested COMMENTS page, pager item 2, survives the failed load and the retry.
        assertEquals(2, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void modelPrinterScreens() throws Exception {
        ModelPrinterActivity generic = printerScreen("mp-generic");
        TestServer.waitUntil("its empty accessories", () -> texts(layOut(generic)).contains("Generic 200 accessories"));
        assertEquals("200.00 mm", text(generic, R.id.xView));
        assertEquals("200.00 mm", text(generic, R.id.zView));
        // A printer without brand or OS shows "Undefined" for the OS and hides the brand view.
        assertEquals("Undefined", text(generic, R.id.osView));
        assertEquals(View.GONE, generic.findViewById(R.id.nameBrandView).getVisibility());
        assertEquals(0, ((ViewPager) generic.findViewById(R.id.pager)).getCurrentItem());

        ModelPrinterActivity one = printerScreen("mp-printco-one");
        TestServer.waitUntil("its lists", () -> texts(layOut(one)).contains("Calibration cube") && texts(layOut(one)).contains("PLA standard"));
        assertEquals("PrintCo", text(one, R.id.nameBrandView));
        assertEquals("220.00 mm", text(one, R.id.xView));

        // "mp-gone" has no record in the store, so its screen shows the load error.
        ModelPrinterActivity gone = printerScreen("mp-gone");
        TestServer.waitUntil("the error", () -> texts(layOut(gone)).contains("Unable to load printer"));
    }

    @Test
    public void previewCardsFromFeedBadges() throws Exception {
        TestServer.logIn("team@solsalor.example", "solsalor1");
        JsonObject p = new JsonObject();
        p.addProperty("group_id", "group-makers");
        // This user id is the team account logged in just above (PickerTest.TEAM).
        p.addProperty("user_id", "5a1f0c2e-0d7b-4e3a-9c1d-2b6f8e4a7c01");
        p.addProperty("text", "Printed in PLA on a missing printer");
        p.addProperty("allow_attachments", true);
        p.add("media", new JsonArray());
        JsonArray attachments = new JsonArray();
        // One post carries two attachments: a stored material and the printer that is missing from
        // the store.
        for (String[] a : new String[][]{{"material", "mat-pla-red"}, {"model_printer", "mp-gone"}}) {
            JsonObject at = new JsonObject();
            at.addProperty("id", Store.id());
            at.addProperty("attachment_type", a[0]);
            at.addProperty("attachment_id", a[1]);
            at.addProperty("attachment_title", a[1]);
            attachments.add(at);
        }
        p.add("attachments", attachments);
        // A created_at 1000 past now puts this post at the top of the feed, so it becomes child 0
        // of the list.
        p.addProperty("created_at", Store.now() + 1000);
        server.store.add("publication", p);

        MainActivity main = launch();
        RecyclerView feed = main.findViewById(R.id.rv);
        TestServer.waitUntil("the feed", () -> texts(layOut(main)).contains("Printed in PLA"));
        View card = feed.getChildAt(0);
        // The material badge opens a preview card. shows() looks across the whole window, so the
        // card's texts are found outside the activity's own views.
        card.findViewById(R.id.materialView).performClick();
        TestServer.waitUntil("the material card", () -> shows("1.75 mm"));
        for (String s : new String[]{"PLA Red", "Sunfil", "190 - 220 ºC", "Prints with material"})
            assertTrue(s, shows(s));
        // "View more" leaves the card for the material screen, opened straight on its makes tab.
        tapText("View more");
        Intent media = next(main);
        assertEquals("mat-pla-red", media.getStringExtra("material_id"));
        assertEquals(MaterialActivity.MaterialPage.MEDIA, media.getSerializableExtra("material_page"));

        // The printer badge points at a missing printer, so its card shows the load error.
        card.findViewById(R.id.printerView).performClick();
        TestServer.waitUntil("the error", () -> shows("Unable to load printer"));
    }
}
