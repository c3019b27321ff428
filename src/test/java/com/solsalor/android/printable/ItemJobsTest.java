/*
 * Exercises the screen of a published 3D model against a seeded test server. It covers how the
 * screen is reached (search, notification, feed card), its tabs and detail rows, popups, comments,
 * likes, share and download links, saving to the cloud, delete and report. Screens are built with
 * Robolectric or opened from the intent another screen started, and the Windows helpers tap, find
 * and read the text of every open window. Results are checked on screen and in server.store, which
 * tests also edit to add, copy or remove records mid-test. Screens, user ids and item ids come
 * from the static import of Models.
 */
package com.solsalor.android.printable;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.solsalor.android.R;
import com.solsalor.android.ServerTest;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.PrintableItemActivity;
import com.solsalor.android.activities.SearchActivity;
import com.solsalor.android.model.section.Filter2;
import com.solsalor.android.model.section.Section;
import com.solsalor.android.search.SearchFragment2;

import java.util.ArrayList;

import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.solsalor.android.actions.NotificationHandler;
import com.solsalor.android.activities.FilesActivity;
import com.solsalor.android.activities.LoginActivity;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.activities.ObjectViewerActivity;
import com.solsalor.android.model.Notification;
import com.solsalor.android.model.Report;
import com.solsalor.android.views.CustomTextInputLayout;
import com.solsalor.android.views.popup.MaterialPopup;
import com.solsalor.android.views.popup.ModelPrinterPopup;
import com.solsalor.android.views.popup.PrintableItemPopup;
import com.solsalor.stubserver.Store;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.solsalor.android.Windows.*;
import static com.solsalor.android.printable.Models.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

/** The jobs on a published 3D model: its screen, pages, actions and preview card. */
@RunWith(RobolectricTestRunner.class)
public class ItemJobsTest extends ServerTest {
    /**
     * Hands Models::start to ServerTest as the routine that starts the server for each test.
     */
    public ItemJobsTest() {
        super(Models::start);
    }

    /** A search card opens the screen with the whole item; an unknown id shows the error, and retry loads it once it exists. */
    @Test
    public void openFromASearchCardAndRetryAnUnknownOne() throws Exception {
        // A bare activity serves as the host SearchActivity.start needs, and next(host) returns
        // the intent it started.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SearchActivity.start(host, Section.Target.PRINTABLE_ITEM, SearchFragment2.SelectionMode.NORMAL, null, null, new ArrayList<Filter2>());
        SearchActivity search = open(SearchActivity.class, next(host));
        waitShown("Spiral vase");
        tapText("Spiral vase");
        PrintableItemActivity item = open(PrintableItemActivity.class, next(search));
        waitShown("Resolution: 0.20 mm");
        String s = shown();
        for (String t : new String[]{"Spiral vase", "piper", "A spiral vase printed with a single wall", "Infill: 15.0 %", "Raft: Yes", "PLA Red", "PrintCo One",
                "PLA standard", "Cc1", "Sunfil Delta", "Hogar", "vase\n", "vase mold"})
            assertTrue(t + " in\n" + s, s.contains(t));
        // The like badge shows the stored count of 5.
        assertEquals(5, badge(item.findViewById(R.id.likeViewBadge)));
        assertFalse(s.contains("Visibility"));

        // An id the store does not hold yet makes the screen fail to load.
        PrintableItemActivity late = screen("pi-late", PrintableItemActivity.ItemPage.INIT, null);
        waitShown("Unable to load model");
        // A deep copy keeps the new id from changing the stored hook itself.
        JsonObject t = server.store.get("printable_item", HOOK).deepCopy();
        t.addProperty("id", "pi-late");
        server.store.add("printable_item", t);
        // Retry asks the server again, and the copy added above now answers it.
        late.findViewById(R.id.retryBtn).performClick();
        waitShown("Wall hook");
    }

    /** A comment notification opens the screen on the comments tab, its button shown. */
    @Test
    public void commentNotificationOpensTheCommentsTab() throws Exception {
        // Stores a comment on the vase, then dispatches a new_comment notification that names that
        // comment by id.
        JsonObject c = new JsonObject();
        c.addProperty("receiver_id", VASE);
        c.addProperty("receiver_type", "printable_item");
        c.addProperty("user_id", B);
        c.addProperty("text", "Nice vase");
        String comment = Store.str(server.store.add("comment", c), "id");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        JsonObject n = new JsonObject();
        n.addProperty("type", "new_comment");
        n.addProperty("target_id", comment);
        new NotificationHandler(host).dispatch(new Gson().fromJson(n, Notification.class));
        PrintableItemActivity a = open(PrintableItemActivity.class, next(host));
        waitShown("Nice vase");
        // The comments tab is page index 2 of the pager.
        assertEquals(2, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        TestServer.waitUntil("the comment button", () -> a.findViewById(R.id.fab).getVisibility() == View.VISIBLE);
    }

    /** The material and accessory rows open their popups; the category and a tag search 3D models by them. */
    @Test
    public void detailRowsOpenPopupsAndSearches() throws Exception {
        // A remix attachment pointing at the hook gives the vase a "Remix of" row that opens the
        // hook's popup.
        JsonObject remix = new JsonObject();
        remix.addProperty("attachment_type", "printable_item");
        remix.addProperty("attachment_id", HOOK);
        remix.addProperty("attachment_title", "Wall hook");
        server.store.get("printable_item", VASE).getAsJsonArray("attachments").add(remix);
        PrintableItemActivity a = screen(VASE, PrintableItemActivity.ItemPage.INIT, "Spiral vase");
        waitShown("PLA Red");
        tapText("PLA Red");
        // Each detail row opens its own popup type, checked on the application's latest popup
        // window.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() instanceof MaterialPopup);
        tapText("Sunfil Delta");
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() instanceof ModelPrinterPopup);
        tapText("Remix of");
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() instanceof PrintableItemPopup);
        // The remix popup loads the hook's own description.
        waitShown("A strong hook for the hallway wall");

        tapText("Hogar");
        // Tapping the category starts a search whose first filter is the category value, not its
        // label.
        Filter2 category = ((ArrayList<Filter2>) next(a).getSerializableExtra("apply_filters")).get(0);
        assertEquals(Filter2.FilterType.PRINTABLE_ITEM_CATEGORY, category.type);
        assertEquals("home", category.value);
        tapText("vase mold");
        Intent tag = next(a);
        assertEquals(Section.Target.PRINTABLE_ITEM, tag.getSerializableExtra("target"));
        Filter2 filter = ((ArrayList<Filter2>) tag.getSerializableExtra("apply_filters")).get(0);
        assertEquals(Filter2.FilterType.TAG_ID, filter.type);
        assertEquals("tag-vase-mold", filter.value);
        // Opening the tag search shows only the models with that tag, so the hook is missing.
        SearchActivity search = open(SearchActivity.class, tag);
        waitShown("Spiral vase");
        assertFalse(shown(search).contains("Wall hook"));
    }

    /** The files tab shows a card per STL (size, optimized label); a tap opens the viewer, print the STL editor. */
    @Test
    public void filesTabOpensTheViewerAndTheEditor() throws Exception {
        PrintableItemActivity a = screen(VASE, PrintableItemActivity.ItemPage.INIT, "Spiral vase");
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
        waitShown("vase_base.stl");
        String s = shown();
        // The body file shows its size and the Optimized label; the base file must not show that
        // pair.
        assertTrue(s, s.contains("vase_body.stl\nFile size: 2.50 MB\nOptimized"));
        assertFalse(s, s.contains("vase_base.stl\nFile size: 0.00 MB\nOptimized"));
        tapText("vase_body.stl");
        Intent viewer = next(a);
        assertEquals(ObjectViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("stl-vase-body", viewer.getStringExtra("stl_id"));
        assertEquals(ObjectViewerActivity.ModelFormat.STL, viewer.getSerializableExtra("viewer_mode"));
        // The print button on the viewer's card opens the same file in editor mode.
        find(R.id.printView).performClick();
        assertEquals(ObjectViewerActivity.ModelFormat.STL_EDITOR, next(a).getSerializableExtra("viewer_mode"));
    }

    /** On the comments tab the button writes a comment on the item. */
    @Test
    public void commentThroughTheButton() throws Exception {
        logIn("boris");
        PrintableItemActivity a = screen(VASE, PrintableItemActivity.ItemPage.COMMENTS, "Spiral vase");
        // The comment button appears only once the comments tab is showing.
        TestServer.waitUntil("the comment button", () -> a.findViewById(R.id.fab).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.fab).performClick();
        // The comment sheet is a dialog fragment whose view comes later, so the wait checks both
        // the fragment and its view.
        TestServer.waitUntil("the comment sheet", () -> a.getSupportFragmentManager().findFragmentByTag("dialog") != null
                && a.getSupportFragmentManager().findFragmentByTag("dialog").getView() != null);
        View sheet = a.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        ((EditText) sheet.findViewById(R.id.editView)).append("Printed it in PETG");
        sheet.findViewById(R.id.send).performClick();
        TestServer.waitUntil("the comment", () -> server.store.first("comment", "receiver_id", VASE) != null);
        JsonObject stored = server.store.first("comment", "receiver_id", VASE);
        assertEquals("printable_item", Store.str(stored, "receiver_type"));
        // The stored comment is credited to the logged-in user.
        assertEquals(B, Store.str(stored, "user_id"));
    }

    /** A like counts 5 to 6; an item without a link asks the server for one; the download link comes with the alert and download row. */
    @Test
    public void likeShareAndDownloadLink() throws Exception {
        logIn("boris");
        PrintableItemActivity a = screen(VASE, PrintableItemActivity.ItemPage.INIT, "Spiral vase");
        // The like goes to the server, and the badge goes from 5 to 6.
        a.findViewById(R.id.likeViewBadge).performClick();
        TestServer.waitUntil("the like", () -> server.store.first("like", "receiver_id", VASE, "user_id", B) != null);
        assertEquals(6, badge(a.findViewById(R.id.likeViewBadge)));

        PrintableItemActivity hook = screen(HOOK, PrintableItemActivity.ItemPage.INIT, "Wall hook");
        hook.findViewById(R.id.shareView).performClick();
        // The hook has no share link yet, so the app asks the server for one before the popup
        // shows.
        TestServer.waitUntil("the link popup", () -> linkField() != null);
        assertEquals(server.baseUrl + "/s/pi/" + HOOK, linkField().getText().toString());
        assertTrue(server.calls.stream().anyMatch(c -> c.startsWith("GET /share/link?")));
        // The share popup has no download row; only the download flow shows it.
        assertEquals(View.GONE, linkField().getRootView().findViewById(R.id.downloadView).getVisibility());
        // Dismissing the popup makes linkField return null until the next one shows.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();

        hook.findViewById(R.id.downloadView).performClick();
        // The download popup is recognized by a link ending in the item's zip path.
        TestServer.waitUntil("the download link", () -> linkField() != null && linkField().getText().toString().endsWith("/files/zip-" + HOOK));
        View popup = linkField().getRootView();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.alertView).getVisibility());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.downloadView).getVisibility());
    }

    /**
     * Returns the link field's edit text from the latest popup, or null if there is no popup, it
     * is closed, or it has no such field.
     */
    static EditText linkField() {
        android.widget.PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View field = p == null || !p.isShowing() ? null : p.getContentView().findViewById(R.id.customTextInput);
        return field == null ? null : ((CustomTextInputLayout) field).getEditText();
    }

    /** A guest is sent to log in; saved, the STLs land in a folder named like the item; a nearly full cloud gets the 10 GB offer. */
    @Test
    public void saveToTheCloud() throws Exception {
        PrintableItemActivity guest = screen(HOOK, PrintableItemActivity.ItemPage.INIT, "Wall hook");
        guest.findViewById(R.id.saveView).performClick();
        // A guest who taps save is sent to the login screen, not to the save flow.
        assertEquals(LoginActivity.class.getName(), next(guest).getComponent().getClassName());

        logIn("piper");
        PrintableItemActivity a = screen(HOOK, PrintableItemActivity.ItemPage.INIT, "Wall hook");
        a.findViewById(R.id.saveView).performClick();
        // The confirm dialog names the folder after the item title.
        assertTrue(shown().contains("We will create a new folder named Wall hook"));
        find(R.id.buttonNext).performClick();
        waitShown("Model saved");
        assertEquals(FilesActivity.class.getName(), next(a).getComponent().getClassName());
        JsonObject folder = server.store.first("folder", "user_id", A, "title", "Wall hook");
        assertEquals("private", Store.str(folder, "privacy"));
        // The saved folder is private and holds the item's STL file.
        assertEquals("hook.stl", Store.str(server.store.first("file", "folder_id", Store.str(folder, "id")), "title"));

        logIn("cora");
        PrintableItemActivity full = screen(VASE, PrintableItemActivity.ItemPage.INIT, "Spiral vase");
        full.findViewById(R.id.saveView).performClick();
        find(R.id.buttonNext).performClick();
        // This user's cloud is nearly full, so the save is refused with the upgrade offer.
        waitShown("Not enough storage. Upgrade to premium and get 10 GB storage");
    }

    /** The owner deletes the item (the screen closes, the list drops it); another user reports it. */
    @Test
    public void deleteOwnAndReportAnotherOnes() throws Exception {
        logIn("boris");
        PrintableItemActivity other = screen(VASE, PrintableItemActivity.ItemPage.INIT, "Spiral vase");
        other.findViewById(R.id.moreView).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // For another user's model the menu hides delete and offers report.
        assertFalse(menu.getMenu().findItem(R.id.action_delete).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_report));
        // The reason field gets its click listener only once the form is ready, so the listener
        // marks when it can be tapped.
        TestServer.waitUntil("the report form", () -> ((CustomTextInputLayout) find(R.id.reasonView)).getEditText().hasOnClickListeners());
        ((CustomTextInputLayout) find(R.id.reasonView)).getEditText().performClick();
        tapText(Report.ReportReason.SPAM.getLabel(other));
        find(R.id.optionsHeader).performClick();
        find(R.id.buttonNext).performClick();
        waitShown("Report sent");
        // The report is stored against the vase with the item's type.
        assertEquals("printable_item", Store.str(server.store.first("report", "target_id", VASE), "target_type"));

        logIn("piper");
        ArrayList<Filter2> filters = new ArrayList<>();
        // Filtering by the owner's id lists the owner's own models.
        filters.add(new Filter2(Filter2.FilterType.USER_ID, A));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SearchActivity.start(host, Section.Target.PRINTABLE_ITEM, SearchFragment2.SelectionMode.NORMAL, null, null, filters);
        SearchActivity list = open(SearchActivity.class, next(host));
        TestServer.waitUntil("my 3D models", () -> shown(list).contains("Spiral vase"));
        tapText("Spiral vase");
        PrintableItemActivity a = open(PrintableItemActivity.class, next(list));
        waitShown("Resolution: 0.20 mm");
        // The more button gets its listener only once the screen knows the viewer owns the model.
        TestServer.waitUntil("my model", () -> a.findViewById(R.id.moreView).hasOnClickListeners());
        a.findViewById(R.id.moreView).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        // For the owner the menu hides report and offers delete.
        assertFalse(menu.getMenu().findItem(R.id.action_report).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_delete));
        find(R.id.buttonNext).performClick();
        TestServer.waitUntil("the screen closed", a::isFinishing);
        assertTrue(shown().contains("3d model deleted"));
        assertNull(server.store.get("printable_item", VASE));
        // The search list refreshes and drops the deleted model.
        TestServer.waitUntil("the list without it", () -> !shown(list).contains("Spiral vase"));
    }

    /** A feed card's 3D model opens its preview card; the badge opens the comments, the title the screen; a gone item closes it. */
    @Test
    public void previewCardFromTheFeed() throws Exception {
        // A comment stored on the cube gives the preview card's comment badge a count of 1.
        JsonObject c = new JsonObject();
        c.addProperty("receiver_id", "pi-cube");
        c.addProperty("receiver_type", "printable_item");
        c.addProperty("user_id", B);
        c.addProperty("text", "Perfect cube");
        server.store.add("comment", c);
        TestServer.logIn("team@solsalor.example", "solsalor1");
        // The main feed is opened after logging in as the team account whose feed shows the cube.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitShown("Welcome to the makers group");
        find(R.id.modelView).performClick();
        waitShown("A 20 mm cube to check your printer");
        assertEquals(1, badge(find(R.id.commentView)));
        find(R.id.commentView).performClick();
        Intent comments = next(main);
        assertEquals("pi-cube", comments.getStringExtra("printable_item_id"));
        // The badge opens the item screen on its comments page.
        assertEquals(PrintableItemActivity.ItemPage.COMMENTS, comments.getSerializableExtra("material_page"));

        find(R.id.modelView).performClick();
        waitShown("A 20 mm cube to check your printer");
        tapText("Calibration cube");
        // The title opens the item screen on its first page.
        assertEquals(PrintableItemActivity.ItemPage.INIT, next(main).getSerializableExtra("material_page"));

        // With the cube removed, opening the card again shows the load error.
        server.store.remove("printable_item", "pi-cube");
        find(R.id.modelView).performClick();
        waitShown("Unable to load model");
        // The preview popup must not stay shown after the load fails.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() instanceof PrintableItemPopup
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }
}
