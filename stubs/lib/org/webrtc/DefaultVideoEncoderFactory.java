// Stand-in for the WebRTC library (org.webrtc; the served webrtc-sdk needs its native library and
// lacks the older classes the app calls): a plain stand-in of the video pipeline that lets the
// app's code run and shows nothing; hardware encoding with software fallback.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
