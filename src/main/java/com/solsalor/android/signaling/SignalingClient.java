/*
 * Manages one process-wide socket.io connection to a relay server and translates its events into
 * calls on a single SignalingListener. The connection state is tracked in a field that is updated
 * before the listener is notified, so the listener sees transitions in the order they arrive.
 * Incoming payloads may be JSON objects or JSON strings; strings are parsed, and failed parses are
 * printed and dropped. Outgoing WebRTC descriptions and ICE candidates are serialized to JSON
 * strings on the same "signaling" event that incoming offers, answers and candidates use.
 * setListener must be called before connect, because every handler calls the listener directly.
 */
package com.solsalor.android.signaling;

import android.app.Activity;

import com.solsalor.android.network.ClientFactory;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class SignalingClient {
    private static SignalingClient instance;
    private Socket socket;
    private SignalingListener listener;
    private ConnectionState state = ConnectionState.DISCONNECTED;
    private Activity activity;

    private SignalingClient(Activity activity) {
        this.activity = activity;
    }

    /**
     * Passing reset=true discards the current client, so the next one binds to the given activity;
     * otherwise the activity argument is ignored once an instance exists. The null check is
     * repeated inside the lock so two threads racing past the first check still create only one
     * client.
     */
    public static SignalingClient getInstance(Activity activity, boolean reset) {
        if (reset) {
            instance = null;
        }
        if (instance == null) {
            synchronized (SignalingClient.class) {
                if (instance == null) {
                    instance = new SignalingClient(activity);
                }
            }
        }
        return instance;
    }

    public boolean isConnected() {
        if (socket != null) {
            return socket.connected();
        }
        return false;
    }

    /**
     * Clearing the static instance means the next getInstance call builds a fresh client, and the
     * stored listener and activity go with the old one.
     */
    public void disconnect() {
        if (socket != null) {
            socket.disconnect();
        }
        this.state = ConnectionState.DISCONNECTED;
        socket = null;
        instance = null;
    }

    public Socket getSocket() {
        return socket;
    }

    public void setListener(SignalingListener listener) {
        this.listener = listener;
    }

    public void connect() {
        // An already connected socket is kept as is; a socket that exists but is not connected
        // falls through and is replaced.
        if (socket != null && socket.connected()) {
            return;
        }

        try {
            OkHttpClient.Builder clientBuilder = ClientFactory.createClientBuilder(activity);

            // The client is built with a 30 second connect timeout and 1 minute read and write
            // timeouts, then installed as socket.io's global default factories, so it also applies
            // to any other IO.socket call made afterwards.
            clientBuilder.connectTimeout(30, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(1, TimeUnit.MINUTES);
            clientBuilder.readTimeout(1, TimeUnit.MINUTES);

            OkHttpClient client = clientBuilder.build();
            IO.setDefaultOkHttpWebSocketFactory((WebSocket.Factory) client);
            IO.setDefaultOkHttpCallFactory((Call.Factory) client);

            IO.Options options = new IO.Options();
            // forceNew makes socket.io open a new underlying connection instead of reusing a
            // cached one for the same address.
            options.forceNew = true;
            if (socket != null) {
                // Removing all handlers before disconnecting keeps the old socket's disconnect
                // event from overwriting the state of the socket created next.
                socket.off();
                socket.disconnect();
            }
            // The relay address can be overridden through the solsalor.relay system property;
            // otherwise the built-in default is used.
            socket = IO.socket(System.getProperty("solsalor.relay", "https://apiv2.printlink.example/octoprint/plugin/socket"), options);

            socket.on("connect", os -> {
                state = ConnectionState.CONNECTED;
                listener.onConnectionState(state);
            });

            socket.on("disconnect", os -> {
                state = ConnectionState.DISCONNECTED;
                listener.onConnectionState(state);
            });

            socket.on("connect_timeout", os -> {
                state = ConnectionState.ERROR;
                listener.onConnectionState(state);
            });

            socket.on("connect_error", os -> {
                state = ConnectionState.ERROR;
                listener.onConnectionState(state);
            });

            // READY comes from a server event and is separate from CONNECTED, which only means the
            // transport is up.
            socket.on("ready", os -> {
                state = ConnectionState.READY;
                listener.onConnectionState(state);
            });

            socket.on("slave_disconnected", os -> {
                listener.onSlaveDisconnected();
            });

            socket.on("reconnecting", os -> {
                state = ConnectionState.RECONNECTING;
                listener.onConnectionState(state);
            });

            // Only the first event argument is read; a JSONObject is forwarded as is, a String is
            // parsed first, and any other type is ignored.
            socket.on("socket_event", os -> {
                Object data = os[0];
                if (data instanceof JSONObject) {
                    JSONObject jsonData = ((JSONObject)data);
                    listener.onSocketEvent(jsonData);

                } else if (data instanceof String) {
                    try {
                        JSONObject jsonData = new JSONObject((String) data);
                        listener.onSocketEvent(jsonData);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            socket.on("api_command_response", os -> {
                Object data = os[0];
                if (data instanceof JSONObject) {
                    JSONObject jsonData = ((JSONObject)data);
                    listener.onApiResponse(jsonData);

                } else if (data instanceof String) {
                    try {
                        JSONObject jsonData = new JSONObject((String) data);
                        listener.onApiResponse(jsonData);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Messages are routed by their "type" field; optString gives an empty string when the
            // field is missing, so untyped or unknown messages match no branch and are dropped.
            socket.on("signaling", os -> {
                if (os[0] instanceof JSONObject) {
                    JSONObject data = ((JSONObject)os[0]);
                    String dataType = data.optString("type");
                    if ("offer".equals(dataType)) {
                        listener.onOffer(data);

                    } else if ("answer".equals(dataType)) {
                        listener.onAnswer(data);

                    } else if ("candidate".equals(dataType)) {
                        listener.onCandidate(data);

                    }
                } else if (os[0] instanceof String) {
                    try {
                        JSONObject data = new JSONObject((String) os[0]);
                        String dataType = data.optString("type");
                        if ("offer".equals(dataType)) {
                            listener.onOffer(data);

                        } else if ("answer".equals(dataType)) {
                            listener.onAnswer(data);

                        } else if ("candidate".equals(dataType)) {
                            listener.onCandidate(data);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // CONNECTING is reported before socket.connect() so the listener sees it ahead of any
            // CONNECTED or error callback.
            state = ConnectionState.CONNECTING;
            listener.onConnectionState(state);

            socket.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            // IO.socket throws this when the relay address cannot be parsed, and no connection
            // attempt is made.
            state = ConnectionState.ERROR;
            listener.onConnectionState(state);
        }
    }

    /**
     * Requires a prior connect(), since the socket is used without a null or connected check. The
     * candidate is sent as type "candidate", with label holding the media line index, id the media
     * id and candidate the SDP line.
     */
    public void sendCandidate(IceCandidate candidate) {
        JSONObject data = new JSONObject();
        try {
            data.put("type", "candidate");
            data.put("label", candidate.sdpMLineIndex);
            data.put("id", candidate.sdpMid);
            data.put("candidate", candidate.sdp);

            String message = "Send candidate: " + candidate.sdp;
            socket.emit("signaling", data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendDescription(SessionDescription description) {
        JSONObject data = new JSONObject();
        try {
            // canonicalForm yields the lowercase type name, such as "offer" or "answer", which
            // matches the types the signaling handler dispatches on.
            data.put("type", description.type.canonicalForm());
            data.put("sdp", description.description);

            String message = "Send description: " + description.description;
            socket.emit("signaling", data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the send methods, this drops the message silently when there is no connected socket.
     */
    public void emit(String action, String data) {
        if (socket != null && socket.connected()) {
            socket.emit(action, data);
        }
    }

    public enum ConnectionState {
        CONNECTED,
        CONNECTING,
        DISCONNECTED,
        ERROR,
        READY,
        RECONNECTING
    }

    public interface SignalingListener {
        void onConnectionState(ConnectionState state);
        void onSlaveDisconnected();
        void onOffer(JSONObject data);
        void onAnswer(JSONObject data);
        void onCandidate(JSONObject data);
        void onSocketEvent(JSONObject data);
        void onApiResponse(JSONObject data);
    }
}
