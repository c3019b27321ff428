/*
 * Keeps a socket.io session with the website's cloud sync endpoint after the hosting
 * FilesSyncActivity has scanned a QR code, and shows its progress. connectSocket takes the QR
 * token and folder id from the activity, and connectWithToken builds the socket and its event
 * listeners. Each outcome goes through setState, which stores the state and redraws the status
 * views on the UI thread. A 20-second timer from startTimeout marks the attempt as failed unless
 * it has reached CONNECTED. web_command events update the subtitle and, once uploading is done,
 * post the folder on EventBus.
 */
package com.solsalor.android.filefragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solsalor.android.R;
import com.solsalor.android.activities.FilesSyncActivity;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.helpers.TagList;
import com.solsalor.android.network.ClientFactory;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.WebSocket;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class FileSyncFragment extends ParentFragment {

    /**
     * CONNECTED is the state checked by the timeout and by the disconnect and web_leave listeners;
     * ERROR is the one that shows the retry button.
     */
    private enum ConnectionState {
        WAITING,
        CONNECTING,
        CONNECTED,
        ERROR
    }

    private ConnectionState state = ConnectionState.WAITING;
    private Socket socket;
    /**
     * Set by web_leave. It makes the error text say the session was closed and turns the retry
     * button into a way back. Only the drawing of CONNECTING or CONNECTED clears it.
     */
    private boolean sessionClosed = false;
    private Handler timeoutHandler;
    private Runnable timeoutTask;

    /**
     * off() drops every listener first, so no event from the closing socket reaches this fragment;
     * the pending timeout is cancelled as well.
     */
    private void disconnectSocket() {
        if (socket != null) {
            socket.off();
            socket.disconnect();
        }

        cancelTimeout();
    }

    private void cancelTimeout() {
        if (timeoutHandler != null && timeoutTask != null) {
            timeoutHandler.removeCallbacks(timeoutTask);
            timeoutHandler = null;
            timeoutTask = null;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.retryBtn: {
                // After the website closed the session, retry leads back through the activity's
                // goBack instead of reconnecting.
                if (sessionClosed) {
                    if (getActivity() instanceof FilesSyncActivity) {
                        ((FilesSyncActivity) getActivity()).goBack();
                    }
                } else {
                    connectSocket();
                }
            }
            break;
            case R.id.disconnectBtn: {
                // Tears down the socket before finishing, so onDestroy later finds nothing left to
                // cancel.
                disconnectSocket();
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);


        inflateContent(R.layout.fragment_file_sync);

        rootView.findViewById(R.id.retryBtn).setOnClickListener(this);
        rootView.findViewById(R.id.disconnectBtn).setOnClickListener(this);

        showContent();
        connectSocket();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disconnectSocket();
    }

    /**
     * Replaces any pending timeout, so only the latest attempt's 20000 ms countdown counts. A
     * Handler built without arguments posts to the calling thread's looper, which is the main
     * thread for the callers here.
     */
    public void startTimeout() {
        if (timeoutHandler != null && timeoutTask != null) {
            timeoutHandler.removeCallbacks(timeoutTask);
            timeoutHandler = null;
            timeoutTask = null;
        }

        timeoutHandler = new Handler();
        timeoutTask = () -> {
            // A timeout that fires after a successful connect does nothing.
            if (state != ConnectionState.CONNECTED) {
                setState(ConnectionState.ERROR);
            }
        };

        timeoutHandler.postDelayed(timeoutTask, 20000);
    }

    public void connectSocket() {
        // The spinner appears first; when the activity has no QR code, no socket is opened.
        setState(ConnectionState.CONNECTING);

        if (getActivity() instanceof FilesSyncActivity) {
            FilesSyncActivity activity = (FilesSyncActivity) getActivity();
            String qrCodeData = activity.getQrCode();
            String folderId = activity.folderId;

            if (qrCodeData != null) {
                connectWithToken(qrCodeData, folderId);
            }
        }
    }

    /**
     * Can be called from socket threads: the field is written at once, but the views change on the
     * UI thread. Every control is hidden first, so each state shows only its own views, and
     * WAITING shows none of them.
     */
    public void setState(ConnectionState state) {
        this.state = state;

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                TextView statusView = rootView.findViewById(R.id.statusView);
                ProgressBar progressBar = rootView.findViewById(R.id.progressBar);
                progressBar.setVisibility(View.GONE);
                LinearLayout retryBtn = ((LinearLayout) rootView.findViewById(R.id.retryBtn));
                retryBtn.setVisibility(View.GONE);
                LinearLayout disconnectBtn = ((LinearLayout) rootView.findViewById(R.id.disconnectBtn));
                disconnectBtn.setVisibility(View.GONE);
                TextView subtitleView = rootView.findViewById(R.id.subtitleView);
                subtitleView.setVisibility(View.GONE);
                // this.state is read when the runnable runs, so two quick calls both draw the
                // later state.
                switch (this.state) {
                    case WAITING: {

                    }
                    break;
                    case ERROR: {
                        retryBtn.setVisibility(View.VISIBLE);
                        statusView.setTextColor(getResources().getColor(R.color.colorRed));
                        if (sessionClosed) {
                            statusView.setText(getString(R.string.session_closed_on_website));
                        } else {
                            statusView.setText(getString(R.string.unable_to_connect));
                        }
                    }
                    break;
                    case CONNECTING: {
                        progressBar.setVisibility(View.VISIBLE);
                        statusView.setText(getString(R.string.connecting));
                        statusView.setTextColor(getResources().getColor(R.color.colorLoading));
                        sessionClosed = false;
                    }
                    break;
                    case CONNECTED: {
                        disconnectBtn.setVisibility(View.VISIBLE);
                        statusView.setText(getString(R.string.connected));
                        statusView.setTextColor(getResources().getColor(R.color.colorAccent));
                        subtitleView.setVisibility(View.VISIBLE);
                        sessionClosed = false;
                    }
                    break;
                }
            });
        }
    }

    public void connectWithToken(String token, String folderId) {
        // Starts from ClientFactory's builder and sets a 20 s connect timeout and 30 s read and
        // write timeouts.
        OkHttpClient.Builder builder = ClientFactory.createClientBuilder(getActivity());

        builder.connectTimeout(20, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);

        OkHttpClient client = builder.build();
        // OkHttpClient implements both factories. These are static defaults on IO, so they apply
        // to every socket created afterwards, not only this one.
        IO.setDefaultOkHttpWebSocketFactory((WebSocket.Factory) client);
        IO.setDefaultOkHttpCallFactory((Call.Factory) client);

        // Closes any previous socket before replacing it; this also cancels the old timeout, and
        // startTimeout at the end starts a fresh one.
        disconnectSocket();

        IO.Options options = new IO.Options();
        // With automatic reconnection off, a dropped connection stays in ERROR until the user taps
        // retry.
        options.reconnection = false;

        try {

            // The endpoint is the solsalor.api system property, or the default base when it is
            // unset, followed by "/cloud/sync".
            socket = IO.socket(System.getProperty("solsalor.api", "https://api.example") + "/cloud/sync", options);

            socket.on("disconnect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // A disconnect before CONNECTED is left to connect_error or the timeout.
                    if (state == ConnectionState.CONNECTED) {
                        setState(ConnectionState.ERROR);
                    }
                }
            });

            socket.on("connect_error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    setState(ConnectionState.ERROR);
                }
            });

            socket.on("connect_timeout", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    setState(ConnectionState.ERROR);
                }
            });

            socket.on("connect_timeout", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    setState(ConnectionState.ERROR);
                }
            });

            socket.on("connect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Sends the token and folder id in a "jr_user" event as soon as the transport
                    // connects, then sets CONNECTED right away without waiting for a reply. A put
                    // failure is only logged, and the object is sent with whatever keys were
                    // added.
                    JSONObject object = new JSONObject();
                    try {
                        object.put("token", token);
                        object.put("folder_id", folderId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    socket.emit("jr_user", object);

                    setState(ConnectionState.CONNECTED);
                }
            });

            socket.on("web_leave", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Ignored unless connected.
                    if (state == ConnectionState.CONNECTED) {
                        sessionClosed = true;
                        setState(ConnectionState.ERROR);
                    }
                }
            });

            socket.on("web_command", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Only the first argument is used, and it is cast to JSONObject.
                    if (args != null && args.length > 0) {
                        JSONObject object = (JSONObject) args[0];
                        handleWebCommand(object);
                    }
                }
            });


            socket.connect();

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        startTimeout();
    }

    /**
     * Runs on the UI thread. files_count is handled before status, so when both are present the
     * status text wins. For example, {"files_count":3} shows the count text with 3, and
     * {"files_count":0} shows the waiting text. Unknown statuses leave the subtitle as it was.
     */
    private void handleWebCommand(JSONObject object) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                try {
                    TextView subtitleView = rootView.findViewById(R.id.subtitleView);

                    if (object != null) {
                        if (object.has("files_count")) {
                            int filesCount = object.getInt("files_count");
                            if (filesCount > 0) {
                                subtitleView.setText(String.format(getString(R.string.files_for_upload___d), filesCount));
                            } else {
                                subtitleView.setText(getString(R.string.waiting_for_files_));
                            }
                        }

                        if (object.has("status")) {
                            String status = object.getString("status");
                            if (status != null) {
                                if (status.equals("uploading_files")) {
                                    subtitleView.setText(getString(R.string.uploading_files_));
                                } else if (status.equals("error")) {
                                    subtitleView.setText(getString(R.string.error_uploading_files));
                                } else if (status.equals("done")) {
                                    subtitleView.setText(getString(R.string.files_uploaded));

                                    // On "done", posts a TagList holding the single folder id to
                                    // EventBus subscribers.
                                    if (activity instanceof FilesSyncActivity) {
                                        String folderId = ((FilesSyncActivity) activity).folderId;
                                        ArrayList<String> updated = new ArrayList<>();
                                        updated.add(folderId);
                                        EventBus.getDefault().post(new TagList(updated));
                                    }

                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // getInt or getString on a value of the wrong type throws JSONException, which
                    // is only logged.
                    e.printStackTrace();
                }

            });
        }
    }

}
