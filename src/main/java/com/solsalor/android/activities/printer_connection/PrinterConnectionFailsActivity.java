/*
 * Explains why a printer connection failed and hands the user's choice back to the caller. start
 * passes the connection mode and whether the printer manager connected, and onCreate picks the
 * title and subtitle from that pair. The retry and config buttons finish with RESULT_OK and a "to"
 * extra that names what the caller should do next.
 */
package com.solsalor.android.activities.printer_connection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsalor.android.R;
import com.solsalor.android.activities.ParentActivity;
import com.solsalor.android.printer.PrinterSessionBase;

public class PrinterConnectionFailsActivity extends ParentActivity {
    /**
     * Read from the intent in onCreate and again in onClick to choose which retry target to
     * return.
     */
    private boolean managerConnected;

    @Override
    public void onBackPressed() {
        // No result is set on this path, so the caller receives no "to" extra.
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        // The "to" extra is one of "retry_connect_printer", "retry_connect_manager" or "config".
        // Clicks on other views set nothing and leave the activity open.
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.retryBtn:
                // With the manager connected, retry targets the printer link; otherwise it targets
                // the manager connection.
                intent.putExtra("to",managerConnected ? "retry_connect_printer" : "retry_connect_manager");
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            case R.id.configView:
                intent.putExtra("to","config");
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.activity_connection_fails);

        // Content is shown at once because the texts below are set synchronously from the intent.
        showContent();

        TextView titleView = findViewById(R.id.titleView);
        TextView subtitleView = findViewById(R.id.subtitleView);

        LinearLayout retryBtn = findViewById(R.id.retryBtn);
        retryBtn.setOnClickListener(this);

        TextView configView = findViewById(R.id.configView);
        configView.setOnClickListener(this);

        PrinterSessionBase.ConnectionMode mode = (PrinterSessionBase.ConnectionMode) getIntent().getSerializableExtra("connection_mode");
        // Defaults to false when the extra is missing, which selects the manager-not-connected
        // texts.
        managerConnected = getIntent().getBooleanExtra("printer_manager_connected", false);

        // The texts depend on both values. For example, SOLSALOR_REMOTE with the manager connected
        // says the slave cannot reach the printer, while with the manager not connected it says
        // the slave itself cannot be reached.
        if (managerConnected) {
            // A null mode gets the generic check-settings text; a mode not listed in the switch
            // leaves the layout's own text.
            if (mode != null) {
                switch (mode) {
                    case SOLSALOR_LOCAL:
                        titleView.setText(getString(R.string.unable_to_connect_with_the_printer));
                        subtitleView.setText(getString(R.string.are_you_sure_that_printer_is_connected_to_this_device));
                        break;
                    case SOLSALOR_REMOTE:
                        titleView.setText(getString(R.string.solsalor_salve_cant_connect_to_printer));
                        subtitleView.setText(getString(R.string.we_have_connection_with_the_solsalor_slave_but_its_not_be_able_to_connect_with_the_printer));
                        break;
                    case OCTOPRINT_REMOTE:
                        titleView.setText(getString(R.string.octoprint_cant_connect_to_printer));
                        subtitleView.setText(getString(R.string.we_hace_connection_with_octoprint_but_its_not_be_able_to_connect_with_the_printer));
                        break;
                }
            } else {
                titleView.setText(getString(R.string.unable_to_connect_with_the_printer));
                subtitleView.setText(getString(R.string.check_the_printer_connection_settings));
            }
        } else {
            // Same rules as above: a null mode falls back to the generic text, and unlisted modes
            // change nothing.
            if (mode != null) {
                switch (mode) {
                    // SOLSALOR_LOCAL shows the same text whether or not the manager connected,
                    // because the printer is attached to this device.
                    case SOLSALOR_LOCAL:
                        titleView.setText(getString(R.string.unable_to_connect_with_the_printer));
                        subtitleView.setText(getString(R.string.are_you_sure_that_printer_is_connected_to_this_device));
                        break;
                    case SOLSALOR_REMOTE:
                        titleView.setText(getString(R.string.unable_to_connect_with_solsalor_slave));
                        subtitleView.setText(getString(R.string.are_you_sure_slave_is_running_and_you_have_connection_to_internet));
                        break;
                    case OCTOPRINT_REMOTE:
                        titleView.setText(getString(R.string.unable_to_connect_with_octoprint));
                        subtitleView.setText(getString(R.string.are_you_sure_octoprint_is_running_and_you_have_connection_to_internet));
                        break;
                }
            } else {
                titleView.setText(getString(R.string.unable_to_connect_with_the_printer));
                subtitleView.setText(getString(R.string.check_the_printer_connection_settings));
            }
        }
    }

    /**
     * Request code 2; the caller reads the "to" extra from the result.
     */
    public static void start(Activity activity, PrinterSessionBase.ConnectionMode connectionMode, boolean managerConnected) {
        Intent intent = new Intent(activity, PrinterConnectionFailsActivity.class);
        intent.putExtra("connection_mode",connectionMode);
        intent.putExtra("printer_manager_connected",managerConnected);
        activity.startActivityForResult(intent, 2);
    }
}
