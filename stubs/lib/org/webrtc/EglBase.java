// Stand-in for the WebRTC library (org.webrtc; the served webrtc-sdk needs its native library and
// lacks the older classes the app calls): a plain stand-in of the video pipeline that lets the
// app's code run and shows nothing; the EGL (OpenGL) base whose context the renderer and codecs share.
package org.webrtc;

public class EglBase {

    public interface Context {
    }

    private final Context context = new Context() {
    };

    public Context getEglBaseContext() {
        return context;
    }
}
