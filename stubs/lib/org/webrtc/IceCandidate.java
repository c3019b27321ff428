// Stand-in for the WebRTC library (org.webrtc; the served webrtc-sdk needs its native library and
// lacks the older classes the app calls): a plain stand-in of the video pipeline that lets the
// app's code run and shows nothing; an ICE candidate as sent and received through signaling.
package org.webrtc;

public class IceCandidate {

    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
