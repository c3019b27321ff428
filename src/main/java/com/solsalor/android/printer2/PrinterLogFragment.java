/*
 * Shows the printer's log lines in a list and sends commands typed into a CommandView. onLogLine
 * appends each line on the UI thread and scrolls to the newest, keeping the last 50;
 * onCommandResult commits the typed command once the printer accepts it. reload builds the adapter
 * on its first run through showLog and only refreshes it afterwards.
 */
package com.solsalor.android.printer2;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solsalor.android.R;
import com.solsalor.android.adapters.LogAdapter;
import com.solsalor.android.model.LogEntry;
import com.solsalor.android.model.Printer2;
import com.solsalor.android.model.printer.FileInfo;
import com.solsalor.android.model.printer.PrinterConnection;
import com.solsalor.android.model.printer.PrinterState;
import com.solsalor.android.signaling.SignalingClient;
import com.solsalor.android.views.CommandView;
import com.solsalor.android.views.CommandView.CommandListener;
import com.solsalor.android.views.printer_controls.LockedView;

import java.util.ArrayList;

public class PrinterLogFragment extends PrinterBaseFragment implements CommandListener {
    private RecyclerView logView;
    private CommandView commandView;
    /**
     * Passed to the adapter with each new line and trimmed to 50 after each append.
     */
    private ArrayList<LogEntry> logEntries = new ArrayList<>();
    private LogAdapter adapter;

    @Override
    public void onPrinterStateChanged(PrinterState state) {
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(() -> {
            if (state == PrinterState.PRINTING) {
                // The notice is added as an ordinary log line; other states add nothing.
                onLogLine(getString(R.string.log_stopped_during_printing_for_reduce_battery_consumption));
            }
        });
    }

    @Override
    public void onConnectionStatus(PrinterConnection.ConnectionStatus status) {

    }

    @Override
    public void onLogLine(String log) {
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(() -> {
            logEntries.add(new LogEntry(log));
            if (adapter != null) {
                // Lines that arrive before the adapter exists are kept, and appear when the next
                // line hands the whole list over, since reload's showLog passes null.
                adapter.setItems(logEntries);
                adapter.notifyDataSetChanged();
                logView.scrollToPosition(logEntries.size() - 1);
            }
            // The trim runs after the list is shown, so the 51st line is displayed and then the
            // oldest entry is dropped, leaving 50.
            if (logEntries.size() > 50) logEntries.remove(0);
        });
    }

    @Override
    public void onPrinterState(SignalingClient.ConnectionState state) {

    }

    @Override
    public void onFilesStatus(boolean isOk, ArrayList<FileInfo> files) {

    }

    @Override
    public void onCommandResult(boolean success) {
        super.onCommandResult(success);
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(() -> {
            // A command the printer accepted is saved to the history and the field is cleared.
            if (success) {
                commandView.submitCommand();
            }
        });
    }

    public void showLog(ArrayList<LogEntry> items) {
        adapter = new LogAdapter(getContext());
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        // Oldest entries at the top, newest at the bottom.
        manager.setReverseLayout(false);
        logView.setLayoutManager(manager);
        logView.setAdapter(adapter);

        if (items != null) {
            adapter.setItems(items);
            logView.scrollToPosition(items.size() - 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateContent(R.layout.fragment_printer_log);
        logView = rootView.findViewById(R.id.rv_log);
        ((LockedView) rootView.findViewById(R.id.fragment_printer_log)).setListener(() -> {
            getPrinterActivity().showLockedMessage();
        });
        ((SwipeRefreshLayout) rootView.findViewById(R.id.swipe)).setOnRefreshListener(() -> {
            reload();
        });
        commandView = rootView.findViewById(R.id.commandView);
        commandView.setListener(this);
        // On first creation the adapter is null, so this reload builds an empty list through
        // showLog(null).
        reload();
        setLocked(true);
        return rootView;
    }

    @Override
    public void sendCommand(String command) {
        // Empty or null commands are dropped and nothing is sent without a session; the outcome
        // arrives in onCommandResult.
        if (command != null && command.length() > 0 && getController() != null) {
            getController().sendCommand(command);
        }
    }

    public void setLocked(boolean isLocked) {
        // Returns quietly before the view exists.
        if (rootView == null) {
            return;
        }
        LockedView log = rootView.findViewById(R.id.fragment_printer_log);
        if (log != null) {
            log.setLocked(isLocked);
        }
    }

    @Override
    public void reload() {
        super.reload();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            showLog(null);
        }
        ((SwipeRefreshLayout) rootView.findViewById(R.id.swipe)).setRefreshing(false);
        showContent();
    }

    public void onPrinterChanged(Printer2 printer) {
    }
}
