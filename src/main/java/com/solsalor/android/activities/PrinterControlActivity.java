/*
 * Shows one printer's live state and lets the user start, pause, resume and cancel prints through
 * an OctoprintRemoteController. onCreate binds the views and calls onRetry, which fetches the
 * printer named by the "printer_id" extra; showPrinter then builds four fragment tabs, checks
 * remaining print time and the connection setup, and creates the controller with this activity as
 * its listener. The controller's show* callbacks switch the button flipper, status text and lock
 * state, while the on*Result callbacks report failures through popups. Fields such as printer,
 * selectedFile, gcode, controlsLocked and progressPopup are shared by all these paths, and the
 * @Subscribe methods update or close the screen when printer events arrive.
 */
package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;


import com.google.android.material.tabs.TabLayout;
import com.solsalor.android.R;
import com.solsalor.android.activities.printer_connection.PrinterConnectionDetailsActivity;
import com.solsalor.android.activities.printer_connection.PrinterConnectionFailsActivity;
import com.solsalor.android.printer.OctoprintRemoteController;
import com.solsalor.android.printer.PrinterSessionBase;
import com.solsalor.android.printer.WebRtcClient;
import com.solsalor.android.printer2.PrinterBaseFragment;
import com.solsalor.android.printer2.PrinterControlFragment;
import com.solsalor.android.printer2.PrinterFilesFragment;
import com.solsalor.android.printer2.PrinterLogFragment;
import com.solsalor.android.printer2.TemperatureFragment;
import com.solsalor.android.search.SearchFragment2;
import com.solsalor.android.helpers.CountHolder;
import com.solsalor.android.helpers.FeedHolder;
import com.solsalor.android.helpers.NameHolder;
import com.solsalor.android.helpers.PostHolder;
import com.solsalor.android.helpers.ThreadHolder;
import com.solsalor.android.model.Collection2;
import com.solsalor.android.model.Connection;
import com.solsalor.android.model.Design;
import com.solsalor.android.model.Printer2;
import com.solsalor.android.model.Publication2;
import com.solsalor.android.model.printer.FileInfo;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.ConfigApi;
import com.solsalor.android.network.api.GcodeRequest;
import com.solsalor.android.network.api.MetricsApi;
import com.solsalor.android.network.api.PrintApi;
import com.solsalor.android.network.api.PrinterApi;
import com.solsalor.android.views.popup.MessagePopup;
import com.solsalor.android.views.popup.PluginVersionPopup;
import com.solsalor.android.views.popup.SingleMessagePopup;
import com.solsalor.android.views.popup.printer.PrinterConnectionPopup;
import com.solsalor.android.views.printer_controls.CameraView;
import com.solsalor.android.views.printer_controls.StatusView;
import com.solsalor.android.views.printer_controls.TimersView;
import com.solsalor.android.wizard.connection.octoprint_remote.WizardConnectionOctoprintRemote;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the status, progress and UI callback target for the controller. The on*Result and
 * reading callbacks wrap their view work in runOnUiThread, while the show* and set*Enabled state
 * callbacks touch views directly.
 */
public class PrinterControlActivity extends ParentActivity implements
        PrinterSessionBase.StatusListener,
        PrinterSessionBase.ProgressListener,
        PopupMenu.OnMenuItemClickListener,
        OctoprintRemoteController.UiCallbacks {

    /**
     * Replaced by showPrinter and by the EventBus handlers. printTimeRemaining is counted in
     * seconds: onPackHoursPurchased multiplies hours by 3600, and startPrintTimer multiplies it by
     * 1000 to get milliseconds.
     */
    public Printer2 printer;
    /**
     * Starts out true, so print, pause and stop clicks show the locked message until a state
     * callback or a tap on the lock icon unlocks them.
     */
    public boolean controlsLocked = true;
    /**
     * Read from the "gcode_id" extra. loadGcode uses it to fetch the file, and startPrint sends
     * it, null included.
     */
    public String gcodeId = null;
    /**
     * Set by setGcodeFile. Once it is non-null, loadGcode does not fetch again.
     * getSelectedFileName shows its title in place of "tmp.gcode".
     */
    public Collection2 gcode;
    public ViewPager pager;
    /**
     * Child 0 is shown for the connection states (connecting, disconnected, offline) and child 1
     * for the job states (operational, starting, printing, pausing, paused, cancelling).
     */
    public ViewFlipper buttonsFlipper;
    
    /**
     * Created once by setupTabs. initController and setControlsLocked walk its pages through
     * getItem.
     */
    public TabPagerAdapter pagerAdapter;
    /**
     * The file name last reported by the controller through onJobFileName or onFileSelected.
     */
    public String selectedFile = null;
    /**
     * Created lazily by initController and kept for the life of the activity. onDestroy resets its
     * session.
     */
    public OctoprintRemoteController printController;
    private ImageView printButton, playButton, stopButton, pauseButton, lockButton, cameraButton, folderButton;
    private LinearLayout connectButton;
    private ProgressBar progressBar;
    private TimersView timersView;
    private StatusView statusViews;
    private CameraView cameraView;
    /**
     * Non-null while a lock-icon blink is running, so a second locked tap during the 8 seconds
     * does not start a second animation or reset timer.
     */
    private Handler lockAnimationHandler = null;
    private TextView statusView, fileNameView;
    /**
     * A single loading popup that many paths reuse. dismissPopup, showError, showToast and
     * showConnectionFailure all close it before showing their own message.
     */
    private MessagePopup progressPopup;
    /**
     * Once set, showConnectionFailure never opens the failure screen again, and nothing in this
     * class resets it.
     */
    private boolean errorShown = false;
    /**
     * True between onPause and onResume. While it is true, connection failures do not open the
     * failure screen.
     */
    private boolean paused2 = false;
    /**
     * Non-null while the print-time countdown is pending. startPrintTimer will not arm a second
     * one, and clearTimeout cancels it and nulls the field.
     */
    private Handler timeoutHandler;

    /**
     * Puts the screen into the connecting state: connection-state buttons shown, connect button
     * hidden, and an optional popup. It uses the printer-connection wording, where showConnecting
     * uses the OctoPrint wording.
     */
    @Override
    public void setReadyEnabled(boolean withPopup) {
        dismissPopup();
        buttonsFlipper.setDisplayedChild(0);
        connectButton.setVisibility(View.INVISIBLE);
        statusView.setText(getString(R.string.connecting));
        if (withPopup) {
            showProgressPopup(getString(R.string.connecting_to_printer_));
        }
    }

    /**
     * after_error chooses between the "reconnecting" and "connecting" status text. The popup text
     * is the same in both cases.
     */
    @Override
    public void showConnecting(boolean withPopup, boolean after_error) {
        dismissPopup();
        buttonsFlipper.setDisplayedChild(0);
        connectButton.setVisibility(View.INVISIBLE);
        statusView.setText(after_error ? getString(R.string.reconnecting_) : getString(R.string.connecting));
        if (withPopup) {
            showProgressPopup(getString(R.string.connecting_to_octoprint_));
        }
    }

    /**
     * Shows the connect button so the user can retry through openPrinterOrPrint. It also cancels
     * the print-time countdown, which the next showReady arms again. showPrinter calls this with
     * false to set the first state with no failure screen.
     */
    @Override
    public void setDisconnectedEnabled(boolean withPopup) {
        dismissPopup();
        buttonsFlipper.setDisplayedChild(0);
        connectButton.setVisibility(View.VISIBLE);
        statusView.setText(getString(R.string.disconnected));
        if (withPopup) {
            showConnectionFailure(false);
        }
        clearTimeout();
    }

    /**
     * Same display as the disconnected state, but any failure screen is opened with retry set to
     * true, and the print-time countdown is left running.
     */
    @Override
    public void setOfflineEnabled(boolean withPopup) {
        dismissPopup();
        buttonsFlipper.setDisplayedChild(0);
        connectButton.setVisibility(View.VISIBLE);
        statusView.setText(getString(R.string.disconnected));
        if (withPopup) {
            showConnectionFailure(true);
        }
    }

    /**
     * Every on*Result callback follows this pattern: the work runs on the UI thread, and only a
     * failure is shown, with the printer title put into the message. A success stays silent unless
     * noted.
     */
    @Override
    public void onRetractResult(boolean success) {
        runOnUiThread(() -> {
            if (!success) {
                showError(String.format(getString(R.string.unable_to_retract_on__s), printer.title));
            }
        });
    }

    /**
     * The timer is armed before the G-code fetch. Because startPrintTimer returns while
     * timeoutHandler is set, repeated ready reports do not restart the countdown.
     */
    @Override
    public void showReady() {
        startPrintTimer();
        loadGcode();
    }

    @Override
    public void onExtrudeResult(boolean success) {
        runOnUiThread(() -> {
            if (!success) {
                showError(String.format(getString(R.string.unable_to_extrude_on__s), printer.title));
            }
        });
    }

    @Override
    public void onBedTargetResult(boolean success) {
        runOnUiThread(() -> {
            if (!success) {
                showError(String.format(getString(R.string.unable_to_set_bed_temperature_on__s), printer.title));
            }
        });
    }

    @Override
    public void onToolTargetResult(boolean success) {
        runOnUiThread(() -> {
            if (!success) {
                showError(String.format(getString(R.string.unable_to_set_extruder_temperature_on__s), printer.title));
            }
        });
    }

    @Override
    public void onFlowRateResult(boolean success) {
        runOnUiThread(() -> {
            if (!success) {
                showError(String.format(getString(R.string.unable_to_set_extruder_flow_rate_on__s), printer.title));
            }
        });
    }

    @Override
    public void onChamberTargetResult(boolean success) {
        runOnUiThread(() -> {
            if (!success) {
                showError(String.format(getString(R.string.unable_to_set_chamber_temperature_on__s), printer.title));
            }
        });
    }

    @Override
    public void onFanSpeedResult(boolean success) {
        runOnUiThread(() -> {
            if (!success) {
                showError(String.format(getString(R.string.unable_to_set_fan_speed_on__s), printer.title));
            }
        });
    }

    @Override
    public void onFeedRateResult(boolean success) {
        runOnUiThread(() -> {
            if (!success) {
                showError(String.format(getString(R.string.unable_to_set_feed_rate_on__s), printer.title));
            }
        });
    }

    @Override
    public void onHomeResult(boolean success) {
        runOnUiThread(() -> {
            if (!success) {
                showError(String.format(getString(R.string.unable_to_home_on__s), printer.title));
            }
        });
    }

    @Override
    public void onJogResult(boolean success) {
        runOnUiThread(() -> {
            if (!success) {
                showError(String.format(getString(R.string.unable_to_move_head_on__s), printer.title));
            }
        });
    }

    /**
     * Unlike the other result callbacks, a success also shows a confirmation popup.
     */
    @Override
    public void onCommandResult(boolean success) {
        runOnUiThread(() -> {
            if (!success) {
                showError(getString(R.string.unable_to_send_command));
            } else {
                showToast(getString(R.string.command_sent));
            }
        });
    }

    /**
     * Passes the remaining-time value straight to the timers view, with no unit conversion here.
     */
    @Override
    public void onTimeLeft(long time) {
        runOnUiThread(() -> timersView.setTimeLeft(time));
    }

    /**
     * While a cancel is pending, every job button is disabled, which also hides it. Controls are
     * unlocked with a toast so the user is not blocked once the job ends.
     */
    @Override
    public void showCancelling() {
        dismissPopup();
        buttonsFlipper.setDisplayedChild(1);
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        setButtonEnabled(playButton, false);
        setButtonEnabled(stopButton, false);
        setButtonEnabled(printButton, false);
        setButtonEnabled(folderButton, false);
        statusView.setText(String.format(getString(R.string.cancelling___s), ""));
        fileNameView.setText(getSelectedFileName() != null ? getSelectedFileName() : "");
        setControlsLocked(false, true);
    }

    /**
     * Only play (resume) and stop stay usable. Print and folder are disabled, so a new file cannot
     * be chosen while a job is paused.
     */
    @Override
    public void showPaused() {
        dismissPopup();
        buttonsFlipper.setDisplayedChild(1);
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
        setButtonEnabled(playButton, true);
        setButtonEnabled(stopButton, true);
        setButtonEnabled(printButton, false);
        setButtonEnabled(folderButton, false);
        statusView.setText(String.format(getString(R.string.paused___s), ""));
        fileNameView.setText(getSelectedFileName() != null ? getSelectedFileName() : "");
        setControlsLocked(false, true);
    }

    /**
     * Locks the controls with a toast, so a started print cannot be changed by a stray tap until
     * the user unlocks it.
     */
    @Override
    public void showPrinting() {
        dismissPopup();
        buttonsFlipper.setDisplayedChild(1);
        pauseButton.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.GONE);
        setButtonEnabled(pauseButton, true);
        setButtonEnabled(stopButton, true);
        setButtonEnabled(printButton, false);
        setButtonEnabled(folderButton, false);
        statusView.setText(String.format(getString(R.string.printing___s), ""));
        fileNameView.setText(getSelectedFileName() != null ? getSelectedFileName() : "");
        // The start time is set to now when printing begins. onElapsedTime moves it back once
        // the elapsed time is known.
        timersView.setStartTime(System.currentTimeMillis());
        setControlsLocked(true, true);
    }

    /**
     * Ignored by this activity.
     */
    @Override
    public void onFilesChanged() {
    }

    /**
     * The idle, connected state. Because setButtonEnabled also sets visibility, the play button
     * set VISIBLE just above is hidden again by the disabled call. onProgress(-1.0) runs at once
     * on the UI thread and hides the percent text, then onProgress(0.0) shows it again, so the
     * final state is a 0 bar with "0.0%". The print button depends on the name check: with a
     * selected file it stays enabled and shows "ready"; without one it is disabled and shows
     * "connected".
     */
    @Override
    public void showOperational() {
        dismissPopup();
        buttonsFlipper.setDisplayedChild(1);
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
        setButtonEnabled(playButton, false);
        setButtonEnabled(stopButton, false);
        setButtonEnabled(printButton, true);
        setButtonEnabled(folderButton, true);
        onProgress(-1.0);

        if (getSelectedFileName() != null) {
            setButtonEnabled(printButton, true);
            statusView.setText(String.format(getString(R.string.ready__s), ""));
            fileNameView.setText(getSelectedFileName() != null ? getSelectedFileName() : "");
        } else {
            setButtonEnabled(printButton, false);
            statusView.setText(getString(R.string.connected));
            fileNameView.setText("");
        }
        timersView.reset();
        onProgress(0.0);
        setControlsLocked(false,false);
    }

    /**
     * Reports a failed cancel with the printer title in the message.
     */
    @Override
    public void onCancelResult(boolean success) {
        runOnUiThread(() -> {
            if (!success) {
                showError(String.format(getString(R.string.unable_to_stop_print_on__s), printer.title));
            }
        });
    }

    /**
     * Waits 1500 ms before showing the upload popup. The Handler binds to the Looper of the
     * calling thread.
     */
    @Override
    public void showPendingJob() {
        new Handler().postDelayed(() -> showProgressPopup(getString(R.string.sending_file_to_octprint_)), 1500);
    }

    /**
     * Locks the controls and hides every job button until the controller reports printing or
     * another state.
     */
    @Override
    public void showStarting() {
        dismissPopup();
        buttonsFlipper.setDisplayedChild(1);
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        setButtonEnabled(playButton, false);
        setButtonEnabled(stopButton, false);
        setButtonEnabled(printButton, false);
        setButtonEnabled(folderButton, false);
        statusView.setText(String.format(getString(R.string.starting___s), ""));
        fileNameView.setText(getSelectedFileName() != null ? getSelectedFileName() : "");
        setControlsLocked(true, true);
    }

    @Override
    public void onCreateFolderResult(boolean success) {
    }

    /**
     * A success here means the print was started from the chosen file, so that is what the
     * confirmation says.
     */
    @Override
    public void onSelectFileResult(boolean success) {
        runOnUiThread(() -> {
            if (!success) {
                showError(getString(R.string.unable_to_upload_file_to_octoprint));
            } else {
                showToast(getString(R.string.file_print_started));
            }
        });
    }

    @Override
    public void onStartResult(boolean success) {
        runOnUiThread(() -> {
            if (!success) {
                showError(String.format(getString(R.string.unable_to_start_print_on__s), printer.title));
            }
        });
    }

    @Override
    public void onRestartResult(boolean success) {
        runOnUiThread(() -> {
            if (!success) {
                showError(String.format(getString(R.string.unable_to_restart_print_on__s), printer.title));
            }
        });
    }

    /**
     * Like showCancelling: every button is hidden while the pause is pending, and controls are
     * unlocked.
     */
    @Override
    public void showPausing() {
        dismissPopup();
        buttonsFlipper.setDisplayedChild(1);
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        setButtonEnabled(playButton, false);
        setButtonEnabled(stopButton, false);
        setButtonEnabled(printButton, false);
        setButtonEnabled(folderButton, false);
        statusView.setText(String.format(getString(R.string.pausing___s), ""));
        fileNameView.setText(getSelectedFileName() != null ? getSelectedFileName() : "");
        setControlsLocked(false, true);
    }

    @Override
    public void onPauseResult(boolean success) {
        runOnUiThread(() -> {
            if (!success) {
                showError(String.format(getString(R.string.unable_to_pause_print_on__s), printer.title));
            }
        });
    }

    /**
     * Passes the fan percentage straight to the status views.
     */
    @Override
    public void onFanSpeed(int percent) {
        runOnUiThread(() -> statusViews.setFanSpeed(percent));
    }

    @Override
    public void onChamberTemperature(float actual, float target) {
        runOnUiThread(() -> {
            // Both values at -1 mean there is no chamber reading.
            if (actual == -1.0f && target == -1.0f) {
                statusViews.setChamberHidden(true);
                return;
            }
            statusViews.setChamberTemp(actual);
            statusViews.setChamberHidden(false);
        });
    }

    @Override
    public void onBedTemperature(float actual, float target) {
        // Only the actual value is shown; the target is not used.
        runOnUiThread(() -> statusViews.setBedTemp(actual));
    }

    /**
     * Covers the hot-end temperature readout.
     */
    @Override
    public void onToolTemperature(int tool, float actual, float target) {
        runOnUiThread(() -> {
            // Tools 0 and 1 both write the single tool readout, so the later report wins. Higher
            // tools and the target are not shown.
            if (tool < 2)
                statusViews.setExtruderTemp(actual);
        });
    }

    /**
     * Updates the Z-position readout.
     */
    @Override
    public void onCurrentZ(float z) {
        runOnUiThread(() -> {
            // z is turned into hundredths of a millimetre by truncation: 0.756 becomes 75.
            statusViews.setZPosition((int)(z*100));
        });
    }

    @Override
    public void onLogLine(String line) {

    }

    @Override
    public void onFilesStatus(boolean detected, ArrayList <FileInfo> files) {

    }

    @Override
    public void onDeleteFileResult(boolean success) {

    }

    /**
     * pos is a percentage. The bar takes it truncated and the text rounds it to one decimal, so
     * 42.87 gives a bar of 42 and "42.9%", using the default locale's decimal mark. -1 hides the
     * text but still sets the bar to -1.
     */
    @Override
    public void onProgress(double pos) {
        runOnUiThread(() -> {
            progressBar.setProgress((int) pos);
            TextView progress = findViewById(R.id.printProgressTextView);
            progress.setText(String.format("%.1f%%", pos));
            progress.setVisibility(pos == -1 ? View.INVISIBLE : View.VISIBLE);
        });
    }

    /**
     * Passes the estimated duration straight to the timers view.
     */
    @Override
    public void onEstimatedTime(long duration) {
        runOnUiThread(() -> timersView.setDuration(duration));
    }

    /**
     * Examples: null to "a.gcode" refreshes; "a.gcode" again does nothing; "a.gcode" to null
     * stores null and refreshes, so showOperational then shows "connected" with no file.
     */
    @Override
    public void onJobFileName(String s) {
        runOnUiThread(() -> {
            // Refresh only when the reported file name differs from the current one.
            if (selectedFile == null ? s != null : !selectedFile.equals(s)) {
                selectedFile = s;
                showOperational();
            }
        });
    }

    /**
     * s is subtracted from currentTimeMillis, so it is taken as milliseconds. For example, s =
     * 60000 sets the start time to one minute before now, which replaces the "now" set by
     * showPrinting.
     */
    @Override
    public void onElapsedTime(long s) {
        runOnUiThread(() -> {
            timersView.setElapsedTime(s);
            timersView.setStartTime(System.currentTimeMillis() - s);
        });
    }

    /**
     * After a successful upload, the ready state is redrawn so the print button reflects the new
     * file.
     */
    @Override
    public void onUploadResult(boolean success) {
        runOnUiThread(() -> {
            if (!success) {
                showError(getString(R.string.unable_to_upload_file_to_octoprint));
            } else {
                showToast(getString(R.string.file_uploaded_and_ready_for_print));
                showOperational();
            }
        });
    }

    @Override
    public void onFileSelected(String s) {
        runOnUiThread(() -> {
            // A null name is ignored. Any other name refreshes the ready state even if it did not
            // change, unlike onJobFileName.
            if (s != null) {
                selectedFile = s;
                showOperational();
            }
        });
    }
    
    /**
     * Routes to the connection screens only while print time remains. Without an OctoPrint API
     * key, the remote-connection wizard opens; with a key, the connection details open; with 0 or
     * fewer seconds left, the expired screen opens.
     */
    public void openPrinterConfig() {
        int printerTime = printer.printTimeRemaining;
        if (printerTime > 0) {
            if (!printer.hasApiKey(Connection.ConnectionType.OCTOPRINT)) {
                WizardConnectionOctoprintRemote.start(this, printer);
            } else {
                PrinterConnectionDetailsActivity.start(this, printer, Connection.ConnectionType.OCTOPRINT);
            }
        } else {
            PrintTimeExpiredActivity.start(this);
        }
    }

    /**
     * Caches one fragment per tab: 0 controls, 1 temperatures, 2 files, 3 log. getItem creates
     * each lazily and hands it the printer once, and instantiateItem re-captures fragments the
     * FragmentManager rebuilt from saved state, so the cached fields point at the fragments
     * actually attached.
     */
    public static class TabPagerAdapter extends FragmentStatePagerAdapter {
        private int tabCount;
        private Printer2 printerRef;
        private PrinterControlFragment controlsFragment;
        private TemperatureFragment temperaturesFragment;
        private PrinterLogFragment logFragment;
        private PrinterFilesFragment filesFragment;
        private Fragment currentFragment;

        /**
         * tabCount comes from the tab layout, which setupTabs fills with four tabs.
         */
        public TabPagerAdapter(FragmentManager fm, int tabCount, Printer2 printer) {
            super(fm);
            this.tabCount = tabCount;
            printerRef = printer;
        }

        /**
         * Also called directly by initController and setControlsLocked, which creates any missing
         * fragment outside the pager. printerRef is the printer from construction, so later
         * printer replacements do not reach new fragments. Positions above 3 return null.
         */
        @Override
        public Fragment getItem(int position) {

            switch (position) {

                case 0:
                    if (controlsFragment == null) {
                        controlsFragment = new PrinterControlFragment();
                        controlsFragment.onPrinterChanged(printerRef);
                    }
                    return controlsFragment;
                case 1:
                    if (temperaturesFragment == null) {
                        temperaturesFragment = new TemperatureFragment();
                        temperaturesFragment.onPrinterChanged(printerRef);
                    }
                    return temperaturesFragment;
                case 2:
                    if (filesFragment == null) {
                        filesFragment = new PrinterFilesFragment();
                        filesFragment.onPrinterChanged(printerRef);
                    }
                    return filesFragment;

                case 3:
                    if (logFragment == null) {
                        logFragment = new PrinterLogFragment();
                        logFragment.onPrinterChanged(printerRef);
                    }
                    return logFragment;
            }
            return null;
        }

        /**
         * After a restore, the parent adapter can return a fragment restored from state without
         * calling getItem. Storing it here stops getItem from creating a second, detached instance
         * for the same tab.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (position == 0 && item instanceof PrinterControlFragment) {
                controlsFragment = (PrinterControlFragment) item;
            } else if (position == 1 && item instanceof TemperatureFragment) {
                temperaturesFragment = (TemperatureFragment) item;
            } else if (position == 2 && item instanceof PrinterFilesFragment) {
                filesFragment = (PrinterFilesFragment) item;
            } else if (position == 3 && item instanceof PrinterLogFragment) {
                logFragment = (PrinterLogFragment) item;
            }
            return item;
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }

        /**
         * Records the page the pager currently shows, for getCurrentFragment.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (getCurrentFragment() != object) {
                currentFragment = ((Fragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            return tabCount;
        }
    }

    /**
     * Removes every pending callback and nulls the field, so a later startPrintTimer can arm a
     * fresh countdown.
     */
    private void clearTimeout() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        timeoutHandler = null;
    }

    /**
     * Closes the loading popup if one was ever created.
     */
    private void dismissPopup() {
        if (progressPopup != null)
            progressPopup.dismiss();
    }

    /**
     * Request 2 comes back with either a cancel, which closes this screen, or a "to" extra:
     * "config" opens the connection settings, and any other value retries the open path. Request
     * 16 carries file-picker selections. Only the first selected Design is used: an STL opens the
     * editor for its upload and closes this screen, a G-code becomes the pending job, and other
     * types are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            } else {
                String intent = data.getStringExtra("to");
                if (intent.equals("config")) {
                    openPrinterConfig();
                } else {
                    openPrinterOrPrint();
                }
            }
        } else if (requestCode == 16) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<SearchActivity.SelectedItem> items_selected =
                        (ArrayList<SearchActivity.SelectedItem>) data.getSerializableExtra("selected_items");
                if (items_selected != null && items_selected.size() > 0) {
                    Design design = (Design) items_selected.get(0).value;
                    if (design != null) {
                        design.deserializeObject();
                        Design.FileType type = design.targetType;
                        if (type == Design.FileType.STL) {
                            ObjectViewerActivity.startStlEditor(this,
                                    design.parseUpload().id, printer);
                            finish();
                        } else if (type == Design.FileType.GCODE) {
                            Collection2 gcode_file = design.parseObject();
                            setGcodeFile(gcode_file);
                        }
                    }
                }
            }
        }
    }

    /**
     * Print, play, pause and stop are gated by controlsLocked. Play and pause share one branch
     * that toggles the pause state, so resuming also shows the "pausing" popup text. Print first
     * asks the controller to start the job and then reports the print through PrintApi.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {
            case R.id.playBtn:
            case R.id.pauseBtn:
                if (controlsLocked) {
                    showLockedMessage();
                    return;
                }

                showProgressPopup(getString(R.string.pausing_print_));
                printController.togglePause();
                break;
            case R.id.printBtn:
                if (controlsLocked) {
                    showLockedMessage();
                    return;
                }

                printController.startJob();
                startPrint();
                break;
            case R.id.stopBtn:
                if (controlsLocked) {
                    showLockedMessage();
                    return;
                }

                showProgressPopup(getString(R.string.cancelling_print_));
                printController.cancelJob();
                break;
            case R.id.lockView:
                setControlsLocked(!controlsLocked, true);
                break;
            case R.id.backView:
                finish();
                break;
            case R.id.cameraView:
                ViewFlipper viewFlipper = findViewById(R.id.viewFlipperHeader);
                // Header child 0 means the camera is not shown, so that case turns it on.
                boolean status = viewFlipper.getDisplayedChild() == 0;
                toggleCamera(status);
                break;
            case R.id.folderBtn:
                FilesActivity.launch(this, SearchFragment2.SelectionMode.SINGLE_SELECTION,
                        getString(R.string.print_file), null, null);
                break;
            case R.id.moreView:
                PopupMenu popup = new PopupMenu(this, view);
                popup.getMenuInflater().inflate(R.menu.menu_user_printer, popup.getMenu());
                popup.setOnMenuItemClickListener(this);
                popup.show();
                break;
        }
    }

    /**
     * Reloads the printer named by the "printer_id" extra. Success runs showPrinter on the UI
     * thread; an error replaces the content with an error view; dismissError shows the content
     * again.
     */
    @Override
    public void onRetry() {
        super.onRetry();
        showLoading();
        String printer_id = getIntent().getStringExtra("printer_id");
        new PrinterApi(this).fetchUserPrinter(printer_id, new PrinterApi.UserPrinterCallback() {
            @Override
            public void onUserPrinter(Printer2 p) {
                runOnUiThread(() -> showPrinter(p));
            }

            @Override
            public void handleError(int code, ErrorMapper.ErrorType errorType) {
                runOnUiThread(() -> showErrorView(getString(R.string.error_loading_printer)));
            }

            @Override
            public void dismissError() {
                runOnUiThread(() -> showContent());
            }
        });
    }

    /**
     * Fills the header and hides the chamber readout for printers without a heated chamber. Tabs
     * must be set up before openPrinterOrPrint, because the controller setup it posts walks
     * pagerAdapter's pages.
     */
    public void showPrinter(Printer2 printer) {
        this.printer = printer;
        TextView title = findViewById(R.id.printerTitleView);
        title.setText(printer.title);
        Publication2 model = printer.modelPrinter;
        TextView modell_title = findViewById(R.id.printerModelView);
        if (model != null) {
            modell_title.setText(model.title);
            modell_title.setVisibility(View.VISIBLE);
        } else {
            modell_title.setVisibility(View.GONE);
        }

        ((StatusView) findViewById(R.id.statusViews)).setChamberHidden(!printer.heatedChamber);
        setDisconnectedEnabled(false);

        setupTabs();
        openPrinterOrPrint();
    }
    
    /**
     * Does nothing once the activity is destroyed or while it is paused. Otherwise it opens the
     * failure screen at most once per activity, passing the controller's connection mode, or null
     * before a controller exists.
     */
    private void showConnectionFailure(boolean retry) {
        if (this.isDestroyed() || paused2)
            return;

        if (progressPopup != null)
            progressPopup.dismiss();
        if (!errorShown) {
            errorShown = true;
            PrinterSessionBase.ConnectionMode mode = printController != null ? printController.mode : null;
            PrinterConnectionFailsActivity.start(this, mode, retry);
        }
    }

    /**
     * Closes any loading popup first, so an error never sits under a spinner.
     */
    private void showError(String message) {
        if (progressPopup != null)
            progressPopup.dismiss();
        new MessagePopup(this).showError(message);
    }

    /**
     * Shows a success message in a fresh popup after closing any loading popup.
     */
    private void showToast(String message) {
        if (progressPopup != null)
            progressPopup.dismiss();
        new MessagePopup(this).showSuccess(message);
    }

    /**
     * Always stores the file. It is handed to the controller as a pending job 500 ms later only
     * when a controller exists and the file is non-null; otherwise it is just kept for
     * getSelectedFileName.
     */
    public void setGcodeFile(Collection2 collection) {
        gcode = collection;
        if (printController != null && collection != null) {
            new Handler().postDelayed(() -> printController.setPendingJob(collection), 500);
        }
    }

    /**
     * Three gates, in order: print time must be above 0, the printer must have connections and be
     * OctoPrint, and the first connection's plugin version must be 8 or more. Example: version 7
     * only shows the version popup and creates no controller. The controller work is posted to the
     * root view, so it runs after the current UI message, with the views and tabs in place.
     */
    public void openPrinterOrPrint() {
        int printerTime = printer.printTimeRemaining;
        if (printerTime > 0) {
            if (printer.connections != null && printer.isOctoprint()) {
                if (printer.connections.get(0).pluginVersion < 8) {
                    new PluginVersionPopup(this, () -> {}).show();
                } else {
                    findViewById(R.id.activity_printer_control).post(() -> {
                        initController();
                        if (printController != null) {
                            setupCamera();
                            printController.onReset();
                        }
                    });
                }
            } else {
                findViewById(R.id.activity_printer_control).post(() -> new PrinterConnectionPopup(this, () ->
                        openPrinterConfig()).show());
            }
        } else {
            PrintTimeExpiredActivity.start(this);
        }
    }

    /**
     * A second call only refreshes the controller's printer. The first call creates the
     * controller, registers this activity under both progress-listener interfaces and as the
     * status listener, and gives the controller to every tab fragment that is a
     * PrinterBaseFragment, creating those fragments through getItem.
     */
    private void initController() {
        if (printController != null) {
            printController.status = printer;
        } else {
            printController = new OctoprintRemoteController(this, printer);
            printController.addProgressListener((OctoprintRemoteController.UiCallbacks)PrinterControlActivity.this);
            printController.addProgressListener((PrinterSessionBase.ProgressListener)PrinterControlActivity.this);
            printController.addStatusListener((PrinterSessionBase.StatusListener)PrinterControlActivity.this);
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                Fragment page = pagerAdapter.getItem(i);
                if (page instanceof PrinterBaseFragment) {
                    ((PrinterBaseFragment) page).setController(printController);
                }
            }
        }
    }

    /**
     * A second call only refreshes the adapter. The four tabs are added in the same order as the
     * adapter positions, so tab n shows page n. An offscreen limit of 4 keeps every page alive as
     * the user swipes.
     */
    private void setupTabs() {
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        } else {
            TabLayout tabLayout = findViewById(R.id.appbartabs);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            TabLayout.Tab targetTab = tabLayout.newTab();
            targetTab.setIcon(R.drawable.ic_target);
            targetTab.getIcon().setColorFilter(getResources().getColor(R.color.colorIcons), PorterDuff.Mode.SRC_IN);
            tabLayout.addTab(targetTab);
            TabLayout.Tab temperaturesTab = tabLayout.newTab();
            temperaturesTab.setIcon(R.drawable.ic_thermometer);
            temperaturesTab.getIcon().setColorFilter(getResources().getColor(R.color.colorIcons), PorterDuff.Mode.SRC_IN);
            tabLayout.addTab(temperaturesTab);
            TabLayout.Tab fileTab = tabLayout.newTab();
            fileTab.setIcon(R.drawable.ic_save);
            fileTab.getIcon().setColorFilter(getResources().getColor(R.color.colorIcons), PorterDuff.Mode.SRC_IN);
            tabLayout.addTab(fileTab);
            TabLayout.Tab logTab = tabLayout.newTab();
            logTab.setIcon(R.drawable.ic_os);
            logTab.getIcon().setColorFilter(getResources().getColor(R.color.colorIcons), PorterDuff.Mode.SRC_IN);
            tabLayout.addTab(logTab);

            try {
                pager = findViewById(R.id.pager);
                pager.setOffscreenPageLimit(4);
                pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount(), printer);
                pager.setAdapter(pagerAdapter);
                pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
                tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        pager.setCurrentItem(tab.getPosition());
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                    }
                });
            } catch (IllegalStateException ignored) {}
        }
    }

    /**
     * Reports the start of a print for this printer and G-code id. Errors and the dismiss callback
     * have no effect.
     */
    private void startPrint() {
        new PrintApi(this).startPrint(printer.id, gcodeId, new ApiClient.ErrorHandler() {
            @Override
            public void handleError(int code, ErrorMapper.ErrorType error) {

            }

            @Override
            public void dismissError() {

            }
        });
    }

    /**
     * Examples: selectedFile "tmp.gcode" with a loaded gcode titled "Bracket" gives "Bracket";
     * "tmp.gcode" with no gcode gives "tmp.gcode"; any other name is returned as-is; null gives
     * null.
     */
    public String getSelectedFileName() {
        if (selectedFile != null && gcode != null) {
            if (selectedFile.equals("tmp.gcode")) {
                return gcode.title;
            } else {
                return selectedFile;
            }
        } else if (selectedFile != null) {
            return selectedFile;
        }

        return null;
    }

    /**
     * Flips the header to the video view and starts the stream, or flips back and stops it. It
     * does nothing if either view is missing.
     */
    private void toggleCamera(boolean enable) {
        ViewFlipper viewFlipper = findViewById(R.id.viewFlipperHeader);
        if (viewFlipper == null)
            return;
        CameraView camera = findViewById(R.id.videoCameraView);
        if (camera == null)
            return;
        if (enable) {
            viewFlipper.setDisplayedChild(1);
            camera.startVideo();
        } else {
            viewFlipper.setDisplayedChild(0);
            camera.stopVideo();
        }
    }

    /**
     * Runs once per activity, because cameraView is only null before the first call. Video start
     * and failure are both sent as camera metrics. On failure, the JSON says either that the
     * stream was connected but no video arrived, or that it was not connected, with the hardware
     * H.264 flag as 1 or 0. Without a controller or video session, the JSON is empty.
     */
    private void setupCamera() {
        if (cameraView != null) {
            return;
        }
        cameraView = findViewById(R.id.videoCameraView);
        cameraView.setup(this, printController);
        cameraView.setListener(new CameraView.CameraListener() {
            @Override
            public void onErrorInfoClicked() {
                Connection config = printController.printerInfo;
                int version = config != null? config.pluginVersion : 0;
                VideoErrorInfoActivity.start(PrinterControlActivity.this, version);
            }

            @Override
            public void onVideoStarted() {
                new MetricsApi(PrinterControlActivity.this).sendCameraMetric(true, null);
            }

            @Override
            public void onVideoFailed() {
                com.google.gson.JsonObject info = new com.google.gson.JsonObject();
                if (printController != null) {
                    WebRtcClient client = printController.getVideoSession();
                    if (client != null) {
                        if (client.connectionState == WebRtcClient.ConnectionState.CONNECTED) {
                            info.addProperty("error", "video not received");
                        } else {
                            info.addProperty("error",
                                    String.format("webrtc not connected, suported h264: %d",
                                            client.supportsH264Hardware() ? 1 : 0));
                        }
                    }
                }
                new MetricsApi(PrinterControlActivity.this).sendCameraMetric(false, info);
            }
        });
    }

    /**
     * Shows the locked error and turns the lock icon red. Normally it also blinks the icon (a 200
     * ms fade, reversing endlessly), and after 8000 ms turns it white again and stops the blink.
     */
    public void showLockedMessage() {
        showError(getString(R.string.controls_are_locked));

        final ImageView imageView = findViewById(R.id.lockView);
        imageView.setColorFilter(ContextCompat.getColor(this, R.color.colorRed), PorterDuff.Mode.SRC_IN);
        // When ApiClient.testModeEnabled is set, the icon stays red, with no blink and no timed reset.
        if (ApiClient.testModeEnabled.get()) {
            return;
        }
        if (lockAnimationHandler == null) {
            AlphaAnimation blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
            blinkAnimation.setDuration(200);
            blinkAnimation.setStartOffset(0);
            blinkAnimation.setRepeatMode(Animation.REVERSE);
            blinkAnimation.setRepeatCount(Animation.INFINITE);
            imageView.startAnimation(blinkAnimation);

            lockAnimationHandler = new Handler();
            PrinterControlActivity activity = this;
            lockAnimationHandler.postDelayed(() -> {
                if (activity != null) {
                    imageView.setColorFilter(ContextCompat.getColor(activity, R.color.colorWhite), PorterDuff.Mode.SRC_IN);
                }
                lockAnimationHandler = null;
                imageView.clearAnimation();
            }, 8000);
        }
    }

    /**
     * Disabled buttons are hidden as well as greyed out, and enabled ones are made visible. This
     * is why the show* methods' own visibility calls are overridden for any button they also
     * enable or disable. The view tag holds the enabled flag.
     */
    private void setButtonEnabled(ImageView imageView, boolean enabled) {
        if (enabled) {
            imageView.setBackground(getResources().getDrawable(R.drawable.selector_button_contol));
            imageView.setTag(true);
            imageView.setVisibility(View.VISIBLE);
            imageView.setColorFilter(ContextCompat.getColor(this, R.color.colorWhite), PorterDuff.Mode.SRC_IN);
        } else {
            imageView.setBackground(getResources().getDrawable(R.drawable.shape_rectangular_button_disabled));
            imageView.setTag(false);
            imageView.setVisibility(View.GONE);
            imageView.setColorFilter(ContextCompat.getColor(this, R.color.controlBtnDisabled), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns at once if the state is unchanged, so repeated callbacks give no duplicate toasts.
     * popup only controls the icon and toast. The new state always reaches every tab fragment,
     * with the temperature tab locking its plot. The icon tag holds the drawable id now shown.
     */
    private void setControlsLocked(boolean locked, boolean popup) {
        if (controlsLocked == locked)
            return;

        controlsLocked = locked;

        if (popup) {
            ImageView imageView = findViewById(R.id.lockView);
            if (locked) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_lock));
                imageView.setTag(R.drawable.ic_lock);
                showToast(getString(R.string.controls_locked));
            } else {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_lock_open));
                imageView.setTag(R.drawable.ic_lock_open);
                showToast(getString(R.string.controls_unlocked));
            }
            imageView.setColorFilter(ContextCompat.getColor(this, R.color.colorWhite), PorterDuff.Mode.SRC_IN);
            imageView.clearAnimation();
        }

        if (pagerAdapter != null) {
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                Fragment page = pagerAdapter.getItem(i);
                if (page instanceof PrinterControlFragment) {
                    ((PrinterControlFragment)page).setLocked(locked);
                } else if (page instanceof TemperatureFragment) {
                    ((TemperatureFragment)page).setPlotLocked(locked);
                } else if (page instanceof PrinterLogFragment) {
                    ((PrinterLogFragment)page).setLocked(locked);
                } else if (page instanceof PrinterFilesFragment) {
                    ((PrinterFilesFragment)page).setLocked(locked);
                }
            }
        }
    }

    /**
     * Reuses a popup that is already showing by changing its text. Otherwise it creates and shows
     * a new loading popup, replacing the reference.
     */
    private void showProgressPopup(String text) {
        if (progressPopup != null && progressPopup.isShowing()) {
            progressPopup.setMessage(text);
        } else {
            progressPopup = new MessagePopup(this);
            progressPopup.showLoading(text);
        }
    }

    /**
     * Views are bound before onRetry, because the fetch callbacks and the state callbacks that
     * follow use them. The connect button reruns the whole open path, not just a reconnect.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.activity_printer_control);

        findViewById(R.id.backView).setOnClickListener(this);
        findViewById(R.id.moreView).setOnClickListener(this);
        printButton = findViewById(R.id.printBtn);
        printButton.setOnClickListener(this);
        playButton = findViewById(R.id.playBtn);
        playButton.setOnClickListener(this);
        stopButton = findViewById(R.id.stopBtn);
        stopButton.setOnClickListener(this);
        pauseButton = findViewById(R.id.pauseBtn);
        pauseButton.setOnClickListener(this);
        lockButton = findViewById(R.id.lockView);
        lockButton.setOnClickListener(this);
        cameraButton = findViewById(R.id.cameraView);
        cameraButton.setOnClickListener(this);
        folderButton = findViewById(R.id.folderBtn);
        folderButton.setOnClickListener(this);
        connectButton = findViewById(R.id.btnConnect);
        connectButton.setOnClickListener(v -> openPrinterOrPrint());

        buttonsFlipper = findViewById(R.id.viewFlipperButtons);
        progressBar = findViewById(R.id.printProgressView);
        timersView = findViewById(R.id.timersView);
        statusViews = findViewById(R.id.statusViews);
        statusView = findViewById(R.id.statusView);
        fileNameView = findViewById(R.id.fileNameView);

        gcodeId = getIntent().getStringExtra("gcode_id");

        onRetry();
    }

    /**
     * Opens the control screen for a printer id, with no G-code to load.
     */
    public static void start(Activity activity, String printer_id) {
        Intent starter = new Intent(activity, PrinterControlActivity.class);
        starter.putExtra("printer_id", printer_id);
        activity.startActivity(starter);
    }

    /**
     * Also passes a G-code id, which is fetched after the connection is ready (showReady, then
     * loadGcode) and queued as the pending job.
     */
    public static void startWithGcode(Activity activity, String printer_id, String gcode_id) {
        Intent starter = new Intent(activity, PrinterControlActivity.class);
        starter.putExtra("printer_id", printer_id);
        starter.putExtra("gcode_id", gcode_id);
        activity.startActivity(starter);
    }

    /**
     * Fetches only when an id was given and no file is loaded yet, so repeated ready reports do
     * not refetch. A loaded file goes to setGcodeFile on the UI thread; a failure shows an error
     * popup.
     */
    public void loadGcode() {
        if (gcodeId != null && gcode == null) {
            showProgressPopup(getString(R.string.loading_gcode_for_print_));
            new GcodeRequest(PrinterControlActivity.this).getGcode(gcodeId, new GcodeRequest.GcodeListener() {
                @Override
                public void onGcode(Collection2 model) {
                    runOnUiThread(() -> setGcodeFile(model));
                }

                @Override
                public void handleError(int code, ErrorMapper.ErrorType error) {
                    runOnUiThread(() -> showError(getString(R.string.unable_to_load_gcode_file)));
                }

                @Override
                public void dismissError() {
                }
            });
        }
    }

    /**
     * Resets the controller session and cancels the print-time countdown, so its callback cannot
     * fire after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (printController != null) {
            printController.resetSession();
        }
        clearTimeout();
    }

    /**
     * Clears the paused flag so connection failures can open their screen again, then lets the
     * controller leave idle.
     */
    @Override
    protected void onResume() {
        super.onResume();
        paused2 = false;
        if (printController != null)
            printController.resumeFromIdle();
    }

    /**
     * Marks the screen as paused, then starts the controller's idle timer.
     */
    @Override
    protected void onPause() {
        super.onPause();
        paused2 = true;
        if (printController != null)
            printController.startIdleTimer();
    }
    
    // Disconnects once the remaining print time (in seconds) has run out.
    private void startPrintTimer() {
        // Armed only when premium is enabled and no countdown is pending. The delay is the
        // remaining seconds plus 10, in milliseconds: 3600 s left gives 3,610,000 ms. When it
        // fires, the session is stopped, the remaining time is set to 0 so later open attempts go
        // to the expired screen, and that screen is opened. Exceptions during setup are ignored.
        if (timeoutHandler != null)
            return;
        if (ConfigApi.loadConfig(this).premiumEnabled) {
            try {
                timeoutHandler = new Handler();
                PrinterControlActivity activity = this;
                timeoutHandler.postDelayed(() -> {
                    if (activity != null) {
                        printController.stopSession(false);
                        printer.printTimeRemaining = 0;
                        PrintTimeExpiredActivity.start(activity);
                    }
                }, (printer.printTimeRemaining + 10) * 1000);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Always reports the click as handled. Delete only runs after the confirmation popup's next
     * action.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_connections:
                openPrinterConfig();
                break;
            case R.id.action_edit:
                UserPrinterCreateActivity.startWithPrinter(this, printer);
                break;
            case R.id.action_delete:
                new SingleMessagePopup(this,
                        getString(R.string.are_you_sure_do_you_want_delete_this_printer_),
                        getString(R.string.this_action_can_not_be_undo),
                        getString(R.string.delete_printer),
                        new SingleMessagePopup.NextListener() {
                            @Override
                            public void onNext() {
                                deletePrinter(printer);
                            }
                        });
                break;
        }
        return true;
    }

    /**
     * On success, posts the deleted printer on the EventBus, which onPrinterDeletedEvent matches
     * by id to close this screen. The loading popup is replaced by the success or error popup.
     */
    public void deletePrinter(Printer2 printer) {
        progressPopup = new MessagePopup(this);
        progressPopup.showLoading(getString(R.string.deleting_printer_));
        new PrinterApi(this).deleteUserPrinter(printer.id, new ApiClient.ErrorHandler() {
            @Override
            public void handleError(int code, ErrorMapper.ErrorType error) {
                runOnUiThread(() -> showError(getString(R.string.unable_to_delete_printer)));
            }

            @Override
            public void dismissError() {
                runOnUiThread(() -> {
                    showToast(getString(R.string.printer_deleted));
                    EventBus.getDefault().post(new FeedHolder(printer));
                });
            }
        });
    }

    /**
     * Applies a reconfigured printer only when its id matches. With a controller, only its printer
     * is swapped; before one exists, showPrinter runs the full setup, including the open path.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrinterConnectionConfigurationDone(ThreadHolder event) {
        if (printer.id.equals(event.thread.id)) {
            printer = event.thread;
            if (printController != null) {
                printController.status = printer;
            } else {
                showPrinter(printer);
            }
        }
    }

    /**
     * Accepts the edit only when the edited printer has at least one connection. After updating
     * the printer or running the full setup, a restart is marked on the controller, which may have
     * just been created by showPrinter's posted setup or may already exist.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrinterEditedEvent(PostHolder event) {
        if (printer.id.equals(event.post.id) && event.post.connections != null && event.post.connections.size() > 0) {
            printer = event.post;

            if (printController != null) {
                printController.status = printer;
            } else {
                showPrinter(printer);
            }
            if (printController != null) {
                printController.markRestartPending();
            }
        }
    }

    /**
     * Closes this screen when the deleted printer is the one shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrinterDeletedEvent(FeedHolder event) {
        if (printer.id.equals(event.feed.id)) {
            finish();
        }
    }

    /**
     * Converts purchased hours to seconds: 5 hours gives 18,000. A countdown that is already
     * pending keeps its old delay.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPackHoursPurchased(CountHolder event) {
        if (printer != null) 
            printer.printTimeRemaining = event.count*60*60;
    }
    
    /**
     * Sets the remaining time to the premium maximum from the loaded config, replacing rather than
     * adding to the current value.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPremiumStarted(NameHolder event) {
        if (printer != null) { 
            printer.printTimeRemaining = ConfigApi.loadConfig(this).maxPrintTimePremium;
        }
    }
}
