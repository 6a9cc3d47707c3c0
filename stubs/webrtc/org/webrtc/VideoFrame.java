// Stand-in for the WebRTC library (org.webrtc), which cannot run on a host JVM here: no media flows, nothing renders.
package org.webrtc;

/** A video frame; none is ever produced. */
public class VideoFrame {
    VideoFrame() {
    }
}
