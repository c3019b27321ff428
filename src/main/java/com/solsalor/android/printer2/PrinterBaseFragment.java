/*
 * Base page for the printer screens: it listens to a PrinterSession for progress, status and event
 * callbacks and answers each with an empty handler, so subclasses override only the ones they
 * display. The session arrives either through setController, which registers all three listener
 * kinds, or lazily through getController, which takes it from the hosting PrinterControlActivity
 * on first use and registers only the progress listener. Subclasses call getController before each
 * command and must handle a null result.
 */
package com.solsalor.android.printer2;

import com.solsalor.android.activities.PrinterControlActivity;
import com.solsalor.android.printer.PrinterSession;
import com.solsalor.android.printer.PrinterSessionBase.EventListener;
import com.solsalor.android.printer.PrinterSessionBase.ProgressListener;
import com.solsalor.android.printer.PrinterSessionBase.StatusListener;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.model.printer.FileInfo;
import com.solsalor.android.model.printer.PrinterConnection;
import com.solsalor.android.model.printer.PrinterState;
import com.solsalor.android.signaling.SignalingClient;

import java.util.ArrayList;

public class PrinterBaseFragment extends ParentFragment implements ProgressListener, StatusListener, EventListener {
    /**
     * Null until setController runs or getController finds a session on the host activity; nothing
     * in this class clears it again.
     */
    private PrinterSession printerController;

    /**
     * The argument must be non-null, since the three add calls go through the stored field.
     * Registering all three listener kinds is what makes the status and event handlers below fire
     * for this page.
     */
    public void setController(PrinterSession controller) {
        this.printerController = controller;
        this.printerController.addEventListener(this);
        this.printerController.addProgressListener(this);
        this.printerController.addStatusListener(this);
    }

    /**
     * Called with the host's printer when the page is created; pages that show printer data
     * override it.
     */
    public void onPrinterChanged(com.solsalor.android.model.Printer2 printer) {
    }

    /**
     * Yields null when the page is detached or the host is some other activity.
     */
    public PrinterControlActivity getPrinterActivity() {
        return getActivity() instanceof PrinterControlActivity ? (PrinterControlActivity) getActivity() : null;
    }

    /**
     * Looks the session up only while the field is null and the page is attached, and that lookup
     * adds just the progress listener. The result can still be null, for example before the host
     * has a session, so callers test it each time.
     */
    public PrinterSession getController() {
        if (printerController == null && getActivity() != null) {
            printerController = getPrinterActivity().printController;
            if (printerController != null)
                printerController.addProgressListener(this);
        }
        return printerController;
    }


    /**
     * Every handler from here down is empty; a page overrides only the callbacks it shows, and the
     * rest are ignored.
     */
    @Override
    public void onProgress(double progress) {

    }

    @Override
    public void onPrinterStateChanged(PrinterState state) {

    }

    @Override
    public void onConnectionStatus(PrinterConnection.ConnectionStatus status) {

    }

    @Override
    public void onCurrentZ(float z) {

    }

    @Override
    public void onLogLine(String line) {

    }

    @Override
    public void onPrinterState(SignalingClient.ConnectionState state) {

    }

    @Override
    public void onJobFileName(String name) {

    }

    @Override
    public void onDeleteFileResult(boolean success) {

    }

    @Override
    public void onExtrudeResult(boolean success) {

    }

    @Override
    public void onFilesStatus(boolean isOk, ArrayList<FileInfo> files) {

    }

    @Override
    public void onFanSpeed(int percent) {

    }

    @Override
    public void onBedTemperature(float actual, float target) {

    }

    @Override
    public void onFileSelected(String name) {

    }

    @Override
    public void onUploadResult(boolean success) {

    }

    @Override
    public void onChamberTemperature(float actual, float target) {

    }

    @Override
    public void onFilesChanged() {

    }

    /**
     * tool is the extruder index the reading belongs to; like the bed and chamber readings, it
     * comes as an actual and target pair.
     */
    @Override
    public void onToolTemperature(int tool, float actual, float target) {

    }

    @Override
    public void onEstimatedTime(long time) {

    }

    @Override
    public void onFlowRateResult(boolean success) {

    }

    @Override
    public void onTimeLeft(long time) {

    }

    @Override
    public void onElapsedTime(long time) {

    }

    @Override
    public void onHomeResult(boolean success) {

    }

    @Override
    public void onCreateFolderResult(boolean success) {

    }

    @Override
    public void onPauseResult(boolean success) {

    }

    @Override
    public void onCancelResult(boolean success) {

    }

    @Override
    public void onStartResult(boolean success) {

    }

    @Override
    public void onRestartResult(boolean success) {

    }

    /**
     * These Result callbacks report whether a command sent through the session succeeded; none of
     * them does anything at this level.
     */
    @Override
    public void onChamberTargetResult(boolean success) {
    }

    @Override
    public void onCommandResult(boolean success) {
    }

    @Override
    public void onFanSpeedResult(boolean success) {
    }

    @Override
    public void onJogResult(boolean success) {
    }

    @Override
    public void onSelectFileResult(boolean success) {
    }

    @Override
    public void onFeedRateResult(boolean success) {
    }

    @Override
    public void onBedTargetResult(boolean success) {
    }

    @Override
    public void onToolTargetResult(boolean success) {
    }

    @Override
    public void onRetractResult(boolean success) {
    }


}
