/*
 * Drives the 3D model wizard as a user would, under Robolectric against the stub server with piper
 * logged in: opening it from the profile, picking STLs and images, the extra info and category
 * steps, creating with an image, and editing an existing item. The static helpers at the top open
 * the wizard, type into fields, press Next and idle the main looper. They build FilesActivity or
 * SearchActivity from the wizard's own request intent and hand their result back with
 * receiveResult, so the picker screens run for real. PrintableRulesTest imports these helpers, so
 * changes to them affect both classes. Checks end on wizard state, on the text in shown windows,
 * or on the server's store and call log.
 */
package com.solsalor.android.printable;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solsalor.android.R;
import com.solsalor.android.ServerTest;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.FilesActivity;
import com.solsalor.android.activities.FilesCreateActivity;
import com.solsalor.android.activities.PrintableItemActivity;
import com.solsalor.android.activities.PrintableItemCreateActivity;
import com.solsalor.android.activities.ProfileActivity;
import com.solsalor.android.activities.SearchActivity;
import com.solsalor.android.model.section.Filter2;
import com.solsalor.android.model.section.Section;
import com.solsalor.android.printable.create.PrintableAlertFragment;
import com.solsalor.android.printable.create.PrintableBasicInfoFragment;
import com.solsalor.android.printable.create.PrintableCategoryFragment;
import com.solsalor.android.printable.create.PrintableItemCreateExtraInfoFragment;
import com.solsalor.android.search.SearchFragment2;
import com.solsalor.android.views.CustomTextInputLayout;
import com.solsalor.stubserver.Store;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import static com.solsalor.android.Windows.*;
import static com.solsalor.android.printable.Models.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The 3D model's publish and edit wizard, driven step by step against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PublishJobsTest extends ServerTest {
    /**
     * Models::start supplies the server, with the liked vase and the saved config.
     */
    public PublishJobsTest() {
        super(Models::start);
    }

    /**
     * Every test starts as piper, who owns the seeded vase and the cloud STLs.
     */
    @Before
    public void logInPiper() throws Exception {
        logIn("piper");
    }

    /** The wizard as the 3D models fab of the own profile opens it; the profile is left open. */
    static PrintableItemCreateActivity wizard(Activity from) throws Exception {
        // With no caller, a bare Activity starts the wizard through
        // PrintableItemCreateActivity.start; with a caller, the test has already tapped whatever
        // starts it.
        if (from == null) {
            from = Robolectric.buildActivity(Activity.class).setup().get();
            PrintableItemCreateActivity.start(from);
        }
        // open checks that the started intent targets the wizard before building it.
        PrintableItemCreateActivity create = open(PrintableItemCreateActivity.class, next(from));
        // The helpers below search the current fragment's view, so they need the first step laid
        // out.
        TestServer.waitUntil("the first step", () -> create.currentFragment() != null && create.currentFragment().getView() != null);
        return create;
    }

    static void type(int layout, String text) {
        ((CustomTextInputLayout) find(layout)).getEditText().setText(text);
    }

    static void nextStep(PrintableItemCreateActivity create) {
        // Idling after the click runs the posted work and step change; server replies may still
        // come later, which is why callers wait on shown text.
        create.findViewById(R.id.buttonNext).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The card of a list holding this text, as a user taps it. */
    static View card(View root, String text) throws Exception {
        // A one-element array lets the lambda hand back the view it found.
        View[] found = new View[1];
        TestServer.waitUntil(text + " under the root", () -> {
            // Laying out first makes the RecyclerView bind its rows, so the text can be found.
            layOut(root);
            return (found[0] = find(root, text)) != null;
        });
        View v = found[0];
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    /** The strip of the basic info step: the "+" tile, then a thumbnail per picked media or STL. */
    static RecyclerView strip(PrintableItemCreateActivity create) {
        shown();
        // Position 0 is always the "+" tile; thumbnails start at 1.
        return create.currentFragment().getView().findViewById(R.id.rv_horizontal_images);
    }

    /** "+", STL, the cloud files ticked in the picker, accepted. */
    static void pickStls(PrintableItemCreateActivity create, String... titles) throws Exception {
        strip(create).findViewHolderForAdapterPosition(0).itemView.performClick();
        find(R.id.stlView).performClick();
        // The picker is started for a result; also taking it from the started list stops a later
        // next() from returning this intent.
        Intent request = shadowOf(create).getNextStartedActivityForResult().intent;
        shadowOf(create).getNextStartedActivity();
        // The file picker is limited by a folder item target type filter and allows several files.
        Filter2 filter = ((ArrayList<Filter2>) request.getSerializableExtra("apply_filters")).get(0);
        assertEquals(Filter2.FilterType.FOLDER_ITEM_TARGET_TYPE, filter.type);
        assertEquals(SearchFragment2.SelectionMode.MULTIPLE_SELECTION, request.getSerializableExtra("mode"));
        // Built from the same request, FilesActivity gets the wizard's filter and mode.
        FilesActivity files = Robolectric.buildActivity(FilesActivity.class, request).setup().get();
        for (String title : titles) card(files.getWindow().getDecorView(), title).performClick();
        files.findViewById(R.id.acceptView).performClick();
        // The picker's result code and intent go back to the wizard as if it had returned.
        shadowOf(create).receiveResult(request, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
        files.finish();
    }

    /** "+", gallery, a JPEG handed back as the system picker would. */
    static void pickImage(PrintableItemCreateActivity create, String name) throws Exception {
        // 8 pixels square is the default, the smallest file.
        pickImage(create, name, 8);
    }

    static void pickImage(PrintableItemCreateActivity create, String name, int size) throws Exception {
        strip(create).findViewHolderForAdapterPosition(0).itemView.performClick();
        find(R.id.galleryView).performClick();
        Intent request = shadowOf(create).getNextStartedActivityForResult().intent;
        shadowOf(create).getNextStartedActivity();
        // The gallery option asks the system picker with ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        // The file is named "pick-" plus the name, which is also the media title the server later
        // stores (pick-a.jpg).
        File jpeg = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pick-" + name);
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        // Noise seeded by the size gives the same image each run, and random pixels keep the JPEG
        // large, so 256 is much bigger than 8.
        java.util.Random noise = new java.util.Random(size);
        for (int x = 0; x < size; x++) for (int y = 0; y < size; y++) image.setRGB(x, y, noise.nextInt());
        ImageIO.write(image, "jpg", jpeg);
        // The file's URI comes back with RESULT_OK, as a gallery pick would.
        shadowOf(create).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
    }

    /** Public, then the basic info: title, description, license, the STLs. */
    static void basicInfo(PrintableItemCreateActivity create, String title, String... stls) throws Exception {
        create.currentFragment().getView().findViewById(R.id.publicBtn).performClick();
        // Idle so the basic info step is shown before typing into it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        type(R.id.printableItemTitleInputLayout, title);
        // This description is 38 characters, over the 20 the step requires.
        type(R.id.printableItemDescriptionInputLayout, "Stackable boxes for the workshop shelf");
        license("Cc1");
        // STLs come last, as picking them opens and closes the file picker.
        pickStls(create, stls);
    }

    static void license(String label) {
        ((CustomTextInputLayout) find(R.id.printableItemLicenseInputLayout)).getEditText().performClick();
        tapText(label);
        find(R.id.optionsHeader).performClick();
    }

    /** The category step: a tag picked from the suggestions of the typed text. */
    static java.util.List<String> tag(PrintableItemCreateActivity create, String typed, int pick) throws Exception {
        AutoCompleteTextView input = (AutoCompleteTextView) find(R.id.printableItemTagInputEditText);
        input.setText(typed);
        // Waiting until the first suggestion equals the typed text skips lists left from earlier
        // input; "va" gives ["va", "vase", "vase mold"].
        TestServer.waitUntil("the suggestions", () -> input.getAdapter().getCount() > 0 && typed.equals(input.getAdapter().getItem(0)));
        java.util.List<String> suggestions = new ArrayList<>();
        for (int i = 0; i < input.getAdapter().getCount(); i++) suggestions.add((String) input.getAdapter().getItem(i));
        // The click listener is called with the position, so pick 1 on "va" adds "vase".
        input.getOnItemClickListener().onItemClick(null, null, pick, pick);
        return suggestions;
    }

    /** The own profile's 3D models button opens the wizard (no Next); private goes to the cloud upload, public to the basic info. */
    @Test
    public void publishFromTheOwnProfile() throws Exception {
        // The profile of A is piper's own, so its fab opens the wizard.
        ProfileActivity profile = open(ProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("user_id", A));
        waitShown("Spiral vase");
        profile.findViewById(R.id.fab).performClick();
        PrintableItemCreateActivity create = wizard(profile);
        // The first step is the public/private choice, with Next hidden.
        assertTrue(create.currentFragment() instanceof PrintableAlertFragment);
        assertEquals(View.GONE, create.findViewById(R.id.buttonNext).getVisibility());
        create.currentFragment().getView().findViewById(R.id.privateBtn).performClick();
        // Private goes to the cloud upload screen and the wizard finishes.
        assertEquals(FilesCreateActivity.class.getName(), next(create).getComponent().getClassName());
        assertTrue(create.isFinishing());

        PrintableItemCreateActivity again = wizard(null);
        again.currentFragment().getView().findViewById(R.id.publicBtn).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Public leads to basic info with Next visible and a hint about the cloud for private
        // models.
        assertTrue(again.currentFragment() instanceof PrintableBasicInfoFragment);
        assertEquals(View.VISIBLE, again.findViewById(R.id.buttonNext).getVisibility());
        assertTrue(shown().contains("Use your Cloud for upload private 3d models"));
    }

    /** Picked STLs show as thumbnails (a repeat is ignored); removing the only one fails the step with "add at least one STL". */
    @Test
    public void pickAndRemoveStls() throws Exception {
        PrintableItemCreateActivity create = wizard(null);
        basicInfo(create, "Stacking boxes", "vase.stl");
        pickStls(create, "vase.stl");
        // Picking vase.stl again adds nothing: the strip holds "+" and one STL.
        assertEquals(2, strip(create).getAdapter().getItemCount());
        assertEquals("stl-piper-vase", create.printableItem.stls.get(0).id);

        // Tapping the STL thumbnail brings up a window whose buttonNext removes it, leaving only
        // "+".
        strip(create).findViewHolderForAdapterPosition(1).itemView.performClick();
        find(R.id.buttonNext).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, strip(create).getAdapter().getItemCount());
        nextStep(create);
        // With no STL left, the step fails and stays on basic info.
        waitShown("Add at least one stl file");
        assertTrue(create.currentFragment() instanceof PrintableBasicInfoFragment);
    }

    /** The material field picks through the search screen and its title shows; an empty pick clears it; the material is sent. */
    @Test
    public void extraInfoPicksTheMaterial() throws Exception {
        PrintableItemCreateActivity create = wizard(null);
        basicInfo(create, "Stacking boxes", "vase.stl");
        nextStep(create);
        assertTrue(create.currentFragment() instanceof PrintableItemCreateExtraInfoFragment);
        ((CustomTextInputLayout) find(R.id.targetMaterial)).getEditText().performClick();
        // The material field starts the search screen for a result, again taken from the started
        // list too.
        Intent request = shadowOf(create).getNextStartedActivityForResult().intent;
        shadowOf(create).getNextStartedActivity();
        // The search is for materials, one at a time.
        assertEquals(Section.Target.MATERIAL, request.getSerializableExtra("target"));
        assertEquals(SearchFragment2.SelectionMode.SINGLE_SELECTION, request.getSerializableExtra("mode"));
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, request).setup().get();
        card(search.getWindow().getDecorView(), "PETG Black").performClick();
        shadowOf(create).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        search.finish();
        // Reads the field afresh each call, so it shows the text after each result.
        EditTextValue material = () -> ((CustomTextInputLayout) find(R.id.targetMaterial)).getEditText().getText().toString();
        assertEquals("PETG Black", material.get());

        ((CustomTextInputLayout) find(R.id.targetMaterial)).getEditText().performClick();
        Intent again = shadowOf(create).getNextStartedActivityForResult().intent;
        shadowOf(create).getNextStartedActivity();
        // An empty selected_items list with RESULT_OK clears the field.
        shadowOf(create).receiveResult(again, Activity.RESULT_OK, new Intent().putExtra("selected_items", new ArrayList<SearchActivity.SelectedItem>()).putExtra("target", Section.Target.MATERIAL));
        assertEquals("", material.get());
        ((CustomTextInputLayout) find(R.id.targetMaterial)).getEditText().performClick();
        // Picked again, so the material is there when the item is sent.
        Intent third = shadowOf(create).getNextStartedActivityForResult().intent;
        shadowOf(create).getNextStartedActivity();
        SearchActivity pick = Robolectric.buildActivity(SearchActivity.class, third).setup().get();
        card(pick.getWindow().getDecorView(), "PETG Black").performClick();
        shadowOf(create).receiveResult(third, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        pick.finish();

        nextStep(create);
        // The category step needs a tag before Next can create the item.
        tag(create, "boxes", 0);
        nextStep(create);
        // The create happens on the server side, so the test waits for the stored item.
        TestServer.waitUntil("the created item", () -> server.store.first("printable_item", "title", "Stacking boxes") != null);
        JsonArray attachments = server.store.first("printable_item", "title", "Stacking boxes").getAsJsonArray("attachments");
        // The material is sent as one attachment: id mat-petg-black, type material.
        assertEquals(1, attachments.size());
        assertEquals("mat-petg-black", Store.str(attachments.get(0).getAsJsonObject(), "attachment_id"));
        assertEquals("material", Store.str(attachments.get(0).getAsJsonObject(), "attachment_type"));
    }

    /**
     * A small interface so the lambda can read the field again after each pick.
     */
    interface EditTextValue {
        String get();
    }

    /** "va" suggests the typed text first, then the server's tags; a picked tag is a chip, tapped it goes; none fails the step; a typed "&" stays part of the searched text. */
    @Test
    public void tagsFromSuggestions() throws Exception {
        PrintableItemCreateActivity create = wizard(null);
        basicInfo(create, "Stacking boxes", "vase.stl");
        nextStep(create);
        nextStep(create);
        assertTrue(create.currentFragment() instanceof PrintableCategoryFragment);
        // The typed "va" comes first, then the server's tags; index 1 picks "vase".
        assertEquals(java.util.Arrays.asList("va", "vase", "vase mold"), tag(create, "va", 1));
        RecyclerView chips = create.currentFragment().getView().findViewById(R.id.tagContainer);
        assertEquals(1, chips.getAdapter().getItemCount());
        assertTrue(shown().contains("vase"));
        // Tapping the chip removes it, leaving none.
        card(chips, "vase").performClick();
        assertEquals(0, chips.getAdapter().getItemCount());
        nextStep(create);
        // No tag fails the step and keeps the category step shown.
        waitShown("Add at least one tag");
        assertTrue(create.currentFragment() instanceof PrintableCategoryFragment);
        // "vase&mold" is the only suggestion, so the "&" stayed in the searched text and did not
        // split it.
        assertEquals(java.util.Arrays.asList("vase&mold"), tag(create, "vase&mold", 0));
    }

    /** Created with an image: the item is posted, the image uploaded, the new item's screen opens with it, and the profile list shows it. */
    @Test
    public void createWithAnImage() throws Exception {
        ProfileActivity profile = open(ProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("user_id", A));
        waitShown("Spiral vase");
        profile.findViewById(R.id.fab).performClick();
        PrintableItemCreateActivity create = wizard(profile);
        basicInfo(create, "Stacking boxes", "vase.stl", "base.stl");
        pickImage(create, "boxes.jpg");
        // "+", two STLs and one image make 4 tiles.
        assertEquals(4, strip(create).getAdapter().getItemCount());
        nextStep(create);
        type(R.id.resolutionTextInput, "0,2");
        type(R.id.infillTextInput, "15");
        nextStep(create);
        tag(create, "vase", 0);
        nextStep(create);
        // The next started activity is the new item's screen, and the wizard finishes.
        Intent opened = next(create);
        assertTrue(create.isFinishing());
        JsonObject item = server.store.first("printable_item", "title", "Stacking boxes");
        // The intent carries the id the server gave the created item.
        assertEquals(Store.str(item, "id"), opened.getStringExtra("printable_item_id"));
        assertEquals(1, item.getAsJsonArray("media").size());
        assertEquals("image", Store.str(item.getAsJsonArray("media").get(0).getAsJsonObject(), "type"));
        assertEquals(2, item.getAsJsonArray("stl_ids").size());
        assertEquals("tag-vase", Store.str(item.getAsJsonArray("tags").get(0).getAsJsonObject(), "id"));

        PrintableItemActivity screen = open(PrintableItemActivity.class, opened);
        // Resolution kept as 20 hundredths shows as "0.20 mm" and infill 1500 as "15.0 %".
        waitShown("Resolution: 0.20 mm");
        assertTrue(shown().contains("Infill: 15.0 %"));
        // The profile left open comes to list the new item.
        TestServer.waitUntil("the profile list", () -> shown(profile).contains("Stacking boxes"));
    }

    /** Edit from the menu: the fields come back, the changed title is put and the screen reopens with it; a failure says so; back steps back. */
    @Test
    public void editOwnItem() throws Exception {
        PrintableItemActivity screen = screen(VASE, PrintableItemActivity.ItemPage.INIT, "Spiral vase");
        screen.findViewById(R.id.moreView).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup menu's listener is called directly with the edit item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_edit));
        // Opened from the item screen, the wizard starts on basic info, not on the public/private
        // choice.
        PrintableItemCreateActivity edit = wizard(screen);
        assertTrue(edit.currentFragment() instanceof PrintableBasicInfoFragment);
        assertEquals("Spiral vase", ((CustomTextInputLayout) find(R.id.printableItemTitleInputLayout)).getEditText().getText().toString());
        // The seeded item fills the strip: "+" and four thumbnails.
        assertEquals(5, strip(edit).getAdapter().getItemCount());
        type(R.id.printableItemTitleInputLayout, "Spiral vase XL");
        nextStep(edit);
        // The stored resolution comes back as "0.2", and the material as its title.
        assertEquals("0.2", ((CustomTextInputLayout) find(R.id.resolutionTextInput)).getEditText().getText().toString());
        assertEquals("PLA Red", ((CustomTextInputLayout) find(R.id.targetMaterial)).getEditText().getText().toString());
        nextStep(edit);
        assertTrue(shown().contains("vase mold"));
        // Back from the category step returns to the extra info step; Next goes forward again.
        edit.onBackPressed();
        assertTrue(edit.currentFragment() instanceof PrintableItemCreateExtraInfoFragment);
        nextStep(edit);

        // The next PUT /printable_item answers 500, so the first save fails.
        server.failNext.put("PUT /printable_item", 500);
        nextStep(edit);
        waitShown("Unable to save 3d model changes");
        // Next and the back press run while this thread holds the store's monitor; the wizard is
        // expected back on the category step and the item screen to reopen after the block.
        synchronized (server.store) {
            nextStep(edit);
            edit.onBackPressed();
            assertTrue(edit.currentFragment() instanceof PrintableCategoryFragment);
        }
        // The item screen that started the edit opens itself again with the same id and finishes.
        Intent reopened = next(screen);
        assertTrue(screen.isFinishing());
        assertEquals(VASE, reopened.getStringExtra("printable_item_id"));
        assertEquals("Spiral vase XL", Store.str(server.store.get("printable_item", VASE), "title"));
        // The title change was put while the item's two media were kept.
        assertEquals(2, server.store.get("printable_item", VASE).getAsJsonArray("media").size());
        open(PrintableItemActivity.class, reopened);
        waitShown("Spiral vase XL");
    }
}
