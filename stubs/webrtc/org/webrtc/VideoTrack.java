// Stand-in for the WebRTC library (org.webrtc), which cannot run on a host JVM here: no media flows, nothing renders.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** A video track: its id, its enabled state and its sinks. No frames reach the sinks. */
public class VideoTrack {
    final String id;
    final List<VideoSink> sinks = new ArrayList<>();
    boolean enabled = true;

    VideoTrack(String id) {
        this.id = id;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void addSink(VideoSink sink) {
        if (!sinks.contains(sink)) {
            sinks.add(sink);
        }
    }
}
