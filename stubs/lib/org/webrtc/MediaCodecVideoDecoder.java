// Stand-in for the WebRTC library (org.webrtc; the served webrtc-sdk needs its native library and
// lacks the older classes the app calls): a plain stand-in of the video pipeline that lets the
// app's code run and shows nothing; the hardware codec query; no hardware H264 decoder here.
package org.webrtc;

public class MediaCodecVideoDecoder {

    public static boolean isH264HwSupported() {
        return false;
    }
}
