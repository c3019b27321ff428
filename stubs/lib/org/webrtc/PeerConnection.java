// Stand-in for the WebRTC library (org.webrtc; the served webrtc-sdk needs its native library and
// lacks the older classes the app calls): a plain stand-in of the video pipeline that lets the
// app's code run and shows nothing; a peer connection that never connects: it applies any remote description
// and answers an offer with a placeholder description, through the given observers.
package org.webrtc;

import java.util.Collections;
import java.util.List;

public class PeerConnection {

    public enum PeerConnectionState {
        NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    /** The events of a connection, as the app's observers receive them. */
    public interface Observer {
        void onAddStream(MediaStream stream);

        void onIceCandidate(IceCandidate candidate);

        void onConnectionChange(PeerConnectionState newState);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onRenegotiationNeeded();

        void onDataChannel(DataChannel dataChannel);
    }

    public static class IceServer {

        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(Collections.singletonList(url));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {

            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    PeerConnection() {
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        return true;
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription description) {
        observer.onSetSuccess();
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription description) {
    }

    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, "v=0 stand-in answer"));
    }

    public void close() {
    }

    public void dispose() {
    }
}
