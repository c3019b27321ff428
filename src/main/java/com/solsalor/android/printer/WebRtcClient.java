package com.solsalor.android.printer;

import android.app.Activity;
import android.os.Build;

import com.solsalor.android.model.ServiceCredentials;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.PrinterApi;
import com.solsalor.android.rtc.PeerObserver;
import com.solsalor.android.signaling.SdpLogObserver;
import com.solsalor.android.signaling.SignalingClient;

import java.util.ArrayList;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaCodecVideoDecoder;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoTrack;
import org.webrtc.i0;

/**
 * WebRtcClient handles the WebRTC connection and media stream rendering.
 * It manages the lifecycle of the WebRTC peer connection, including ICE servers and video rendering.
 */
public class WebRtcClient {
    // Enum representing possible states of the WebRTC connection.
    public enum ConnectionState {
        CONNECTED, CONNECTING, DISCONNECTED, ERROR
    }

    // Activity context and rendering-related properties.
    private Activity activity;
    private PeerConnectionFactory peerConnectionFactory;
    private PeerConnection peerConnection;
    private EglBase.Context eglContext;
    private VideoTrack remoteVideoTrack;

    // Renderer where the video stream will be displayed.
    private SurfaceViewRenderer renderer;
    private RendererCommon.RendererEvents rendererEvents;

    // List of ICE servers used for the WebRTC connection.
    private ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<>();
    /**
     * setConnectionState only assigns this field and notifies no one, so callers must read it to
     * see changes.
     */
    public ConnectionState connectionState = ConnectionState.DISCONNECTED;

    // Constructor to initialize the WebRTC client with the activity context.
    public WebRtcClient(Activity context) {
        activity = context;
    }

    // Initializes the WebRTC factory and configures encoding/decoding settings based on device capabilities.
    private void initFactory() {
        // Set up the EGL context for rendering.
        if (eglContext == null) {
            eglContext = i0.getRootEglBase().getEglBaseContext();
        }

        // Initialize the PeerConnectionFactory for WebRTC.
        if (peerConnectionFactory == null) {
            // The factory is built once. Later calls skip this whole block, including the renderer
            // setup.
            PeerConnectionFactory.InitializationOptions.Builder builder = PeerConnectionFactory.InitializationOptions.builder(activity);
            PeerConnectionFactory.InitializationOptions initializationOptions = builder.createInitializationOptions();
            PeerConnectionFactory.initialize(initializationOptions);

            VideoEncoderFactory encoderFactory;
            VideoDecoderFactory decoderFactory;
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();

            // Check for hardware H264 support, otherwise use software encoding/decoding.
            if (!supportsH264Hardware() && isOpenH264Available()) {
                encoderFactory = new SoftwareVideoEncoderFactory();
                decoderFactory = new SoftwareVideoDecoderFactory();
            } else {
                // false leaves the Intel VP8 encoder off, and true enables H264 High profile.
                encoderFactory = new DefaultVideoEncoderFactory(eglContext, false, true);
                decoderFactory = new DefaultVideoDecoderFactory(eglContext);
            }

            // Create the PeerConnectionFactory with the customized options.
            peerConnectionFactory = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(encoderFactory)
                    .setVideoDecoderFactory(decoderFactory)
                    .setOptions(options)
                    .createPeerConnectionFactory();

            // Initialize the renderer on the UI thread.
            activity.runOnUiThread(() -> {
                // renderer is read when the posted task runs, and this block runs only when the
                // factory is first built. A renderer set after that is never initialised here, so
                // setRenderer has to be called before start.
                if (renderer != null) {
                    renderer.setMirror(false);
                    renderer.init(eglContext, rendererEvents);
                }
            });
        }
    }

    // Creates and initializes the PeerConnection using the available ICE servers.
    private void createPeerConnection() {
        // A second call while a connection exists does nothing. close clears the field so a new
        // connection can be built.
        if (peerConnection != null) return;

        if (iceServers == null || iceServers.size() == 0) {
            setConnectionState(ConnectionState.ERROR);
            return;
        }

        peerConnection = peerConnectionFactory.createPeerConnection(iceServers, new PeerObserver("localConnection") {
            @Override
            public void onAddStream(MediaStream stream) {
                super.onAddStream(stream);
                // Only the first video track is shown. A stream with no video tracks throws here.
                remoteVideoTrack = stream.videoTracks.get(0);
                remoteVideoTrack.setEnabled(true);
                remoteVideoTrack.addSink(renderer);
            }

            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                super.onIceCandidate(iceCandidate);
                // Each locally gathered candidate is sent through signaling.
                SignalingClient.getInstance(activity, false).sendCandidate(iceCandidate);
            }

            @Override
            public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
                // NEW and CONNECTING leave connectionState as it is, so CONNECTING is never set
                // here.
                switch (newState) {
                    case CONNECTED:
                        if (connectionState != ConnectionState.CONNECTED)
                            setConnectionState(ConnectionState.CONNECTED);
                        break;

                    case DISCONNECTED:
                    case CLOSED:
                        if (connectionState != ConnectionState.DISCONNECTED)
                            setConnectionState(ConnectionState.DISCONNECTED);
                        break;

                    case FAILED:
                        if (connectionState != ConnectionState.ERROR)
                            setConnectionState(ConnectionState.ERROR);
                        break;
                }
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] candidates) {
                super.onIceCandidatesRemoved(candidates);
            }

            @Override
            public void onIceConnectionReceivingChange(boolean b) {
                super.onIceConnectionReceivingChange(b);
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                super.onIceConnectionChange(iceConnectionState);
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                super.onIceGatheringChange(iceGatheringState);
            }

            @Override
            public void onRenegotiationNeeded() {
                super.onRenegotiationNeeded();
            }

            @Override
            public void onDataChannel(DataChannel dataChannel) {
                super.onDataChannel(dataChannel);
            }
        });

        // A null result from createPeerConnection is recorded as ERROR.
        if (peerConnection == null) setConnectionState(ConnectionState.ERROR);
    }

    // Fetches the ICE server credentials and initializes the peer connection.
    public void fetchIceServers() {
        PrinterApi printerApi = new PrinterApi(activity);
        printerApi.fetchOctoprintServers(new PrinterApi.PrinterServersCallback() {
            @Override
            public void dismissError() {
            }

            @Override
            public void onPrinterServers(ArrayList<ServiceCredentials> credentials) {
                // The list is cleared first, so each fetch replaces the previous servers.
                // createPeerConnection runs after the loop even if nothing was added, and the
                // state then becomes ERROR.
                iceServers.clear();
                for (ServiceCredentials c : credentials) {
                    // Entries without URLs are skipped.
                    if (c.urls == null || c.urls.size() <= 0) continue;

                    // With a username and credential, only the first URL is used. Without them,
                    // all URLs go into one server entry.
                    if (c.username != null && c.credential != null) {
                        iceServers.add(PeerConnection.IceServer.builder(c.urls.get(0))
                                .setUsername(c.username)
                                .setPassword(c.credential)
                                .createIceServer());
                    } else {
                        iceServers.add(PeerConnection.IceServer.builder(c.urls).createIceServer());
                    }
                }
                createPeerConnection();
            }

            @Override
            public void handleError(int statusCode, ErrorMapper.ErrorType errorType) {
                setConnectionState(ConnectionState.ERROR);
            }
        });
    }

    // Checks if the device supports hardware H264 decoding.
    public boolean supportsH264Hardware() {
        return MediaCodecVideoDecoder.isH264HwSupported();
    }

    // Checks if the OpenH264 software codec is available on the system.
    public boolean isOpenH264Available() {
        try {
            // Only UnsatisfiedLinkError is turned into false. Other errors propagate.
            System.loadLibrary("openh264");
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    // Starts the WebRTC client, initializing the factory and fetching ICE servers.
    public void start() {
        //Skip start on x86 devices without a hardware H264 codec
        if ((Build.SUPPORTED_ABIS[0].equals("x86") || Build.SUPPORTED_ABIS[0].equals("x86_64")) && !supportsH264Hardware())
            return;
        // initFactory must run before fetchIceServers, because createPeerConnection, reached from
        // the fetch callback, uses peerConnectionFactory.
        initFactory();
        fetchIceServers();
    }

    // Adds a remote ICE candidate to the peer connection.
    public void addRemoteCandidate(JSONObject payload) {
        // Candidates that arrive before the peer connection exists are dropped, not queued.
        if (peerConnection == null) return;

        String sdp = "Candidate received:" + payload.optString("candidate");
        // Missing keys yield the optString and optInt defaults rather than an exception.
        peerConnection.addIceCandidate(new IceCandidate(payload.optString("id"), payload.optInt("label"), payload.optString("candidate")));
    }

    // Handles the remote SDP offer and generates an answer to set up the connection.
    public void handleOffer(JSONObject payload) {
        if (peerConnection == null) return;

        String sdp = payload.optString("sdp");
        // The answer is created only after the remote offer has been applied. If applying it
        // fails, no answer is sent and connectionState is not changed.
        peerConnection.setRemoteDescription(new SdpLogObserver("localSetRemote") {
            @Override
            public void onSetFailure(String s) {
                super.onSetFailure(s);
            }

            @Override
            public void onSetSuccess() {
                super.onSetSuccess();

                MediaConstraints mediaConstraints = new MediaConstraints();
                peerConnection.createAnswer(new SdpLogObserver("localAnswerSdp") {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                        super.onCreateSuccess(sessionDescription);
                        // The answer is sent right after setLocalDescription is requested, without
                        // waiting for it to finish.
                        peerConnection.setLocalDescription(new SdpLogObserver("localSetLocal"), sessionDescription);
                        SignalingClient.getInstance(activity, false).sendDescription(sessionDescription);
                    }
                }, mediaConstraints);
            }
        }, new SessionDescription(SessionDescription.Type.OFFER, payload.optString("sdp")));
    }

    // Sets the renderer where the video stream will be displayed.
    public void setRenderer(SurfaceViewRenderer renderer, RendererCommon.RendererEvents renderEvents) {
        this.renderer = renderer;
        this.rendererEvents = renderEvents;
    }

    // Updates the connection state.
    private void setConnectionState(ConnectionState newState) {
        connectionState = newState;
    }

    // Handles the remote SDP answer to establish the connection.
    public void handleAnswer(JSONObject payload) {
        if (peerConnection == null) return;

        String sdp = "Answer received:" + payload.optString("sdp");
        // Unlike handleOffer, nothing is sent back after applying the answer.
        peerConnection.setRemoteDescription(new SdpLogObserver("localSetRemote"), new SessionDescription(SessionDescription.Type.ANSWER, payload.optString("sdp")));
    }

    // Closes the peer connection and releases resources.
    public void close() {
        // Only the peer connection is released. The factory, EGL context and ICE server list stay
        // and are reused by the next start.
        if (peerConnection != null) {
            peerConnection.close();
            peerConnection.dispose();
        }
        peerConnection = null;
    }
}
