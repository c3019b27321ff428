package com.solsalor.android.viewer;

import static com.solsalor.android.viewer.Viewer.editorOnA;
import static com.solsalor.android.viewer.Viewer.errorShown;
import static com.solsalor.android.viewer.Viewer.files;
import static com.solsalor.android.viewer.Viewer.loaded;
import static com.solsalor.android.viewer.Viewer.next;
import static com.solsalor.android.viewer.Viewer.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Switch;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ramotion.fluidslider.FluidSlider;
import com.solsalor.android.R;
import com.solsalor.android.TestServer;
import com.solsalor.android.Windows;
import com.solsalor.android.activities.FilesActivity;
import com.solsalor.android.activities.ObjectViewerActivity;
import com.solsalor.android.activities.PremiumActivity;
import com.solsalor.android.activities.PrintableItemActivity;
import com.solsalor.android.activities.PrinterControlActivity;
import com.solsalor.android.activities.SearchActivity;
import com.solsalor.android.activities.UserPrinterCreateActivity;
import com.solsalor.android.d.stleditor.GcodeViewerFragment;
import com.solsalor.android.d.stleditor.StlEditorFragment;
import com.solsalor.android.model.Media;
import com.solsalor.android.model.Publication2;
import com.solsalor.android.printer.create.UserPrinterSelectFragment;
import com.solsalor.android.printprofile.PrintProfileEditFragment;
import com.solsalor.android.search.SearchFragment2;
import com.solsalor.android.views.CustomTextInputLayout;
import com.solsalor.android.views.MediaView;
import com.solsalor.android.views.popup.LinkSharePopup;
import com.solsalor.android.views.popups.stl_control.SliderView;
import com.solsalor.android.wizard.user_printer.WizardCreateUserPrinterInfo;
import com.solsalor.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The jobs of the 3D viewer, STL editor, slicer and G-code viewer, each as the app reaches it. */
@RunWith(RobolectricTestRunner.class)
public class ViewerJobsTest {
    /**
     * Assigned by each test from Viewer.start; read for recorded calls, failure injection, stored
     * records, the slice gate and the base URL.
     */
    private StubServer server;

    @After
    public void tearDown() throws Exception {
        // Runs after every test, failed ones included, so the next test's Viewer.start does not
        // meet the server this test left running.
        TestServer.stop();
    }

    /** box.stl from the file list loads /viewer/stl with its media; an STL media (MediaView) loads by /media; a failed load shows the error, retry loads it. */
    @Test
    public void openStl() throws Exception {
        server = Viewer.start(Viewer.P);
        FilesActivity files = files("box.stl");
        ObjectViewerActivity viewer = next(files, ObjectViewerActivity.class);
        // loaded returns only once the ModelViewerFragment's progress container is GONE, so the
        // URL and scene checked next come from the finished load.
        ShadowViewerWebView renderer = loaded(viewer);
        assertTrue(renderer.getLastLoadedUrl(), renderer.getLastLoadedUrl().endsWith("/viewer/stl?id=media-pia-box"));
        assertEquals(1, renderer.scene.size());
        // The single model's extent along x, x1 minus x0, must be box.stl's 100 mm, within 0.01.
        assertEquals(100f, renderer.scene.get(0).x1 - renderer.scene.get(0).x0, 0.01f);
        assertEquals(viewer.getString(R.string.stl_file), Viewer.title(viewer));
        assertNull(errorShown(viewer));

        // A bare FragmentActivity hosting a MediaView plays the publication screen; its single STL
        // media item is opened by media id, which is why GET /media is expected below.
        FragmentActivity publication = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MediaView pager = new MediaView(publication);
        pager.setId(R.id.mediaView);
        publication.setContentView(pager);
        Media media = new Media();
        media.id = "media-otto-box";
        media.type = Media.MediaFormat.STL;
        pager.setMediaItems(publication.getSupportFragmentManager(), new ArrayList<>(List.of(media)), MediaView.ScaleType.CENTER_CROP);
        // The pager must be laid out before its pages create views; waitUntil then polls until the
        // first page's view exists so it can be tapped.
        Windows.layOut(pager);
        TestServer.waitUntil("the model page", () -> pager.fragments.get(0).getView() != null);
        pager.fragments.get(0).getView().performClick();
        ObjectViewerActivity byMedia = next(publication, ObjectViewerActivity.class);
        assertTrue(loaded(byMedia).getLastLoadedUrl().endsWith("/viewer/stl?id=media-otto-box"));
        assertTrue(server.calls.contains("GET /media?id=media-otto-box"));

        // Only the next GET /stl answers 500, so the first load fails and the retry below is
        // served normally.
        server.failNext.put("GET /stl", 500);
        ObjectViewerActivity.startForStl(files, "stl-pia-box");
        ObjectViewerActivity failed = next(files, ObjectViewerActivity.class);
        TestServer.waitUntil("the error", () -> errorShown(failed) != null);
        assertEquals(failed.getString(R.string.unable_to_load_model), errorShown(failed));
        // errorShown reads the flipper's child 2; after retry the model loads and the flipper must
        // leave that child, so errorShown turns null.
        failed.findViewById(R.id.retryBtn).performClick();
        assertEquals(1, loaded(failed).scene.size());
        assertNull(errorShown(failed));
    }

    /** P renames box.stl from the viewer (PUT /stl): saved, the file list shows the new name; download shares its link. */
    @Test
    public void saveAndShareStl() throws Exception {
        server = Viewer.start(Viewer.P);
        FilesActivity files = files("box.stl");
        ObjectViewerActivity viewer = next(files, ObjectViewerActivity.class);
        loaded(viewer);
        viewer.findViewById(R.id.saveView).performClick();
        // The save popup is prefilled with the file's current title before name() overwrites it
        // and taps buttonNext.
        assertEquals("box.stl", ((CustomTextInputLayout) Windows.popup().getContentView().findViewById(R.id.fileNameView)).getEditText().getText().toString());
        Viewer.name("cube100.stl");
        Windows.waitPopup(viewer.getString(R.string.model_saved));
        // The rename is checked in the server's "upload" record for the STL id, not only on
        // screen.
        assertEquals("cube100.stl", server.store.get("upload", "stl-pia-box").get("title").getAsString());
        // The file list stays alive behind the viewer; each poll relays out its window until the
        // renamed card appears.
        TestServer.waitUntil("the renamed card", () -> {
            Windows.layOut(files.getWindow().getDecorView());
            return Windows.find(files.getWindow().getDecorView(), "cube100.stl") != null;
        });

        viewer.findViewById(R.id.downloadView).performClick();
        // waitPopup waits for a popup holding the download link, built from the server's base URL
        // and the model's media id.
        Windows.waitPopup(server.baseUrl + "/files/media-pia-box");
        assertTrue(Windows.popup() instanceof LinkSharePopup);
    }

    /** The print icon of a 3D model's file opens the printer picker: P's printers; tapping A opens the editor on A; the file's card opens the viewer. */
    @Test
    public void pickPrinter() throws Exception {
        server = Viewer.start(Viewer.P);
        Activity host = Viewer.host();
        PrintableItemActivity.start(host, "pi-vase", PrintableItemActivity.ItemPage.INIT);
        PrintableItemActivity item = next(host, PrintableItemActivity.class);
        ViewPager pager = item.findViewById(R.id.pager);
        // The pager's adapter arrives asynchronously; page 1, the item's files, exists only once
        // the count exceeds 1.
        TestServer.waitUntil("the item", () -> pager.getAdapter() != null && pager.getAdapter().getCount() > 1);
        pager.setCurrentItem(1);
        TestServer.waitUntil("the files", () -> {
            Windows.layOut(item.getWindow().getDecorView());
            return Windows.find(pager, "vase_body.stl") != null;
        });
        View card = Windows.find(pager, "vase_body.stl");
        while (!(card.getParent() instanceof RecyclerView)) card = (View) card.getParent();
        card.findViewById(R.id.printView).performClick();
        ObjectViewerActivity viewer = next(item, ObjectViewerActivity.class);
        // Print on a file with no printer chosen shows the picker first, titled select_a_printer.
        TestServer.waitUntil("the picker", () -> viewer.currentFragment() instanceof UserPrinterSelectFragment);
        assertEquals(viewer.getString(R.string.select_a_printer), Viewer.title(viewer));
        TestServer.waitUntil("both printers", () -> {
            Windows.layOut(viewer.getWindow().getDecorView());
            return Windows.find(viewer.currentFragment().getView(), "Pia B") != null;
        });
        Viewer.tapCard(viewer, "Pia A");
        ShadowViewerWebView renderer = loaded(viewer);
        assertTrue(viewer.currentFragment() instanceof StlEditorFragment);
        assertTrue(renderer.getLastLoadedUrl(), renderer.getLastLoadedUrl().endsWith("/viewer/stl/editor?id=media-vase-body&printer_id=printer-pia-a"));
        assertEquals(200f, renderer.bed[0], 0f);

        // The card itself, not its print icon, opens the plain viewer, whose URL carries no
        // printer_id.
        card.performClick();
        ObjectViewerActivity stl = next(item, ObjectViewerActivity.class);
        assertTrue(loaded(stl).getLastLoadedUrl().endsWith("/viewer/stl?id=media-vase-body"));
    }

    /** The picker's fab adds a printer (wizard, create screen not going on to the control screen); the picker lists it. */
    @Test
    public void addPrinter() throws Exception {
        server = Viewer.start(Viewer.P);
        Activity host = Viewer.host();
        // A G-code file also needs a printer first, so the picker with its fab shows.
        ObjectViewerActivity.startForGcode(host, "gcode-pia-box");
        ObjectViewerActivity viewer = next(host, ObjectViewerActivity.class);
        TestServer.waitUntil("the picker", () -> viewer.currentFragment() instanceof UserPrinterSelectFragment);
        viewer.currentFragment().getView().findViewById(R.id.fab).performClick();
        WizardCreateUserPrinterInfo wizard = next(viewer, WizardCreateUserPrinterInfo.class);
        wizard.findViewById(R.id.buttonNext).performClick();
        UserPrinterCreateActivity create = next(wizard, UserPrinterCreateActivity.class);
        // The default of true means a missing extra fails too; only an explicit false passes.
        assertFalse(create.getIntent().getBooleanExtra("navigate_to_controller", true));
        ((TextInputLayout) create.findViewById(R.id.userPrinterTitleInputLayout)).getEditText().setText("Pia Delta");
        // An always-true condition labelled idle, used as a pause between filling the title and
        // tapping the model field.
        TestServer.waitUntil("idle", () -> true);
        ((TextInputLayout) create.findViewById(R.id.modelPrinterView)).getEditText().performClick();
        // The model printer is read from the store as JSON and turned by Gson into the
        // Publication2 the search screen would return.
        Publication2 model = new Gson().fromJson(server.store.get("model_printer", "mp-printco-one").toString(), Publication2.class);
        // answer checks request code 16 against the low 16 bits of the request and delivers
        // RESULT_OK with a one-item selected_items list.
        Viewer.answer(create, 16, new Intent().putExtra("selected_items", new ArrayList<>(List.of(new SearchActivity.SelectedItem(model.title, model.id, model)))));
        // Three taps of next walk the remaining form pages, each followed by an idle pause; after
        // them the screen must be finishing.
        for (int step = 0; step < 3; step++) {
            create.findViewById(R.id.buttonNext).performClick();
            TestServer.waitUntil("idle", () -> true);
        }
        TestServer.waitUntil("the printer created", create::isFinishing);
        // Drains every intent the create screen started and asserts that none of them is the
        // control screen.
        for (Intent started; (started = shadowOf(create).getNextStartedActivity()) != null; )
            assertNotEquals("no control screen", PrinterControlActivity.class.getName(), started.getComponent().getClassName());
        Viewer.tapCard(viewer, "Pia Delta");
        // The new printer's id is taken from the store by its title, so the editor URL must carry
        // the id the server assigned.
        assertTrue(loaded(viewer).getLastLoadedUrl().contains("printer_id=" + server.store.first("user_printer", "title", "Pia Delta").get("id").getAsString()));
    }

    /** From the printer control screen, a picked STL opens the editor on that printer, no picker; the control screen closes. */
    @Test
    public void editorFromPrinterControl() throws Exception {
        server = Viewer.start(Viewer.P);
        // The control screen is built directly for printer B; the wait confirms it has fetched and
        // shown that printer.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrinterControlActivity.class).putExtra("printer_id", "printer-pia-b");
        PrinterControlActivity control = Robolectric.buildActivity(PrinterControlActivity.class, intent).setup().get();
        TestServer.waitUntil("the printer", () -> "Pia B".equals(Viewer.text(control.findViewById(R.id.printerTitleView))));
        // as its folder button does (enabled once the printer is connected)
        FilesActivity.launch(control, SearchFragment2.SelectionMode.SINGLE_SELECTION, control.getString(R.string.print_file), null, null);
        // FilesActivity was launched for a result, so it is built from the request's intent; in
        // single selection a tapped card finishes it with a result.
        ShadowActivity.IntentForResult request = shadowOf(control).getNextStartedActivityForResult();
        FilesActivity files = Robolectric.buildActivity(FilesActivity.class, request.intent).setup().get();
        Viewer.tapCard(files, "box.stl");
        assertTrue(files.isFinishing());
        // Results between built activities are delivered by hand; handing this one back makes the
        // control screen start the viewer and finish.
        shadowOf(control).receiveResult(request.intent, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
        assertTrue(control.isFinishing());
        ObjectViewerActivity viewer = next(control, ObjectViewerActivity.class);
        ShadowViewerWebView renderer = loaded(viewer);
        assertTrue(viewer.currentFragment() instanceof StlEditorFragment);
        // The editor sits on a single back stack entry with no picker screen under it.
        assertEquals(1, viewer.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(renderer.getLastLoadedUrl().endsWith("/viewer/stl/editor?id=media-pia-box&printer_id=printer-pia-b"));
        // Reached this way, the editor's title is the slice string.
        assertEquals(viewer.getString(R.string.slice), Viewer.title(viewer));
    }

    /** Back in the editor asks first; yes returns to the picker; back on the picker (the first screen) closes the viewer. */
    @Test
    public void leave() throws Exception {
        server = Viewer.start(Viewer.P);
        ObjectViewerActivity viewer = editorOnA();
        // backView only asks; the editor stays current until buttonNext confirms.
        viewer.findViewById(R.id.backView).performClick();
        assertTrue(Windows.popupText().contains(viewer.getString(R.string.are_you_ñsure_do_you_want_go_back)));
        assertTrue(viewer.currentFragment() instanceof StlEditorFragment);
        Windows.tapPopup(R.id.buttonNext);
        assertTrue(viewer.currentFragment() instanceof UserPrinterSelectFragment);
        assertFalse(viewer.isFinishing());
        // The picker is the activity's first screen, so back now finishes it instead of popping.
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
    }

    /** Move X sends moveX; 3 copies make 4 models; an STL picked from the files is loaded; with nothing selected a tool asks for a selection. */
    @Test
    public void arrange() throws Exception {
        server = Viewer.start(Viewer.P);
        ObjectViewerActivity viewer = editorOnA();
        ShadowViewerWebView renderer = Viewer.renderer(viewer);
        // The first model's x0 is kept so the move is checked relative to where it started.
        float x0 = renderer.scene.get(0).x0;
        view(viewer, R.id.moveView).performClick();
        TestServer.waitUntil("the move popup", () -> Windows.popupText().contains(viewer.getString(R.string.move_x)));
        SliderView moveX = Windows.popup().getContentView().findViewById(R.id.moveX);
        // Typing into the slider's field sends the script at once; the value is formatted with six
        // decimals, and scripts filters by prefix.
        moveX.getEditText().setText("10");
        assertEquals(List.of("stlMethods.moveX(10.000000)"), renderer.scripts("stlMethods.moveX("));
        TestServer.waitUntil("the move", () -> renderer.scene.get(0).x0 == x0 + 10);
        Windows.popup().dismiss();

        view(viewer, R.id.duplicateView).performClick();
        SliderView copies = Windows.popup().getContentView().findViewById(R.id.duplicateView);
        copies.findViewById(R.id.padView).performClick();
        // Three copies plus the original give the 4 models awaited below.
        copies.getEditText().setText("3");
        Windows.tapPopup(R.id.buttonNext);
        TestServer.waitUntil("4 models", () -> renderer.scene.size() == 4);
        Windows.popup().dismiss();

        view(viewer, R.id.addView).performClick();
        // addView starts the file list for a result; acceptView confirms the tapped card and the
        // result is handed back by hand.
        ShadowActivity.IntentForResult request = shadowOf(viewer).getNextStartedActivityForResult();
        FilesActivity files = Robolectric.buildActivity(FilesActivity.class, request.intent).setup().get();
        Viewer.tapCard(files, "box.stl");
        files.findViewById(R.id.acceptView).performClick();
        shadowOf(viewer).receiveResult(request.intent, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
        TestServer.waitUntil("the added model", () -> renderer.scene.size() == 5);
        // Exactly one load script with box.stl's file URL, so the added model is loaded once,
        // making 5.
        assertEquals(1, renderer.scripts("plabricLoader.loadModelSTL('" + server.baseUrl + "/files/media-pia-box')").size());

        // The delete takes one model away, leaving 4.
        view(viewer, R.id.deleteView).performClick();
        TestServer.waitUntil("the model deleted", () -> renderer.scene.size() == 4);
        view(viewer, R.id.rotateView).performClick();
        // Right after the delete, rotate shows the select-an-object prompt, which popupText
        // returns with a trailing newline.
        assertEquals(viewer.getString(R.string.select_an_object_before) + "\n", Windows.popupText());
    }

    /** P's own profile (mine) shows no alerts; the public 0.50 mm Repetier one on A (0.40 mm, RepRap) shows both alerts, which hide and show. */
    @Test
    public void chooseProfile() throws Exception {
        server = Viewer.start(Viewer.P);
        ObjectViewerActivity viewer = editorOnA();
        Viewer.chooseProfile(viewer, true, "Pia fine");
        // The profile fetch must carry both the profile id and printer A's id; each is matched as
        // a substring.
        TestServer.waitUntil("the profile fetched", () -> server.calls.stream().anyMatch(c -> c.startsWith("GET /print_profile?") && c.contains("print_profile_id=pp-pia-fine") && c.contains("user_printer_id=printer-pia-a")));
        // A wait for GONE alone would pass before the alerts had a chance to appear, so the screen
        // settles first.
        TestServer.settle(2);
        assertEquals(View.GONE, view(viewer, R.id.alertViewNozzle).getVisibility());
        assertEquals(View.GONE, view(viewer, R.id.alertViewGcode).getVisibility());
        assertEquals(View.VISIBLE, view(viewer, R.id.editPrintProfileView).getVisibility());

        Viewer.chooseProfile(viewer, false, "Otto wide nozzle");
        TestServer.waitUntil("the nozzle alert", () -> view(viewer, R.id.alertViewNozzle).getVisibility() == View.VISIBLE);
        // The profile's 0.50 mm nozzle against printer A's 0.40 mm, both written with two decimals
        // and mm.
        assertEquals(viewer.getString(R.string.this_print_profile_has_nozzle_diameter_set_to_s_and_your_printer_has_set_s, "0.50 mm", "0.40 mm"), Viewer.text(view(viewer, R.id.alertViewNozzleText)));
        assertEquals(viewer.getString(R.string.this_print_profile_and_your_printer_has_different_gcode_flavors, "Repetier", "RepRap (Marlin/Sprinter)"), Viewer.text(view(viewer, R.id.alertViewGcodeText)));
        assertEquals(View.VISIBLE, view(viewer, R.id.alertsHideContainer).getVisibility());
        // Hiding collapses the alerts container and relabels the same button to show.
        view(viewer, R.id.hideBtn).performClick();
        assertEquals(View.GONE, view(viewer, R.id.alertsHideContainer).getVisibility());
        assertEquals(viewer.getString(R.string.show), Viewer.text(view(viewer, R.id.hideBtn)));
    }

    /** Another's profile is saved as a copy with the form's parameters; back, the editor slices with the copy. */
    @Test
    public void editProfile() throws Exception {
        server = Viewer.start(Viewer.P);
        // The seeded profile is changed before the form loads it, so a copy with 100 proves the
        // form's parameters were what got saved.
        server.store.get("print_profile", "pp-otto-wide").getAsJsonObject("basic_params").addProperty("bed_temperature", 100);  // a hot bed, as for ABS
        ObjectViewerActivity viewer = editorOnA();
        Viewer.chooseProfile(viewer, false, "Otto wide nozzle");
        view(viewer, R.id.editPrintProfileView).performClick();
        // The form is ready only once its profile has loaded, not merely when the fragment is on
        // top.
        TestServer.waitUntil("the form", () -> viewer.currentFragment() instanceof PrintProfileEditFragment
                && ((PrintProfileEditFragment) viewer.currentFragment()).profile != null);
        viewer.findViewById(R.id.saveView).performClick();
        // The save popup is prefilled with the source profile's title.
        assertEquals("Otto wide nozzle", Viewer.text(Windows.popup().getContentView().findViewById(R.id.fileNameView)));
        Viewer.name("Pia wide");
        Windows.waitPopup(viewer.getString(R.string.print_profile_saved));
        JsonObject copy = server.store.first("print_profile", "title", "Pia wide");
        // The copy belongs to P and keeps the source's nozzle and bed values; the source keeping
        // its title shows a new record was made.
        assertEquals(Viewer.P_ID, copy.get("user_id").getAsString());
        assertEquals(0.5, copy.getAsJsonObject("basic_params").get("nozzle_diameter").getAsDouble(), 1e-6);
        assertEquals(100, copy.getAsJsonObject("basic_params").get("bed_temperature").getAsDouble(), 1e-6);
        assertEquals("Otto wide nozzle", server.store.get("print_profile", "pp-otto-wide").get("title").getAsString());

        // Back returns to the editor, which must now show and use the copy's id.
        viewer.findViewById(R.id.backView).performClick();
        TestServer.waitUntil("the editor", () -> viewer.currentFragment() instanceof StlEditorFragment
                && "Pia wide".equals(Viewer.text(view(viewer, R.id.printProfileTitleView))));
        assertEquals(copy.get("id").getAsString(), ((StlEditorFragment) viewer.currentFragment()).profileId);
    }

    /**
     * P opens box.stl, print picks printer A, then "Pia fine"; print slices the untouched model (JSON /slice_file),
     * the bar follows the slicer, the G-code viewer shows the result. Print asks to save it first (PUT /gcode, kept), then
     * opens the printer control screen with it and closes; download shares its link.
     */
    @Test
    public void sliceSaveAndPrint() throws Exception {
        server = Viewer.start(Viewer.P);
        FilesActivity files = files("box.stl");
        ObjectViewerActivity viewer = next(files, ObjectViewerActivity.class);
        loaded(viewer);
        viewer.findViewById(R.id.printView).performClick();
        Viewer.tapCard(viewer, "Pia A");
        loaded(viewer);
        Viewer.chooseProfile(viewer, true, "Pia fine");

        // The latch holds the slice response so the half-way progress can be observed; countDown
        // releases it.
        server.sliceGate = new CountDownLatch(1);
        viewer.findViewById(R.id.printView).performClick();
        ProgressBar bar = (ProgressBar) view(viewer, R.id.progressView);
        TestServer.waitUntil("the slicer at 50 %", () -> bar.getProgress() == 50);
        assertEquals(View.VISIBLE, view(viewer, R.id.progressContainer).getVisibility());
        // lastBody keeps the JSON of the latest POST /slice_file; dim_x 100 is the untouched
        // model's width.
        JsonObject sent = server.lastBody.get("POST /slice_file");
        assertEquals("media-pia-box", sent.get("media_id").getAsString());
        assertEquals("printer-pia-a", sent.get("user_printer_id").getAsString());
        assertEquals("pp-pia-fine", sent.get("print_profile_id").getAsString());
        assertEquals(100, sent.get("dim_x").getAsDouble(), 0.01);
        server.sliceGate.countDown();
        TestServer.waitUntil("the G-code viewer", () -> viewer.currentFragment() instanceof GcodeViewerFragment);
        ShadowViewerWebView renderer = loaded(viewer);
        // The slice result is stored as a gcode record titled box.gcode with temporal "true"; its
        // first media id is what the G-code viewer loads.
        JsonObject gcode = server.store.first("gcode", "title", "box.gcode", "temporal", "true");
        String media = gcode.getAsJsonArray("media").get(0).getAsJsonObject().get("id").getAsString();
        assertTrue(renderer.getLastLoadedUrl().endsWith("/viewer/gcode?id=" + media + "&printer_id=printer-pia-a"));
        // The stored file's content names the printer, profile and 100 mm size the slice was made
        // with.
        assertTrue(new String(server.store.files.get(media)).contains("printer Pia A, profile Pia fine, size 100.0 x 100.0 x 100.0 mm"));

        // The first print on the unsaved result asks for a name, prefilled with box.gcode, before
        // anything else happens.
        viewer.findViewById(R.id.printView).performClick();
        assertTrue(Windows.popupText().contains("box.gcode"));
        Viewer.name("box sliced.gcode");
        Windows.waitPopup(viewer.getString(R.string.model_saved));
        // Saving clears temporal, checked on the record read from the store earlier.
        assertFalse(gcode.get("temporal").getAsBoolean());
        // The chosen name lands on the file record linked to the gcode by object_id.
        assertEquals("box sliced.gcode", server.store.first("file", "object_id", gcode.get("id").getAsString()).get("title").getAsString());

        viewer.findViewById(R.id.downloadView).performClick();
        Windows.waitPopup(server.baseUrl + "/files/" + media);

        // Once saved, print goes straight on: the viewer finishes and the control screen starts
        // with the printer and the gcode id.
        viewer.findViewById(R.id.printView).performClick();
        assertTrue(viewer.isFinishing());
        Intent control = shadowOf(viewer).getNextStartedActivity();
        assertEquals(PrinterControlActivity.class.getName(), control.getComponent().getClassName());
        assertEquals("printer-pia-a", control.getStringExtra("printer_id"));
        assertEquals(gcode.get("id").getAsString(), control.getStringExtra("gcode_id"));
    }

    /** S (no subscription) reaches the editor like anyone, but print opens the premium screen and slices nothing. */
    @Test
    public void sliceNeedsPremium() throws Exception {
        // Viewer.start subscribes only P, so S has no subscription.
        server = Viewer.start(Viewer.S);
        Activity host = Viewer.host();
        // The plain viewer's print leads to the picker and then the editor, as for anyone.
        ObjectViewerActivity.startForStl(host, "stl-otto-box");
        ObjectViewerActivity viewer = next(host, ObjectViewerActivity.class);
        loaded(viewer);
        viewer.findViewById(R.id.printView).performClick();
        Viewer.tapCard(viewer, "Sam A");
        loaded(viewer);
        Viewer.chooseProfile(viewer, false, "Otto wide nozzle");
        viewer.findViewById(R.id.printView).performClick();
        // next asserts that the premium screen is what print started.
        next(viewer, PremiumActivity.class);
        // No slice request reached the server at all.
        assertFalse(server.calls.stream().anyMatch(c -> c.startsWith("POST /slice_file")));
    }

    /** box.gcode from the file list (printer first): the layer slider at 0.5 hides layers 50..100; unchecking the switch asks, activating renders everything. */
    @Test
    public void viewGcode() throws Exception {
        server = Viewer.start(Viewer.P);
        FilesActivity files = files("box.gcode");
        ObjectViewerActivity viewer = next(files, ObjectViewerActivity.class);
        // A G-code file also needs a printer before the viewer loads it.
        Viewer.tapCard(viewer, "Pia A");
        ShadowViewerWebView renderer = loaded(viewer);
        assertTrue(renderer.getLastLoadedUrl().endsWith("/viewer/gcode?id=media-pia-box-gcode&printer_id=printer-pia-a"));
        assertEquals(viewer.getString(R.string.gcode), Viewer.title(viewer));
        FluidSlider slider = (FluidSlider) view(viewer, R.id.sliderView);
        assertEquals(View.VISIBLE, slider.getVisibility());
        // The slider starts at 1, every layer shown.
        assertEquals(1f, slider.getPosition(), 0f);
        // drag lays the slider out 440 wide and touches at x 20 plus 0.5 times 400, that is 220.
        Viewer.drag(slider, 0.5f);
        // Position 0.5 sends a single script hiding layers from 50 to 100.
        assertEquals(List.of("gcodeMethods.hideLayers(50, 100)"), renderer.scripts("gcodeMethods.hideLayers("));
        TestServer.waitUntil("layers hidden", () -> renderer.hiddenLayers.cardinality() == 50 && renderer.hiddenLayers.get(50));

        Switch mode = (Switch) view(viewer, R.id.switchRenderMode);
        // The tap checks the switch and asks first; confirming full rendering leaves it unchecked
        // with the normal mode title.
        mode.performClick();
        assertTrue(mode.isChecked());
        assertTrue(Windows.popupText().contains(viewer.getString(R.string.activate_full_rendr)));
        Windows.tapPopup(R.id.buttonNext);
        assertFalse(mode.isChecked());
        assertEquals(viewer.getString(R.string.render_mode_normal), Viewer.text(view(viewer, R.id.renderModeTitle)));
        TestServer.waitUntil("the full render", () -> !renderer.optimized && renderer.hiddenLayers.isEmpty());
        // Exactly one showOptimized script, with 0, was sent.
        assertEquals(List.of("gcodeMethods.showOptimized(0)"), renderer.scripts("gcodeMethods.showOptimized("));
    }
}
