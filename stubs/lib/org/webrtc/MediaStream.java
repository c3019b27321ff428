// Stand-in for the WebRTC library (org.webrtc; the served webrtc-sdk needs its native library and
// lacks the older classes the app calls): a plain stand-in of the video pipeline that lets the
// app's code run and shows nothing; a remote stream with its video tracks.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {

    public final List<VideoTrack> videoTracks = new ArrayList<>();
}
