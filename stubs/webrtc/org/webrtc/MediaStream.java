// Stand-in for the WebRTC library (org.webrtc), which cannot run on a host JVM here: no media flows, nothing renders.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** A stream: its id and its audio and video tracks. */
public class MediaStream {
    final String id;
    final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();

    MediaStream(String id) {
        this.id = id;
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }

    /** Drops the tracks; the stream is empty afterwards. */
    public void dispose() {
        // Only clears the lists, whereas the library's dispose also disposes each track.
        audioTracks.clear();
        videoTracks.clear();
    }
}
