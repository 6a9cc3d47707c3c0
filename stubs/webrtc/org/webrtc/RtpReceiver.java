// Stand-in for the WebRTC library (org.webrtc), which cannot run on a host JVM here: no media flows, nothing renders.
package org.webrtc;

/** The receiver of a remote track, handed to PeerConnection.Observer.onAddTrack. */
public class RtpReceiver {
    RtpReceiver() {
    }
}
