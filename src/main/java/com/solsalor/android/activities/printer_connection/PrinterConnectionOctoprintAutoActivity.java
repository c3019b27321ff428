/*
 * Runs an automatic remote setup over a socket.io connection as a chain of steps, each shown as an
 * inflated row in statusContainer. startConnection builds the socket, and its "connect" event
 * starts registerOctoprintConnection. The "connection_registered" reply starts
 * testOctoprintConnection, "slave_ready" starts requestProfileCreation, and a successful profile
 * reply leads to onProfileCreated and loadPrinter. showStep sets currentStep to the active row, so
 * showStepError and the retry button act on that step. A 20-second timer, reset at start and on
 * retry, shows an error unless configDone is set; the next button appears only after the printer
 * reloads.
 */
package com.solsalor.android.activities.printer_connection;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.solsalor.android.R;
import com.solsalor.android.activities.ParentActivity;
import com.solsalor.android.helpers.ThreadHolder;
import com.solsalor.android.model.Connection;
import com.solsalor.android.model.Printer2;
import com.solsalor.android.network.ClientFactory;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.PrinterApi;
import com.solsalor.android.api.octoprint.OctoRequests;
import com.solsalor.android.printer.ApiRequest;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.WebSocket;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class PrinterConnectionOctoprintAutoActivity extends ParentActivity {
    /**
     * Recreated on each startConnection; an older socket loses all its listeners before it is
     * dropped.
     */
    private Socket socket;
    private LinearLayout statusContainer;
    /**
     * Launch token sent in "token_config". startConnection finishes the activity if the token or
     * userPrinter is missing.
     */
    private String token;
    private Printer2 userPrinter;
    /**
     * Id of the row last passed to showStep, or of the cancelled row after a slave disconnect;
     * both showStepError and the retry switch read it.
     */
    @IdRes
    private int currentStep;
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;
    /**
     * Set once the profile is saved. From then on a timeout or "disconnect" is no longer an error,
     * since onProfileCreated disconnects on purpose.
     */
    private boolean configDone = false;
    /**
     * Set by "slave_disconnected" before configDone. It makes showStepError add the cancelled row
     * and turns retry into exit, and no code resets it.
     */
    private boolean slaveDisconnected = false;

    /**
     * Each step handler marks its row done (spinner hidden, check icon shown) and starts the next
     * step. These handlers run on socket threads, which is why showStep posts its view work to the
     * UI thread.
     */
    private void onSolsalorConnected() {
        showStep(R.id.configOctoprintConnectionSolsalor, getString(R.string.connected_to_solsalor_server), false);
        registerOctoprintConnection();
    }

    private void onOctoprintRegistered() {
        showStep(R.id.configOctoprintConnectionRegister, getString(R.string.remote_configuration_with_octoprint), false);
        testOctoprintConnection();
    }

    private void onOctoprintTestReady() {
        showStep(R.id.configOctoprintConnectionTestConnection, getString(R.string.remote_connection_with_octoprint), false);
        requestProfileCreation();
    }

    /**
     * configDone is set before the disconnect, so the resulting "disconnect" event is not reported
     * as a failure.
     */
    private void onProfileCreated() {
        showStep(R.id.configOctoprintConnectionProfile, getString(R.string.printer_profile_created_on_octoprint), false);

        socket.emit("config_done", "");
        configDone = true;

        if (socket != null && socket.connected()) {
            socket.disconnect();
        }

        // loadPrinter is started on the UI thread because this method runs on a socket thread.
        runOnUiThread(this::loadPrinter);
    }

    /**
     * Stops the pending timeout and clears both references; it does nothing when no timer is set.
     */
    private void cancelTimeout() {
        if (timeoutHandler != null && timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler = null;
            timeoutRunnable = null;
        }
    }

    private void requestProfileCreation()  {
        showStep(R.id.configOctoprintConnectionProfile, getString(R.string.creating_new_profile_in_octoprint_for_your_printer_), true);
        // The old listener is removed first, so a retry does not stack a second one that would
        // handle each reply twice.
        socket.off("api_command_response");
        socket.on("api_command_response", args -> {
            // Payloads arrive either as a JSON string or as a parsed JSONObject. Both go to
            // handleOctoprintResponse, and a string that fails to parse is only logged.
            if (args != null && args.length > 0) {
                if (args[0] instanceof String) {
                    try {
                        handleOctoprintResponse(new JSONObject((String) args[0]));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    handleOctoprintResponse((JSONObject) args[0]);
                }
            }
        });

        // Begins with a GET of the printer profiles; handleOctoprintResponse decides from its
        // reply whether to create or update.
        ApiRequest request = OctoRequests.getPrinterProfile();
        socket.emit("api_command_send",request.toJson().toString());
    }

    private void connectToSolsalor() {
        showStep(R.id.configOctoprintConnectionSolsalor,getString(R.string.connecting_with_solsalor_servers), true);

        // Only this "connect" handler advances to registration; no other call moves past this
        // step.
        socket.on("connect", args -> onSolsalorConnected());

        socket.connect();
    }

    private void testOctoprintConnection() {
        showStep(R.id.configOctoprintConnectionTestConnection, getString(R.string.connectiing_to_octoprint_remote_), true);

        socket.off("slave_ready");
        socket.on("slave_ready", args -> onOctoprintTestReady());

        JSONObject testJsonBody = new JSONObject();
        try {
            // The printer id identifies the target; this step waits for "slave_ready".
            testJsonBody.put("user_printer_id",userPrinter.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        socket.emit("jr_user", testJsonBody.toString());
    }

    private void registerOctoprintConnection() {
        showStep(R.id.configOctoprintConnectionRegister,getString(R.string.configuring_remote_connection_with_octoprint_), true);

        socket.off("connection_registered");
        socket.on("connection_registered", args -> onOctoprintRegistered());

        JSONObject jsonBody = new JSONObject();
        try {
            // Pairs the launch token with the printer id; this step waits for
            // "connection_registered".
            jsonBody.put("token",token);
            jsonBody.put("user_printer_id",userPrinter.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        socket.emit("token_config", jsonBody.toString());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.retryBtn:
                // Repeat the step that failed
                switch (currentStep) {
                    // After a slave disconnect the current row is the cancelled one and the button
                    // reads exit, so retry closes the activity without starting a new timer.
                    case R.id.configOctoprintConnectionCancelledOctoprint:
                        finish();
                        return;
                    case R.id.configOctoprintConnectionSolsalor:
                        startConnection();
                        break;
                    case R.id.configOctoprintConnectionProfile:
                        requestProfileCreation();
                        break;
                    case R.id.configOctoprintConnectionRegister:
                        registerOctoprintConnection();
                        break;
                    case R.id.configOctoprintConnectionTestConnection:
                        testOctoprintConnection();
                        break;
                }

                // Hides retry and restarts the 20-second timer for the repeated step.
                findViewById(R.id.retryBtn).setVisibility(View.GONE);
                resetTimeout();
                break;
            case R.id.buttonNext:
                // super.onClick runs only for the next button; the retry button is handled here
                // alone.
                super.onClick(view);

                // Hands the reloaded printer to the details activity for the OCTOPRINT connection
                // and closes this one.
                PrinterConnectionDetailsActivity.start(this, userPrinter, Connection.ConnectionType.OCTOPRINT);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        token = getIntent().getStringExtra("token");
        userPrinter = (Printer2) getIntent().getSerializableExtra("user_printer");

        addLayout(R.layout.activity_connection_octoprint_auto);

        statusContainer = findViewById(R.id.statusContainer);
        showContent();

        LayoutInflater inflater = getLayoutInflater();

        // Five rows share one layout and are told apart only by the ids set on them, which
        // findViewById(currentStep) relies on.
        View stepLayoutSolsalor = inflater.inflate(R.layout.configuration_step, null, false);
        stepLayoutSolsalor.setId(R.id.configOctoprintConnectionSolsalor);
        statusContainer.addView(stepLayoutSolsalor);

        View stepLayoutRegister = inflater.inflate(R.layout.configuration_step, null, false);
        stepLayoutRegister.setId(R.id.configOctoprintConnectionRegister);
        statusContainer.addView(stepLayoutRegister);

        View stepLayoutTestConnection = inflater.inflate(R.layout.configuration_step, null, false);
        stepLayoutTestConnection.setId(R.id.configOctoprintConnectionTestConnection);
        statusContainer.addView(stepLayoutTestConnection);

        View stepLayoutProfile = inflater.inflate(R.layout.configuration_step, null, false);
        stepLayoutProfile.setId(R.id.configOctoprintConnectionProfile);
        statusContainer.addView(stepLayoutProfile);

        View stepLayoutCancelled = inflater.inflate(R.layout.configuration_step, null, false);
        stepLayoutCancelled.setId(R.id.configOctoprintConnectionCancelledOctoprint);
        statusContainer.addView(stepLayoutCancelled);

        findViewById(R.id.retryBtn).setOnClickListener(this);
        // Next stays hidden until loadPrinter succeeds.
        findViewById(R.id.buttonNext).setVisibility(View.GONE);
        findViewById(R.id.buttonNext).setOnClickListener(this);

        startConnection();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Disconnecting stops socket callbacks for this activity; the timer is cancelled as well.
        if (socket != null) {
            socket.disconnect();
        }

        findViewById(R.id.buttonNext).setVisibility(View.VISIBLE);
        cancelTimeout();
    }

    /**
     * Replaces any pending timer so only one countdown runs. After 20000 ms it reports an error on
     * the current step unless configDone is set.
     */
    public void resetTimeout() {
        if (timeoutHandler != null && timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler = null;
            timeoutRunnable = null;
        }

        timeoutHandler = new Handler();
        timeoutRunnable = () -> {
            if (!configDone) {
                showStepError();
            }
        };

        timeoutHandler.postDelayed(timeoutRunnable, 20000);
    }

    public void startConnection() {
        // The whole flow needs both values; without them the activity closes.
        if (token == null || userPrinter == null) {
            finish();
            return;
        }

        // Only the first row stays visible; later rows appear as showStep reaches them.
        findViewById(R.id.retryBtn).setVisibility(View.GONE);
        findViewById(R.id.configOctoprintConnectionRegister).setVisibility(View.GONE);
        findViewById(R.id.configOctoprintConnectionTestConnection).setVisibility(View.GONE);
        findViewById(R.id.configOctoprintConnectionProfile).setVisibility(View.GONE);
        findViewById(R.id.configOctoprintConnectionCancelledOctoprint).setVisibility(View.GONE);

        OkHttpClient.Builder clientBuilder = ClientFactory.createClientBuilder(this);
        clientBuilder.connectTimeout(30, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(30, TimeUnit.SECONDS);
        clientBuilder.readTimeout(30, TimeUnit.SECONDS);
        OkHttpClient okHttpClient = clientBuilder.build();

        // The socket.io client is told to use this OkHttp client, with its 30-second timeouts, for
        // both its websocket and its HTTP transport. These setters are static, so they apply to
        // every socket created afterwards.
        IO.setDefaultOkHttpWebSocketFactory((WebSocket.Factory) okHttpClient);
        IO.setDefaultOkHttpCallFactory((Call.Factory) okHttpClient);

        IO.Options options = new IO.Options();
        // Automatic reconnection is off, so a drop ends the session and the user must press retry.
        options.reconnection =  false;

        // Listeners are removed before the old socket disconnects, so its "disconnect" event
        // cannot mark the new attempt as failed.
        if (socket != null) {
            socket.off();
            socket.disconnect();
        }

        try {
            // The "solsalor.relay" system property can override the server address.
            socket = IO.socket(System.getProperty("solsalor.relay", "https://api.printhub.example/octoprint/plugin/socket"),options);

            // Any disconnect before configDone is a failure of the current step.
            socket.on("disconnect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    if (!configDone) {
                        showStepError();
                    }
                }
            });
            socket.on("connect_error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    showStepError();
                }
            });

            socket.on("connect_timeout", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    showStepError();
                }
            });

            socket.on("connect_timeout", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    showStepError();
                }
            });

            // Marks the remote side as gone so that showStepError adds the cancelled row.
            socket.on("slave_disconnected", new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                    if (!configDone) {
                        slaveDisconnected = true;
                        showStepError();
                    }
                }
            });

            connectToSolsalor();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        resetTimeout();
    }

    /**
     * Marks the current row failed (spinner hidden, red error icon, step-specific title) and shows
     * retry. It posts to the UI thread because socket events call it.
     */
    public void showStepError() {
        runOnUiThread(() -> {
            findViewById(R.id.retryBtn).setVisibility(View.VISIBLE);

            View stepLayout = findViewById(currentStep);
            stepLayout.setVisibility(View.VISIBLE);

            TextView titleView = stepLayout.findViewById(R.id.titleView);

            View progress = stepLayout.findViewById(R.id.progressView);
            progress.setVisibility(View.GONE);

            ImageView imageView = stepLayout.findViewById(R.id.iconCheck);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_error_circle));
            imageView.setColorFilter(ContextCompat.getColor(this, R.color.colorRed), PorterDuff.Mode.SRC_IN);

            switch (currentStep) {
                case R.id.configOctoprintConnectionCancelledOctoprint:
                    titleView.setText(getString(R.string.configuration_cancelled_on_octoprint));
                    break;
                case R.id.configOctoprintConnectionSolsalor:
                    titleView.setText(getString(R.string.unable_to_connect_with_solsalor_servers));
                    break;
                case R.id.configOctoprintConnectionProfile:
                    titleView.setText(getString(R.string.unable_to_create_printer_profile_on_octoprint));
                    break;
                case R.id.configOctoprintConnectionRegister:
                    titleView.setText(getString(R.string.unable_to_configre_remote_connection_with_octoprint));
                    break;
                case R.id.configOctoprintConnectionTestConnection:
                    titleView.setText(getString(R.string.unable_to_connect_with_octoprint_remotely));
                    break;
            }

            // When the slave went away, additionally show the cancelled step and turn retry into exit
            if (slaveDisconnected && currentStep != R.id.configOctoprintConnectionCancelledOctoprint) {
                // currentStep is switched before the recursive call, so the second pass renders
                // the cancelled row, and the inequality check stops a third pass.
                currentStep = R.id.configOctoprintConnectionCancelledOctoprint;

                TextView textView = findViewById(R.id.retryBtnText);
                textView.setText(getString(R.string.exit));

                showStepError();
            }
        });
    }

    /**
     * Reloads the printer from the server after setup. Success posts it on the EventBus, stops the
     * timer and reveals next; failure marks the current row, still the profile row, as failed.
     */
    public void loadPrinter() {
        PrinterApi api = new PrinterApi(this);
        api.fetchUserPrinter(userPrinter.id, new PrinterApi.UserPrinterCallback() {
            @Override
            public void onUserPrinter(Printer2 printer) {
                runOnUiThread(() -> {
                    userPrinter = printer;
                    EventBus.getDefault().post(new ThreadHolder(userPrinter));
                    cancelTimeout();
                    findViewById(R.id.buttonNext).setVisibility(View.VISIBLE);
                });
            }

            @Override
            public void handleError(int code, ErrorMapper.ErrorType errorType) {
                runOnUiThread(() -> {
                    showStepError();
                });
            }

            @Override
            public void dismissError() {

            }
        });
    }

    /**
     * Started without a result; on success the flow continues in PrinterConnectionDetailsActivity.
     */
    public static void start(Activity activity, String token, Printer2 userPrinter) {
        Intent intent = new Intent(activity, PrinterConnectionOctoprintAutoActivity.class);
        intent.putExtra("token", token);
        intent.putExtra("user_printer", userPrinter);
        activity.startActivity(intent);
    }

    private void handleOctoprintResponse(JSONObject object) {
        // Gson parses the reply into ApiRequest. A non-200 status fails the step, and a 200 for
        // any endpoint other than PRINTER_PROFILE is ignored.
        ApiRequest request = new Gson().fromJson(object.toString(), ApiRequest.class);
        if (request.statusCode == 200) {
            if (request.api == ApiRequest.ApiEndpoint.PRINTER_PROFILE) {
                if (request.method == ApiRequest.HttpMethod.GET) {
                    // Update the profile if OctoPrint already has one for this printer, otherwise create it
                    if (request.response.getAsJsonObject("profiles").has(userPrinter.id)) {
                        // Both the update and the create reply return through the same
                        // "api_command_response" listener, where a successful POST or PATCH
                        // finishes the step.
                        ApiRequest updateRequest = OctoRequests.updatePrinterProfile(userPrinter.toPrintConfig());
                        socket.emit("api_command_send",updateRequest.toJson().toString());
                        return;
                    }

                    ApiRequest createRequest = OctoRequests.createPrinterProfile(userPrinter.toPrintConfig());
                    socket.emit("api_command_send",createRequest.toJson().toString());

                } else if (request.method == ApiRequest.HttpMethod.POST || request.method == ApiRequest.HttpMethod.PATCH) {
                    onProfileCreated();
                }
            }
        } else {
            showStepError();
        }
    }

    /**
     * currentStep is set at once on the calling thread, so errors target this row even before the
     * posted view update runs. loading true shows the spinner; false shows the check icon.
     */
    private void showStep(@IdRes int res, String title, boolean loading) {
        currentStep = res;

        runOnUiThread(() -> {
            View stepLayout = findViewById(res);
            stepLayout.setVisibility(View.VISIBLE);

            TextView titleView = stepLayout.findViewById(R.id.titleView);
            titleView.setText(title);

            View progress = stepLayout.findViewById(R.id.progressView);
            progress.setVisibility(loading ? View.VISIBLE : View.GONE);

            ImageView imageView = stepLayout.findViewById(R.id.iconCheck);
            imageView.setVisibility(loading ? View.GONE : View.VISIBLE);

            if (!loading) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_circle_primary));
            }
        });
    }
}
