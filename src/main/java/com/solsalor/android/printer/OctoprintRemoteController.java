/*
 * Drives a remote OctoPrint printer through a signaling socket. User actions become ApiRequest
 * objects built by OctoRequests and sent with handleEvent; replies come back through onReceive
 * into handleMessage, which picks a handler by endpoint and reports each outcome through the
 * inherited dispatch methods. onPrinterState follows the signaling link and updates the UI
 * callbacks: it starts a connect timeout on CONNECTED and, on READY, asks for the connection state
 * and sends any queued job. A CLOSED connection reply leads to a profile check that creates or
 * updates the printer profile. An idle timer and a restart flag stop the session and later bring
 * it back through onReset.
 */
package com.solsalor.android.printer;

import android.app.Activity;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import com.solsalor.android.model.Collection2;
import com.solsalor.android.model.Connection;
import com.solsalor.android.model.Printer2;
import com.solsalor.android.model.printer.FileInfo;
import com.solsalor.android.model.printer.FileList;
import com.solsalor.android.model.printer.PrinterConnection;
import com.solsalor.android.model.printer.PrinterState;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.api.MetricsApi;
import com.solsalor.android.api.octoprint.OctoRequests;
import com.solsalor.android.signaling.SignalingClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class OctoprintRemoteController extends RemoteSessionController implements RemoteSessionController.RemoteSessionListener, PrinterSessionBase.EventListener {

    /**
     * The printer has 30 s after CONNECTED to become ready, and the session is stopped after 60 s
     * of idleness.
     */
    private static int CONNECT_TIMEOUT_MS = 30000;
    private static int IDLE_TIMEOUT_MS = 60000;

    public Activity activity2;
    private UiCallbacks uiCallbacks;
    /**
     * Holds a job that is waiting for a READY link; setPendingJob stores it and the READY branch
     * of onPrinterState sends it.
     */
    private Collection2 pendingJob;
    /**
     * Set by markRestartPending, so that the next DISCONNECTED reconnects instead of only updating
     * the UI.
     */
    private boolean restartRequested;
    private Handler connectTimeoutHandler;
    private Runnable connectTimeoutTask;
    private Handler idleHandler;
    private Runnable idleTask;
    /**
     * This field is private and set only in onConnectionStatus, and only to true. Once the printer
     * has reported OPERATIONAL or PRINTING, it stays true for this controller. The timeout, the
     * idle resume and the UI checks all read it.
     */
    private boolean printerReady = false;
    /**
     * True from a RECONNECTING until the next CONNECTED, so a CONNECTING shown in between is
     * flagged as a reconnect.
     */
    private boolean reconnecting = false;

    /**
     * Written in onPrinterState on the caller's thread before the UI work is posted, so onReset
     * and setPendingJob see the new state at once.
     */
    public SignalingClient.ConnectionState connectionState = SignalingClient.ConnectionState.DISCONNECTED;
    public boolean idleDisconnected = false;

    /**
     * An implementation must be registered with addProgressListener before any state arrives,
     * because the handlers call these methods without a null check.
     */
    public interface UiCallbacks {
        public void showReady();
        public void setReadyEnabled(boolean enabled);
        public void setDisconnectedEnabled(boolean enabled);
        public void setOfflineEnabled(boolean enabled);
        public void showPendingJob();
        public void showConnecting(boolean showDialog, boolean isReconnect);
        public void showPrinting();
        public void showPaused();
        public void showOperational();
        public void showStarting();
        public void showCancelling();
        public void showPausing();
    }

    /**
     * status keeps the whole printer, and printerInfo keeps its OCTOPRINT connection details for
     * connectPrinter. The controller registers itself both for session messages and for printer
     * events.
     */
    public OctoprintRemoteController(Activity context, Printer2 printInfo){
        super( context, PrinterSessionBase.ConnectionMode.OCTOPRINT_REMOTE);
        status = printInfo;
        printerInfo = printInfo.getConnection( Connection.ConnectionType.OCTOPRINT);
        activity2 = context;
        setListener( this);
        addEventListener( this);
    }

    /**
     * Each call removes any earlier task before posting a new one, so only one is pending at a
     * time. Handler() binds to the calling thread's looper, and
     * onPrinterState calls this on the UI thread.
     */
    public void startConnectTimeout(){
        cancelConnectTimeout();
        connectTimeoutTask = this::onConnectTimeout;
        if (connectTimeoutHandler == null) {
            connectTimeoutHandler = new Handler( );
        }
        connectTimeoutHandler.postDelayed( connectTimeoutTask, CONNECT_TIMEOUT_MS);
    }

    /**
     * Runs 30 s after CONNECTED. If the printer is ready by then, nothing happens; otherwise a
     * failed-connection metric with error manager_not_connected is sent and the session is
     * stopped.
     */
    private void onConnectTimeout() {
        if (printerReady) {
            return;
        }
        JsonObject params = new JsonObject();
        params.addProperty("error", "manager_not_connected");
        new MetricsApi( activity2).sendPrinterConnection( false, params);
        onStop();
        cancelConnectTimeout();
    }

    private void cancelConnectTimeout() {
        if (connectTimeoutHandler != null && connectTimeoutTask != null) {
            connectTimeoutHandler.removeCallbacks( connectTimeoutTask);
        }
    }

    private void cancelIdleTimer() {
        if (idleHandler != null && idleTask != null) {
            idleHandler.removeCallbacks( idleTask);
        }
    }

    /**
     * Stops without marking the stop as idle, so resumeFromIdle will not bring this session back,
     * and drops both pending timers.
     */
    public void resetSession() {
        stopSession( false);
        cancelIdleTimer();
        cancelConnectTimeout();
    }

    /**
     * The idle flag decides whether resumeFromIdle may reconnect later.
     */
    public void stopSession(boolean idle) {
        idleDisconnected = idle;
        super.onStop();
    }

    /**
     * If nothing cancels it within 60 s, the task marks the stop as idle and calls onStop, and a
     * later resumeFromIdle can then restart the session. Calling this again starts the 60 s count
     * over.
     */
    public void startIdleTimer() {
        cancelIdleTimer();
        idleTask = () -> {
            idleDisconnected = true;
            onStop();
            cancelIdleTimer();
        };
        if (idleHandler == null) {
            idleHandler = new Handler( );
        }
        idleHandler.postDelayed( idleTask, IDLE_TIMEOUT_MS);
    }

    /**
     * Reconnects only when all three conditions hold: the link is DISCONNECTED, the printer had
     * been ready, and the stop came from the idle timer. Otherwise it only cancels the timer.
     */
    public void resumeFromIdle() {
        cancelIdleTimer();
        if (connectionState == SignalingClient.ConnectionState.DISCONNECTED
                && printerReady
                && idleDisconnected) {
            idleDisconnected = false;
            onReset();
        }
    }

    /**
     * Has an effect only while READY. The flag outlives onStop; when DISCONNECTED is reported,
     * onPrinterState clears it and calls onReset, which reconnects because the state is then
     * DISCONNECTED.
     */
    public void markRestartPending() {
        if (connectionState == SignalingClient.ConnectionState.READY) {
            restartRequested = true;
            cancelIdleTimer();
            onStop();
        }
    }

    @Override
    public void onReset(){
        if (connectionState == SignalingClient.ConnectionState.READY) {
            connectPrinter( status);
        } else if (connectionState == SignalingClient.ConnectionState.DISCONNECTED) {
            super.onReset();
        }
    }

    @Override
    public void onSendCommand(JSONObject data){
        String command = data.toString();
        handleMessage(command);
    }

    @Override
    public void setFanSpeed(float percent){
        // M106 sets the fan speed; the percentage is scaled to 0-255
        String command = String.format("M106 S%d", (int)(percent / 100.0F * 255.0));
        handleEvent( OctoRequests.sendPrinterCommand( command));
        // The reported speed is the percent cut to an integer, e.g. 50.7 becomes 50.
        dispatchFanSpeed ((int) percent);
    }

    @Override
    public void setBedTarget(float value){
        handleEvent( OctoRequests.setBedTarget( value));
    }

    @Override
    public void setFlowRate(int tool, int percent){
        // The tool is selected first so the next command applies to it; the reply to select gives
        // no result callback in handleToolResponse.
        handleEvent( OctoRequests.selectTool( tool));
        handleEvent( OctoRequests.setFlowrate( percent));
    }

    @Override
    public void setToolTargets(HashMap<Integer, Float> targets){
        handleEvent( OctoRequests.setToolTargets( targets));
    }

    @Override
    public void retractFilament(int tool, float distance){
        handleEvent( OctoRequests.selectTool( tool));
        handleEvent( OctoRequests.retractFilament( distance));
    }

    @Override
    public void extrudeFilament(int tool, float distance){
        handleEvent( OctoRequests.selectTool( tool));
        handleEvent( OctoRequests.extrudeFilament( distance));
    }

    @Override
    public void homeAxes(boolean xEnabled, boolean yEnabled, boolean zEnabled){
        handleEvent( OctoRequests.homeAxes( xEnabled, yEnabled, zEnabled));
    }

    @Override
    public void jog(float x, float y, float z){
        handleEvent( OctoRequests.jog( x, y, z));
    }

    @Override
    public void sendCommand(String text){
        handleEvent( OctoRequests.sendPrinterCommand( text));
    }

    @Override
    public void onPrinterState(SignalingClient.ConnectionState state){
        if (activity2 == null || state == null) return;
        connectionState = state;
        activity2.runOnUiThread( () -> {
                switch (state){
                    case CONNECTED:
                        startConnectTimeout();
                        reconnecting = false;
                        break;
                    case CONNECTING:
                        // A first connect shows a dialog, while a reconnect shows progress without
                        // one.
                        uiCallbacks.showConnecting( true, reconnecting);
                        break;
                    case RECONNECTING:
                        reconnecting = true;
                        uiCallbacks.showConnecting( false, reconnecting);
                        break;
                    case READY:
                        // The ready control is enabled only while the printer has never been
                        // ready.
                        uiCallbacks.setReadyEnabled( !printerReady);
                        uiCallbacks.showReady();
                        // Asks for the connection state, whose reply goes to
                        // handleConnectionResponse; then a queued job, if there is one, is sent
                        // now that the link is READY.
                        sendStatusRequest();
                        setPendingJob(pendingJob);
                        break;
                    case DISCONNECTED:
                        // A restart requested by markRestartPending reconnects here instead of
                        // showing the disconnected UI.
                        if (restartRequested) {
                            restartRequested = false;
                            onReset();
                            break;
                        }
                        uiCallbacks.setDisconnectedEnabled(!printerReady);
                        break;
                    case ERROR:
                        if (!printerReady){
                            uiCallbacks.setDisconnectedEnabled(true);
                        }
                        break;
                    default:
                        break;
                }
        });
    }

    /**
     * A null job is ignored. Outside READY the job is kept and onReset tries to reach READY, where
     * onPrinterState sends it; a second call before then replaces the first job.
     */
    public void setPendingJob(Collection2 job){
        if (job == null) return;
        if (connectionState == SignalingClient.ConnectionState.READY) {
            pendingJob = null;
            handleEvent(OctoRequests.sendFileInfo(job, FileInfo.FileOrigin.LOCAL));
            if (activity2 != null) {
                activity2.runOnUiThread(() -> uiCallbacks.showPendingJob());
            }
        } else {
            pendingJob = job;
            onReset();
        }
    }

    @Override
    public void onConnectionStatus(PrinterConnection.ConnectionStatus status) {
        // OPERATIONAL and PRINTING count as connected. CLOSED reports a failed connection with
        // error printer_not_connected. Other statuses change nothing.
        if (activity2 == null || status == null) return;
        activity2.runOnUiThread( () -> {
            switch (status){
                case OPERATIONAL:
                case PRINTING:
                    printerReady = true;
                    new MetricsApi(activity2).sendPrinterConnection(true, null);
                    requestPrinterState();
                    break;
                case CLOSED:
                    JsonObject params = new JsonObject();
                    params.addProperty("error", "printer_not_connected");
                    new MetricsApi( activity2).sendPrinterConnection( false, params);
                    uiCallbacks.setOfflineEnabled(true);
                    break;
            }
        });
    }

    @Override
    public void onPrinterStateChanged(PrinterState state) {
        if (activity2 == null || state == null) return;
        activity2.runOnUiThread( () -> {
            switch (state){
                case OPERATIONAL:
                    uiCallbacks.showOperational();
                    break;
                case STARTING:
                    uiCallbacks.showStarting();
                    break;
                case PRINTING:
                    uiCallbacks.showPrinting();
                    break;
                case PAUSING:
                    uiCallbacks.showPausing();
                    break;
                case PAUSED:
                    uiCallbacks.showPaused();
                    break;
                case CANCELLING:
                    uiCallbacks.showCancelling();
                    break;
                case OFFLINE:
                    uiCallbacks.setOfflineEnabled(true);
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * The base class first reports DISCONNECTED; then, on the main thread, the UI shows the
     * disconnected state and the session is stopped.
     */
    @Override
    public void onSlaveDisconnected() {
        super.onSlaveDisconnected();
        if (activity2 == null) return;
        activity2.runOnUiThread( () -> {
            uiCallbacks.setDisconnectedEnabled(true);
            onStop();
        });
    }

    @Override
    public void listFiles(String path, boolean recursive){
        handleEvent( OctoRequests.listFiles( path, recursive));
    }

    /**
     * Without a parent folder, the new folder goes to the LOCAL origin with no path.
     */
    @Override
    public void createFolder(String name, FileInfo parent){
        if (parent != null){
            handleEvent( OctoRequests.createFolder( parent.origin, parent.path, name));
        } else {
            handleEvent( OctoRequests.createFolder( FileInfo.FileOrigin.LOCAL, null, name));
        }
    }

    @Override
    public void deleteFile(FileInfo info){
        handleEvent( OctoRequests.deleteFile( info.origin, info.path));
    }

    @Override
    public void selectFile(FileInfo info){
        handleEvent( OctoRequests.selectFile( info.origin, info.path, false));
    }

    @Override
    public void setFeedRate(int percent){
        handleEvent( OctoRequests.setFeedrate( percent));
    }

    @Override
    public void extrude(float distance){
        handleEvent( OctoRequests.extrudeFilament( distance));
    }

    @Override
    public void setChamberTarget(float value){
        handleEvent( OctoRequests.setChamberTarget( value));
    }

    @Override
    public void onReceive(JSONObject data){
        handleMessage( data);
    }

    /**
     * The whole message is read back into an ApiRequest, and its api field chooses the handler.
     * LOGIN, PRINTER_SD and TIMELAPSE have no case and are ignored, as are messages Gson cannot
     * parse.
     */
    private void handleMessage(JSONObject data) {
        try {
            Gson gson = new Gson();
            ApiRequest request = gson.fromJson(data.toString(), ApiRequest.class);
            switch (request.api){
                case CONNECTION:
                    handleConnectionResponse( request);
                    break;
                case JOB:
                    handleJobResponse( request);
                    break;
                case PRINTER:
                    handleStateResponse( request);
                    break;
                case PRINTER_BED:
                    handleBedResponse( request);
                    break;
                case PRINTER_CHAMBER:
                    handleChamberResponse( request);
                    break;
                case PRINTER_COMMAND:
                    // M106 commands also report through dispatchFanSpeedResult. Every POST command
                    // reports through dispatchCommandResult.
                    if (request.method == ApiRequest.HttpMethod.POST && request.getParams().has("command")){
                        // The match is by substring, so M106 S127 counts as a fan command.
                        String command = request.getParams().get("command").getAsString();
                        if (command.contains("M106")){
                            dispatchFanSpeedResult( request.statusCode == 200);
                        }
                        dispatchCommandResult( request.statusCode == 200);
                    }
                    break;
                case PRINTER_PROFILE:
                    handleProfileResponse( request);
                    break;
                case PRINTER_HEAD:
                    handleHeadResponse( request);
                    break;
                case PRINTER_TOOL:
                    handleToolResponse( request);
                    break;
                case FILES:
                    handleFilesResponse( request);
                    break;
            }
        } catch (JsonSyntaxException jsonException){
            String reason = jsonException.toString();
        }
    }

    /**
     * POST replies are told apart by their parameters: file_id means an upload, foldername means a
     * new folder, and anything else means a file selection. Here and in every handler below, only
     * status 200 counts as success, so 204 reports failure.
     */
    private void handleFilesResponse(ApiRequest request) {
        if (request.method == ApiRequest.HttpMethod.POST) {
            if (request.getParams().has("file_id")) {
                dispatchUploadResult( request.statusCode == 200);
            } else if (request.getParams().has("foldername")) {
                dispatchCreateFolderResult( request.statusCode == 200);
            } else {
                dispatchSelectFileResult( request.statusCode == 200);
            }
        } else if (request.method == ApiRequest.HttpMethod.GET) {
            // A GET without a response body gives no callback, and a non-200 GET reports failure
            // with no list.
            if (request.response != null) {
                if (request.statusCode != 200){
                    dispatchFilesList( false, null);
                    return;
                }
                ArrayList<FileInfo> items = new ArrayList<>();
                GsonBuilder builder = new GsonBuilder();
                builder.excludeFieldsWithoutExposeAnnotation();
                Gson gson = builder.create( );
                // The top-level listing is parsed with a Gson that keeps only the @Expose fields
                // of FileList. Any other url, such as one with an appended folder path, is read
                // from the children array of the folder entry. A folder without children gives an
                // empty list.
                if (request.url.equals( "/api/files")) { //Get all files and folders on a particular directory
                    FileList files = gson.fromJson( request.response, FileList.class);
                    if (files != null) {
                        items = files.files;
                    }
                } else {
                    // Handle subdirectory objects
                    if (request.response.has("children")) {
                        String subfiles = request.response.get("children").getAsJsonArray().toString();
                        items = ApiClient.fromJsonList( subfiles, FileInfo[].class);
                    }
                }
                dispatchFilesList( true, items);
            }
        } else if (request.method == ApiRequest.HttpMethod.DELETE) {
            if (request.statusCode != 200) {
                dispatchDeleteFileResult( false);
            } else {
                dispatchDeleteFileResult( true);
            }
        }
    }

    /**
     * Maps the command parameter of a job POST to its result callback; other commands and methods
     * give no callback.
     */
    private void handleJobResponse(ApiRequest request) {
        if (request.method == ApiRequest.HttpMethod.POST && request.getParams().has("command")){
            String command = request.getParams().get("command").getAsString();
            switch (command){
                case "restart":
                    dispatchRestartResult( request.statusCode == 200);
                    break;
                case "cancel":
                    dispatchCancelResult( request.statusCode == 200);
                    break;
                case "pause":
                    dispatchPauseResult( request.statusCode == 200);
                    break;
                case "start":
                    dispatchStartResult( request.statusCode == 200);
                    break;
            }
        }
    }

    private void handleChamberResponse(ApiRequest request) {
        if (request.method == ApiRequest.HttpMethod.POST && request.getParams().has("command")){
            String command = request.getParams().get("command").getAsString();
            switch (command){
                case "target":
                    dispatchChamberTargetResult( request.statusCode == 200);
                    break;
            }
        }
    }

    private void handleBedResponse(ApiRequest request) {
        if (request.method == ApiRequest.HttpMethod.POST && request.getParams().has("command")){
            String command = request.getParams().get("command").getAsString();
            switch (command){
                case "target":
                    dispatchBedTargetResult( request.statusCode == 200);
                    break;
            }
        }
    }

    private void requestPrinterProfiles(){
        handleEvent( OctoRequests.getPrinterProfile());
    }

    public void sendStatusRequest(){
        handleEvent( OctoRequests.getConnectionState());
    }

    public void requestPrinterState(){
        handleEvent( OctoRequests.getPrintHistory( false, 1));
    }

    public void startJob(){
        handleEvent( OctoRequests.startJob());
    }

    public void togglePause(){
        handleEvent( OctoRequests.togglePause());
    }

    public void cancelJob(){
        handleEvent( OctoRequests.cancelJob());
    }

    private void createPrinterProfile(){
        handleEvent( OctoRequests.createPrinterProfile( status.toPrintConfig()));
    }

    private void updatePrinterProfile(){
        handleEvent( OctoRequests.updatePrinterProfile( status.toPrintConfig()));
    }

    /**
     * A successful connect POST reports OPERATIONAL and a successful disconnect reports CLOSED,
     * while failed ones report nothing. A GET reports the printer's current state. When that state
     * is CLOSED, the GET also requests the printer profiles, whose reply goes to
     * handleProfileResponse.
     */
    private void handleConnectionResponse(ApiRequest request){
        switch (request.method){
            case POST:
                if (request.getParams().has("command")){
                    String command = request.getParams().get("command").getAsString();
                    if (command.equals("connect")) {
                        if (request.statusCode == 200) {
                            dispatchConnectionStatus(PrinterConnection.ConnectionStatus.OPERATIONAL);
                        }
                    } else if (command.equals("disconnect")){
                        if (request.statusCode == 200){
                            dispatchConnectionStatus( PrinterConnection.ConnectionStatus.CLOSED);
                        }
                    }
                }
                break;
            case GET:
                if (request.statusCode == 200){
                    Gson builder = new Gson();
                    PrinterConnection connection = builder.fromJson( request.response, PrinterConnection.class);
                    if (connection.current.state == PrinterConnection.ConnectionStatus.CLOSED){
                        requestPrinterProfiles( );
                    }
                    dispatchConnectionStatus( connection.current.state);
                }
                break;
        }
    }

    /**
     * Updates the profile when the profiles object already has a key equal to status.id, and
     * creates it otherwise. Non-GET or non-200 replies are ignored.
     */
    private void handleProfileResponse(ApiRequest request){
        if (request.method == ApiRequest.HttpMethod.GET && request.statusCode == 200){
            Gson builder = new Gson();
            JsonObject response = (JsonObject) builder.fromJson( request.response, JsonElement.class);
            if (response.get("profiles").getAsJsonObject().has(status.id)){
                updatePrinterProfile();
            } else {
                createPrinterProfile();
            }
        }
    }

    /**
     * The text is taken with toString, so it stays a quoted JSON string such as "Printing" that
     * Gson maps to a PrinterState constant. Text that matches no constant yields null, and nothing
     * is dispatched.
     */
    public void handleStateResponse(ApiRequest request){
        if (request.method == ApiRequest.HttpMethod.GET && request.statusCode == 200) {
            if (request.response != null && request.response.has( "state") && request.response.get("state").getAsJsonObject().has("text")) {
                Gson builder = new Gson();
                String jsonValue = request.response.get("state").getAsJsonObject().get("text").toString();
                PrinterState printerState = builder.fromJson( jsonValue, PrinterState.class);
                if (printerState != null) {
                    dispatchPrinterState( printerState);
                }
            }
        }
    }

    /**
     * The port, baud rate and autoconnect flag come from printerInfo, the OCTOPRINT connection
     * resolved in the constructor.
     */
    public void connectPrinter(Printer2 status){
        handleEvent( OctoRequests.connectPrinter( printerInfo.userPrinterId, printerInfo.serialPort,
                printerInfo.baudrate, printerInfo.autoconnect));
    }

    private void handleHeadResponse(ApiRequest request){
        if (request.method == ApiRequest.HttpMethod.POST && request.getParams().has("command")) {
            String command = request.getParams().get("command").getAsString();
            switch (command) {
                case "home":
                    dispatchHomeResult( request.statusCode == 200);
                    break;
                case "jog":
                    dispatchJogResult( request.statusCode == 200);
                    break;
                case "feedrate":
                    dispatchFeedRateResult( request.statusCode == 200);
                    break;
            }
        }
    }

    private void handleToolResponse(ApiRequest request){
        if (request.method == ApiRequest.HttpMethod.POST && request.getParams().has("command")) {
            String command = request.getParams().get("command").getAsString();
            switch (command) {
                case "target":
                    dispatchToolTargetResult(request.statusCode == 200);
                    break;
                case "extrude":
                    // A negative amount, e.g. -5, counts as a retract, while a missing amount
                    // counts as 0 and reports as an extrude. The select reply gives no callback.
                    int value = request.getParams().has("amount") ? request.getParams().get("amount").getAsInt() : 0;
                    if (value < 0){
                        dispatchRetractResult( request.statusCode == 200);
                    } else {
                        dispatchExtrudeResult( request.statusCode == 200);
                    }
                    break;
                case "flowrate":
                    dispatchFlowRateResult(request.statusCode == 200);
                    break;
                case "select":
                    break;
            }
        }
    }

    /**
     * Stores a single set of callbacks; a later call replaces the earlier one.
     */
    public void addProgressListener(UiCallbacks callbacks){
        uiCallbacks = callbacks;
    }
}
