// Stand-in for the WebRTC library (org.webrtc; the served webrtc-sdk needs its native library and
// lacks the older classes the app calls): a plain stand-in of the video pipeline that lets the
// app's code run and shows nothing; a data channel (the app only hears of one).
package org.webrtc;

public class DataChannel {
}
