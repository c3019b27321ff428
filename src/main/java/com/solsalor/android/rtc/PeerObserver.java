/*
 * Each callback turns its argument into text and writes one debug line under a shared tag, with
 * nothing stored or forwarded.
 */
package com.solsalor.android.rtc;

import android.util.Log;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/**
 * Logs every peer connection event with the given name, so it can be passed wherever a
 * PeerConnection.Observer is needed and subclasses override only the events they act on.
 */
public class PeerObserver implements PeerConnection.Observer {
    private String logTag;

    /**
     * The tag is built once here, e.g. new PeerObserver("camera") logs under "printlink camera".
     */
    public PeerObserver(String logTag) {
        this.logTag = "printlink " + logTag;
    }

    @Override
    public void onAddStream(MediaStream stream) {
        // Streams, candidates and channels are logged through their toString.
        log("onAddStream " + stream);
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        log("onIceCandidate " + candidate);
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
        log("onConnectionChange " + newState);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        // Only the number of removed candidates is logged, and a null array counts as 0.
        log("onIceCandidatesRemoved " + (candidates != null ? candidates.length : 0));
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
        log("onIceConnectionReceivingChange " + receiving);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        log("onIceConnectionChange " + newState);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        log("onIceGatheringChange " + newState);
    }

    @Override
    public void onRenegotiationNeeded() {
        log("onRenegotiationNeeded");
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        log("onDataChannel " + dataChannel);
    }

    private void log(String msg) {
        Log.d(logTag, msg);
    }
}
