// Stand-in for the WebRTC library (org.webrtc), which cannot run on a host JVM here: no media flows, nothing renders.
package org.webrtc;

/** An audio source; it captures nothing. */
public class AudioSource {
    AudioSource() {
    }

    public void dispose() {
    }
}
