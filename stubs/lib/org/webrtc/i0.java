// Stand-in for the WebRTC library (org.webrtc; the served webrtc-sdk needs its native library and
// lacks the older classes the app calls): a plain stand-in of the video pipeline that lets the
// app's code run and shows nothing; the holder of the one EglBase the whole app shares.
package org.webrtc;

public class i0 {

    private static EglBase rootEglBase;

    public static synchronized EglBase getRootEglBase() {
        if (rootEglBase == null) rootEglBase = new EglBase();
        return rootEglBase;
    }
}
