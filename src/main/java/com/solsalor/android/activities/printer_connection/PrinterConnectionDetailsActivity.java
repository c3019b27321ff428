/*
 * Shows a connection-setup form for a user printer and saves it through PrinterApi. onCreate reads
 * the printer and connection type that start put in the intent, then onRetry picks the fragment
 * for that type. Pressing next saves the printer's OCTOPRINT connection with connectPrinter, but
 * only when the top fragment reports isAvailable. A loading popup and the backEnabled flag lock
 * navigation until a callback arrives. On success the updated printer becomes the activity result
 * and is posted on the EventBus before the activity finishes.
 */
package com.solsalor.android.activities.printer_connection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.solsalor.android.R;
import com.solsalor.android.activities.ParentActivity;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.printer.connection.octoprint.OctoprintConnectionFragment;
import com.solsalor.android.helpers.PostHolder;
import com.solsalor.android.model.Connection;
import com.solsalor.android.model.Printer2;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.PrinterApi;
import com.solsalor.android.views.popup.MessagePopup;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class PrinterConnectionDetailsActivity extends ParentActivity {

    /**
     * Required: onCreate finishes the activity when the intent carries no printer, so later
     * methods use it without a null check.
     */
    public Printer2 userPrinter;
    public Connection.ConnectionType connectionType;
    /**
     * Cleared by showSavingProgress and set again by both the error and the success path, so back
     * presses and the back view are ignored while a save runs.
     */
    public boolean backEnabled = true;
    /**
     * Loading popup of the running save, kept so the error or success path can dismiss it; null
     * when no save popup is shown.
     */
    private MessagePopup savingPopup = null;

    /**
     * Stamps the printer id onto the connection before sending it. Each callback hops to the UI
     * thread with runOnUiThread before it touches views.
     */
    private void saveConnection(Connection connection) {
        showSavingProgress();

        connection.userPrinterId = userPrinter.id;

        PrinterApi api = new PrinterApi(this);
        api.connectPrinter(connection, new PrinterApi.ConnectionCallback() {
            @Override
            public void onConnection(Connection connection) {
                runOnUiThread(() -> {
                    onConnectionSaved(connection);
                });
            }

            @Override
            public void handleError(int code, ErrorMapper.ErrorType errorType) {
                runOnUiThread(() -> {
                    showSaveError();
                });
            }

            @Override
            public void dismissError() {
                runOnUiThread(() -> {
                    showSaveSuccess();
                });
            }
        });
    }

    /**
     * The result is set before finish, so the caller of startActivityForResult receives the
     * printer under the same "user_printer" key used to launch.
     */
    private void onConnectionSaved(Connection connection) {
        userPrinter.updateConnection(connection);

        Intent intent = new Intent();
        intent.putExtra("user_printer",userPrinter);
        setResult(Activity.RESULT_OK, intent);

        // Replaces the printer's connection list with just the saved connection before posting it,
        // so subscribers see exactly one connection.
        userPrinter.connections= new ArrayList<>();
        userPrinter.connections.add(connection);

        EventBus.getDefault().post(new PostHolder(userPrinter));
        finish();
    }

    private void handleBack() {
        if (!backEnabled) {
            return;
        }

        // A single back-stack entry closes the activity. With more entries only the top one is
        // popped, and it is popped immediately so the next press sees the new count.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    private void showSolsalorFragment() {

    }

    private void showOctoprintFragment() {
        OctoprintConnectionFragment fragment = new OctoprintConnectionFragment();
        fragment.setConnectionFactory(userPrinter);

        replaceFragment(fragment);
    }

    private void showConnectionFragment() {
        // connectionType must be non-null here, because a switch on a null enum throws. Types
        // other than the two listed fall through without showing a fragment.
        switch (connectionType) {
            case OCTOPRINT:
                showOctoprintFragment();
                break;
            case SOLSALOR:
                showSolsalorFragment();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the topmost fragment, as found by currentFragment, so results of
        // activities it started reach it.
        currentFragment().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.backView:
                handleBack();
                break;
            case R.id.buttonNext:
                // Saves only when the top fragment reports isAvailable and is an
                // OctoprintConnectionFragment. The cast assumes every fragment here extends
                // ParentFragment.
                if (((ParentFragment) currentFragment()).isAvailable()) {
                    if (currentFragment() instanceof OctoprintConnectionFragment) {
                        saveConnection(userPrinter.getConnection(Connection.ConnectionType.OCTOPRINT));
                    }
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.activity_printer_connection_details);

        ((ImageView)findViewById(R.id.backView)).setOnClickListener(this);
        findViewById(R.id.buttonNext).setOnClickListener(this);

        // Both extras are read as Serializable, matching how start puts them.
        connectionType = (Connection.ConnectionType) getIntent().getSerializableExtra("connection_type");
        userPrinter = (Printer2) getIntent().getSerializableExtra("user_printer");

        if (userPrinter == null) {
            finish();
            return;
        }

        // The first display goes through onRetry, so it and a retry take the same path.
        onRetry();
    }

    @Override
    public Fragment currentFragment() {
        FragmentManager manager = getSupportFragmentManager();

        List<Fragment> fragments = manager.getFragments();
        // Returns null when no fragment is attached; otherwise it returns the last entry of
        // getFragments, taken as the one on top.
        if (fragments == null || fragments != null && fragments.size() <= 0) return null;

        return manager.getFragments().get(manager.getFragments().size() - 1);
    }

    @Override
    public void onRetry() {
        super.onRetry();
        // The fragment is swapped in between showLoading and showContent in one call, so the
        // loading state waits on nothing.
        showLoading();
        showConnectionFragment();

        showContent();
    }

    /**
     * Undoes showSavingProgress (popup, back flag, next button) and shows a separate error popup,
     * so the user can press next again.
     */
    public void showSaveError() {
        if (savingPopup != null) {
            savingPopup.dismiss();
            savingPopup = null;
        }

        backEnabled = true;
        findViewById(R.id.buttonNext).setEnabled(true);

        new MessagePopup(this).showError(getString(R.string.error_saving_connection));
    }

    /**
     * Locks back navigation and the next button and makes the popup ignore touches, so a second
     * save cannot start while one runs.
     */
    public void showSavingProgress() {
        backEnabled = false;
        findViewById(R.id.buttonNext).setEnabled(false);

        savingPopup = new MessagePopup(this);
        savingPopup.showLoading(getString(R.string.saving_connection_details));
        savingPopup.disableTouch();
    }

    /**
     * Same unlock as showSaveError but ends with a success popup; the activity stays open.
     */
    public void showSaveSuccess() {
        if (savingPopup != null) {
            savingPopup.dismiss();
            savingPopup = null;
        }

        backEnabled = true;
        findViewById(R.id.buttonNext).setEnabled(true);

        MessagePopup popup = new MessagePopup(this);
        popup.showSuccess(getString(R.string.connection_details_saved));
    }

    /**
     * Launches for a result with request code 12; the result carries the saved printer under
     * "user_printer".
     */
    public static void start(Activity activity, Printer2 userPrinter, Connection.ConnectionType connectionType) {
        Intent intent = new Intent(activity, PrinterConnectionDetailsActivity.class);
        intent.putExtra("user_printer",userPrinter);
        intent.putExtra("connection_type",connectionType);

        activity.startActivityForResult(intent, 12);
    }
}
