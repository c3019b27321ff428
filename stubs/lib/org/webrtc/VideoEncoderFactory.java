// Stand-in for the WebRTC library (org.webrtc; the served webrtc-sdk needs its native library and
// lacks the older classes the app calls): a plain stand-in of the video pipeline that lets the
// app's code run and shows nothing; the encoder choice handed to the connection factory.
package org.webrtc;

public interface VideoEncoderFactory {
}
