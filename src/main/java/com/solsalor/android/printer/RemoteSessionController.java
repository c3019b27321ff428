/*
 * Carries a printer session over a signaling socket and a WebRTC video link. onReset makes sure
 * the signaling client is connected and listening to this class. On CONNECTED it sends the printer
 * id and starts video, and every state is passed on through dispatchMessage. API commands and
 * video settings go out as socket events, while replies and socket events are handed to the one
 * RemoteSessionListener. onStop closes video and the socket and drops the client reference, so the
 * next onReset fetches it again.
 */
package com.solsalor.android.printer;

import android.app.Activity;

import com.google.gson.JsonObject;

import com.solsalor.android.signaling.SignalingClient;

import io.socket.client.Socket;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class RemoteSessionController extends PrinterSession implements SignalingClient.SignalingListener {

    private WebRtcClient videoSession;
    private SignalingClient connectionManager;
    private Activity context;
    private RemoteSessionListener listener;

    public interface RemoteSessionListener{

        void onSendCommand(JSONObject command);

        void onReceive(JSONObject data);
    }

    public RemoteSessionController(Activity context, PrinterSessionBase.ConnectionMode mode){
        super(mode);
        this.context = context;
        connectionManager = SignalingClient.getInstance( context, false);
        videoSession = new WebRtcClient( context);
    }

    /**
     * A client that is already connected gets CONNECTED reported directly, so the jr_user event
     * and the video start still happen.
     */
    private void connectManager(){
        if (connectionManager == null){
            connectionManager = SignalingClient.getInstance( context, false);
        }
        connectionManager.setListener( this);
        if (!connectionManager.isConnected()){
            connectionManager.connect();
        } else {
            onConnectionState( SignalingClient.ConnectionState.CONNECTED);
        }
    }

    public void setListener(RemoteSessionListener listener){
        this.listener = listener;
    }

    @Override
    public void onReset(){
        super.onReset();
        connectManager();
    }

    @Override
    public void onApiResponse(JSONObject data){
        if (listener != null){
            listener.onReceive( data);
        }
    }

    @Override
    public void attachRenderer(SurfaceViewRenderer renderer, RendererCommon.RendererEvents events){
        videoSession.setRenderer( renderer, events);
    }

    public WebRtcClient getVideoSession(){
        return videoSession;
    }

    @Override
    public void onSlaveDisconnected() {
        onConnectionState( SignalingClient.ConnectionState.DISCONNECTED);
    }

    @Override
    public void onConnectionState(SignalingClient.ConnectionState state){
        // On CONNECTED the printer id is sent as a jr_user event before video starts; then every
        // state, CONNECTED included, is passed to dispatchMessage.
        if (state == SignalingClient.ConnectionState.CONNECTED){
            JSONObject data = new JSONObject();
            try {
                data.put("user_printer_id", status.id);
            } catch (JSONException e){
                e.printStackTrace();
            }
            Socket socket = SignalingClient.getInstance( context, false).getSocket();
            if (socket != null) {
                socket.emit("jr_user", data.toString());
            }
            videoSession.start( );
        }
        dispatchMessage( state);
    }

    @Override
    public void onAnswer(JSONObject data) {
        if (videoSession != null){
            videoSession.handleAnswer( data);
        }
    }

    @Override
    public void onCandidate(JSONObject data) {
        if (videoSession != null){
            videoSession.addRemoteCandidate( data);
        }
    }

    @Override
    public void onOffer(JSONObject data) {
        if (videoSession != null){
            videoSession.handleOffer( data);
        }
    }

    /**
     * Setting connectionManager to null makes connectManager fetch the client again on the next
     * onReset.
     */
    @Override
    public void onStop(){
        super.onStop();
        if (videoSession != null) {
            videoSession.close();
        }
        SignalingClient.getInstance( context, false).disconnect();
        connectionManager = null;
    }

    /**
     * Each request goes out as an api_command_send event holding its toJson form, and replies come
     * back through onApiResponse.
     */
    public void handleEvent(ApiRequest request){
        SignalingClient.getInstance( context, false).emit( "api_command_send", request.toJson().toString());
    }

    @Override
    public void onEnabledChanged(boolean enabled){
        super.onEnabledChanged( enabled);
        JsonObject params = new JsonObject();
        params.addProperty( "enable", enabled);
        // Asks for h264 when the video client reports hardware support, and for vp8 otherwise.
        params.addProperty( "codec", videoSession.supportsH264Hardware() ? "h264" : "vp8");
        SignalingClient.getInstance( context, false).emit( "video_command_send", params.toString());
    }

    @Override
    public void onSocketEvent(JSONObject data){
        if (listener != null){
            listener.onSendCommand( data);
        }
    }
}
