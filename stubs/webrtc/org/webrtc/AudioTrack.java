// Stand-in for the WebRTC library (org.webrtc), which cannot run on a host JVM here: no media flows, nothing renders.
package org.webrtc;

/** An audio track: its id and its enabled state. */
public class AudioTrack {
    final String id;
    boolean enabled = true;

    AudioTrack(String id) {
        this.id = id;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
