/*
 * Robolectric tests that pin down the rules printer control depends on. OctoRequests builds
 * clamped and trimmed request bodies, PrinterSession.handleMessage parses status JSON and calls
 * the listeners added to it, and a control screen opened against the stub server reacts to a relay
 * disconnect. The first three tests need no server; the last starts one through Printers.start and
 * uses open, A, status and later from the static import of PrinterControlJobsTest. tearDown runs
 * after each test so that no connection or server outlives the test that opened it.
 */
package com.solsalor.android.printers;

import com.google.gson.JsonObject;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.PrinterControlActivity;
import com.solsalor.android.api.octoprint.OctoRequests;
import com.solsalor.android.model.Connection;
import com.solsalor.android.model.printer.PrinterState;
import com.solsalor.android.printer.PrinterSession;
import com.solsalor.android.printer.PrinterSessionBase;
import com.solsalor.android.printer2.PrinterBaseFragment;
import com.solsalor.android.signaling.SignalingClient;
import com.solsalor.stubserver.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.solsalor.android.printers.PrinterControlJobsTest.*;
import static com.solsalor.android.printers.Printers.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules printer control rests on: request shaping, the status parser, the print-time limit and the failure screen. */
@RunWith(RobolectricTestRunner.class)
public class PrinterControlRulesTest {

    @After
    public void tearDown() throws Exception {
        // The SignalingClient from getInstance(null, false) is disconnected before the test server
        // stops, so the next test starts without a live signaling connection.
        SignalingClient.getInstance(null, false).disconnect();
        TestServer.stop();
    }

    @Test
    public void requestsClampRatesAndDropDefaults() {
        // Feedrate is kept within 50 to 200: 250 comes out as 200 and 10 as 50. Flowrate is kept
        // within 75 to 125: 140 gives 125 and 50 gives 75.
        assertEquals(200, OctoRequests.setFeedrate(250).getParams().get("factor").getAsInt());
        assertEquals(50, OctoRequests.setFeedrate(10).getParams().get("factor").getAsInt());
        assertEquals(125, OctoRequests.setFlowrate(140).getParams().get("factor").getAsInt());
        assertEquals(75, OctoRequests.setFlowrate(50).getParams().get("factor").getAsInt());
        // A jog of (0, 5, 0) moves only Y, so the zero axes must be left out of the body rather
        // than sent as 0.
        JsonObject jog = OctoRequests.jog(0, 5, 0).getParams();
        assertFalse(jog.has("x") || jog.has("z"));
        // Port "Auto" and BaudRate.BDRAuto count as defaults and are dropped from the connect
        // body.
        JsonObject connect = OctoRequests.connectPrinter("p", "Auto", Connection.BaudRate.BDRAuto, true).getParams();
        assertFalse(connect.has("port") || connect.has("baudrate"));
        assertEquals("printer_bed", OctoRequests.setBedTarget(60).toJson().optString("api"));
    }

    @Test
    public void statusMessagesDispatchOnlyChangesAndLogsWhenIdle() {
        // Expected trace: the first message yields the state, the bed reading and two log lines,
        // with "Recv: T:20" filtered out. The second changes only the state to Printing, so the
        // unchanged bed at 20 is not repeated and no log lines come through. The FileSelected
        // inside the "history" message adds nothing. Only the bare event message yields "selected
        // a.gcode".
        PrinterSession session = new PrinterSession(PrinterSessionBase.ConnectionMode.OCTOPRINT_REMOTE);
        List<String> got = new ArrayList<>();
        PrinterBaseFragment listener = new PrinterBaseFragment() {
            @Override
            public void onPrinterStateChanged(PrinterState state) {
                got.add("state " + state);
            }

            @Override
            public void onBedTemperature(float actual, float target) {
                got.add("bed " + actual);
            }

            @Override
            public void onLogLine(String line) {
                got.add(line);
            }

            @Override
            public void onFileSelected(String name) {
                got.add("selected " + name);
            }
        };
        // The same anonymous fragment is registered as event, progress and status listener, so
        // every callback it overrides can reach the shared list.
        session.addEventListener(listener);
        session.addProgressListener(listener);
        session.addStatusListener(listener);
        String idle = "{\"current\":{\"state\":{\"text\":\"Operational\"},\"temps\":[{\"bed\":{\"actual\":20,\"target\":0}}],\"logs\":[\"Send: M105\",\"Recv: T:20\",\"Recv: ok\"]}}";
        session.handleMessage(idle);
        session.handleMessage(idle.replace("Operational", "Printing"));
        session.handleMessage("{\"history\":{\"state\":{\"text\":\"Printing\"}},\"event\":{\"type\":\"FileSelected\",\"payload\":{\"name\":\"x\"}}}");
        session.handleMessage("{\"event\":{\"type\":\"FileSelected\",\"payload\":{\"name\":\"a.gcode\"}}}");
        assertEquals(List.of("state OPERATIONAL", "bed 20.0", "Send: M105", "Recv: ok", "state PRINTING", "selected a.gcode"), got);
    }

    @Test
    public void aNewJobAfterAFinishedOneShowsItsNameAndProgress() {
        // Trace: a.gcode at 100 gives its name and 100.0. A job whose file has no name gives "file
        // null" and no progress. The same a.gcode arriving again is still reported, because the
        // last name seen was null, followed by 5.0.
        PrinterSession session = new PrinterSession(PrinterSessionBase.ConnectionMode.OCTOPRINT_REMOTE);
        List<String> got = new ArrayList<>();
        session.addProgressListener(new PrinterBaseFragment() {
            @Override
            public void onProgress(double progress) {
                got.add("at " + progress);
            }

            @Override
            public void onJobFileName(String name) {
                got.add("file " + name);
            }
        });
        // The %s slot takes the completion value, so one template serves both the finished job and
        // the new one.
        String job = "{\"current\":{\"job\":{\"file\":{\"name\":\"a.gcode\"}},\"progress\":{\"completion\":%s}}}";
        session.handleMessage(String.format(job, "100"));
        session.handleMessage("{\"current\":{\"job\":{\"file\":{}}}}");
        session.handleMessage(String.format(job, "5"));
        assertEquals(List.of("file a.gcode", "at 100.0", "file null", "file a.gcode", "at 5.0"), got);
    }

    @Test
    public void aDisconnectClearsTheLimitAndOnlyTheFirstFailureOpensTheFailsScreen() throws Exception {
        StubServer server = Printers.start();
        // The config is changed under the store's lock, the same lock the other tests take before
        // touching the store.
        synchronized (server.store) {
            server.store.config.addProperty("max_print_time_standard", 100);
        }
        PrinterControlActivity a = open(A, null);
        // Waiting for the connection metrics POST as well as the "Connected" label ensures the
        // connection has been fully reported before the relay drops it.
        TestServer.waitUntil("Connected", () -> status(a).equals("Connected") && server.calls.stream().anyMatch(c -> c.startsWith("POST /metrics/printer/connection")));
        server.relay.slaveDisconnected();
        // The disconnect must open the failure screen for result; started(a) then gives that
        // activity's simple name.
        TestServer.waitUntil("the fails screen", () -> shadowOf(a).peekNextStartedActivityForResult() != null);
        assertEquals("PrinterConnectionFailsActivity", started(a));
        a.setOfflineEnabled(true);
        // After this wait, started(a) returning null shows that neither a second failure screen
        // nor anything driven by max_print_time_standard was started, and the status stays
        // "Disconnected".
        later(120_000);
        assertNull(started(a));
        assertTrue(status(a).equals("Disconnected"));
    }
}
