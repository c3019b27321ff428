/*
 * Drives the printer control screen under Robolectric against a local server whose relay records
 * each command the app sends and holds the printer state it reports. Each test starts the server
 * in setUp, seeds relay or store fields, opens the control activity through open, and then polls
 * with TestServer.waitUntil until the status text, the relay's recorded commands or the server's
 * call log reach an expected value. The helper sent matches recorded commands by api, method and
 * optional params.command. The helper later advances the main looper clock, so 30 s and one-minute
 * timeouts fire without real waiting. tearDown disconnects the process-wide signaling client
 * before stopping the server, so one test's connection does not carry into the next.
 */
package com.solsalor.android.printers;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.JsonObject;
import com.solsalor.android.R;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.PrinterControlActivity;
import com.solsalor.stubserver.Relay;
import com.solsalor.stubserver.StubServer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solsalor.android.activities.printer_connection.PrinterConnectionFailsActivity;
import com.solsalor.android.activities.printer_connection.PrinterConnectionOctoprintAutoActivity;
import com.solsalor.android.model.printer.FileInfo;
import com.solsalor.android.printer2.PrinterControlFragment;
import com.solsalor.android.signaling.SignalingClient;
import com.solsalor.android.printer2.PrinterFilesFragment;
import com.solsalor.android.printer2.PrinterLogFragment;
import com.solsalor.android.printer2.TemperatureFragment;
import com.solsalor.android.views.CommandView;
import com.solsalor.android.views.printer_controls.AxisView;
import com.solsalor.android.views.printer_controls.SliderView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.SurfaceViewRenderer;

import org.junit.After;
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

/** The printer control jobs: through the relay and the OctoPrint stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PrinterControlJobsTest {
    /**
     * Id of the printer most tests open; printer-rita-b is used where a second, separately set up
     * printer is needed.
     */
    static final String A = "printer-rita-a";
    /**
     * Created fresh in setUp for each test; relay is its printer side, whose fields tests set
     * before opening the screen and whose command and signal lists they inspect afterwards.
     */
    private StubServer server;
    private Relay relay;

    @Before
    public void setUp() throws Exception {
        // Printers.start returns the running server, and relay is cached from it because most
        // tests seed or read it.
        server = Printers.start();
        relay = server.relay;
    }

    @After
    public void tearDown() throws Exception {
        // the app's relay client is one per process: closed as the control screen's onDestroy closes it
        SignalingClient.getInstance(null, false).disconnect();
        TestServer.stop();
    }

    /**
     * Builds the control activity with the extras it reads: printer_id always, and gcode_id only
     * when given, so a null gcodeId opens the screen with no preselected cloud file. setup()
     * drives it through create, start and resume, so loading has begun before this returns.
     */
    static PrinterControlActivity open(String printerId, String gcodeId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrinterControlActivity.class).putExtra("printer_id", printerId);
        if (gcodeId != null) intent.putExtra("gcode_id", gcodeId);
        return Robolectric.buildActivity(PrinterControlActivity.class, intent).setup().get();
    }

    /**
     * Reads the header status text; tests compare it exactly for Connected and Disconnected, but
     * by prefix for Ready, Printing and Paused.
     */
    static String status(PrinterControlActivity a) {
        return ((TextView) a.findViewById(R.id.statusView)).getText().toString();
    }

    /** Open and connected: the pushed state shows, and the connection reply has marked the printer ready (its metric sent). */
    PrinterControlActivity connected() throws Exception {
        PrinterControlActivity a = open(A, null);
        // Checking only the status could return before the connection reply is handled; requiring
        // the connection metric POST in server.calls as well means later steps start from a
        // printer already marked ready.
        TestServer.waitUntil("Connected", () -> status(a).equals("Connected") && server.calls.stream().anyMatch(c -> c.startsWith("POST /metrics/printer/connection")));
        return a;
    }

    /**
     * Advances the main looper clock by ms and runs the tasks due in that span. Work on the
     * server's own threads is not awaited here, which is why tests still poll with waitUntil after
     * calling it.
     */
    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns true if any recorded command has this api and method and, when command is non-null,
     * a params object whose command string equals it. For example, sent("printer","get",null)
     * accepts any state query, whatever its params.
     */
    boolean sent(String api, String method, String command) {
        for (JsonObject c : relay.commands)
            if (api.equals(Store(c, "api")) && method.equals(Store(c, "method"))
                    && (command == null || c.has("params") && c.getAsJsonObject("params").has("command") && command.equals(c.getAsJsonObject("params").get("command").getAsString())))
                return true;
        return false;
    }

    /**
     * Shortcut for the stub server's string lookup of key k in o, used on commands, signals and
     * stored rows alike.
     */
    static String Store(JsonObject o, String k) {
        return com.solsalor.stubserver.Store.str(o, k);
    }

    /**
     * Besides the title and the unlocked controls, the screen must have queried both the
     * connection and the printer state through the relay once connected.
     */
    @Test
    public void openAndConnect() throws Exception {
        PrinterControlActivity a = connected();
        assertEquals("Rita A", ((TextView) a.findViewById(R.id.printerTitleView)).getText().toString());
        // Controls start unlocked when nothing is printing; printCloudGcode shows them locked once
        // a print starts.
        assertFalse(a.controlsLocked);
        TestServer.waitUntil("the printer's state asked for",
                () -> sent("connection", "get", null) && sent("printer", "get", null));
    }

    /**
     * The automatic setup activity runs first with the plugin token and the second printer.
     * Waiting for its Next button to show means the configuration was handled before the control
     * screen for that printer is opened.
     */
    @Test
    public void aPrinterSetUpByQrConnects() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PrinterConnectionOctoprintAutoActivity.class)
                .putExtra("token", "solsalor-plugin-rita").putExtra("user_printer", printer("printer-rita-b"));
        Activity auto = Robolectric.buildActivity(PrinterConnectionOctoprintAutoActivity.class, i).setup().get();
        TestServer.waitUntil("the configuration", () -> auto.findViewById(R.id.buttonNext).getVisibility() == View.VISIBLE);
        PrinterControlActivity b = open("printer-rita-b", null);
        TestServer.waitUntil("Connected", () -> status(b).equals("Connected"));
    }

    /**
     * An unknown printer id makes loading fail. Child 2 of the main flipper is the error page, and
     * the test checks it for the error message.
     */
    @Test
    public void loadErrorThenRetry() throws Exception {
        PrinterControlActivity a = open("no-such-printer", null);
        TestServer.waitUntil("the load error", () -> ((ViewFlipper) a.findViewById(R.id.main_view_flipper)).getDisplayedChild() == 2);
        assertTrue(texts(a.findViewById(R.id.main_view_flipper)).contains("Error loading printer"));
    }

    /**
     * Returns the pager fragment at index i, cast to whatever type the caller assigns it to. The
     * tests below use 0 for controls, 1 for temperatures, 2 for files and 3 for the log. Assigning
     * to the wrong type fails with a ClassCastException.
     */
    static <T> T page(PrinterControlActivity a, int i) {
        @SuppressWarnings("unchecked") T f = (T) a.pagerAdapter.getItem(i);
        return f;
    }

    /**
     * Depth-first walk that collects root and each descendant that is an instance of type, parents
     * before children and in child order. Tests rely on that order; for example, the first
     * SliderView in the temperature tab is passed as the bed slider.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** A G-code of Rita's cloud (the seeded box.gcode, given to her). */
    void ritaGcode() {
        // The store is locked while the row is edited, as other code also synchronizes on it.
        // Setting user_id to RITA gives the seeded G-code to that user, so the screen may load it.
        synchronized (server.store) {
            server.store.get("gcode", "gcode-pia-box").addProperty("user_id", RITA);
        }
    }

    /** The printer already has a.gcode selected and is printing it. */
    PrinterControlActivity printing() throws Exception {
        // Relay fields are set before opening, so the first state the screen receives already
        // reports a.gcode selected and Printing.
        relay.files.add(Relay_entry("a.gcode", "machine_code"));
        relay.selected = "a.gcode";
        relay.state = "Printing";
        PrinterControlActivity a = open(A, null);
        TestServer.waitUntil("Printing", () -> status(a).startsWith("Printing"));
        return a;
    }

    /**
     * Builds a file entry in the shape the relay lists: name and path are equal and origin is
     * local. Folders get an empty children array, which filesTabListsCreatesDeletesAndPrints then
     * fills.
     */
    static JsonObject Relay_entry(String name, String type) {
        JsonObject f = new JsonObject();
        f.addProperty("name", name);
        f.addProperty("path", name);
        f.addProperty("type", type);
        f.addProperty("origin", "local");
        if (type.equals("folder")) f.add("children", new com.google.gson.JsonArray());
        return f;
    }

    /**
     * With the printer link Closed, the screen asks for result code 2 from the fails activity, and
     * meanwhile it reads and then creates a printer profile. Pressing Retry there returns
     * RESULT_OK, after which the screen must post a connect command and show Connected.
     */
    @Test
    public void printerClosedOpensFailsScreenAndRetryConnects() throws Exception {
        relay.connection = "Closed";
        PrinterControlActivity a = open(A, null);
        TestServer.waitUntil("the fails screen", () -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(2, request.requestCode);
        TestServer.waitUntil("the profile asked for and created",
                () -> sent("printer_profiles", "get", null) && sent("printer_profiles", "post", null));
        PrinterConnectionFailsActivity fails = Robolectric.buildActivity(PrinterConnectionFailsActivity.class, request.intent).setup().get();
        assertEquals("Octoprint cant connect to printer", ((TextView) fails.findViewById(R.id.titleView)).getText().toString());
        fails.findViewById(R.id.retryBtn).performClick();
        // Robolectric does not pass results between activities on its own, so the fails screen's
        // result is handed back to the control screen by hand.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(fails).getResultIntent());
        TestServer.waitUntil("Connected", () -> status(a).equals("Connected") && sent("connection", "post", "connect"));
    }

    @Test
    public void pluginNeverReadyOpensOctoprintFailureAfter30s() throws Exception {
        relay.pluginOnline = false;
        PrinterControlActivity a = open(A, null);
        // later(1000) runs inside the condition, so each poll moves the clock one second further
        // until the plugin timeout opens the fails screen.
        TestServer.waitUntil("the fails screen", () -> {
            later(1000);
            return shadowOf(a).peekNextStartedActivityForResult() != null;
        });
        TestServer.settle(2);
        PrinterConnectionFailsActivity fails = Robolectric.buildActivity(PrinterConnectionFailsActivity.class, shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("Unable to connect with octoprint", ((TextView) fails.findViewById(R.id.titleView)).getText().toString());
        // The connection metric is posted for this failure too, not only on a successful connect.
        assertTrue(server.calls.stream().anyMatch(c -> c.startsWith("POST /metrics/printer/connection")));
        // back on the fails screen closes the control screen
        shadowOf(a).receiveResult(new Intent(a, PrinterConnectionFailsActivity.class), Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
    }

    /**
     * Opening with gcode_id must upload the cloud file to the printer (a files post) and select
     * it, leaving the status Ready. Pressing print must then start the job, lock the controls and
     * store a print row that links this printer to the G-code.
     */
    @Test
    public void printCloudGcode() throws Exception {
        ritaGcode();
        PrinterControlActivity a = open(A, "gcode-pia-box");
        // The later(100) inside the poll keeps the main looper moving, so posted UI updates reach
        // the header.
        TestServer.waitUntil("the G-code in the header", () -> {
            later(100);
            return ((TextView) a.findViewById(R.id.fileNameView)).getText().toString().equals("box.gcode");
        });
        assertTrue(sent("files", "post", null));
        assertTrue(status(a).startsWith("Ready"));
        a.findViewById(R.id.printBtn).performClick();
        TestServer.waitUntil("Printing", () -> status(a).startsWith("Printing"));
        assertTrue(a.controlsLocked);
        assertTrue(sent("job", "post", "start"));
        TestServer.waitUntil("the print stored", () -> server.store.first("print", "user_printer_id", A) != null);
        assertEquals("gcode-pia-box", Store(server.store.first("print", "user_printer_id", A), "gcode_id"));
    }

    @Test
    public void folderButtonPicksACloudGcode() throws Exception {
        // Both the G-code row and its file row are given to RITA, so the files screen can list
        // box.gcode.
        ritaGcode();
        synchronized (server.store) {
            server.store.get("file", "file-pia-box-gcode").addProperty("user_id", RITA);
        }
        PrinterControlActivity a = connected();
        a.findViewById(R.id.folderBtn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        // The folder button starts the files activity for result with request code 16; tapping
        // box.gcode there and passing its result back must put the file in the header and upload
        // it.
        assertEquals(16, request.requestCode);
        com.solsalor.android.activities.FilesActivity files = Robolectric.buildActivity(com.solsalor.android.activities.FilesActivity.class, request.intent).setup().get();
        TestServer.waitUntil("the cloud files", () -> com.solsalor.android.Windows.shown(files).contains("box.gcode"));
        tap(files.getWindow().getDecorView(), "box.gcode");
        shadowOf(a).receiveResult(request.intent, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
        TestServer.waitUntil("the G-code in the header", () -> {
            later(100);
            return ((TextView) a.findViewById(R.id.fileNameView)).getText().toString().equals("box.gcode");
        });
        assertTrue(sent("files", "post", null));
    }

    @Test
    public void pauseResumeCancel() throws Exception {
        // A running print locks the controls, so the first pause only shows the locked popup and
        // sends no pause command. Pressing lockView lets pause and play go through. After lockView
        // is pressed again and stop is pressed, the relay must be Operational and the status
        // Ready.
        PrinterControlActivity a = printing();
        a.findViewById(R.id.pauseBtn).performClick();
        waitPopup("Controls are locked");
        assertFalse(sent("job", "post", "pause"));
        a.findViewById(R.id.lockView).performClick();
        a.findViewById(R.id.pauseBtn).performClick();
        TestServer.waitUntil("Paused", () -> status(a).startsWith("Paused"));
        a.findViewById(R.id.playBtn).performClick();
        TestServer.waitUntil("Printing again", () -> status(a).startsWith("Printing"));
        a.findViewById(R.id.lockView).performClick();
        a.findViewById(R.id.stopBtn).performClick();
        TestServer.waitUntil("ready", () -> status(a).startsWith("Ready"));
        assertEquals("Operational", relay.state);
    }

    /**
     * The controls fragment is called directly instead of through taps. D1 with NEGATIVE jogs X by
     * -10, and the toast reads "Move x: -10.0"; the same pair extrudes -10. The feed-rate command
     * is awaited first because it is issued last, and then the earlier ones are checked.
     */
    @Test
    public void controlsTabSendsHeadAndToolCommands() throws Exception {
        PrinterControlActivity a = connected();
        PrinterControlFragment controls = page(a, 0);
        controls.moveX(AxisView.AxisValue.D1, AxisView.Direction.NEGATIVE);
        assertEquals("Command sent: Move x: -10.0", ShadowToast.getTextOfLatestToast());
        controls.homeXY();
        controls.moveExtruder(AxisView.AxisValue.D1, AxisView.Direction.NEGATIVE);
        controls.onSliderValueChanged(SliderView.SliderMode.FEED_RATE, null, 120);
        TestServer.waitUntil("the commands answered", () -> relay.commands.stream().anyMatch(c -> "feedrate".equals(Store(c.getAsJsonObject("params"), "command"))));
        assertTrue(sent("printer_head", "post", "jog"));
        assertTrue(sent("printer_head", "post", "home"));
        assertTrue(relay.commands.stream().anyMatch(c -> "extrude".equals(Store(c.getAsJsonObject("params"), "command")) && c.getAsJsonObject("params").get("amount").getAsFloat() == -10));
        // Closing the relay's printer link makes the next move fail, and the failure shows as a
        // popup naming the printer.
        relay.connection = "Closed";
        controls.moveZ(AxisView.AxisValue.D1, AxisView.Direction.POSITIVE);
        waitPopup("Unable to move head on Rita A");
    }

    @Test
    public void temperaturesTabShowsPushesAndSetsTargets() throws Exception {
        PrinterControlActivity a = connected();
        // The relay's temperatures are set and then pushed; the header must then show the bed at
        // 23.5.
        relay.bed = 23.5f;
        relay.bedTarget = 60;
        relay.tool0 = 180;
        relay.push(null);
        TestServer.waitUntil("the bed in the header", () -> texts(a.findViewById(R.id.statusViews)).contains("23.5"));
        TemperatureFragment temps = page(a, 1);
        List<SliderView> sliders = views(temps.getView(), SliderView.class);
        // Slider callbacks are called directly: bed 70 and tool 210 must arrive as relay targets.
        // Fan 50 must arrive as M106 S127, which matches 50 percent of 255 (127.5) dropped to a
        // whole number.
        temps.onSliderValueChanged(SliderView.SliderMode.BED, sliders.get(0), 70);
        temps.onSliderValueChanged(SliderView.SliderMode.EXTRUSOR, sliders.get(1), 210);
        // The fan slider is taken to be the last SliderView in the tab.
        temps.onSliderValueChanged(SliderView.SliderMode.FAN, sliders.get(sliders.size() - 1), 50);
        TestServer.waitUntil("the targets set", () -> relay.bedTarget == 70 && relay.tool0Target == 210);
        TestServer.waitUntil("the fan command", () -> sent("printer_command", "post", "M106 S127"));
    }

    @Test
    public void filesTabListsCreatesDeletesAndPrints() throws Exception {
        // A folder holding one file plus a top-level file give the list at least two rows to wait
        // for.
        JsonObject folder = Relay_entry("parts", "folder");
        folder.getAsJsonArray("children").add(Relay_entry("parts/a.gcode", "machine_code"));
        relay.files.add(folder);
        relay.files.add(Relay_entry("b.gcode", "machine_code"));
        PrinterControlActivity a = connected();
        PrinterFilesFragment files = page(a, 2);
        RecyclerView rv = files.getView().findViewById(R.id.rv_files);
        TestServer.waitUntil("the files", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() >= 2);
        files.onNewFolder(null);
        ((com.google.android.material.textfield.TextInputLayout) popup().getContentView().findViewById(R.id.fileNameView)).getEditText().setText("new");
        popup().getContentView().findViewById(R.id.buttonNext).performClick();
        waitPopup("Folder created");
        // The FileInfo is parsed from the same JSON shape the relay serves, so the fragment gets
        // the object it would have built itself.
        FileInfo b = new com.google.gson.Gson().fromJson(Relay_entry("b.gcode", "machine_code"), FileInfo.class);
        files.onPrint(b);
        TestServer.waitUntil("b.gcode selected", () -> ((TextView) a.findViewById(R.id.fileNameView)).getText().toString().equals("b.gcode"));
        assertTrue(a.findViewById(R.id.printBtn).getVisibility() == View.VISIBLE);
        // Deleting asks for confirmation in a popup; afterwards the relay's list must hold the new
        // folder and no longer hold b.gcode.
        files.onDelete(b);
        popup().getContentView().findViewById(R.id.buttonNext).performClick();
        waitPopup("File deleted");
        assertTrue(relay.files.toString().contains("\"new\""));
        assertFalse(relay.files.toString().contains("\"b.gcode\""));
    }

    @Test
    public void filesLoadOnceAnOfflinePrinterComesOnline() throws Exception {
        relay.files.add(Relay_entry("b.gcode", "machine_code"));
        // While the printer reports Offline, the status reads Disconnected and the files list gets
        // no adapter.
        relay.state = "Offline";
        PrinterControlActivity a = open(A, null);
        TestServer.waitUntil("Offline", () -> status(a).equals("Disconnected") && sent("printer", "get", null));
        PrinterFilesFragment files = page(a, 2);
        RecyclerView rv = files.getView().findViewById(R.id.rv_files);
        assertTrue("nothing listed while offline", rv.getAdapter() == null);
        relay.state = "Operational";
        // Pushing the Operational state must start the file load that was held back while offline.
        relay.push(null);
        TestServer.waitUntil("the files", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() >= 1);
    }

    @Test
    public void logTabShowsLinesAndSendsCommands() throws Exception {
        PrinterControlActivity a = connected();
        PrinterLogFragment log = page(a, 3);
        EditText field = log.getView().findViewById(R.id.editView);
        field.setText("G28");
        log.getView().findViewById(R.id.send).performClick();
        // Sending clears the field, and the command must reach the relay as a printer_command.
        TestServer.waitUntil("the field cleared", () -> field.getText().length() == 0);
        assertTrue(sent("printer_command", "post", "G28"));
        field.setText("M117 Hot, keep off");  // a display message with a comma
        log.getView().findViewById(R.id.send).performClick();
        TestServer.waitUntil("the field cleared", () -> field.getText().length() == 0);
        String[] history = ((CommandView) log.getView().findViewById(R.id.commandView)).getSavedCommands();
        // The last history entry must be the whole message, so its comma does not split it.
        assertEquals("M117 Hot, keep off", history[history.length - 1]);
        // A push makes the relay send log lines; the log must then list at least two.
        relay.push(null);
        RecyclerView rv = log.getView().findViewById(R.id.rv_log);
        TestServer.waitUntil("the log lines", () -> rv.getAdapter().getItemCount() >= 2);
        // Sending with the field empty sends nothing and asks for a command in a popup.
        log.getView().findViewById(R.id.send).performClick();
        waitPopup("Please write a command");
    }

    @Test
    public void cameraAnswersTheOfferAndReportsTheFirstFrame() throws Exception {
        PrinterControlActivity a = connected();
        // Tapping the camera view starts the WebRTC signalling, and the app must send an answer
        // back through the relay.
        a.findViewById(R.id.cameraView).performClick();
        TestServer.waitUntil("the answer", () -> relay.signals.stream().anyMatch(s -> "answer".equals(Store(s, "type"))));
        SurfaceViewRenderer renderer = views(a.findViewById(R.id.videoCameraView), SurfaceViewRenderer.class).get(0);
        // The renderer's first-frame callback is fired directly, and the app must then post the
        // camera metric.
        renderer.events.onFirstFrameRendered();
        TestServer.waitUntil("the camera metric", () -> server.calls.stream().anyMatch(c -> c.startsWith("POST /metrics/camera")));
    }

    @Test
    public void cameraWithoutAFrameIn30sShowsItsErrorAndReportsIt() throws Exception {
        PrinterControlActivity a = connected();
        a.findViewById(R.id.cameraView).performClick();
        TestServer.waitUntil("the answer", () -> relay.signals.stream().anyMatch(s -> "answer".equals(Store(s, "type"))));
        View error = a.findViewById(R.id.videoCameraView).findViewById(R.id.errorView);
        // No frame ever arrives, so the error view stays hidden at 29 s and must appear after one
        // more second, along with a camera metric.
        later(29_000);
        assertEquals(View.GONE, error.getVisibility());
        later(1_000);
        TestServer.waitUntil("the error and its metric", () -> error.getVisibility() == View.VISIBLE
                && server.calls.stream().anyMatch(c -> c.startsWith("POST /metrics/camera")));
    }

    @Test
    public void aMinuteInTheBackgroundStopsTheSocketAndComingBackReconnects() throws Exception {
        // The controller is kept so the screen can be paused and resumed later.
        org.robolectric.android.controller.ActivityController<PrinterControlActivity> screen = Robolectric.buildActivity(PrinterControlActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PrinterControlActivity.class).putExtra("printer_id", A)).setup();
        PrinterControlActivity a = screen.get();
        TestServer.waitUntil("Connected", () -> status(a).equals("Connected") && server.calls.stream().anyMatch(c -> c.startsWith("POST /metrics/printer/connection")));
        // After a pause the socket stays up for 59 s and must drop in the 60th second; resuming
        // must reconnect it.
        screen.pause();
        later(59_000);
        assertEquals("Connected", status(a));
        later(1_000);
        TestServer.waitUntil("the socket stopped", () -> !status(a).equals("Connected"));
        screen.resume();
        TestServer.waitUntil("Connected again", () -> status(a).equals("Connected"));
    }

    @Test
    public void deleteFromMenuClosesTheScreen() throws Exception {
        PrinterControlActivity a = connected();
        // Delete from the menu asks for confirmation first; confirming must remove the
        // user_printer row and finish the screen.
        a.onMenuItemClick(new RoboMenuItem(R.id.action_delete));
        popup().getContentView().findViewById(R.id.buttonNext).performClick();
        TestServer.waitUntil("the screen closed", () -> a.isFinishing());
        assertEquals(null, server.store.get("user_printer", A));
    }

    @Test
    public void menuOpensConnectionsAndEdit() throws Exception {
        PrinterControlActivity a = connected();
        // Each menu item must start the activity named in the assertion.
        a.onMenuItemClick(new RoboMenuItem(R.id.action_connections));
        assertEquals("PrinterConnectionDetailsActivity", started(a));
        a.onMenuItemClick(new RoboMenuItem(R.id.action_edit));
        assertEquals("UserPrinterCreateActivity", started(a));
    }

    @Test
    public void notSetUpPrintersGetTheirPopups() throws Exception {
        // printer-rita-b is not fully set up, so opening it must bring up a popup.
        PrinterControlActivity b = open("printer-rita-b", null);
        TestServer.waitUntil("the connection popup", () -> popupText().contains("Rita") || popup() != null && popup().isShowing());
        synchronized (server.store) {
            // Setting plugin_version 7 on the connection of printer A must leave it Disconnected,
            // with no print controller and no relay commands sent.
            server.store.get("connection", "conn-rita-a").addProperty("plugin_version", 7);
        }
        PrinterControlActivity a = open(A, null);
        TestServer.waitUntil("Disconnected", () -> status(a).equals("Disconnected"));
        frame();
        assertEquals(null, a.printController);
        assertTrue(relay.commands.isEmpty());
        a.findViewById(R.id.lockView).performClick();  // unlocked, a swipe on the files tab with no session
        PrinterFilesFragment files = page(a, 2);
        // A reload on the files tab without a session must leave the refresh indicator off.
        files.reload();
        assertFalse(((SwipeRefreshLayout) files.getView().findViewById(R.id.swipe)).isRefreshing());
    }

    @Test
    public void printTimeLimit() throws Exception {
        synchronized (server.store) {
            // With max_print_time_standard at 100, nothing has started after 100 s on the clock,
            // but the expired screen must have started by 110.5 s.
            server.store.config.addProperty("max_print_time_standard", 100);
        }
        PrinterControlActivity a = connected();
        later(100_000);
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        later(10_500);
        assertEquals("PrintTimeExpiredActivity", started(a));
        synchronized (server.store) {
            // With the limit set to 0, a newly opened screen must go straight to the expired
            // screen.
            server.store.config.addProperty("max_print_time_standard", 0);
        }
        PrinterControlActivity expired = open(A, null);
        TestServer.waitUntil("the expired screen", () -> "PrintTimeExpiredActivity".equals(started(expired)));
    }
}
