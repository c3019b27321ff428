/*
 * Checks the rules under the 3D model create and edit flows against the server built by
 * Models.start, with piper logged in before each test: the order in which the basic info step
 * reports failing checks, how print settings become hundredths, which fields
 * buildPrintableItemParams puts in the body, how tags are compared, how a failed create or media
 * upload is retried, and which message a failed save shows. The wizard helpers (wizard, type,
 * nextStep, basicInfo, pickStls, pickImage, tag) are imported from PublishJobsTest, and the window
 * text helpers come from Windows.
 */
package com.solsalor.android.printable;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solsalor.android.R;
import com.solsalor.android.ServerTest;
import com.solsalor.android.activities.PrintableItemActivity;
import com.solsalor.android.activities.PrintableItemCreateActivity;
import com.solsalor.android.model.Media;
import com.solsalor.android.model.Thing;
import com.solsalor.android.model.Upload;
import com.solsalor.android.network.api.PrintableItemApi;
import com.solsalor.android.printable.create.PrintableCategoryFragment;
import com.solsalor.android.printable.create.PrintableItemCreateExtraInfoFragment;
import com.solsalor.stubserver.Store;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.solsalor.android.Windows.*;
import static com.solsalor.android.printable.Models.*;
import static com.solsalor.android.printable.PublishJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the 3D model jobs rest on: the checks of each step, what is sent, retries and the save errors. */
@RunWith(RobolectricTestRunner.class)
public class PrintableRulesTest extends ServerTest {
    /**
     * Models::start goes to ServerTest as the server to use, so each test sees "Spiral vase" with
     * five likes and the config it saved.
     */
    public PrintableRulesTest() {
        super(Models::start);
    }

    /**
     * Runs before every test, so each one starts as piper, who owns vase.stl and base.stl;
     * saveErrors logs in again as boris on top of this.
     */
    @Before
    public void logInPiper() throws Exception {
        logIn("piper");
    }

    /** The first failing check is shown, in order: trimmed title, description, an STL, a license; back closes on the first step. */
    @Test
    public void basicInfoChecksInOrder() throws Exception {
        PrintableItemCreateActivity create = wizard(null);
        // The wizard opens on the public/private choice; public leads to the basic info step whose
        // fields the test types into.
        create.currentFragment().getView().findViewById(R.id.publicBtn).performClick();
        // Idling the main looper lets the step change finish before the title field is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Trimmed, "  Vase  " is 4 characters, one under the minimum of 5, so the title check
        // fails even though the raw text has 8.
        type(R.id.printableItemTitleInputLayout, "  Vase  ");
        nextStep(create);
        waitShown("Invalid model name minimum lenght 5 characters");
        // "Vases" is exactly 5 and passes; "nineteen characters" is 19, one short of the 20 the
        // description needs.
        type(R.id.printableItemTitleInputLayout, "Vases");
        type(R.id.printableItemDescriptionInputLayout, "nineteen characters");
        nextStep(create);
        waitShown("Invalid description minimum lenght 20 characters");
        // "twenty characters ok" is exactly 20 characters, so the next failing check is the
        // missing STL.
        type(R.id.printableItemDescriptionInputLayout, "twenty characters ok");
        nextStep(create);
        waitShown("Add at least one stl file");
        // With an STL picked, only the license is left unset, which this test never chooses.
        pickStls(create, "base.stl");
        nextStep(create);
        waitShown("Please select a license");
        // While any check fails, the step is not left and the title is not copied into
        // printableItem.
        assertFalse(create.currentFragment() instanceof PrintableItemCreateExtraInfoFragment);
        assertEquals(null, create.printableItem.title);

        // The first back press leaves the activity running, since the public/private step came
        // before this one; the second, from the first step, finishes it.
        create.onBackPressed();
        assertFalse(create.isFinishing());
        create.onBackPressed();
        assertTrue(create.isFinishing());
    }

    /** Resolution and infill are kept in hundredths ("0,2" is 20, "15" is 1500), two decimals exactly ("0,53" is 53, "8.4" is 840); unreadable text is 0 and not sent. */
    @Test
    public void printSettingsInHundredths() throws Exception {
        PrintableItemCreateActivity create = wizard(null);
        basicInfo(create, "Stacking boxes", "vase.stl");
        nextStep(create);
        // A comma is taken as the decimal separator: 0.2 becomes 20 hundredths, and "15" becomes
        // 1500.
        type(R.id.resolutionTextInput, "0,2");
        type(R.id.infillTextInput, "15");
        nextStep(create);
        assertEquals(20, create.printableItem.resolution);
        assertEquals(1500, create.printableItem.infill);
        // Back from the category step returns to the extra info step, where the fields can be
        // typed again.
        create.onBackPressed();
        // Unreadable text gives 0; infill still holds "15", so only resolution drops to 0.
        type(R.id.resolutionTextInput, "x");
        nextStep(create);
        assertEquals(0, create.printableItem.resolution);
        // Built with resolution 0 and infill 1500, the body leaves resolution out and keeps
        // infill.
        JsonObject body = new PrintableItemApi(create).buildPrintableItemParams("t", null, null, null, null, null, null, null, null,
                false, false, create.printableItem.resolution, create.printableItem.infill, null);
        assertFalse(body.has("resolution"));
        assertEquals(1500, body.get("infill").getAsInt());
        create.onBackPressed();
        // A dot works as well as a comma, and two decimals are kept exactly: "0,53" is 53 and
        // "8.4" is 840.
        type(R.id.resolutionTextInput, "0,53");
        type(R.id.infillTextInput, "8.4");
        nextStep(create);
        assertEquals(53, create.printableItem.resolution);
        assertEquals(840, create.printableItem.infill);
    }

    /** The body: no privacy unless set, zero settings left out, stl_ids an array, medias only those with an id. */
    @Test
    public void whatIsSent() {
        // An STL only needs its id to appear in stl_ids.
        Upload stl = new Upload();
        stl.id = "stl-piper-vase";
        ArrayList<Upload> stls = new ArrayList<>();
        stls.add(stl);
        Thing item = new Thing();
        // A media made from a local path has no id, so it is left out of medias; the one given an
        // id is kept.
        item.addMedia(new Media("/tmp/new.jpg", Media.MediaFormat.IMAGE));
        Media kept = new Media();
        kept.id = "media-vase-1";
        item.addMedia(kept);
        // Both print settings are passed as 0; the body is expected to have neither of them and no
        // privacy field.
        JsonObject body = new PrintableItemApi(RuntimeEnvironment.getApplication()).buildPrintableItemParams("Vases", "d", null, Thing.Category.HOME,
                Thing.License.GNU_GPL, stls, item.media, null, null, true, false, 0, 0, null);
        assertFalse(body.has("privacy"));
        assertFalse(body.has("resolution"));
        assertFalse(body.has("infill"));
        // The enums are sent as lower-case names: HOME as "home" and GNU_GPL as "gnu_gpl".
        assertEquals("home", body.get("category").getAsString());
        assertEquals("gnu_gpl", body.get("license").getAsString());
        assertTrue(body.get("stl_ids").isJsonArray());
        assertEquals("stl-piper-vase", body.getAsJsonArray("stl_ids").get(0).getAsString());
        // medias is a JSON array carried as a string, so it is parsed again; of the two media only
        // the one with an id is in it.
        assertEquals(1, JsonParser.parseString(body.get("medias").getAsString()).getAsJsonArray().size());
        assertEquals("media-vase-1", JsonParser.parseString(body.get("medias").getAsString()).getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString());
    }

    /** A tag equal by title is added once (case counts); a typed "Vase" is stored as the server's "vase". A failed create is retried with one more POST. */
    @Test
    public void tagsByTitleAndAFailedCreateRetried() throws Exception {
        PrintableItemCreateActivity create = wizard(null);
        basicInfo(create, "Stacking boxes", "vase.stl");
        // The extra info step is passed with its defaults to reach the category step.
        nextStep(create);
        nextStep(create);
        PrintableCategoryFragment category = (PrintableCategoryFragment) create.currentFragment();
        // The typed text is always the first suggestion, so picking index 0 adds "Vase" exactly as
        // typed.
        assertEquals("Vase", tag(create, "Vase", 0).get(0));
        com.solsalor.android.model.Summary again = new com.solsalor.android.model.Summary();
        again.title = "Vase";
        // Another "Vase" has the same title and is not added again; the lower-case "vase" differs
        // by case and is, so the list holds 2.
        category.addTag(again);
        again = new com.solsalor.android.model.Summary();
        again.title = "vase";
        category.addTag(again);
        assertEquals(2, category.tags.size());
        // Removing the lower-case tag leaves only the typed "Vase" to be sent.
        category.removeTag(again);

        // The next POST /printable_item answers 500, so the first create fails.
        server.failNext.put("POST /printable_item", 500);
        nextStep(create);
        waitShown("Unable to create 3d model");
        // Next stays enabled after the failure so the user can try again.
        assertTrue(create.findViewById(R.id.buttonNext).isEnabled());
        nextStep(create);
        Activity opened = open(PrintableItemActivity.class, next(create));
        // Two POSTs were made but only one item is stored, because the failed one stored nothing.
        assertEquals(2, server.calls.stream().filter(c -> c.equals("POST /printable_item")).count());
        assertEquals(1, server.store.where("printable_item", "title", "Stacking boxes").size());
        JsonObject item = server.store.first("printable_item", "title", "Stacking boxes");
        // The typed "Vase" was saved as the server's existing tag-vase, and no tag titled "Vase"
        // was made.
        assertEquals("tag-vase", Store.str(item.getAsJsonArray("tags").get(0).getAsJsonObject(), "id"));
        assertEquals(1, item.getAsJsonArray("tags").size());
        waitShown("Stacking boxes");
        assertFalse(server.store.where("tag", "title", "Vase").size() > 0);
    }

    /** A failed media upload stops the chain; Next puts the item once and uploads only the media not uploaded yet. */
    @Test
    public void failedMediaRetriesTheRestOnly() throws Exception {
        PrintableItemCreateActivity create = wizard(null);
        basicInfo(create, "Stacking boxes", "vase.stl");
        // An 8 by 8 and a 256 by 256 noise JPEG, so b.jpg is the larger file.
        pickImage(create, "a.jpg", 8);
        pickImage(create, "b.jpg", 256);
        nextStep(create);
        nextStep(create);
        tag(create, "vase", 0);
        // The size of pick-a.jpg in the cache directory becomes the upload limit, so a.jpg fits
        // and the larger b.jpg is refused.
        server.maxUpload = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "pick-a.jpg").length();
        nextStep(create);
        waitShown("Unable to upload media");
        // 50 MiB lets the remaining media through on the retry.
        server.maxUpload = 50L * 1024 * 1024;
        nextStep(create);
        next(create);
        // The retry does not post the item again: one POST, one PUT, and each image is stored
        // once, so a.jpg was not sent twice.
        assertEquals(1, server.calls.stream().filter(c -> c.equals("POST /printable_item")).count());
        assertEquals(1, server.calls.stream().filter(c -> c.equals("PUT /printable_item")).count());
        assertEquals(1, server.store.where("media", "title", "pick-a.jpg").size());
        assertEquals(1, server.store.where("media", "title", "pick-b.jpg").size());
    }

    /** Saving: a full cloud (409) gets the premium offer, any other failure the plain message. */
    @Test
    public void saveErrors() throws Exception {
        // As boris, the vase is someone else's item, which is the case the save button is for.
        logIn("boris");
        PrintableItemActivity a = screen(VASE, PrintableItemActivity.ItemPage.INIT, "Spiral vase");
        server.failNext.put("POST /printable_item/save", 500);
        // saveView opens a window whose buttonNext sends the save; find looks through every window
        // shown.
        a.findViewById(R.id.saveView).performClick();
        find(R.id.buttonNext).performClick();
        waitShown("Unable to save model");
        // A 500 gives the plain message only, not the storage one.
        assertFalse(shown().contains("Not enough storage"));
        // A 409 is the full-cloud answer and brings the premium offer instead.
        server.failNext.put("POST /printable_item/save", 409);
        a.findViewById(R.id.saveView).performClick();
        find(R.id.buttonNext).performClick();
        waitShown("Not enough storage. Upgrade to premium and get 10 GB storage");
    }
}
