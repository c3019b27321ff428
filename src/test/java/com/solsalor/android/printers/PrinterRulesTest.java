/*
 * Robolectric tests for the checks and error paths behind the printer screens, run against the
 * same stub server as PrinterJobsTest. They cover the create form's validation messages, failed
 * picture uploads and connection saves, bad QR codes, an OctoPrint plugin that stays silent or
 * leaves during auto-configuration, EventBus events that prune the printers list, and a LAN scan
 * without a Wi-Fi address. holdServer runs before each test because the shared
 * PrinterJobsTest.create helper reads the server from TestServerHolder. Rejected steps are checked
 * by their popup text and, where it matters, by posts(), so that they are shown to have sent
 * nothing.
 */
package com.solsalor.android.printers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.solsalor.android.R;
import com.solsalor.android.ServerTest;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.UserPrinterCreateActivity;
import com.solsalor.android.activities.printer_connection.PrinterConnectionDetailsActivity;
import com.solsalor.android.activities.printer_connection.PrinterConnectionOctoprintAutoActivity;
import com.solsalor.android.fragments.UserPrintersFragment;
import com.solsalor.android.helpers.FeedHolder;
import com.solsalor.android.helpers.LanScanner;
import com.solsalor.android.helpers.PostHolder;
import com.solsalor.android.model.Connection;
import com.solsalor.android.model.Printer2;
import com.solsalor.android.wizard.connection.octoprint_remote.WizardConnectionOctoprintRemote;
import com.google.gson.JsonObject;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.solsalor.android.printers.Printers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the printer jobs rest on: input checks, upload and save errors, QR and auto-configuration errors, list events, the LAN scan's block. */
@RunWith(RobolectricTestRunner.class)
public class PrinterRulesTest extends ServerTest {
    public PrinterRulesTest() {
        // Printers::start is handed to the ServerTest base as the way to bring up the seeded stub
        // server read here as server.
        super(Printers::start);
    }

    @Before
    public void holdServer() {
        PrinterJobsTest.TestServerHolder.server = server;
    }

    private long posts() {
        // Only POSTs to /printer/user itself are counted, which is printer creation. Calls to
        // paths below /printer/user/ are left out, so a retried upload does not raise the count.
        return server.calls.stream().filter(c -> c.startsWith("POST /printer/user") && !c.startsWith("POST /printer/user/")).count();
    }

    /**
     * A null error means no popup is awaited, not that none appears. This overload hides
     * Printers.next, so the static one is called as Printers.next below.
     */
    private void next(Activity a, String error) throws Exception {
        a.findViewById(R.id.buttonNext).performClick();
        frame();
        if (error != null) waitPopup(error);
    }

    @Test
    public void inputChecksSendNothingAndACircularBedTakesCenterAndYFromX() throws Exception {
        UserPrinterCreateActivity create = Robolectric.buildActivity(UserPrinterCreateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserPrinterCreateActivity.class)).setup().get();
        // " abcd " is six characters but still fails the five-character minimum, so the name is
        // trimmed to "abcd" (four characters) before it is measured.
        type(create, R.id.userPrinterTitleInputLayout, " abcd ");
        next(create, "Invalid printer name minimum length 5");
        type(create, R.id.userPrinterTitleInputLayout, "Round one");
        next(create, null);
        next(create, "Please select a form factor");
        tapField(create, R.id.formFactor);
        pickRow("Circular");
        assertEquals("a circular bed has its origin in the centre", "Center", field(create, R.id.origin));
        tapField(create, R.id.gcodeFlavorInput);
        pickRow("RepRap (Marlin/Sprinter)");
        type(create, R.id.extrudersView, "1");
        type(create, R.id.nozzleDiameter, "1.5");
        next(create, "Invalid nozzle diameter");
        type(create, R.id.nozzleDiameter, "0.4");
        next(create, null);
        type(create, R.id.xView, "800");
        type(create, R.id.zView, "300");
        // 800 exceeds the 700 mm limit on X; 180 later passes.
        next(create, "X dimension can t exceed 700 mm");
        type(create, R.id.xView, "180");
        type(create, R.id.xSpeedView, "0");
        // A speed of 0 is handled as missing and gets the same message as an empty field.
        next(create, "Please enter x speed");
        for (int id : new int[]{R.id.xSpeedView, R.id.ySpeedView, R.id.zSpeedView, R.id.eSpeedView}) type(create, id, "3000");
        // Every rejection above must have stopped before any request was made.
        assertEquals("nothing was sent", 0, posts());
        create.findViewById(R.id.buttonNext).performClick();
        // Back is pressed while the save is still in flight and must be ignored; the screen
        // finishes only once the save completes.
        create.onBackPressed();
        assertFalse("back is ignored while saving", create.isFinishing());
        TestServer.waitUntil("the printer saved", create::isFinishing);
        JsonObject p;
        synchronized (server.store) {
            p = server.store.first("user_printer", "title", "Round one").deepCopy();
        }
        assertEquals("center", p.get("origin").getAsString());
        assertEquals("Y follows X", 180, p.get("y").getAsInt());
        // Y was never typed and is stored as 180, equal to X. The nozzle diameter typed as 0.4 is
        // stored as 40, a factor of 100.
        assertEquals(40, p.get("nozzle_diameter").getAsInt());
    }

    @Test
    public void aClearedExtruderCountIsAskedForAgain() throws Exception {
        UserPrinterCreateActivity create = Robolectric.buildActivity(UserPrinterCreateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserPrinterCreateActivity.class)).setup().get();
        type(create, R.id.userPrinterTitleInputLayout, "Round two");
        next(create, null);
        tapField(create, R.id.formFactor);
        pickRow("Circular");
        // With two extruders the nozzle diameter is asked for first; once the count is cleared,
        // the count is asked for again even though a diameter is now present.
        type(create, R.id.extrudersView, "2");
        next(create, "Please enter nozzle diameter");
        type(create, R.id.extrudersView, "");
        type(create, R.id.nozzleDiameter, "0.4");
        next(create, "Please enter extruders count");
    }

    @Test
    public void aTooBigPictureFailsAndNextRetriesOnlyTheUpload() throws Exception {
        // A one-byte upload limit makes the picture upload fail after the printer has already been
        // created.
        server.maxUpload = 1;
        UserPrinterCreateActivity create = PrinterJobsTest.create(host(), "Rita Heavy", PrinterJobsTest.photo());
        waitPopup("Unable to upload media");
        // Exactly one printer POST has happened, and the Next button is enabled again so the user
        // can retry.
        assertEquals(1, posts());
        assertTrue("Next is enabled again", create.findViewById(R.id.buttonNext).isEnabled());
        server.maxUpload = 10_000_000;
        create.findViewById(R.id.buttonNext).performClick();
        TestServer.waitUntil("the upload", create::isFinishing);
        // After the limit is raised, Next repeats only the upload; the count stays at 1, so no
        // duplicate printer is created.
        assertEquals("no second printer", 1, posts());
    }

    private static Activity host() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The create-printer wizard is started from a bare host, so PrinterJobsTest.create can
        // step into it with next.
        com.solsalor.android.wizard.user_printer.WizardCreateUserPrinterInfo.start(host, true);
        return host;
    }

    @Test
    public void connectionSaveNeedsAKeyAndAFailedSaveCanBeRetried() throws Exception {
        // Each screen gets its own copy of this base intent through new Intent(i), so the two
        // printers' extras do not mix.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PrinterConnectionDetailsActivity.class)
                .putExtra("connection_type", Connection.ConnectionType.OCTOPRINT);
        PrinterConnectionDetailsActivity noKey = Robolectric.buildActivity(PrinterConnectionDetailsActivity.class,
                new Intent(i).putExtra("user_printer", printer("printer-rita-b"))).setup().get();
        // Rita B has no stored key, so the save is refused before any /printer/user/connection
        // call.
        next(noKey, "Please configure local or remote connection before save");
        assertFalse(server.calls.stream().anyMatch(c -> c.contains("/printer/user/connection")));

        // Only the next PUT fails with 500; afterwards the screen must stay open with Next enabled
        // so the save can be retried.
        server.failNext.put("PUT /printer/user/connection/octoprint", 500);
        PrinterConnectionDetailsActivity details = Robolectric.buildActivity(PrinterConnectionDetailsActivity.class,
                new Intent(i).putExtra("user_printer", printer("printer-rita-a"))).setup().get();
        next(details, "Error saving connection");
        assertTrue(details.findViewById(R.id.buttonNext).isEnabled());
        assertFalse(details.isFinishing());
    }

    @Test
    public void aNullOrForeignQrCodeKeepsTheWizard() throws Exception {
        Activity control = Robolectric.buildActivity(Activity.class).setup().get();
        WizardConnectionOctoprintRemote.start(control, printer("printer-rita-b"));
        Activity wizard = Printers.next(control);
        for (int n = 0; n < 3; n++) next(wizard, null);
        // An answer without a "code" extra counts as a failed read; a code that is not a plugin
        // token counts as invalid. Neither finishes the wizard.
        answer(wizard, 11, new Intent());
        waitPopup("Error reading qr code");
        // Next is pressed again so the scanner is requested a second time before the foreign code
        // is answered.
        next(wizard, null);
        answer(wizard, 11, new Intent().putExtra("code", "https://example.org/other"));
        waitPopup("Invalid qr code");
        assertFalse(wizard.isFinishing());
    }

    @Test
    public void aSilentPluginTimesOutAndALeavingPluginTurnsRetryIntoExit() throws Exception {
        PrinterConnectionOctoprintAutoActivity auto = remoteTestTimedOut();
        View testRow = auto.findViewById(R.id.configOctoprintConnectionTestConnection);
        assertEquals("Unable to connect with octoprint remotely", ((TextView) testRow.findViewById(R.id.titleView)).getText().toString());

        // A plugin that leaves during configuration turns the row into "Configuration cancelled on
        // octoprint" and the retry button into "Exit", which finishes the screen.
        server.relay.slaveDisconnected();
        TestServer.waitUntil("the cancelled row", () -> texts(auto.findViewById(R.id.statusContainer)).contains("Configuration cancelled on octoprint"));
        assertEquals("Exit", ((TextView) auto.findViewById(R.id.retryBtnText)).getText().toString());
        auto.findViewById(R.id.retryBtn).performClick();
        assertTrue(auto.isFinishing());
    }

    @Test
    public void aRetriedRemoteTestAsksForTheProfilesOnce() throws Exception {
        PrinterConnectionOctoprintAutoActivity auto = remoteTestTimedOut();
        // With the plugin online, the retry must finish configuring and send the profile "get"
        // command once, not once per attempt.
        server.relay.pluginOnline = true;
        auto.findViewById(R.id.retryBtn).performClick();
        TestServer.waitUntil("the configuration", () -> auto.findViewById(R.id.buttonNext).getVisibility() == View.VISIBLE);
        assertEquals(1, server.relay.commands.stream().filter(c -> "get".equals(c.get("method").getAsString())).count());
    }

    /** Auto-configures Rita's printer B while its plugin stays silent, until the remote test has timed out. */
    private PrinterConnectionOctoprintAutoActivity remoteTestTimedOut() throws Exception {
        server.relay.pluginOnline = false;
        // The token is the one the stub knows, so only the plugin's silence keeps the remote test
        // from passing.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PrinterConnectionOctoprintAutoActivity.class)
                .putExtra("token", "solsalor-plugin-rita").putExtra("user_printer", printer("printer-rita-b"));
        PrinterConnectionOctoprintAutoActivity auto = Robolectric.buildActivity(PrinterConnectionOctoprintAutoActivity.class, i).setup().get();
        View testRow = auto.findViewById(R.id.configOctoprintConnectionTestConnection);
        // The test row must be visible and the relay must have logged "jr_user" before the clock
        // moves, or the timeout would run before the test begins.
        TestServer.waitUntil("the remote test", () -> testRow.getVisibility() == View.VISIBLE && server.relay.events.contains("jr_user"));
        // Moving the main looper 21 seconds ahead lets the remote test give up, as the row titles
        // asserted by both callers show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        return auto;
    }

    @Test
    public void listEventsRemoveAndIgnoreUnknownPrinters() throws Exception {
        UserPrintersFragment tab = tab();
        Printer2 stranger = new Printer2();
        stranger.id = "printer-unknown";
        stranger.title = "Stranger";
        // An event for a printer that is not in the list must leave both cards in place.
        EventBus.getDefault().post(new PostHolder(stranger));
        assertEquals(List.of("Rita A", "Rita B"), cards(tab));
        // A FeedHolder for a listed printer removes its card at once; after the last one is
        // removed, a frame must run before no_printers shows.
        EventBus.getDefault().post(new FeedHolder(printer("printer-rita-a")));
        assertEquals(List.of("Rita B"), cards(tab));
        EventBus.getDefault().post(new FeedHolder(printer("printer-rita-b")));
        frame();
        assertEquals("the last one gone, no_printers", View.VISIBLE, tab.getView().findViewById(R.id.no_printers).getVisibility());
    }

    @Test
    public void withoutAWifiAddressTheScanProbesNothing() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        shadowOf(info).setInetAddress(InetAddress.getByName("0.0.0.0"));
        shadowOf(wifi).setConnectionInfo(info);
        AtomicInteger probes = new AtomicInteger();
        AtomicBoolean finished = new AtomicBoolean();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new LanScanner(activity, new LanScanner.ScanTask.ScanListener() {
            @Override
            public void onDeviceFound(String ip, String mac, String hostname) {
                // Device and progress callbacks share one counter, so a final zero shows that
                // neither was called, while onScanFinished must still be called.
                probes.incrementAndGet();
            }

            @Override
            public void onProgress(float progress) {
                probes.incrementAndGet();
            }

            @Override
            public void onScanFinished() {
                finished.set(true);
            }
        }).start();
        TestServer.waitUntil("the scan's end", finished::get);
        assertEquals(0, probes.get());
    }
}
