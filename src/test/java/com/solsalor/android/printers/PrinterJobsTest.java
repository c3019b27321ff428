/*
 * Robolectric tests that drive the printer screens against the stub server from Printers.start.
 * They cover the user's printers tab, creating and editing a printer, the OctoPrint connection
 * entered by hand or set up from a QR code, the connection-failure screen and LAN discovery of a
 * Raspberry Pi. Each test clicks views, uses answer to reply to activities started for a result
 * with a request code and an intent, and uses next to move to the activity just started. It then
 * checks the stub server's store, its call log or the views. create is static and is also called
 * from PrinterRulesTest, so it reads the server from TestServerHolder, and any caller must set
 * TestServerHolder.server first.
 */
package com.solsalor.android.printers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solsalor.android.R;
import com.solsalor.android.ServerTest;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.ParentActivity;
import com.solsalor.android.activities.PrinterControlActivity;
import com.solsalor.android.activities.RaspberryDiscoverActivity;
import com.solsalor.android.activities.SearchActivity;
import com.solsalor.android.activities.UserPrinterCreateActivity;
import com.solsalor.android.activities.printer_connection.PrinterConnectionDetailsActivity;
import com.solsalor.android.activities.printer_connection.PrinterConnectionFailsActivity;
import com.solsalor.android.activities.printer_connection.PrinterConnectionOctoprintAutoActivity;
import com.solsalor.android.fragments.UserPrintersFragment;
import com.solsalor.android.model.Connection;
import com.solsalor.android.model.Printer2;
import com.solsalor.android.model.Publication2;
import com.solsalor.android.printer.PrinterSessionBase;
import com.solsalor.android.printer.create.UserPrinterSelectFragment;
import com.solsalor.android.wizard.connection.octoprint_remote.WizardConnectionOctoprintRemote;
import com.solsalor.stubserver.Seed;
import com.solsalor.stubserver.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.solsalor.android.printers.Printers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The printer jobs: the printers tab, add/edit, the OctoPrint connection by hand and by QR, connection failure, LAN discovery. */
@RunWith(RobolectricTestRunner.class)
public class PrinterJobsTest extends ServerTest {
    public PrinterJobsTest() {
        // Printers::start is handed to the ServerTest base as the way to bring up the seeded stub
        // server that these tests read as server.
        super(Printers::start);
    }

    /** Wizard → name → base model (code 16) → properties → dimensions → POST; with a camera picture when asked. */
    static UserPrinterCreateActivity create(Activity wizardFrom, String name, File photo) throws Exception {
        // The wizard's first Next opens the create screen, and the wizard must then be finishing
        // so that back does not return to it.
        Activity wizard = next(wizardFrom);
        wizard.findViewById(R.id.buttonNext).performClick();
        UserPrinterCreateActivity create = next(wizard);
        assertTrue(wizard.isFinishing());
        type(create, R.id.userPrinterTitleInputLayout, name);
        // The camera route clicks the add-image view, then the camera entry of the popup, and
        // answers request code 13 with the file path under "image".
        if (photo != null) {
            create.findViewById(R.id.addImageRelative).performClick();
            frame();
            popup().getContentView().findViewById(R.id.cameraView).performClick();
            answer(create, 13, new Intent().putExtra("image", photo.getPath()));
        }
        tapField(create, R.id.modelPrinterView);
        // The model is read back from the store rather than built by hand, so the picked item
        // carries exactly the seeded data. That data is the source of the 220 and the flavour
        // asserted later.
        Publication2 model = new Gson().fromJson(stored(TestServerHolder.server, "model_printer", "mp-printco-one"), Publication2.class);
        ArrayList<SearchActivity.SelectedItem> picked = new ArrayList<>();
        picked.add(new SearchActivity.SelectedItem(model.title, model.id, model));
        // Request code 16 is the model search; its answer is a list of SelectedItem under
        // "selected_items".
        answer(create, 16, new Intent().putExtra("selected_items", picked));
        assertEquals("PrintCo One", field(create, R.id.modelPrinterView));
        // Three Next clicks go through properties, dimensions and submit. The method returns right
        // after the last click without waiting for the save, so callers wait on a popup or on
        // isFinishing.
        create.findViewById(R.id.buttonNext).performClick();
        frame();
        assertEquals("the model's flavour is copied", "RepRap (Marlin/Sprinter)", field(create, R.id.gcodeFlavorInput));
        create.findViewById(R.id.buttonNext).performClick();
        frame();
        assertEquals("220", field(create, R.id.xView));
        create.findViewById(R.id.buttonNext).performClick();
        return create;
    }

    /**
     * A static slot for the server, because the static create method has no test instance to read
     * it from.
     */
    static final class TestServerHolder {
        static StubServer server;
    }

    static File photo() throws Exception {
        // The seed image bytes are written to the app cache, so the camera and gallery answers
        // point to a real file; every call overwrites the same path.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Files.write(f.toPath(), Seed.png());
        return f;
    }

    @Test
    public void listShowsOwnPrintersNewestFirstAndOpensTheControlScreen() throws Exception {
        UserPrintersFragment tab = tab();
        // The seed holds two of Rita's printers, and the expected order "Rita A" then "Rita B" is
        // the newest-first order.
        assertEquals(List.of("Rita A", "Rita B"), cards(tab));
        tab.reload();
        // reload is asynchronous, so the cards are compared only after the swipe indicator has
        // stopped.
        TestServer.waitUntil("the refresh", () -> !tab.swipeRefresh.isRefreshing());
        assertEquals("a refresh shows the same list", List.of("Rita A", "Rita B"), cards(tab));
        tap(laidOut((RecyclerView) tab.getView().findViewById(R.id.rv_user_printer)), "Rita A");
        // Tapping a card must start PrinterControlActivity, and the printer is passed by id under
        // "printer_id", not as an object.
        Intent control = shadowOf(tab.getActivity()).getNextStartedActivity();
        assertEquals(PrinterControlActivity.class.getName(), control.getComponent().getClassName());
        assertEquals("printer-rita-a", control.getStringExtra("printer_id"));
    }

    @Test
    public void listWithoutPrintersOrWithAnErrorSaysSoAndRetryReloads() throws Exception {
        synchronized (server.store) {
            // All of Rita's printers are removed under the store lock, so the first load returns
            // an empty list and no_printers shows.
            server.store.table("user_printer").values().removeIf(p -> RITA.equals(p.get("user_id").getAsString()));
        }
        UserPrintersFragment tab = tab();
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.no_printers).getVisibility());

        // failNext makes only the next GET of the list fail with 500, so the retry that follows
        // succeeds.
        server.failNext.put("GET /printer/user/all", 500);
        tab.reload();
        TestServer.waitUntil("the error", () -> texts(tab.getActivity().getWindow().getDecorView()).contains("Unable to load printers"));
        // The count is taken after the error, so the wait below needs a strictly newer GET. Since
        // the store is still empty, that GET must bring back no_printers.
        long loads = server.calls.stream().filter(c -> c.startsWith("GET /printer/user/all")).count();
        tab.getActivity().findViewById(R.id.retryBtn).performClick();
        TestServer.waitUntil("the list again", () -> server.calls.stream().filter(c -> c.startsWith("GET /printer/user/all")).count() > loads
                && tab.getView().findViewById(R.id.no_printers).isShown());
    }

    @Test
    public void addPrinterWithACameraPictureShowsItOnTopAndOpensControl() throws Exception {
        TestServerHolder.server = server;
        UserPrintersFragment tab = tab();
        tab.getView().findViewById(R.id.fab).performClick();
        UserPrinterCreateActivity create = create(tab.getActivity(), "Rita Delta", photo());
        waitPopup("Medias uploaded");
        JsonObject stored;
        synchronized (server.store) {
            // A deep copy taken under the lock gives the assertions a snapshot that the server
            // threads cannot change.
            stored = server.store.first("user_printer", "title", "Rita Delta").deepCopy();
        }
        assertEquals("mp-printco-one", stored.get("model_printer_id").getAsString());
        assertEquals(220, stored.get("x").getAsInt());
        assertEquals(6000, stored.get("x_speed").getAsInt());
        // The flavour shown as "RepRap (Marlin/Sprinter)" is stored as "reprap", and x_speed 6000
        // is taken from the model without being typed.
        assertEquals("reprap", stored.get("gcode_flavor").getAsString());
        assertNotNull("the picture is stored", stored.get("image_url"));
        // The new card must be at index 0, ahead of both seeded printers, without a manual reload.
        assertEquals("the new card is on top", "Rita Delta", cards(tab).get(0));
        assertTrue(create.isFinishing());
        assertEquals("PrinterControlActivity", started(create));
    }

    @Test
    public void addFromThePrinterPickerOpensNoControlScreen() throws Exception {
        TestServerHolder.server = server;
        // the picker as ObjectViewerActivity shows it: a fragment of a ParentActivity
        ParentActivity host = Robolectric.buildActivity(ParentActivity.class).setup().get();
        UserPrinterSelectFragment picker = new UserPrinterSelectFragment();
        // The picker fragment is placed in a ParentActivity, so the create flow starts from that
        // host and no tab is involved.
        host.replaceFragment(picker);
        frame();
        picker.getView().findViewById(R.id.fab).performClick();
        UserPrinterCreateActivity create = create(host, "Rita Picked", null);
        TestServer.waitUntil("the printer saved", () -> create.isFinishing());
        synchronized (server.store) {
            assertNotNull(server.store.first("user_printer", "title", "Rita Picked"));
        }
        // started(create) is drained until null, so every activity the create screen started is
        // checked, and none may be the control screen.
        for (String shown = started(create); shown != null; shown = started(create))
            assertFalse("no control screen", shown.equals("PrinterControlActivity"));
    }

    @Test
    public void editPrinterWithAGalleryPictureUpdatesItsCard() throws Exception {
        UserPrintersFragment tab = tab();
        // Editing starts the create screen directly with the stored printer under "user_printer",
        // so there is no wizard step and the fields start filled in.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), UserPrinterCreateActivity.class).putExtra("user_printer", printer("printer-rita-b"));
        UserPrinterCreateActivity create = Robolectric.buildActivity(UserPrinterCreateActivity.class, edit).setup().get();
        assertEquals("Rita B", field(create, R.id.userPrinterTitleInputLayout));
        type(create, R.id.userPrinterTitleInputLayout, "Rita Bravo");
        create.findViewById(R.id.addImageRelative).performClick();
        frame();
        popup().getContentView().findViewById(R.id.galleryView).performClick();
        // Request code 14 is the gallery; its answer carries the picture as the intent's data URI,
        // not as an extra.
        answer(create, 14, new Intent().setData(Uri.fromFile(photo())));
        // Three Next clicks reach the save, the same count as the create flow after the wizard.
        for (int i = 0; i < 3; i++) {
            create.findViewById(R.id.buttonNext).performClick();
            frame();
        }
        waitPopup("Medias uploaded");
        assertEquals("Rita Bravo", stored(server, "user_printer", "printer-rita-b").get("title").getAsString());
        assertNotNull(stored(server, "user_printer", "printer-rita-b").get("image_url"));
        // The edited card keeps its place: the order stays A then B, with only B's title changed.
        assertEquals("the card follows", List.of("Rita A", "Rita Bravo"), cards(tab));
        assertTrue(create.isFinishing());
    }

    @Test
    public void connectionByHandIsStored() throws Exception {
        Activity control = Robolectric.buildActivity(Activity.class).setup().get();
        PrinterConnectionDetailsActivity.start(control, printer("printer-rita-a"), Connection.ConnectionType.OCTOPRINT);
        PrinterConnectionDetailsActivity details = next(control);
        // The key field is filled from Rita A's stored OctoPrint connection.
        assertEquals("RITAKEY0A", field(details, R.id.solsalorApiKeyView));
        tapField(details, R.id.baudrateView);
        pickRow("115200");
        // Clicking the autoconnect label turns it off, which is why the stored autoconnect is
        // asserted false.
        details.findViewById(R.id.autoconnectViewText).performClick();
        details.findViewById(R.id.buttonNext).performClick();
        TestServer.waitUntil("the save", details::isFinishing);
        JsonObject c = stored(server, "connection", "conn-rita-a");
        assertEquals("115200", c.get("baudrate").getAsString());
        assertFalse(c.get("autoconnect").getAsBoolean());
        // The details screen returns RESULT_OK with the updated Printer2 under "user_printer", and
        // its OctoPrint connection must already carry BDR115200.
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        Printer2 back = (Printer2) shadowOf(details).getResultIntent().getSerializableExtra("user_printer");
        assertEquals(Connection.BaudRate.BDR115200, back.getConnection(Connection.ConnectionType.OCTOPRINT).baudrate);
    }

    @Test
    public void qrAutoConfigurationLeavesThePrinterWithAKey() throws Exception {
        Activity control = Robolectric.buildActivity(Activity.class).setup().get();
        WizardConnectionOctoprintRemote.start(control, printer("printer-rita-b"));
        Activity wizard = next(control);
        // Three Next clicks lead to the QR scanner; request code 11 is answered with the plugin
        // token under "code".
        for (int i = 0; i < 3; i++) {
            wizard.findViewById(R.id.buttonNext).performClick();
            frame();
        }
        answer(wizard, 11, new Intent().putExtra("code", "solsalor-plugin-rita"));
        PrinterConnectionOctoprintAutoActivity auto = next(wizard);
        assertTrue(wizard.isFinishing());
        // The auto screen shows Next only when configuration ends, so its visibility marks
        // completion.
        TestServer.waitUntil("the configuration", () -> auto.findViewById(R.id.buttonNext).getVisibility() == View.VISIBLE);
        String rows = texts(auto.findViewById(R.id.statusContainer));
        assertTrue(rows, rows.contains(auto.getString(R.string.printer_profile_created_on_octoprint)));
        // Besides the status row, the relay must hold a profile under the printer's id, which
        // shows the profile really reached OctoPrint.
        assertTrue("OctoPrint has the printer's profile", server.relay.profiles.has("printer-rita-b"));
        auto.findViewById(R.id.buttonNext).performClick();
        Intent details = shadowOf(auto).getNextStartedActivity();
        assertEquals(PrinterConnectionDetailsActivity.class.getName(), details.getComponent().getClassName());
        Printer2 p = (Printer2) details.getSerializableExtra("user_printer");
        // The printer handed on to the details screen must carry the API key gained during
        // configuration.
        assertEquals("RITAKEY0B", p.getConnection(Connection.ConnectionType.OCTOPRINT).apiKey);
    }

    @Test
    public void autoConfigurationWithAnUnknownTokenMarksTheRegisterRow() throws Exception {
        // The auto screen is opened directly with a token the stub does not know, so the register
        // step fails.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PrinterConnectionOctoprintAutoActivity.class)
                .putExtra("token", "solsalor-unknown").putExtra("user_printer", printer("printer-rita-b"));
        PrinterConnectionOctoprintAutoActivity auto = Robolectric.buildActivity(PrinterConnectionOctoprintAutoActivity.class, i).setup().get();
        String failed = auto.getString(R.string.unable_to_configre_remote_connection_with_octoprint);
        TestServer.waitUntil("the register row in red", () -> texts(auto.findViewById(R.id.statusContainer)).contains(failed));
        View retry = auto.findViewById(R.id.retryBtn);
        assertEquals(View.VISIBLE, retry.getVisibility());
        // Retry must at once reset the register row's title to the in-progress text; this is
        // checked without waiting.
        retry.performClick();
        assertEquals("retry repeats the step", auto.getString(R.string.configuring_remote_connection_with_octoprint_),
                ((TextView) auto.findViewById(R.id.configOctoprintConnectionRegister).findViewById(R.id.titleView)).getText().toString());
    }

    @Test
    public void connectionFailureExplainsAndAnswers() throws Exception {
        Activity control = Robolectric.buildActivity(Activity.class).setup().get();
        // The third argument picks the message and the retry target. With true, the screen reports
        // that OctoPrint cannot reach the printer, and retry answers "retry_connect_printer".
        PrinterConnectionFailsActivity.start(control, PrinterSessionBase.ConnectionMode.OCTOPRINT_REMOTE, true);
        PrinterConnectionFailsActivity fails = next(control);
        assertEquals(fails.getString(R.string.octoprint_cant_connect_to_printer), ((TextView) fails.findViewById(R.id.titleView)).getText().toString());
        fails.findViewById(R.id.retryBtn).performClick();
        assertEquals("retry_connect_printer", shadowOf(fails).getResultIntent().getStringExtra("to"));

        // With false, the screen reports that OctoPrint itself is unreachable, and retry answers
        // "retry_connect_manager".
        PrinterConnectionFailsActivity.start(control, PrinterSessionBase.ConnectionMode.OCTOPRINT_REMOTE, false);
        fails = next(control);
        assertEquals(fails.getString(R.string.unable_to_connect_with_octoprint), ((TextView) fails.findViewById(R.id.titleView)).getText().toString());
        fails.findViewById(R.id.retryBtn).performClick();
        assertEquals("retry_connect_manager", shadowOf(fails).getResultIntent().getStringExtra("to"));

        // A null mode is accepted; the config view answers "config" in the result's "to" extra.
        PrinterConnectionFailsActivity.start(control, null, false);
        fails = next(control);
        fails.findViewById(R.id.configView).performClick();
        assertEquals("config", shadowOf(fails).getResultIntent().getStringExtra("to"));

        PrinterConnectionFailsActivity.start(control, null, false);
        fails = next(control);
        // Back gives RESULT_CANCELED and finishes the screen.
        fails.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fails).getResultCode());
        assertTrue(fails.isFinishing());
    }

    @Test
    public void lanDiscoveryEndsEmptyOnThisMachineAndShowsAReportedPi() throws Exception {
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        RaspberryDiscoverActivity.start(settings);
        RaspberryDiscoverActivity scan = next(settings);
        TextView status = scan.findViewById(R.id.statusView);
        // In the test environment the real scan finds nothing, and the flipper's child 1 is the
        // view shown for that case.
        TestServer.waitUntil("the scan's end", () -> status.getText().toString().equals(scan.getString(R.string.no_results_found)));
        assertEquals(1, ((ViewFlipper) scan.findViewById(R.id.main_view_flipper)).getDisplayedChild());

        // The listener methods are called directly to feed in one Pi, which must then appear in
        // the list with its label and the IP formatted through ip__s.
        scan.onDeviceFound("127.0.0.9", "b8:27:eb:00:00:01", "pi");
        scan.onScanFinished();
        frame();
        RecyclerView list = laidOut((RecyclerView) scan.findViewById(R.id.recyclerView));
        String shown = texts(list);
        assertTrue(shown, shown.contains(scan.getString(R.string.raspberry_pi)));
        assertTrue(shown, shown.contains(String.format(scan.getString(R.string.ip__s), "127.0.0.9")));
    }
}
