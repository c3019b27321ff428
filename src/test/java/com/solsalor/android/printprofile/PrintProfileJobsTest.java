/*
 * Robolectric tests that drive the print profile screens against the stub server. They cover
 * opening profiles, following links to the printer, material and author, likes, share and download
 * links, saving a copy, reports, deletion, the three-step create and edit wizard, comparing two
 * profiles and the preview card. Each test seeds state through server.store or server.failNext and
 * clicks real views. It then waits with TestServer.waitUntil for the network-driven UI before
 * checking the shown text, the started intents or the stored records. printProfilesTab serves two
 * of the tests, and pickFrom fills the search fields of the wizard's second step.
 */
package com.solsalor.android.printprofile;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import androidx.viewpager.widget.ViewPager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solsalor.android.R;
import com.solsalor.android.ServerTest;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.LoginActivity;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.activities.MaterialActivity;
import com.solsalor.android.activities.ModelPrinterActivity;
import com.solsalor.android.activities.PrintProfileActivity;
import com.solsalor.android.activities.PrintProfileCreateActivity;
import com.solsalor.android.activities.PrintProfileDiffActivity;
import com.solsalor.android.activities.PublicationActivity;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.activities.SearchActivity;
import com.solsalor.android.model.Report;
import com.solsalor.android.model.section.Filter2;
import com.solsalor.android.model.section.Section;
import com.solsalor.android.search.SearchFragment2;
import com.solsalor.android.views.CustomTextInputLayout;
import com.solsalor.android.views.popup.PrintProfilePopup;
import com.solsalor.stubserver.Store;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import static com.solsalor.android.Windows.*;
import static com.solsalor.android.printprofile.Profiles.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The print profile jobs: a print profile read and acted on, made, edited, compared and previewed. */
@RunWith(RobolectricTestRunner.class)
public class PrintProfileJobsTest extends ServerTest {
    /**
     * Runs closeAll after every test, including a failed one, so screens opened by one test are
     * shut before the next test.
     */
    @After
    public void closeScreens() throws Exception {
        closeAll();
    }

    @Test
    public void openOwnFromTheProfileListAndRetryAnUnknownOne() throws Exception {
        // Paula owns A's profiles, so the list and the first screen show her own profile.
        logIn("paula");
        MainActivity main = printProfilesTab();
        assertTrue(shown(main).contains("Slic3r draft"));
        tapText("Cura everyday");
        PrintProfileActivity mine = open(PrintProfileActivity.class, next(main));
        // The title arrives before the details, so the wait is on a detail label rather than on
        // the title.
        TestServer.waitUntil("the profile", () -> shown().contains("Fill density:"));
        String s = shown();
        // Each expected piece is checked separately, and the failure message includes the whole
        // shown text.
        for (String t : new String[]{"Cura everyday", "paula", "Sunfil Delta", "PLA Blue", "Cura", "Medium", "Cura version: 4.8", "Everyday Cura settings", "20%", "Visibility public"})
            assertTrue(t + " in\n" + s, s.contains(t));
        // The privacy row appears on the owner's own profile; the profile of the other user below
        // hides it.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.privacyView).getVisibility());

        PrintProfileActivity other = screen(B_CURA, "Cura tuned");
        TestServer.waitUntil("its details", () -> other.findViewById(R.id.privacyView) != null);
        assertEquals(View.GONE, other.findViewById(R.id.privacyView).getVisibility());
        assertTrue(shown().contains("25%"));

        // pp-late is unknown to the server at first, so the screen lands on its load error.
        PrintProfileActivity late = screen("pp-late", null);
        TestServer.waitUntil("the error", () -> shown().contains("Unable to load print profile"));
        // Stores a copy of A's Slic3r profile under the pp-late id, so the retry finds a profile
        // whose slicer reads Slic3r.
        JsonObject p = server.store.get("print_profile", A_SLIC3R).deepCopy();
        p.addProperty("id", "pp-late");
        server.store.add("print_profile", p);
        late.findViewById(R.id.retryBtn).performClick();
        TestServer.waitUntil("the late profile", () -> "Slic3r".equals(text(late, R.id.slicerView)));
    }
    @Test
    public void linkedPrinterMaterialAndAuthor() throws Exception {
        // No one is logged in here, so the links are checked as a guest.
        PrintProfileActivity a = screen(A_CURA, "Cura everyday");
        // The printer's text and its icon must both open ModelPrinterActivity with the same id, on
        // its print profiles page.
        for (int id : new int[]{R.id.targetPrinterView, R.id.modelPrinterIconView}) {
            a.findViewById(id).performClick();
            Intent printer = next(a);
            assertEquals(ModelPrinterActivity.class.getName(), printer.getComponent().getClassName());
            assertEquals("mp-sunfil-delta", printer.getStringExtra("model_printer_id"));
            assertEquals(ModelPrinterActivity.ModelPrinterPage.PRINT_PROFILES, printer.getSerializableExtra("model_printer_page"));
        }
        // The material's text and its icon must both open the same MaterialActivity.
        for (int id : new int[]{R.id.targetMaterialView, R.id.materialIconView}) {
            a.findViewById(id).performClick();
            Intent material = next(a);
            assertEquals(MaterialActivity.class.getName(), material.getComponent().getClassName());
            assertEquals("mat-pla-blue", material.getStringExtra("material_id"));
        }
        a.findViewById(R.id.userNameTextView).performClick();
        assertEquals(A, next(a).getStringExtra("user_id"));

        // The Slic3r draft has a generic printer and a plain PETG material: the printer icon is
        // hidden, and tapping the material starts no activity.
        PrintProfileActivity bare = screen(A_SLIC3R, "Slic3r draft");
        assertEquals("Generic", text(bare, R.id.targetPrinterView));
        assertEquals("PETG", text(bare, R.id.targetMaterialView));
        assertEquals(View.GONE, bare.findViewById(R.id.modelPrinterIconView).getVisibility());
        bare.findViewById(R.id.targetMaterialView).performClick();
        assertNull(shadowOf(bare).getNextStartedActivity());
    }

    @Test
    public void likeOnTheScreenAndOnAPreviewCardOverIt() throws Exception {
        // Quinn is user B, so the likes below are stored with B as user_id.
        logIn("quinn");
        PrintProfileActivity a = screen(A_CURA, "Cura everyday");
        View heart = a.findViewById(R.id.likeView).findViewById(R.id.likeViewBadge);
        heart.performClick();
        TestServer.waitUntil("the like", () -> server.store.first("like", "receiver_id", A_CURA, "user_id", B) != null);
        assertEquals("print_profile", Store.str(server.store.first("like", "receiver_id", A_CURA), "receiver_type"));
        // The heart's badge counts 1 after the like; heart.getTag() holds the drawable currently
        // shown.
        assertEquals(1, badge(heart));

        // A preview card over the same screen shares the like state: taking the like back there
        // empties the store and resets the screen's heart to 0 and the line icon.
        PrintProfilePopup card = new PrintProfilePopup(a, A_CURA);
        TestServer.waitUntil("the card", () -> "Cura everyday".equals(((TextView) card.contentView.findViewById(R.id.titleItemView)).getText().toString()));
        card.contentView.findViewById(R.id.likeViewBadge).performClick();
        TestServer.waitUntil("the like taken back", () -> server.store.first("like", "receiver_id", A_CURA) == null);
        TestServer.waitUntil("the screen told", () -> badge(heart) == 0);
        assertEquals(R.drawable.ic_heart_line, heart.getTag());

        // With the next POST /like set to fail with 500, the badge first jumps to 1 and then
        // returns to 0 once the failure is handled.
        server.failNext.put("POST /like", 500);
        heart.performClick();
        assertEquals(1, badge(heart));
        TestServer.waitUntil("the failure undone", () -> badge(heart) == 0);
        assertEquals(R.drawable.ic_heart_line, heart.getTag());
    }

    @Test
    public void shareALinkMadeOnce() throws Exception {
        PrintProfileActivity a = screen(A_CURA, "Cura everyday");
        // The first share request fails with 500, so the screen reports the failure.
        server.failNext.put("GET /share/link", 500);
        a.findViewById(R.id.shareView).performClick();
        TestServer.waitUntil("the failure", () -> shown().contains("Unable to share"));

        a.findViewById(R.id.shareView).performClick();
        // On success the link is baseUrl + "/s/pp/" + the profile id, and it is also saved on the
        // stored profile as share_link.
        String link = server.baseUrl + "/s/pp/" + A_CURA;
        TestServer.waitUntil("the link", () -> shown().contains(link));
        assertEquals(link, Store.str(server.store.get("print_profile", A_CURA), "share_link"));
        PrintProfileActivity again = screen(A_CURA, "Cura everyday");
        again.findViewById(R.id.shareView).performClick();
        // The link must appear twice in the shown text, once from each successful share, so the
        // first index differs from the last.
        TestServer.waitUntil("the link again", () -> shown().indexOf(link) != shown().lastIndexOf(link));
        // Across the three share taps, the server sees exactly 2 GET /share/link calls.
        assertEquals(2, server.calls.stream().filter(c -> c.startsWith("GET /share/link")).count());
    }

    @Test
    public void downloadLinkNeedsALogin() throws Exception {
        // A guest tapping download is sent to LoginActivity.
        PrintProfileActivity guest = screen(A_CURA, "Cura everyday");
        guest.findViewById(R.id.downloadView).performClick();
        assertEquals(LoginActivity.class.getName(), next(guest).getComponent().getClassName());

        logIn("quinn");
        PrintProfileActivity a = screen(A_CURA, "Cura everyday");
        a.findViewById(R.id.downloadView).performClick();
        // Once logged in, the shown link is baseUrl + "/files/" + the profile's file_id, and the
        // stored file holds the profile's settings.
        String file = server.baseUrl + "/files/" + Store.str(server.store.get("print_profile", A_CURA), "file_id");
        TestServer.waitUntil("the file link", () -> shown().contains(file));
        assertTrue(find(R.id.downloadView).isShown());
        String fileId = Store.str(server.store.get("print_profile", A_CURA), "file_id");
        assertTrue(new String(server.store.files.get(fileId)).contains("fill_density = 20%"));
    }

    @Test
    public void saveACopyAndSeeItInMyList() throws Exception {
        // Saving also requires a login.
        PrintProfileActivity guest = screen(A_CURA, "Cura everyday");
        guest.findViewById(R.id.saveView).performClick();
        assertEquals(LoginActivity.class.getName(), next(guest).getComponent().getClassName());

        logIn("quinn");
        PrintProfileActivity a = screen(A_CURA, "Cura everyday");
        a.findViewById(R.id.saveView).performClick();
        // buttonNext confirms the save dialog, and the next intent opens the user's list of
        // profiles.
        tap(R.id.buttonNext);
        Intent list = next(a);
        assertTrue(shown().contains("Print profile saved"));
        // The copy belongs to B, keeps the title, is private and points to the same file_id as the
        // original.
        JsonObject copy = server.store.first("print_profile", "user_id", B, "title", "Cura everyday");
        assertEquals("private", Store.str(copy, "privacy"));
        assertEquals(Store.str(server.store.get("print_profile", A_CURA), "file_id"), Store.str(copy, "file_id"));
        SearchActivity mine = open(SearchActivity.class, list);
        // The list must show B's two seeded profiles together with the new copy.
        TestServer.waitUntil("my profiles with the copy", () -> shown().contains("Cura tuned") && shown().contains("Quinn secret") && shown().contains("Cura everyday"));

        PrintProfileActivity own = screen(B_CURA, "Cura tuned");
        // On a profile B already owns, the save action is hidden.
        assertEquals(View.GONE, own.findViewById(R.id.saveView).getVisibility());
    }

    @Test
    public void reportAnotherOnesAndNotOwn() throws Exception {
        logIn("quinn");
        PrintProfileActivity a = screen(A_CURA, "Cura everyday");
        a.findViewById(R.id.moreView).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // On another user's profile, the menu hides edit and delete and offers report; the item is
        // clicked through the shadow's listener.
        assertFalse(menu.getMenu().findItem(R.id.action_edit).isVisible());
        assertFalse(menu.getMenu().findItem(R.id.action_delete).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_report));
        // The reason field gets its click listener only once the form is ready, so the test waits
        // for it before tapping.
        TestServer.waitUntil("the report form", () -> ((CustomTextInputLayout) find(R.id.reasonView)).getEditText().hasOnClickListeners());
        ((CustomTextInputLayout) find(R.id.reasonView)).getEditText().performClick();
        tapText(Report.ReportReason.SPAM.getLabel(a));
        // optionsHeader is tapped before buttonNext sends the report.
        tap(R.id.optionsHeader);
        tap(R.id.buttonNext);
        TestServer.waitUntil("the report", () -> shown().contains("Report sent"));
        // The stored report names the profile as target, with type print_profile, and B as the
        // reporter.
        JsonObject report = server.store.first("report", "target_id", A_CURA);
        assertEquals("print_profile", Store.str(report, "target_type"));
        assertEquals(B, Store.str(report, "user_id"));

        // On B's own profile the menu is reversed: report is hidden, while edit and delete are
        // shown.
        PrintProfileActivity own = screen(B_CURA, "Cura tuned");
        own.findViewById(R.id.moreView).performClick();
        PopupMenu mine = ShadowPopupMenu.getLatestPopupMenu();
        assertFalse(mine.getMenu().findItem(R.id.action_report).isVisible());
        assertTrue(mine.getMenu().findItem(R.id.action_edit).isVisible());
        assertTrue(mine.getMenu().findItem(R.id.action_delete).isVisible());
    }

    @Test
    public void deleteClosesTheScreenAndTheListDropsIt() throws Exception {
        logIn("paula");
        // Opens SearchActivity filtered to A's print profiles from a bare host activity, so the
        // list stays open behind the profile.
        ArrayList<Filter2> filters = new ArrayList<>();
        filters.add(new Filter2(Filter2.FilterType.USER_ID, A));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SearchActivity.start(host, Section.Target.PRINT_PROFILE, SearchFragment2.SelectionMode.NORMAL, null, null, filters);
        SearchActivity list = open(SearchActivity.class, next(host));
        TestServer.waitUntil("my profiles", () -> shown().contains("Slic3r draft"));
        tapText("Slic3r draft");
        PrintProfileActivity a = open(PrintProfileActivity.class, next(list));
        TestServer.waitUntil("the profile", () -> "Slic3r draft".equals(text(a, R.id.titleItemView)));

        // The first delete fails with 500, which must show an error and leave the screen open.
        server.failNext.put("DELETE /print_profile", 500);
        a.findViewById(R.id.moreView).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_delete));
        tap(R.id.buttonNext);
        TestServer.waitUntil("the failure", () -> shown().contains("Unable to delete print profile"));
        assertFalse(a.isFinishing());

        // The same menu listener is reused for the second attempt, which succeeds.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_delete));
        tap(R.id.buttonNext);
        // A successful delete closes the screen, removes the stored record and drops the card from
        // the list, while the other profile stays.
        TestServer.waitUntil("the screen closed", a::isFinishing);
        assertTrue(shown().contains("Print profile deleted"));
        assertNull(server.store.get("print_profile", A_SLIC3R));
        TestServer.waitUntil("the list without it", () -> !shown(list).contains("Slic3r draft") && shown(list).contains("Cura everyday"));
    }
    @Test
    public void createFromTheProfileTabInThreeSteps() throws Exception {
        logIn("paula");
        MainActivity main = printProfilesTab();
        // The floating button on the print profiles tab starts the create wizard.
        tap(R.id.fab);
        PrintProfileCreateActivity create = open(PrintProfileCreateActivity.class, next(main));

        tap(R.id.addFileBtn);
        // The wizard asks for the file with ACTION_OPEN_DOCUMENT and gets back a uri from the file
        // helper.
        ShadowActivity.IntentForResult pick = shadowOf(create).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file("bridge_test.ini", INI)));
        // The title comes from the file name without .ini ("bridge_test.ini" gives "bridge_test"),
        // and the slicer is read as Slic3r.
        assertEquals("bridge_test", field(R.id.printProfileTitleInputLayout));
        assertEquals("Slic3r", field(R.id.printProfileSlicerInputLayout));
        choose(R.id.printProfileQualityInput, "Medium");
        tap(R.id.buttonNext);

        TestServer.waitUntil("step 2", () -> create.currentFragment() instanceof PrintProfileAttachmentsFragment);
        // Picking a material also fills its material type: PLA Red gives PLA.
        pickFrom(create, R.id.targetMaterial, "PLA Red");
        assertEquals("PLA", field(R.id.materialTypeInput));
        pickFrom(create, R.id.targetPrinterView, "PrintCo One");
        tap(R.id.buttonNext);

        TestServer.waitUntil("step 3", () -> create.currentFragment() instanceof PrintProfilePrivacyFragment);
        tapText("Visibility public");
        tap(R.id.buttonNext);
        // After the third step the wizard finishes and starts several activities. The loop skips
        // them until it reaches the PrintProfileActivity.
        TestServer.waitUntil("the wizard to close", create::isFinishing);
        Intent opened = next(create);
        while (!PrintProfileActivity.class.getName().equals(opened.getComponent().getClassName()))
            opened = next(create);
        JsonObject made = server.store.first("print_profile", "title", "bridge_test");
        assertEquals(Store.str(made, "id"), opened.getStringExtra("print_profile_id"));
        assertEquals("public", Store.str(made, "privacy"));
        // The material type shows as PLA in the form but is stored in lowercase, as "pla".
        assertEquals("pla", Store.str(made, "material_type"));
        assertTrue(Store.str(made, "attachments").contains("mp-printco-one"));
        // The POST body sends attachments as a JSON string; parsed, it holds 2 entries, matching
        // the two picks of step 2.
        assertEquals(2, JsonParser.parseString(server.lastBody.get("POST /print_profile").get("attachments").getAsString()).getAsJsonArray().size());
        PrintProfileActivity screen = open(PrintProfileActivity.class, opened);
        // Waits on a detail value, so the profile's details have loaded before the slicer and
        // material are read.
        TestServer.waitUntil("the new profile", () -> shown(screen).contains("30%"));
        assertEquals("Slic3r", text(screen, R.id.slicerView));
        assertEquals("PLA Red", text(screen, R.id.targetMaterialView));
        // The profile tab behind the wizard picks up the new profile.
        TestServer.waitUntil("the list with it", () -> shown(main).contains("bridge_test"));
    }

    @Test
    public void aSlicerFileOpenedWithTheAppStartsTheWizard() throws Exception {
        logIn("paula");
        String uri = file("road_test.ini", INI).toString();
        // start returns the intent that reaches MainActivity, and the check confirms file_uri
        // survived the trip.
        Intent mainIntent = start(new Intent(Intent.ACTION_MAIN).putExtra("file_uri", uri));
        assertEquals(uri, mainIntent.getStringExtra("file_uri"));
        MainActivity main = open(MainActivity.class, mainIntent);
        // MainActivity may start other activities first, so the loop drains them until the create
        // wizard appears.
        Intent started;
        do started = shadowOf(main).getNextStartedActivity();
        while (started != null && !started.getComponent().getClassName().equals(PrintProfileCreateActivity.class.getName()));
        PrintProfileCreateActivity create = open(PrintProfileCreateActivity.class, started);
        // The wizard is filled from the opened file just as it is from a picked one.
        assertEquals("road_test", field(R.id.printProfileTitleInputLayout));
        assertEquals("Slic3r", field(R.id.printProfileSlicerInputLayout));
    }

    @Test
    public void editTitleAndPrivacyUpdatesTheScreenAndTheList() throws Exception {
        logIn("paula");
        ArrayList<Filter2> filters = new ArrayList<>();
        filters.add(new Filter2(Filter2.FilterType.USER_ID, A));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SearchActivity.start(host, Section.Target.PRINT_PROFILE, SearchFragment2.SelectionMode.NORMAL, null, null, filters);
        SearchActivity list = open(SearchActivity.class, next(host));
        TestServer.waitUntil("my profiles", () -> shown(list).contains("Cura everyday"));
        PrintProfileActivity a = screen(A_CURA, "Cura everyday");
        TestServer.waitUntil("its details", () -> shown(a).contains("Visibility public"));
        a.findViewById(R.id.moreView).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_edit));
        PrintProfileCreateActivity edit = open(PrintProfileCreateActivity.class, next(a));

        // In edit mode the file picker is hidden and the slicer comes from the existing profile.
        assertEquals(View.GONE, edit.findViewById(R.id.addFileContainer).getVisibility());
        assertEquals("Cura", field(R.id.printProfileSlicerInputLayout));
        ((CustomTextInputLayout) find(R.id.printProfileTitleInputLayout)).getEditText().setText("Cura weekend");
        tap(R.id.buttonNext);
        TestServer.waitUntil("step 2", () -> edit.currentFragment() instanceof PrintProfileAttachmentsFragment);
        // Step 2 starts with the profile's current material and printer, which are left unchanged.
        assertEquals("PLA Blue", field(R.id.targetMaterial));
        assertEquals("Sunfil Delta", field(R.id.targetPrinterView));
        tap(R.id.buttonNext);
        TestServer.waitUntil("step 3", () -> edit.currentFragment() instanceof PrintProfilePrivacyFragment);
        // Step 3 starts on the stored privacy (public), and choosing private clears the public
        // radio.
        assertTrue(((RadioButton) edit.findViewById(R.id.publicView)).isChecked());
        tapText("Visibility private");
        assertFalse(((RadioButton) edit.findViewById(R.id.publicView)).isChecked());
        tap(R.id.buttonNext);

        TestServer.waitUntil("the edit sent", edit::isFinishing);
        JsonObject p = server.store.get("print_profile", A_CURA);
        assertEquals("Cura weekend", Store.str(p, "title"));
        assertEquals("private", Store.str(p, "privacy"));
        // The two stored attachments survive an edit that changes only the title and privacy.
        assertEquals(2, p.getAsJsonArray("attachments").size());
        assertTrue(shown().contains("Print profile edited"));
        // The profile screen behind the wizard is updated in place, and the filtered list shows
        // the new title.
        assertEquals("Cura weekend", text(a, R.id.titleItemView));
        assertTrue(shown(a).contains("Visibility private"));
        TestServer.waitUntil("the list updated", () -> shown(list).contains("Cura weekend"));
    }

    @Test
    public void compareWithAnotherOfTheSameSlicer() throws Exception {
        logIn("paula");
        PrintProfileActivity a = screen(A_CURA, "Cura everyday");
        a.findViewById(R.id.compareView).performClick();
        PrintProfileDiffActivity diff = open(PrintProfileDiffActivity.class, next(a));
        TestServer.waitUntil("the left profile", () -> "Cura everyday".equals(text(diff, R.id.titleItemView)));
        // Until a second profile is picked, the right-hand flipper stays on its first child.
        assertEquals(0, ((ViewFlipper) diff.findViewById(R.id.viewFlipperPrintProfile2)).getDisplayedChild());
        diff.findViewById(R.id.selectPrintProfileView).performClick();
        tap(R.id.exploreView);
        // exploreView starts SearchActivity for a result; the picker lists only Cura profiles, so
        // the Slic3r draft is absent.
        ShadowActivity.IntentForResult search = shadowOf(diff).getNextStartedActivityForResult();
        SearchActivity picker = open(SearchActivity.class, search.intent);
        TestServer.waitUntil("the cura profiles", () -> shown(picker).contains("Cura tuned"));
        assertFalse(shown(picker).contains("Slic3r draft"));
        tapText("Cura tuned");
        // The picker's own result intent is handed back to the diff screen as a RESULT_OK answer.
        shadowOf(diff).receiveResult(search.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        TestServer.waitUntil("both profiles", () -> "Cura tuned".equals(text(diff, R.id.title2ItemView)));
        RecyclerView cards = diff.findViewById(R.id.rv_diffs);
        shown(diff);
        // Three rows differ. Row 0 shows a value on both sides (20% against 25%); rows 1 and 2
        // have the key only on the right, so the left cell's parent is INVISIBLE.
        assertEquals(3, cards.getAdapter().getItemCount());
        String[][] rows = {{"\u2022 fill_density = 20%", "\u2022 fill_density = 25%"}, {null, "- wall_line_count = 3"}, {null, "+ ironing_enabled = 1"}};
        for (int i = 0; i < 3; i++) {
            TextView first = cards.getChildAt(i).findViewById(R.id.value1);
            if (rows[i][0] == null) assertEquals(View.INVISIBLE, ((View) first.getParent()).getVisibility());  // the side without the key
            else assertEquals(rows[i][0], first.getText().toString());
            assertEquals(rows[i][1], ((TextView) cards.getChildAt(i).findViewById(R.id.value2)).getText().toString());
        }

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Comparing a profile with itself switches the main flipper to child 1 and reports no
        // differences.
        PrintProfileDiffActivity.start(host, A_CURA, A_CURA);
        PrintProfileDiffActivity same = open(PrintProfileDiffActivity.class, next(host));
        TestServer.waitUntil("both sides", () -> "Cura everyday".equals(text(same, R.id.title2ItemView)));
        assertEquals(1, ((ViewFlipper) same.findViewById(R.id.viewFlipper)).getDisplayedChild());
        assertTrue(shown(same).contains("No differences"));

        // After logging out, B's private profile can't be loaded, so the screen shows the error.
        UserApi.clearSavedUser(a);
        PrintProfileDiffActivity.start(host, A_CURA, B_PRIVATE);
        PrintProfileDiffActivity guest = open(PrintProfileDiffActivity.class, next(host));
        TestServer.waitUntil("the error", () -> shown(guest).contains("Unable to load print profile"));
        // Making the stored profile public lets the retry load both sides.
        server.store.get("print_profile", B_PRIVATE).addProperty("privacy", "public");
        guest.findViewById(R.id.retryBtn).performClick();
        TestServer.waitUntil("both sides", () -> "Quinn secret".equals(text(guest, R.id.title2ItemView)));
        // other1 opens SearchActivity for a result with exactly one filter in apply_filters.
        guest.findViewById(R.id.other1).performClick();
        ShadowActivity.IntentForResult direct = shadowOf(guest).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), direct.intent.getComponent().getClassName());
        assertEquals(1, ((ArrayList<?>) direct.intent.getSerializableExtra("apply_filters")).size());
    }

    @Test
    public void comparePickArrivesAfterTheScreenIsRecreated() throws Exception {
        logIn("paula");
        PrintProfileActivity a = screen(A_CURA, "Cura everyday");
        a.findViewById(R.id.compareView).performClick();
        // Builds the diff screen through a controller so that it can be recreated while the search
        // is still open.
        org.robolectric.android.controller.ActivityController<PrintProfileDiffActivity> c = Robolectric.buildActivity(PrintProfileDiffActivity.class, next(a)).setup();
        TestServer.waitUntil("the left profile", () -> "Cura everyday".equals(text(c.get(), R.id.titleItemView)));
        c.get().findViewById(R.id.selectPrintProfileView).performClick();
        tap(R.id.exploreView);
        c.recreate();
        ArrayList<SearchActivity.SelectedItem> picked = new ArrayList<>();
        picked.add(new SearchActivity.SelectedItem("Cura everyday", A_CURA, null));
        // The pick arrives on the recreated instance with request code 16, carrying the target
        // type and the selected items. The screen must still place the pick on the right-hand
        // side.
        c.get().onActivityResult(16, Activity.RESULT_OK, new Intent().putExtra("target", Section.Target.PRINT_PROFILE).putExtra("selected_items", picked));
        TestServer.waitUntil("the right profile", () -> "Cura everyday".equals(text(c.get(), R.id.title2ItemView)));
        // Lets remaining work run, then tears the activity down through its own controller.
        TestServer.settle(2);
        c.pause().stop().destroy();
    }

    @Test
    public void previewCardFromAPublication() throws Exception {
        // A seeded comment from B on the profile makes the card's comment badge read 1.
        JsonObject c = new JsonObject();
        c.addProperty("receiver_id", A_CURA);
        c.addProperty("receiver_type", "print_profile");
        c.addProperty("user_id", B);
        c.addProperty("text", "Works well");
        server.store.add("comment", c);
        // The publication carries one profile_print attachment that points to A's Cura profile;
        // tapping printSettingsView opens the preview card for it.
        JsonObject pub = JsonParser.parseString("{\"id\": \"pub-cura\", \"group_id\": \"group-makers\", \"user_id\": \"" + A + "\", \"text\": \"Printed with my Cura profile\","
                + "\"allow_attachments\": true, \"media\": [], \"attachments\": [{\"id\": \"att-cura\", \"attachment_type\": \"profile_print\", \"attachment_id\": \"" + A_CURA + "\", \"attachment_title\": \"Cura everyday\"}]}").getAsJsonObject();
        server.store.add("publication", pub);
        PublicationActivity screen = open(PublicationActivity.class, new Intent(RuntimeEnvironment.getApplication(), PublicationActivity.class).putExtra("publication_id", "pub-cura"));
        TestServer.waitUntil("the publication", () -> screen.findViewById(R.id.printSettingsView).isShown());
        screen.findViewById(R.id.printSettingsView).performClick();
        TestServer.waitUntil("the card", () -> shown().contains("Sunfil Delta") && find(R.id.horizontalImagesView).isShown());
        assertEquals(1, badge(find(R.id.commentView)));
        // The card's comment button opens the profile screen on its comments page.
        tap(R.id.commentView);
        Intent comments = next(screen);
        assertEquals(A_CURA, comments.getStringExtra("print_profile_id"));
        assertEquals(PrintProfileActivity.PrintProfilePage.COMMENTS, comments.getSerializableExtra("print_profile_page"));

        PrintProfilePopup again = new PrintProfilePopup(screen, A_CURA);
        TestServer.waitUntil("the makes", () -> again.contentView.findViewById(R.id.horizontalImagesView).isShown());
        // view_all opens the media page and dismisses the card.
        again.contentView.findViewById(R.id.view_all).performClick();
        assertEquals(PrintProfileActivity.PrintProfilePage.MEDIA, next(screen).getSerializableExtra("print_profile_page"));
        assertFalse(again.isShowing());

        // A card for an unknown id closes itself and shows the load error.
        PrintProfilePopup unknown = new PrintProfilePopup(screen, "pp-nope");
        TestServer.waitUntil("the card closed", () -> !unknown.isShowing());
        assertTrue(shown().contains("Unable to load print profile"));
    }

    /** The app started for the logged-in user, on the print profiles tab of the own profile once it lists them. */
    static MainActivity printProfilesTab() throws Exception {
        MainActivity main = open(MainActivity.class, start(new Intent(Intent.ACTION_MAIN)));
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).getChildAt(4).performClick();
        TestServer.waitUntil("my print profiles", () -> shown(main).contains("Cura everyday"));
        ((TabLayout) main.findViewById(R.id.appbartabs)).getTabAt(1).select();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        return main;
    }

    /** Taps a search field of step 2, picks the item in the SearchActivity it starts and hands its answer back. */
    static void pickFrom(PrintProfileCreateActivity create, int field, String item) throws Exception {
        // The field gets its click listener only after step 2 has loaded, so the tap waits for it.
        TestServer.waitUntil("the field", () -> ((CustomTextInputLayout) find(field)).getEditText().hasOnClickListeners());
        ((CustomTextInputLayout) find(field)).getEditText().performClick();
        ShadowActivity.IntentForResult search = shadowOf(create).getNextStartedActivityForResult();
        // Step 2's search fields start SearchActivity with request code 16, the same code that
        // comparePickArrivesAfterTheScreenIsRecreated sends by hand.
        assertEquals(16, search.requestCode);
        SearchActivity picker = open(SearchActivity.class, search.intent);
        TestServer.waitUntil(item, () -> shown(picker).contains(item));
        tapText(item);
        // The picker's own result is returned as RESULT_OK, and the field must then show the
        // picked item's title.
        shadowOf(create).receiveResult(search.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(item, field(field));
    }
}
