// Stand-in for the WebRTC library (org.webrtc), which cannot run on a host JVM here: no media flows, nothing renders.
package org.webrtc;

/** A video track: its id. No frames reach its sinks. */
public class VideoTrack {
    final String id;

    VideoTrack(String id) {
        this.id = id;
    }

    /**
     * Returns true and stores nothing, where the library sets the native track's state.
     */
    public boolean setEnabled(boolean enable) {
        return true;
    }

    public void addSink(VideoSink sink) {
    }
}
