/*
 * Implements the WebRTC SDP callback interface by turning each create or set success or failure
 * into a text message and passing it to log.
 */
package com.solsalor.android.signaling;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class SdpLogObserver implements SdpObserver {
    private String logPrefix;

    public SdpLogObserver(String logPrefix) {
        // The fixed tag is joined to the caller's prefix once, so every message from this observer
        // carries the same combined prefix.
        this.logPrefix = "printlink " + logPrefix;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        log("onCreateSuccess " + sessionDescription);
    }

    @Override
    public void onSetSuccess() {
        log("onSetSuccess ");

    }

    @Override
    public void onCreateFailure(String string) {
        log("onCreateFailure " + string);
    }

    @Override
    public void onSetFailure(String string) {
        log("onSetFailure " + string);
    }

    private void log(String msg) {
    }
}
