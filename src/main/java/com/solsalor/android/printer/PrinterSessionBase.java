package com.solsalor.android.printer;

import com.solsalor.android.model.printer.FileInfo;
import com.solsalor.android.model.printer.PrinterConnection;
import com.solsalor.android.model.printer.PrinterState;
import com.solsalor.android.signaling.SignalingClient.ConnectionState;

import java.util.ArrayList;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

abstract public class PrinterSessionBase {

    // Defines the connection mode used by the session.
    public enum ConnectionMode {
        OCTOPRINT_REMOTE("Octoprint"),
        SOLSALOR_LOCAL("Serial octoprintPort"),
        SOLSALOR_REMOTE("Cloud");

        private String title;

        private ConnectionMode(String title) {
            this.title = title;
        }
    }

    // The connection mode of this printer session.
    public ConnectionMode mode;

    // Constructor to initialize the printer session with a specific connection mode.
    public PrinterSessionBase(ConnectionMode connectionMode) {
        // mode is public and not final, so it can be reassigned after construction. Nothing here
        // checks it for null.
        this.mode = connectionMode;
    }

    // Abstract method to attach a local renderer for displaying video feeds in the session.
    abstract public void attachRenderer(SurfaceViewRenderer prev, RendererCommon.RendererEvents renderer);

    /**
     * From PrinterSession, the three time callbacks receive milliseconds. onJobFileName may
     * receive null when no file name is known. onChamberTemperature receives -1, -1 when a
     * chamber reading is missing.
     */
    public interface ProgressListener {
        void onProgress(double progress);
        void onElapsedTime(long elapsedTime);
        void onEstimatedTime(long estimatedTime);
        void onTimeLeft(long timeLeft);
        void onToolTemperature(int tool, float actual, float target);
        void onBedTemperature(float actual, float target);
        void onChamberTemperature(float actual, float target);
        void onFanSpeed(int percent);
        void onJobFileName(String name);
        void onCurrentZ(float z);
        void onLogLine(String line);
    }
    public interface StatusListener {
        void onPauseResult(boolean success);
        void onCreateFolderResult(boolean success);
        void onBedTargetResult(boolean success);
        void onRestartResult(boolean success);
        void onStartResult(boolean success);
        void onCancelResult(boolean success);
        void onJogResult(boolean success);
        void onHomeResult(boolean success);
        void onChamberTargetResult(boolean success);
        void onUploadResult(boolean success);
        void onFanSpeedResult(boolean success);
        void onCommandResult(boolean success);
        void onToolTargetResult(boolean success);
        void onFeedRateResult(boolean success);
        void onFileSelected(String name);
        void onDeleteFileResult(boolean success);
        void onExtrudeResult(boolean success);
        void onSelectFileResult(boolean success);
        void onFlowRateResult(boolean success);
        void onFilesChanged();
        void onRetractResult(boolean success);

        void onFilesStatus(boolean refreshing, ArrayList<FileInfo> files);

    }
    /**
     * Callbacks are invoked synchronously by the dispatch methods, on the calling thread.
     */
    public interface EventListener {

        void onPrinterState(ConnectionState state);
        void onPrinterStateChanged(PrinterState state);
        void onConnectionStatus(PrinterConnection.ConnectionStatus status);

    }
}
