/*
 * Robolectric tests that drive ObjectViewerActivity against a stub server and check what users see
 * and what the server stores. Each test starts the server with Viewer.start, opens a viewer from a
 * host activity, and waits for asynchronous loads by polling with TestServer.waitUntil. It then
 * clicks views and checks popup texts, the scripts the renderer received, and the records and
 * files in server.store. Tests steer the server through shared state: failNext for a single
 * failing call, store.config for quotas and premium, sliceGate and sliceRooms for a running slice.
 * The server is stopped after every test.
 */
package com.solsalor.android.viewer;

import static com.solsalor.android.viewer.Viewer.editorOnA;
import static com.solsalor.android.viewer.Viewer.errorShown;
import static com.solsalor.android.viewer.Viewer.loaded;
import static com.solsalor.android.viewer.Viewer.next;
import static com.solsalor.android.Windows.popupText;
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
import android.widget.CheckBox;
import android.widget.ProgressBar;

import com.google.gson.JsonObject;
import com.ramotion.fluidslider.FluidSlider;
import com.solsalor.android.R;
import com.solsalor.android.TestServer;
import com.solsalor.android.Windows;
import com.solsalor.android.activities.FilesActivity;
import com.solsalor.android.activities.LoginActivity;
import com.solsalor.android.activities.ObjectViewerActivity;
import com.solsalor.android.activities.PremiumActivity;
import com.solsalor.android.d.stleditor.GcodeViewerFragment;
import com.solsalor.android.d.stleditor.StlEditorFragment;
import com.solsalor.android.helpers.LocationHolder;
import com.solsalor.android.network.api.ConfigApi;
import com.solsalor.android.printer.create.UserPrinterSelectFragment;
import com.solsalor.android.printprofile.PrintProfileEditFragment;
import com.solsalor.android.views.popup.FileNamePopup;
import com.solsalor.android.views.popups.stl_control.SliderView;
import com.solsalor.stubserver.SocketIo;
import com.solsalor.stubserver.StubServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The rules the viewer, editor, slicer and G-code jobs rest on: errors, gates, popups, the profile form. */
@RunWith(RobolectricTestRunner.class)
public class ViewerRulesTest {
    /**
     * Set by each test from Viewer.start; tests read its store, calls, lastBody and slice state
     * and queue failures through it.
     */
    private StubServer server;

    /**
     * Runs after every test, so each test's Viewer.start begins without a server left from the
     * last one; sliceErrors also stops it before this runs.
     */
    @After
    public void tearDown() throws Exception {
        TestServer.stop();
    }

    /**
     * Starts the viewer for an STL id from the shared host activity and returns the
     * ObjectViewerActivity that this start launched, as reported by next.
     */
    static ObjectViewerActivity open(String stlId) throws Exception {
        Activity host = Viewer.host();
        ObjectViewerActivity.startForStl(host, stlId);
        return next(host, ObjectViewerActivity.class);
    }

    /** An unknown STL, another's private one and a viewer page that fails each show "unable to load model" with retry. */
    @Test
    public void loadErrors() throws Exception {
        server = Viewer.start(Viewer.P);
        // An unknown id and another user's private id must end in the same message, so nothing
        // tells the two cases apart.
        for (String id : new String[]{"stl-nope", "stl-otto-secret"}) {
            ObjectViewerActivity viewer = open(id);
            // Loading is asynchronous, so the test polls until errorShown stops returning null
            // before it compares the text.
            TestServer.waitUntil("the error of " + id, () -> errorShown(viewer) != null);
            assertEquals(viewer.getString(R.string.unable_to_load_model), errorShown(viewer));
        }
        // Queues a 404 for the viewer page request, so this third open fails on the page rather
        // than on an unknown id.
        server.failNext.put("GET /viewer/stl", 404);
        ObjectViewerActivity viewer = open("stl-pia-box");
        TestServer.waitUntil("the page error", () -> errorShown(viewer) != null);
        assertEquals(viewer.getString(R.string.unable_to_load_model), errorShown(viewer));
        // A failed page must leave the renderer's scene with no models.
        assertTrue(Viewer.renderer(viewer).scene.isEmpty());
    }

    /**
     * Save and download: a guest is sent to log in; an empty name is refused; another's STL becomes P's own copy (new id and
     * media, POST /stl/media) that then shares; a full cloud (409) says so; a media alone must be saved before sharing.
     */
    @Test
    public void saveRules() throws Exception {
        // Started with null, so no user is logged in and the viewer is opened as a guest.
        server = Viewer.start(null);
        ObjectViewerActivity guest = open("stl-otto-box");
        loaded(guest);
        // Each of save, download and print, clicked by a guest, must lead to a LoginActivity
        // started from the viewer.
        for (int id : new int[]{R.id.saveView, R.id.downloadView, R.id.printView}) {
            guest.findViewById(id).performClick();
            next(guest, LoginActivity.class);
        }

        // The account is subscribed on the server before login, so the later saves run for a
        // subscribed user.
        TestServer.subscribe(server, Viewer.P);
        TestServer.logIn(Viewer.P, "pia123");
        ObjectViewerActivity viewer = open("stl-otto-box");
        loaded(viewer);
        viewer.findViewById(R.id.saveView).performClick();
        // A name of only spaces is refused like an empty one; popupText ends with a newline, so
        // the expected text adds one.
        Viewer.name("   ");
        assertEquals(viewer.getString(R.string.please_enter_a_file_name) + "\n", popupText());
        viewer.findViewById(R.id.saveView).performClick();
        Viewer.name("mine.stl");
        Windows.waitPopup(viewer.getString(R.string.model_saved));
        // The copy is found by its new title; it must belong to Viewer.P_ID and point to a new
        // media id holding the same bytes.
        JsonObject copy = server.store.first("upload", "title", "mine.stl");
        assertEquals(Viewer.P_ID, copy.get("user_id").getAsString());
        String media = copy.getAsJsonArray("media").get(0).getAsJsonObject().get("id").getAsString();
        assertNotEquals("media-otto-box", media);
        assertEquals(new String(server.store.files.get("media-otto-box")), new String(server.store.files.get(media)));
        // The source upload keeps its own title, so saving made a copy and did not rename the
        // original.
        assertEquals("otto_box.stl", server.store.get("upload", "stl-otto-box").get("title").getAsString());
        viewer.findViewById(R.id.downloadView).performClick();
        // Download after the save shows a link to the copy's media file, built from the stub
        // server's base URL.
        Windows.waitPopup(server.baseUrl + "/files/" + media);

        // A quota of 10 is smaller than the model, so this save must get the storage error and
        // create no "again.stl" record.
        server.store.config.addProperty("max_storage_premium", 10);
        ObjectViewerActivity full = open("stl-otto-box");
        loaded(full);
        full.findViewById(R.id.saveView).performClick();
        Viewer.name("again.stl");
        Windows.waitPopup("Not enough storage");
        // The full message includes the premium storage limit, as formatted from the config the
        // app loaded.
        assertEquals(viewer.getString(R.string.not_enough_storage__upgrade_to_premium_and_get__s_storage,
                ConfigApi.loadConfig(viewer).formatMaxStorage(true)) + "\n", popupText());
        assertNull(server.store.first("upload", "title", "again.stl"));

        Activity host = Viewer.host();
        // Opened by media id alone, with no upload record behind it.
        ObjectViewerActivity.startForMedia(host, "media-otto-box", ObjectViewerActivity.ModelFormat.STL);
        ObjectViewerActivity byMedia = next(host, ObjectViewerActivity.class);
        loaded(byMedia);
        byMedia.findViewById(R.id.downloadView).performClick();
        // For a bare media, download opens the file name popup first, and no share link request
        // for that media may reach the server.
        assertTrue("the name popup opens", Windows.popup() instanceof FileNamePopup);
        assertFalse(server.calls.stream().anyMatch(c -> c.contains("/send/link/?id=media-otto-box")));
    }

    /** The picker (a G-code media): a guest gets "unable to load printers"; logged in without printers, retry shows the no-printers view. */
    @Test
    public void pickerStates() throws Exception {
        server = Viewer.start(null);
        Activity host = Viewer.host();
        // A G-code media opens on the printer picker, which needs the user's printers; a guest's
        // load of them fails.
        ObjectViewerActivity.startForMedia(host, "media-otto-layers", ObjectViewerActivity.ModelFormat.GCODE);
        ObjectViewerActivity viewer = next(host, ObjectViewerActivity.class);
        TestServer.waitUntil("the error", () -> errorShown(viewer) != null);
        assertEquals(viewer.getString(R.string.unable_to_load_printers), errorShown(viewer));

        // Logging in after the error lets the retry succeed; the account used here has no
        // printers.
        TestServer.logIn("otto@viewer.example", "otto123");
        viewer.findViewById(R.id.retryBtn).performClick();
        TestServer.waitUntil("no printers", () -> {
            // Lays out the decor view on each poll so that find can see the view the retry has
            // just added.
            Windows.layOut(viewer.getWindow().getDecorView());
            return Windows.find(viewer.getWindow().getDecorView(), viewer.getString(R.string.you_dont_have_printers_yet)) != null;
        });
        assertNull(errorShown(viewer));
        assertTrue(viewer.currentFragment() instanceof UserPrinterSelectFragment);
    }

    /** The popups: move X 10 then 15 sends 10 then 5; rotate at 0.75 turns 90°; scale is uniform unless unticked; copies are the bubble's count. */
    @Test
    public void popupRules() throws Exception {
        server = Viewer.start(Viewer.P);
        // Opens an editor with a model loaded; the renderer shadow records every script sent to
        // the web view.
        ObjectViewerActivity viewer = editorOnA();
        ShadowViewerWebView renderer = Viewer.renderer(viewer);
        view(viewer, R.id.moveView).performClick();
        TestServer.waitUntil("the move popup", () -> popupText().contains(viewer.getString(R.string.move_x)));
        SliderView moveX = Windows.popup().getContentView().findViewById(R.id.moveX);
        // Typing 10 and then 15 must send the change in position each time, 10 and then 15 − 10 =
        // 5, printed with six decimals.
        moveX.getEditText().setText("10");
        moveX.getEditText().setText("15");
        assertEquals(List.of("stlMethods.moveX(10.000000)", "stlMethods.moveX(5.000000)"), renderer.scripts("stlMethods.moveX("));
        Windows.popup().dismiss();

        view(viewer, R.id.rotateView).performClick();
        // Dragging the X rotation slider to 0.75 of its track is expected to send exactly one
        // rotation of 90.
        Viewer.drag(((SliderView) Windows.popup().getContentView().findViewById(R.id.rotateX)).getFluidSlider(), 0.75f);
        assertEquals(List.of("stlMethods.rotateX(90.000000)"), renderer.scripts("stlMethods.rotate"));
        Windows.popup().dismiss();

        view(viewer, R.id.scaleView).performClick();
        View scale = Windows.popup().getContentView();
        // The positions 19/99 and 4/99 are where the test expects scale 2 and scale 0.5 on these
        // sliders.
        Viewer.drag(((SliderView) scale.findViewById(R.id.scaleX)).getFluidSlider(), 19 / 99f);
        assertEquals(List.of("stlMethods.scale(2.000000)"), renderer.scripts("stlMethods.scale"));
        // The box is 100 units tall, so a uniform scale of 2 is seen in the scene as a Z extent of
        // 200.
        TestServer.waitUntil("the model at twice its size", () -> Math.abs(renderer.scene.get(0).z1 - renderer.scene.get(0).z0 - 200) < 0.01);
        // Unticking uniform shows the Y slider, and a Y drag then sends scaleY as the second scale
        // script, not a uniform scale.
        scale.findViewById(R.id.uniformCheck).performClick();
        assertEquals(View.VISIBLE, scale.findViewById(R.id.scaleY).getVisibility());
        Viewer.drag(((SliderView) scale.findViewById(R.id.scaleY)).getFluidSlider(), 4 / 99f);
        assertEquals("stlMethods.scaleY(0.500000)", renderer.scripts("stlMethods.scale").get(1));
        Windows.popup().dismiss();

        view(viewer, R.id.duplicateView).performClick();
        FluidSlider copies = ((SliderView) Windows.popup().getContentView().findViewById(R.id.duplicateView)).getFluidSlider();
        Viewer.drag(copies, 0.5f);
        // Reads the slider's private bubbleText by reflection, because the count shown in the
        // bubble is what the duplicate must use.
        Field bubble = FluidSlider.class.getDeclaredField("bubbleText");
        bubble.setAccessible(true);
        assertEquals("11", bubble.get(copies));
        Windows.tapPopup(R.id.buttonNext);
        // Eleven copies plus the original give the 12 models the scene must reach.
        assertEquals(List.of("stlMethods.duplicate(11)"), renderer.scripts("stlMethods.duplicate("));
        TestServer.waitUntil("12 models", () -> renderer.scene.size() == 12);
    }

    /**
     * Taps print, which starts the checks before slicing and then the slice itself.
     */
    static void print(ObjectViewerActivity viewer) {
        viewer.findViewById(R.id.printView).performClick();
    }

    /**
     * Slicing refuses without models, without a profile and for a model larger than the printer (B), sending nothing; a
     * profile the slicer cannot read ends in its error text; a failed upload and a server that is down in "unable to send".
     */
    @Test
    public void sliceErrors() throws Exception {
        server = Viewer.start(Viewer.P);
        Activity host = Viewer.host();
        // Opened in editor mode and placed on printer "Pia B", whose build volume is too small for
        // this box.
        ObjectViewerActivity.startForStlMode(host, "stl-pia-box", ObjectViewerActivity.ModelFormat.STL_EDITOR);
        ObjectViewerActivity onB = next(host, ObjectViewerActivity.class);
        Viewer.tapCard(onB, "Pia B");
        loaded(onB);
        // The first tap has no profile chosen; once a profile is chosen, the second tap fails on
        // the model's size.
        print(onB);
        Windows.waitPopup(onB.getString(R.string.select_a_print_profile));
        Viewer.chooseProfile(onB, true, "Pia fine");
        print(onB);
        Windows.waitPopup(onB.getString(R.string.model_exceeds_printer_dimensions));
        // Deleting the only model leaves an empty scene, so the third tap fails because there is
        // nothing to slice.
        view(onB, R.id.deleteView).performClick();
        TestServer.waitUntil("no models", () -> Viewer.renderer(onB).scene.isEmpty());
        print(onB);
        Windows.waitPopup(onB.getString(R.string.there_are_no_models_for_slice));
        // None of the three refusals may send a slice request to the server.
        assertFalse(server.calls.stream().anyMatch(c -> c.startsWith("POST /slice_file")));

        ObjectViewerActivity viewer = editorOnA();
        Viewer.chooseProfile(viewer, false, "Otto wide nozzle");
        // The profile is changed on the server after it was chosen, so the server refuses it and
        // its error text is shown.
        server.store.get("print_profile", "pp-otto-wide").addProperty("slicer", "cura");
        print(viewer);
        Windows.waitPopup("profile not allowed for slice");

        // A 500 on the slice upload and, below, a stopped server must both end in the same "unable
        // to send" popup.
        server.failNext.put("POST /slice_file", 500);
        print(viewer);
        Windows.waitPopup(viewer.getString(R.string.unable_to_send_model_for_slice_it));

        // Stops the server in the middle of the test so that the next print cannot reach it;
        // tearDown still runs afterwards.
        TestServer.stop();
        print(viewer);
        Windows.waitPopup(viewer.getString(R.string.unable_to_send_model_for_slice_it));
    }

    /** An edited scene is exported and uploaded (multipart) for slicing; a second slice whose connection drops says "unable to slice model". */
    @Test
    public void editedSceneAndDroppedSlice() throws Exception {
        server = Viewer.start(Viewer.P);
        ObjectViewerActivity viewer = editorOnA();
        Viewer.chooseProfile(viewer, true, "Pia fine");
        view(viewer, R.id.moveView).performClick();
        TestServer.waitUntil("the move popup", () -> popupText().contains(viewer.getString(R.string.move_x)));
        ((SliderView) Windows.popup().getContentView().findViewById(R.id.moveX)).getEditText().setText("-40");
        Windows.popup().dismiss();
        print(viewer);
        TestServer.waitUntil("the G-code viewer", () -> viewer.currentFragment() instanceof GcodeViewerFragment);
        // An edited scene is sent as a new upload, so the slice request carries no media_id.
        assertFalse(server.lastBody.get("POST /slice_file").has("media_id"));
        JsonObject uploaded = server.store.first("media", "target_type", "slice");
        // The uploaded file spans X from 10 to 110: the 100-unit width is kept and the position
        // shows the move.
        ShadowViewerWebView.Box box = ShadowViewerWebView.bounds(server.store.files.get(uploaded.get("id").getAsString()));
        assertEquals(10f, box.x0, 0.01f);
        assertEquals(110f, box.x1, 0.01f);
        loaded(viewer);

        // Back from the G-code viewer needs the confirm popup before the editor returns.
        viewer.onBackPressed();
        Windows.tapPopup(R.id.buttonNext);
        assertTrue(viewer.currentFragment() instanceof StlEditorFragment);
        // The latch holds the server's slice back, so the progress of 50 can be seen before the
        // connection is dropped.
        server.sliceGate = new CountDownLatch(1);
        print(viewer);
        ProgressBar bar = (ProgressBar) view(viewer, R.id.progressView);
        TestServer.waitUntil("the slicer at 50 %", () -> bar.getProgress() == 50);
        // Drops every slice socket session, iterating a copy of the map's values; the client must
        // report that slicing failed.
        new ArrayList<>(server.sliceRooms.values()).forEach(SocketIo.Session::drop);
        Windows.waitPopup(viewer.getString(R.string.unable_to_slice_model));
        // Releases the held slice after the check, so the waiting server side can finish.
        server.sliceGate.countDown();
    }

    /** The premium gate lets S slice when premium is switched off, and while S's subscription is trialing. */
    @Test
    public void premiumGate() throws Exception {
        server = Viewer.start(Viewer.S);
        // Changing the server's config is not enough; saveConfig also writes it into the app,
        // which reads premium_enabled from there.
        server.store.config.addProperty("premium_enabled", false);
        ConfigApi.saveConfig(RuntimeEnvironment.getApplication(), server.store.config.toString());
        ObjectViewerActivity viewer = open("stl-otto-box");
        loaded(viewer);
        print(viewer);
        // Picks printer "Sam A" after the first print tap, then a profile, before the slice can go
        // through.
        Viewer.tapCard(viewer, "Sam A");
        loaded(viewer);
        Viewer.chooseProfile(viewer, false, "Otto wide nozzle");
        print(viewer);
        TestServer.waitUntil("the slice", () -> viewer.currentFragment() instanceof GcodeViewerFragment);
        loaded(viewer);

        server.store.config.addProperty("premium_enabled", true);
        ConfigApi.saveConfig(RuntimeEnvironment.getApplication(), server.store.config.toString());
        JsonObject trial = new JsonObject();
        trial.addProperty("status", "trialing");
        // A trialing subscription is put on the server's user and login runs again, so the app
        // sees the new status.
        server.store.first("user", "nick", "sam").add("subscription", trial);
        TestServer.logIn(Viewer.S, "sam123");
        viewer.onBackPressed();
        Windows.tapPopup(R.id.buttonNext);
        print(viewer);
        // Waits until the server has seen two slice requests, one with premium off and one during
        // the trial.
        TestServer.waitUntil("the second slice", () -> server.calls.stream().filter(c -> c.startsWith("POST /slice_file")).count() == 2);
        // Drains every activity the viewer started; none of them may be the premium screen.
        for (Intent started; (started = shadowOf(viewer).getNextStartedActivity()) != null; )
            assertNotEquals(PremiumActivity.class.getName(), started.getComponent().getClassName());
    }

    /** The setting the label names in the form (its slider or check box). */
    static View setting(View form, String label) {
        View v = Windows.find(form, label);
        while (!(v instanceof SliderView || v instanceof CheckBox)) v = (View) v.getParent();
        return v;
    }

    /**
     * The profile form: a brim clears the raft and the skirt, a raft the brim, a skirt both; supports off clears
     * build-plate-only; 0.145 mm is saved as 0.15; P's own profile is saved in place. A load error says so.
     */
    @Test
    public void formRules() throws Exception {
        server = Viewer.start(Viewer.P);
        ObjectViewerActivity viewer = editorOnA();
        Viewer.chooseProfile(viewer, true, "Pia fine");
        // Waits for the editor's own profile fetch and lets it settle, so the queued 500 hits the
        // form's load and not that fetch.
        TestServer.waitUntil("the editor's profile fetched", () -> server.calls.stream().anyMatch(c -> c.startsWith("GET /print_profile?")));
        TestServer.settle(2);
        server.failNext.put("GET /print_profile", 500);
        view(viewer, R.id.editPrintProfileView).performClick();
        TestServer.waitUntil("the error", () -> errorShown(viewer) != null);
        assertEquals(viewer.getString(R.string.unable_to_load_print_profile), errorShown(viewer));
        viewer.findViewById(R.id.saveView).performClick();
        viewer.findViewById(R.id.retryBtn).performClick();
        PrintProfileEditFragment edit = (PrintProfileEditFragment) viewer.currentFragment();
        // The retry succeeded once the profile is set and the error has gone.
        TestServer.waitUntil("the form", () -> edit.profile != null && errorShown(viewer) == null);
        View form = edit.getView();
        Windows.layOut(viewer.getWindow().getDecorView());

        CheckBox raft = (CheckBox) setting(form, viewer.getString(R.string.raft)), brim = (CheckBox) setting(form, viewer.getString(R.string.brim));
        SliderView skirt = (SliderView) setting(form, viewer.getString(R.string.skirt));
        // Ticking brim sets the skirt to 0; ticking raft then clears brim; a skirt drag clears
        // both.
        brim.performClick();
        assertEquals(0f, skirt.getValue(), 0f);
        raft.performClick();
        assertFalse(brim.isChecked());
        assertTrue(raft.isChecked());
        Viewer.drag(skirt.getFluidSlider(), 0.3f);
        assertFalse(raft.isChecked());
        assertFalse(brim.isChecked());

        CheckBox supports = (CheckBox) setting(form, viewer.getString(R.string.enabled)), plate = (CheckBox) setting(form, viewer.getString(R.string.only_from_build_plate));
        // The stored profile starts with build-plate-only on; turning supports off must clear it
        // and hide it.
        assertTrue(plate.isChecked());
        supports.performClick();
        assertFalse(plate.isChecked());
        assertEquals(View.GONE, plate.getVisibility());

        SliderView layer = (SliderView) setting(form, viewer.getString(R.string.layer_height));
        // The pad view opens text entry for the layer height; 0.145 must be saved rounded to 0.15.
        layer.findViewById(R.id.padView).performClick();
        layer.getEditText().setText("0.145");

        viewer.findViewById(R.id.saveView).performClick();
        Windows.tapPopup(R.id.saveView);
        Windows.waitPopup(viewer.getString(R.string.print_profile_saved));
        JsonObject params = server.store.get("print_profile", "pp-pia-fine").getAsJsonObject("basic_params");
        assertEquals(0.15, params.get("layer_height").getAsDouble(), 1e-6);
        // The skirt drag to 0.3 of its track is expected to store 3 skirts.
        assertEquals(3, params.get("skirts").getAsInt());
        assertFalse(params.get("raft_enabled").getAsBoolean());
        assertFalse(params.get("brim_enabled").getAsBoolean());
        assertFalse(params.get("supports_enabled").getAsBoolean());
        assertFalse(params.get("support_buildplate_only").getAsBoolean());
        // The profile already belongs to this user, so it is updated and the user still has
        // exactly one profile.
        assertEquals(1, server.store.where("print_profile", "user_id", Viewer.P_ID).size());
    }

    /** Seen G-code saves. */
    public static class Saves {
        /**
         * Every LocationHolder posted while this object is registered, in the order received.
         */
        final List<LocationHolder> seen = new ArrayList<>();

        @Subscribe
        public void on(LocationHolder holder) {
            seen.add(holder);
        }
    }

    /**
     * G-code saves: renaming P's own (PUT) tells the open file list, which shows the new name; another's and a media alone
     * are saved as P's (POST /gcode/media), the media's without telling lists; a full cloud (409) says so and saves nothing.
     */
    @Test
    public void gcodeSaves() throws Exception {
        server = Viewer.start(Viewer.P);
        Saves saves = new Saves();
        // Registered for this test only; the finally block unregisters it, so later tests do not
        // collect its events.
        EventBus.getDefault().register(saves);
        try {
            // The viewer is opened from a file list so that the list is still there to show the
            // rename.
            FilesActivity files = Viewer.files("box.gcode");
            ObjectViewerActivity own = next(files, ObjectViewerActivity.class);
            Viewer.tapCard(own, "Pia A");
            loaded(own);
            own.findViewById(R.id.saveView).performClick();
            Viewer.name("renamed.gcode");
            Windows.waitPopup(own.getString(R.string.model_saved));
            TestServer.waitUntil("the renamed card", () -> {
                Windows.layOut(files.getWindow().getDecorView());
                return Windows.find(files.getWindow().getDecorView(), "renamed.gcode") != null;
            });
            // The rename posted one event, which the file list used to show the new name.
            assertEquals(1, saves.seen.size());

            Activity host = Viewer.host();
            ObjectViewerActivity.startForMedia(host, "media-otto-layers", ObjectViewerActivity.ModelFormat.GCODE);
            ObjectViewerActivity media = next(host, ObjectViewerActivity.class);
            Viewer.tapCard(media, "Pia A");
            loaded(media);
            media.findViewById(R.id.saveView).performClick();
            Viewer.name("layers mine.gcode");
            Windows.waitPopup(media.getString(R.string.model_saved));
            JsonObject copy = server.store.first("gcode", "title", "layers mine.gcode");
            assertEquals(Viewer.P_ID, copy.get("user_id").getAsString());
            assertNotEquals("media-otto-layers", copy.getAsJsonArray("media").get(0).getAsJsonObject().get("id").getAsString());
            // Saving a bare G-code media creates the user's own copy but posts no event, so the
            // count stays at one.
            assertEquals(1, saves.seen.size());

            ObjectViewerActivity.startForGcode(host, "gcode-otto-public");
            ObjectViewerActivity others = next(host, ObjectViewerActivity.class);
            Viewer.tapCard(others, "Pia A");
            loaded(others);
            // The quota is lowered after the file has loaded, so only the save hits it, and
            // nothing is stored.
            server.store.config.addProperty("max_storage_premium", 10);
            others.findViewById(R.id.saveView).performClick();
            Viewer.name("otto mine.gcode");
            Windows.waitPopup("Not enough storage");
            assertNull(server.store.first("gcode", "title", "otto mine.gcode"));
            // A large quota is restored, and the same save of another user's G-code now succeeds
            // as a copy for this user.
            server.store.config.addProperty("max_storage_premium", 10737418240L);
            others.findViewById(R.id.saveView).performClick();
            Viewer.name("otto mine.gcode");
            Windows.waitPopup(others.getString(R.string.model_saved));
            assertEquals(Viewer.P_ID, server.store.first("gcode", "title", "otto mine.gcode").get("user_id").getAsString());
            // The source record keeps its title; the copy's save posted the second event.
            assertEquals("otto.gcode", server.store.get("gcode", "gcode-otto-public").get("title").getAsString());
            assertEquals(2, saves.seen.size());
        } finally {
            EventBus.getDefault().unregister(saves);
        }
    }
}
