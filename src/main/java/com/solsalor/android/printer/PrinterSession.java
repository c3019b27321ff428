/*
 * Turns JSON messages from a printer connection into listener callbacks, and relays operation
 * results that callers pass to it. handleMessage parses each message and routes a status object to
 * handleStatusUpdate or an event to handleEvent. Both compare incoming values with cached fields
 * such as printState, temperatures, times, completion, Z height and job file name, and they
 * dispatch only what changed, so listeners mostly see changes rather than every sample. Each
 * dispatch method loops over one of three public listener lists. The command methods near the end
 * throw NullPointerException.
 */
package com.solsalor.android.printer;

import com.google.gson.Gson;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import com.solsalor.android.model.Connection;
import com.solsalor.android.model.Printer2;
import com.solsalor.android.model.printer.FileInfo;
import com.solsalor.android.model.printer.PrinterConnection;
import com.solsalor.android.model.printer.PrinterEvent;
import com.solsalor.android.model.printer.PrinterState;
import com.solsalor.android.model.printer.PrinterStatus;
import com.solsalor.android.model.printer.TemperatureSample;
import com.solsalor.android.signaling.SignalingClient.ConnectionState;

import java.util.ArrayList;
import java.util.HashMap;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/**
 * PrinterSession: parses printer status messages and dispatches the resulting updates
 * to the registered listeners.
 */
public class PrinterSession extends PrinterSessionBase {

    // Listeners
    public ArrayList<EventListener> eventListeners = new ArrayList<>();
    /**
     * statusListeners receive operation results and file notifications, and progressListeners
     * receive telemetry from handleStatusUpdate. The lists are public, so callers can change them
     * directly as well as through the add methods.
     */
    public ArrayList<StatusListener> statusListeners = new ArrayList<>();
    public ArrayList<ProgressListener> progressListeners = new ArrayList<>();

    // Model
    public Connection printerInfo;
    public Printer2 status;
    /**
     * printState starts as OFFLINE and is shared by handleStatusUpdate and handleEvent. Either one
     * dispatches only when the value changes, and log forwarding checks it.
     */
    public PrinterState printState = PrinterState.OFFLINE;

    //Progress
    private double progress;
    /**
     * These cache the last values forwarded. elapsedSeconds, remainingSeconds and lastPrintTime
     * keep the raw values from the status, while the dispatch calls pass those values times 1000.
     */
    private long elapsedSeconds;
    private long remainingSeconds;
    /**
     * An empty string means no job file is known; it is reset whenever a status lacks a file name.
     */
    private String currentFile = "";
    private float currentZ;
    private float tool1Temp;
    private float tool1Target;
    private float tool0Temp;
    private float tool0Target;
    private float bedTemp,bedTarget;
    private float chamberTemp,chamberTarget;
    private long lastPrintTime;

    /**
     * The mode is only passed up to PrinterSessionBase, which stores it in its public mode field.
     */
    public PrinterSession(ConnectionMode mode) {
        super(mode);
    }

    /**
     * ArrayList.add does not check for duplicates, so a listener added twice receives each
     * callback twice.
     */
    public void addEventListener(EventListener listener) {
        eventListeners.add(listener);
    }

    /**
     * Each dispatch method calls one callback on every registered listener in the order they were
     * added. The boolean is passed on exactly as the caller gives it.
     */
    public void dispatchDeleteFileResult(boolean value){
        for(StatusListener listener : statusListeners)
            listener.onDeleteFileResult(value);
    }

    /**
     * This forwards the signaling ConnectionState to onPrinterState. It is separate from
     * dispatchPrinterState, which carries a PrinterState to onPrinterStateChanged.
     */
    public void dispatchMessage(ConnectionState state){
        for(EventListener listener : eventListeners)
            listener.onPrinterState(state);
    }

    public void dispatchUploadResult(boolean value){
        for(StatusListener listener : statusListeners)
            listener.onUploadResult(value);
    }

    public void dispatchCreateFolderResult(boolean value){
        for(StatusListener listener : statusListeners)
            listener.onCreateFolderResult(value);
    }

    public void dispatchPauseResult(boolean value){
        for(StatusListener listener : statusListeners)
            listener.onPauseResult(value);
    }

    public void dispatchRestartResult(boolean value){
        for(StatusListener listener : statusListeners)
            listener.onRestartResult(value);
    }

    public void dispatchStartResult(boolean value){
        for(StatusListener listener : statusListeners)
            listener.onStartResult(value);
    }

    public void dispatchCancelResult(boolean value){
        for(StatusListener listener : statusListeners)
            listener.onCancelResult(value);
    }

    public void dispatchBedTargetResult(boolean value){
        for(StatusListener listener : statusListeners)
            listener.onBedTargetResult(value);
    }

    public void dispatchChamberTargetResult(boolean value){
        for(StatusListener listener : statusListeners)
            listener.onChamberTargetResult(value);
    }

    public void dispatchCommandResult(boolean value){
        for(StatusListener listener : statusListeners)
            listener.onCommandResult(value);
    }

    public void dispatchFanSpeedResult(boolean value){
        for(StatusListener listener : statusListeners)
            listener.onFanSpeedResult(value);
    }

    public void dispatchJogResult(boolean value){
        for(StatusListener listener : statusListeners)
            listener.onJogResult(value);
    }

    public void dispatchHomeResult(boolean value){
        for(StatusListener listener : statusListeners)
            listener.onHomeResult(value);
    }

    public void dispatchFeedRateResult(boolean value){
        for(StatusListener listener : statusListeners)
            listener.onFeedRateResult(value);
    }

    public void dispatchExtrudeResult(boolean value){
        for(StatusListener listener : statusListeners)
            listener.onExtrudeResult(value);
    }

    public void dispatchToolTargetResult(boolean value){
        for(StatusListener listener : statusListeners)
            listener.onToolTargetResult(value);
    }

    public void dispatchRetractResult(boolean value){
        for(StatusListener listener : statusListeners)
            listener.onRetractResult(value);
    }

    public void dispatchFlowRateResult(boolean value){
        for(StatusListener listener : statusListeners)
            listener.onFlowRateResult(value);
    }

    public void addStatusListener(StatusListener listener) {
        statusListeners.add(listener);
    }

    public void addProgressListener(ProgressListener listener) {
        progressListeners.add(listener);
    }

    public void dispatchConnectionStatus(PrinterConnection.ConnectionStatus status){
        for(EventListener listener : eventListeners)
            listener.onConnectionStatus(status);
    }

    public void dispatchSelectFileResult(boolean value){
        for(StatusListener listener : statusListeners)
            listener.onSelectFileResult(value);
    }

    public void dispatchFilesChanged(){
        for(StatusListener listener : statusListeners)
            listener.onFilesChanged();
    }

    public void dispatchFileSelected(String name){
        for(StatusListener listener : statusListeners)
            listener.onFileSelected(name);
    }

    /**
     * Both handleStatusUpdate and handleEvent call this, only after printState has been changed.
     */
    public void dispatchPrinterState(PrinterState state){
        for(EventListener listener : eventListeners)
            listener.onPrinterStateChanged(state);
    }

    public void dispatchLogLine(String line){
        for(ProgressListener listener : progressListeners)
            listener.onLogLine(line);
    }
    public void dispatchJobFileName(String name){
        for(ProgressListener listener : progressListeners)
            listener.onJobFileName(name);
    }

    public void dispatchTimeLeft(long time){
        for(ProgressListener listener : progressListeners)
            listener.onTimeLeft(time);
    }

    public void dispatchEstimatedTime(long time){
        for(ProgressListener listener : progressListeners)
            listener.onEstimatedTime(time);
    }

    public void dispatchElapsedTime(long time){
        for(ProgressListener listener : progressListeners)
            listener.onElapsedTime(time);
    }

    public void dispatchCompletion(double progress){
        for(ProgressListener listener : progressListeners)
            listener.onProgress(progress);
    }

    public void dispatchChamberTemperature(float actual, float target){
        for(ProgressListener listener : progressListeners)
            listener.onChamberTemperature(actual, target);
    }

    public void dispatchCurrentZ(float z){
        for(ProgressListener listener : progressListeners)
            listener.onCurrentZ(z);
    }

    public void dispatchToolTemperature(int tool, float actual, float target){
        for(ProgressListener listener : progressListeners)
            listener.onToolTemperature(tool, actual, target);
    }

    public void dispatchBedTemperature(float actual, float target){
        for(ProgressListener listener : progressListeners)
            listener.onBedTemperature(actual, target);
    }

    public void dispatchFanSpeed(int percent){
        for(ProgressListener listener : progressListeners)
            listener.onFanSpeed(percent);
    }
    /**
     * The status argument reaches listeners as the refreshing parameter of onFilesStatus.
     */
    public void dispatchFilesList(boolean status, ArrayList<FileInfo> files){
        for(StatusListener listener : statusListeners)
            listener.onFilesStatus(status,files);
    }

    /**
     * onReset, onStop and onEnabledChanged have empty bodies here and change no state.
     */
    public void onReset() {
    }

    public void onStop() {
    }

    public void onEnabledChanged(boolean enabled) {
    }

    /**
     * The abstract base method is met with an empty body, so no renderer is attached by this
     * class.
     */
    @Override
    public void attachRenderer(SurfaceViewRenderer localRenderer, RendererCommon.RendererEvents rendererEvents) {
    }

    // The operations below are not implemented in this class and throw when called.
    public void setToolTargets(HashMap<Integer, Float> targets) {
        // throw null raises a NullPointerException, so callers of these methods see that exception
        // type.
        throw null;
    }

    public void createFolder(String name, FileInfo parent) {
        throw null;
    }

    public void listFiles(String path, boolean recursive) {
        throw null;
    }

    public void selectFile(FileInfo file) {
        throw null;
    }

    public void deleteFile(FileInfo file) {
        throw null;
    }

    public void homeAxes(boolean x, boolean y, boolean z) {
        throw null;
    }

    public void setBedTarget(float value) {
        throw null;
    }

    public void setFeedRate(int percent) {
        throw null;
    }

    public void retractFilament(int tool, float distance) {
        throw null;
    }

    public void jog(float x, float y, float z) {
        throw null;
    }

    public void extrudeFilament(int tool, float distance) {
        throw null;
    }

    public void setFlowRate(int tool, int percent) {
        throw null;
    }

    public void extrude(float distance) {
        throw null;
    }

    public void setChamberTarget(float value) {
        throw null;
    }

    public void setFanSpeed(float percent) {
        throw null;
    }

    public void sendCommand(String text) {
        throw null;
    }

    /**
     * Steps run in a fixed order: state, then temperatures, job file and estimate, progress times
     * and completion, Z height, and finally log lines. Because of this order, the log check uses a
     * printState already updated by this same status.
     */
    private void handleStatusUpdate(PrinterStatus status) {
        // Update printer state
        if (status.state != null && status.state.text != null && status.state.text != printState) {
            printState = status.state.text;
            dispatchPrinterState(printState);
        }

        // Update temperature and position
        if (status.temps != null && status.temps.size() > 0) {
            // Only the first temperature sample is read; any later entries in the list are
            // ignored.
            TemperatureSample sample = status.temps.get(0);
            if (sample != null) {
                // Any exception in this block stops the remaining temperature checks, but the job,
                // progress and log updates below still run.
                try {if (sample.bed != null && (sample.bed.actual != bedTemp || sample.bed.target != bedTarget)) {
                    bedTemp = sample.bed.actual;
                    bedTarget = sample.bed.target;
                    dispatchBedTemperature(sample.bed.actual, sample.bed.target);
                }

                if (sample.chamber != null) {
                    // The chamber cache is not updated in this branch, so -1, -1 is dispatched
                    // again on every status whose chamber reading is null.
                    if (sample.chamber.actual == null) {
                        dispatchChamberTemperature(-1f, -1f);
                    } else if (sample.chamber.actual != chamberTemp || sample.chamber.target != chamberTarget) {
                        chamberTemp = sample.chamber.actual;
                        chamberTarget = sample.chamber.target;
                        dispatchChamberTemperature(sample.chamber.actual, sample.chamber.target);
                    }
                }

                // Only tools 0 and 1 are read; the indices passed to listeners are fixed at 0 and
                // 1.
                if (sample.tool0 != null && (sample.tool0.actual != tool0Temp || sample.tool0.target != tool0Target)) {
                    tool0Temp = sample.tool0.actual;
                    tool0Target = sample.tool0.target;
                    dispatchToolTemperature(0, sample.tool0.actual, sample.tool0.target);
                }

                if (sample.tool1 != null && (sample.tool1.actual != tool1Temp || sample.tool1.target != tool1Target)) {
                    tool1Temp = sample.tool1.actual;
                    tool1Target = sample.tool1.target;
                    dispatchToolTemperature(1, sample.tool1.actual, sample.tool1.target);
                } } catch (Exception ex){};
            }
        }

        // Update job progress and file info
        if (status.job != null) {
            // A name that differs from the cached file name becomes currentFile, and listeners
            // receive it once per change.
            if (status.job.file != null && status.job.file.name != null) {
                if (!status.job.file.name.equals(currentFile)) {
                    currentFile = status.job.file.name;
                    dispatchJobFileName(currentFile);
                }
            } else {
                // Listeners get a null title whenever no file name is present. currentFile is
                // cleared here.
                currentFile = "";
                dispatchJobFileName(null);
            }

            // A zero estimate is treated as having no value and is not forwarded. For example, an
            // estimate of 3600 is sent as 3600000.
            if (status.job.estimatedPrintTime != 0 && status.job.estimatedPrintTime != lastPrintTime) {
                lastPrintTime = status.job.estimatedPrintTime;
                dispatchEstimatedTime(status.job.estimatedPrintTime * 1000);
            }
        } else {
            // A status with no job object is handled like a job with no file name. There is no
            // change check here, so listeners receive null again on each such status.
            currentFile = "";
            dispatchJobFileName(null);
        }

        if (status.progress != null) {
            // A zero value is skipped. For example, a printTime of 90 is cached as 90 and sent as
            // 90000.
            if (status.progress.printTime != 0 && status.progress.printTime != elapsedSeconds) {
                elapsedSeconds = status.progress.printTime;
                dispatchElapsedTime(status.progress.printTime * 1000);
            }

            // A zero time left is treated as having no value and is not forwarded, so listeners
            // keep the last nonzero value.
            if (status.progress.printTimeLeft != 0 && status.progress.printTimeLeft != remainingSeconds) {
                remainingSeconds = status.progress.printTimeLeft;
                dispatchTimeLeft(status.progress.printTimeLeft * 1000);
            }

            // Only a rise of more than 0.1 over the last forwarded completion is sent. For
            // example, with 50.0 cached, 50.05 is skipped and 50.2 is sent. A lower value is taken
            // as a new job and resets the cached completion.
            if (status.progress.completion != 0 && status.progress.completion < progress) progress = 0;
            // After a reset, suppose the cached completion is 80 and completion 5 arrives:
            // progress becomes 0, then 5 minus 0 exceeds 0.1, so 5 is cached and sent.
            if (status.progress.completion != 0 && status.progress.completion - progress > 0.1f) {
                progress = status.progress.completion;
                dispatchCompletion(progress);
            }
        }

        // A Z height of exactly zero is never forwarded, and neither is a repeat of the cached
        // height.
        if (status.currentZ != 0 && status.currentZ != currentZ) {
            currentZ = status.currentZ;
            dispatchCurrentZ(currentZ);
        }

        // Forward matching log lines if not printing
        if (printState != PrinterState.PRINTING && status.logs != null && status.logs.size() > 0) {
            // Only lines that contain "Send: M", "Send: G", "Send: N" or "Recv: ok" are forwarded,
            // each at most once, in the order received. Other lines are dropped.
            for (String logLine : status.logs) {
                if (logLine.contains("Send: M")) dispatchLogLine(logLine);
                else if (logLine.contains("Send: G")) dispatchLogLine(logLine);
                else if (logLine.contains("Send: N")) dispatchLogLine(logLine);
                else if (logLine.contains("Recv: ok")) dispatchLogLine(logLine);
            }
        }
    }

    /**
     * Only PrinterStateChanged, UpdatedFiles and FileSelected events are acted on; any other type
     * is ignored.
     */
    private void handleEvent(PrinterEvent event) {
        if (event.type == PrinterEvent.EventType.PrinterStateChanged) {
            // A null state from getPrinterState is ignored, and so is a state equal to the current
            // one.
            PrinterState state = event.getPrinterState();
            if (state != null && state != printState) {
                printState = state;
                dispatchPrinterState(printState);
            }
        } else if (event.type == PrinterEvent.EventType.UpdatedFiles) {
            if (event.payload != null && event.payload.has("type")) {
                // The value under type is read with getAsString, which throws if it is not a
                // primitive. handleMessage catches that and drops the event.
                String fileType = event.payload.get("type").getAsString();
                // Only a file update of type printables triggers onFilesChanged.
                if (fileType.equals("printables")) dispatchFilesChanged();
            }
        } else if (event.type == PrinterEvent.EventType.FileSelected){
            // The selected name is passed on without comparing it to any cached value.
            if (event.payload != null && event.payload.has("name")) {
                dispatchFileSelected(event.payload.get("name").getAsString());
            }
        }
    }

    /**
     * The keys are checked in the order current, history, event, and only the first one that is
     * present and non-null is handled. getAsJsonObject throws if a present value is not a JSON
     * object, and that exception, like a parse error, ends up in the catch below, so the message
     * is dropped.
     */
    public void handleMessage(String msg) {
        // Parse the main JsonObject
        try {
            // A new Gson is created for each parse. A null result means there is nothing to
            // handle, so the method returns early.
            JsonObject wrapper = new Gson().fromJson(msg, JsonObject.class);
            if (wrapper == null) return;

            wrapper.toString();

            // Inspect 'current', 'history' or 'event'
            //Try Current Status
            boolean hasCurrent = wrapper.has("current") && !(wrapper.get("current") instanceof JsonNull) && wrapper.get("current").getAsJsonObject() != null;
            if (hasCurrent) {
                // When both current and history are present, only current is processed, because of
                // the return that follows.
                handleStatusUpdate(new Gson().fromJson(wrapper.get("current"), PrinterStatus.class));
                return;
            }

            //Try History
            boolean hasHistory = wrapper.has("history") && !(wrapper.get("history") instanceof JsonNull) && wrapper.get("history").getAsJsonObject() != null;
            if (hasHistory) {
                // history is parsed into the same PrinterStatus type, so it goes through the same
                // change checks and updates the same caches as current.
                handleStatusUpdate(new Gson().fromJson(wrapper.get("history"), PrinterStatus.class));
                return;
            }

            //Try Event
            boolean hasEvent = wrapper.has("event") && !(wrapper.get("event") instanceof JsonNull) && wrapper.get("event").getAsJsonObject() != null;
            if (hasEvent) {
                // An event whose payload is missing or JSON null is dropped before handleEvent
                // runs, even a PrinterStateChanged event.
                if (wrapper.get("event").getAsJsonObject().has("payload") &&
                        wrapper.get("event").getAsJsonObject().get("payload") != null &&
                        !(wrapper.get("event").getAsJsonObject().get("payload") instanceof JsonNull)) {
                    handleEvent(new Gson().fromJson(wrapper.get("event"), PrinterEvent.class));
                    return;
                }
            }

        } catch (Exception e) {
            e.toString();
        }
    }

}
