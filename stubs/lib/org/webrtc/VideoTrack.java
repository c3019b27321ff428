// Stand-in for the WebRTC library (org.webrtc; the served webrtc-sdk needs its native library and
// lacks the older classes the app calls): a plain stand-in of the video pipeline that lets the
// app's code run and shows nothing; a video track feeding its frames to a renderer (no frames here).
package org.webrtc;

public class VideoTrack {

    public boolean setEnabled(boolean enabled) {
        return true;
    }

    public void addSink(SurfaceViewRenderer sink) {
    }
}
